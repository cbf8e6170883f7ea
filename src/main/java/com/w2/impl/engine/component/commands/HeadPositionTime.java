/*
 * Head position command that carries a target angle and a time. The angle is kept in the
 * HeadPosition superclass and reached through getAngle and setAngle; toJson and parseJson both use
 * the "degree" and "time" keys.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.commands.HeadPosition;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPositionTime extends HeadPosition {
    private static final String TIME = "time";
    private double time;

    public HeadPositionTime() {
        this(0.0, 0.0);
    }

    public HeadPositionTime(final double degrees, final double time) {
        super(degrees);
        this.time = time;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("degree", this.getAngle());
        json.put(TIME, this.time);
        return json;
    }

    @Override
    public void parseJson(final JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }

        // A missing key falls back to 0 instead of throwing, so an empty object resets both values
        // to 0, while a null object returns early and changes nothing.
        final double degrees = jsonObject.has("degree") ? jsonObject.getDouble("degree") : 0;
        final double time = jsonObject.has(TIME) ? jsonObject.getDouble(TIME) : 0;

        this.setAngle(degrees);
        this.time = time;
    }
}
