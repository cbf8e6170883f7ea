/*
 * Reports whether a button is pressed, taken from the "s" field of a JSON reading.
 */
package com.w2.api.engine.components.sensors;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class Button implements RobotSensor {

	private boolean isPressed;

	public Button() {
		this(false);
	}

	public Button(boolean isPressed) {
		this.isPressed = isPressed;
	}

	public boolean isPressed() {
		return isPressed;
	}

	@Override
	public void parseJson(JSONObject in) throws JSONException {
		if (in == null) {
			return;
		}
		// Any nonzero "s" counts as pressed. A missing "s" resets to not pressed, while a null
		// reading keeps the last state.
		isPressed = (in.has("s") && (in.getInt("s") != 0));
	}
}
