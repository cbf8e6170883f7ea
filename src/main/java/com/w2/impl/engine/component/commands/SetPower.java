package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPower implements RobotCommand {
    private static final String POWER = "pwr";
    private State state = null;

    public SetPower(final State state) {
        this.state = state;
    }

    public SetPower() {
        this(State.OFF);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The robot gets the enum ordinal, so reordering State or adding values anywhere but the
        // end changes the wire values.
        json.put(POWER, state.ordinal());
        return json;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // A missing key reads as 0, which is OFF.
        final int integer = jsonObject.has(POWER) ? jsonObject.getInt(POWER) : 0;
        final State[] values = State.values();
        // Out-of-range values fall back to OFF rather than throwing, e.g. 7 or -1 both become OFF.
        this.state = (integer >= 0 && integer < values.length) ? values[integer] : State.OFF;
    }

    public enum State {
        /**
         * Turn the App processor off
         */
        OFF,

        /**
         * Reboot the BL processor
         */
        REBOOT_BL,

        /**
         * Reboot the App processor
         */
        REBOOT_APP,

        /**
         * inform the robot that a user has disconnected
         */
        USER_DISCONNECTED,

        /**
         * Reset the peripherals : button, bump sensor etc.
         */
        RESET_PERIPHERALS
    }
}
