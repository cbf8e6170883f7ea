/*
 * Holds a red, green and blue light level as a robot command and converts it to and from a JSON
 * object keyed "r", "g" and "b". parseJson passes what it reads through the setters, so parsed
 * components end up clamped to 0.0–1.0, while toJson writes the stored values unchanged.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class LightRGB implements RobotCommand {

	private static final String RED = "r";
	private static final String GREEN = "g";
	private static final String BLUE = "b";

	private double r, g, b;

	public LightRGB() {
		this(0, 0, 0);
	}

	/**
	 * Stores the values as given, because only the setters clamp, so out-of-range values passed
	 * here reach toJson unchanged.
	 */
	public LightRGB(double red, double green, double blue) {
		this.r = red;
		this.g = green;
		this.b = blue;
	}

	public double getRed() {
		return r;
	}

	/**
	 * @param red
	 *            The red component of the color between 0.0 and 1.0
	 */
	public void setRed(double red) {
		// Clamps into [0.0, 1.0], so 1.7 becomes 1.0, -0.2 becomes 0.0 and 0.4 stays 0.4.
		this.r = Math.max(0.0, Math.min(1.0, red));
	}

	public double getGreen() {
		return g;
	}

	/**
	 * @param green
	 *            The green component of the color between 0.0 and 1.0
	 */
	public void setGreen(double green) {
		this.g = Math.max(0.0, Math.min(1.0, green));
	}

	public double getBlue() {
		return b;
	}

	/**
	 * @param blue
	 *            The blue component of the color between 0.0 and 1.0
	 */
	public void setBlue(double blue) {
		this.b = Math.max(0.0, Math.min(1.0, blue));
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject rgbObject = new JSONObject();
		rgbObject.put(RED, r);
		rgbObject.put(GREEN, g);
		rgbObject.put(BLUE, b);
		return rgbObject;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		// A missing key counts as 0.0, so parsing {"r":0.5} turns green and blue off instead of
		// keeping their earlier values.
		double red = in.has(RED) ? in.getDouble(RED) : 0.0;
		double green = in.has(GREEN) ? in.getDouble(GREEN) : 0.0;
		double blue = in.has(BLUE) ? in.getDouble(BLUE) : 0.0;
		setRed(red);
		setGreen(green);
		setBlue(blue);
	}
}
