/*
 * Holds a distance and an IR reflectance value, parsed from the "cm" and "refl" fields of a JSON
 * sensor reading.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class Distance implements RobotSensor {
	protected double distance;
	private double reflectance;

	public Distance(double distance, double reflectance) {
		this.distance = distance;
		this.reflectance = reflectance;
	}

	public Distance() {
		this(0, 0);
	}

	/*
	 * The intensity of the IR light when the distance is measured.
	 */
	public double getReflectance() {
		return reflectance;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		// Each missing field falls back to 0 instead of keeping its earlier value, while a null
		// reading changes nothing.
		distance = in.has("cm") ? in.getDouble("cm") : 0;
		reflectance = in.has("refl") ? in.getDouble("refl") : 0;
	}
}
