/*
 * Battery sensor reading that holds a charging flag, a BatteryLevel and a voltage. parseJson fills
 * these from the "chg", "level" and "volt" keys named in Constants; before it runs, the defaults
 * are not charging, normal level and 0 volts.
 */
package com.w2.impl.engine.component.sensors;

import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_BATTERY_CHARGING;
import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_BATTERY_LEVEL;
import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_BATTERY_VOLTAGE;

import com.w2.api.engine.components.RobotSensor;
import com.w2.api.engine.constants.BatteryLevel;

import org.json.JSONException;
import org.json.JSONObject;

public class Battery implements RobotSensor {
    private boolean charging;
    private BatteryLevel batteryLevel;
    private double voltage;

    public Battery(final boolean charging, final BatteryLevel batteryLevel, final double voltage) {
        this.charging = charging;
        this.batteryLevel = batteryLevel;
        this.voltage = voltage;
    }

    public Battery() {
        this(false, BatteryLevel.BATTERY_LEVEL_NORMAL, 0);
    }

    public boolean getCharging() {
        return charging;
    }

    public double getVoltage() {
        return voltage;
    }

    public BatteryLevel getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // All three keys are required, because getInt and getDouble throw JSONException when a key
        // is missing. A field assigned before the missing key keeps its new value.
        final int charging = jsonObject.getInt(WW_SENSOR_VALUE_BATTERY_CHARGING);
        // Only 1 counts as charging; 0, 2 or any other integer reads as not charging.
        this.charging = charging == 1;
        batteryLevel = BatteryLevel.valueOf(jsonObject.getInt(WW_SENSOR_VALUE_BATTERY_LEVEL));
        this.voltage = jsonObject.getDouble(WW_SENSOR_VALUE_BATTERY_VOLTAGE);
    }
}
