/*
 * Sound-playing sensor reading that stores one boolean from the "flag" key and is false until
 * parsed.
 */
package com.w2.impl.engine.component.sensors;

import static com.w2.impl.engine.component.sensors.Constants.WW_SENSOR_VALUE_FLAG;

import com.w2.api.engine.components.RobotSensor;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundPlaying implements RobotSensor {
    private boolean flag;

    public SoundPlaying(final boolean flag) {
        this.flag = flag;
    }

    public SoundPlaying() {
        this(false);
    }

    public boolean getFlag() {
        return flag;
    }

    @Override
    public void parseJson(final JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return;
        }
        // has() is checked first, so a missing key yields false instead of throwing; only the
        // integer 1 sets the flag to true.
        flag = jsonObject.has(WW_SENSOR_VALUE_FLAG) && (jsonObject.getInt(WW_SENSOR_VALUE_FLAG) == 1);
    }
}
