/*
 * Holds a travelled distance read from the "cm" field of a JSON sensor reading.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class Encoder implements RobotSensor {

	private double distance;

	public Encoder(double distance) {
		this.distance = distance;
	}

	public Encoder() {
		this(0);
	}

	public double getDistance() {
		return distance;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		// "cm" is required here. Without it, getDouble throws a JSONException and the previous
		// distance stays.
		distance = in.getDouble("cm");
	}
}
