/*
 * User-settings command that sends a robot name under the "name" key.
 */
package com.w2.impl.engine.component.commands;

import com.w2.utils.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public class SetRobotName extends ConfigureUserSettings {

    private String robotName;

    public final static int MAX_ROBOT_NAME_LENGTH = 18;

    public SetRobotName() {
        this("");
    }

    public SetRobotName(final String robotName) {
        Preconditions.checkNotNull(robotName, "Robot name cannot be null");
        // The precondition rejects null before the name is measured. Names longer than 18
        // characters keep only their first 18, so a 20-character name loses its last 2.
        this.robotName = robotName.length() > MAX_ROBOT_NAME_LENGTH ? robotName.substring(0, MAX_ROBOT_NAME_LENGTH) :
                robotName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(NAME, robotName);
        return jsonObject;
    }
}
