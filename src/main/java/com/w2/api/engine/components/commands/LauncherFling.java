/*
 * Holds a launcher power value and maps it to the "cm_s" JSON key.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherFling implements RobotCommand {
    private static final String TAG = "LauncherFling";
    private static final String kPower = "cm_s";
    private double _power = 0.0d;
    private final double kMaxPower = 1.0d;
    private final double kMinPower = 0.0d;

    public LauncherFling() throws APIException {
    }

    public LauncherFling(double power) {
        // Only this constructor clamps the power to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (power > 1.0d) {
            power = 1.0d;
        }
        this._power = power < 0.0d ? 0.0d : power;
    }

    public double getPower() {
        return this._power;
    }

    public void setPower(double pPower) {
        // The value is stored as given, so setPower(2.0), or a parsed 2.0, is sent unchanged.
        this._power = pPower;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(kPower, this._power);
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            double power = 0.0d;
            // A missing key sets the power to 0.0, while a null object leaves it unchanged.
            if (json.has(kPower)) {
                power = json.getDouble(kPower);
            }
            setPower(power);
        }
    }
}
