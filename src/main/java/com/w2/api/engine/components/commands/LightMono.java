/*
 * Holds a single light brightness clamped to 0..1 and exchanges it with JSON under "brightness".
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class LightMono implements RobotCommand {
    private static final String BRIGHTNESS = "brightness";
    double brightness;

    public LightMono() {
        this(0.0d);
    }

    public LightMono(double brightness) {
        setBrightness(brightness);
    }

    public double getBrightness() {
        return this.brightness;
    }

    public void setBrightness(double brightness) {
        // Both the constructor and parseJson go through this clamp, so 1.7 becomes 1.0 and -0.3
        // becomes 0.0.
        this.brightness = Math.max(0.0d, Math.min(1.0d, brightness));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(BRIGHTNESS, this.brightness);
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            // A missing key turns the light off at 0.0, while a null object leaves the brightness
            // unchanged.
            double brightness = 0.0d;
            if (json.has(BRIGHTNESS)) {
                brightness = json.getDouble(BRIGHTNESS);
            }
            setBrightness(brightness);
        }
    }
}
