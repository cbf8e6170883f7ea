/*
 * Holds microphone data from a JSON reading: loudness, a clap flag, and the direction of a sound
 * source together with a confidence level. getTriangulationAngle hides that direction unless the
 * confidence is at least 4.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class Microphone implements RobotSensor {

	/**
	 * NaN marks an unknown direction. Test it with Double.isNaN, because NaN never equals itself.
	 */
	public static final double ANGLE_UNDEFINED = Double.NaN;
	protected int triangulationConfidence;
	protected boolean clapDetected;
	private double amplitude;
	private double triangulationAngle;

	public Microphone(double amplitude, double triangulationAngle, int triangulationConfidence, boolean clapDetected) {
		this.amplitude = amplitude;
		this.triangulationAngle = triangulationAngle;
		this.triangulationConfidence = triangulationConfidence;
		this.clapDetected = clapDetected;
	}

	public Microphone() {
		this(0, ANGLE_UNDEFINED, 0, false);
	}

	public double getAmplitude() {
		return amplitude;
	}

	/**
	 * @return The angle of the current sound source. The angle is only valid if
	 *         the confidence value is greater or equal than 4, otherwise NaN is
	 *         returned.
	 */
	public double getTriangulationAngle() {
		// A confidence of 3 gives NaN even when a direction was parsed, while 4 or above returns
		// the stored angle.
		if (triangulationConfidence >= 4) {
			return triangulationAngle;
		}
		else {
			return Double.NaN;
		}
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		// Only a clap value of exactly 1 counts, so 2 or a missing key gives false. Every missing
		// field resets to its default of 0, false or NaN.
		clapDetected = in.has("clap") && (in.getInt("clap") == 1);
		triangulationConfidence = in.has("mictconf") ? in.getInt("mictconf") : 0;
		triangulationAngle = in.has("mictdir") ? in.getDouble("mictdir") : Double.NaN;
		amplitude = in.has("amp") ? in.getDouble("amp") : 0;
	}
}
