/*
 * Holds one accelerometer reading as x, y and z values taken from a JSON object. A null object
 * leaves the previous values, and a missing or non-numeric key sets that axis to 0.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acceleration along the robot's three axes, in g.
 */
public class Accelerometer implements RobotSensor {
	private double x;
	private double y;
	private double z;

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		x = in.optDouble("x", 0);
		y = in.optDouble("y", 0);
		z = in.optDouble("z", 0);
	}
}
