/*
 * Holds the head angle in radians, converted from the "degree" field of a JSON reading. getAngle
 * and getRadians return the same value.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPosition implements RobotSensor {

	private double radians;

	public HeadPosition(double radians) {
		this.radians = radians;
	}

	public HeadPosition() {
		this(0);
	}

	@Deprecated
	public double getAngle() {
		return radians;
	}

	public double getRadians() {
		return radians;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		// A reading without "degree" is ignored, so the last known angle is kept instead of being
		// reset to 0.
		if ((in == null) || !in.has("degree")) {
			return;
		}
		radians = Math.toRadians(in.getDouble("degree"));
	}
}
