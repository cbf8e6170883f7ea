/*
 * Holds the robot's position and heading, refreshed from a JSON sensor reading that gives x, y and
 * a heading in degrees, and may also carry a watermark.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class BodyPose implements RobotSensor {

	// default values
	private double x = 0.0;
	private double y = 0.0;
	private double radians = 0.0;
	private int poseWatermark = 0;
	private boolean poseWatermarkValid = false;

	public double getRadians() {
		return radians;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public boolean getPoseWatermarkValid() {
		return poseWatermarkValid;
	}

	public int getPoseWatermark() {
		return poseWatermark;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}

		// The reading is in degrees but the value is kept in radians, so 90 becomes about 1.5708.
		// A missing degree, x or y makes getDouble throw partway through, which leaves the fields
		// set before it already updated.
		this.radians = Math.toRadians(in.getDouble("degree")); // rad
		this.x = in.getDouble("x");
		this.y = in.getDouble("y");

		/* this value is optional and may or may not be available */
		if (in.has("watermark")) {
			this.poseWatermarkValid = true;
			this.poseWatermark = in.getInt("watermark");
		} else {
			// Only the flag is cleared and the previous watermark number stays, so check
			// getPoseWatermarkValid before reading it.
			this.poseWatermarkValid = false;
		}
	}
}
