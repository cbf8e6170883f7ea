/*
 * Holds one snapshot of robot sensor readings keyed by numeric sensor id, stamped with the time
 * the object was built. A snapshot comes from a single reading, from a prepared map, or from JSON,
 * where each recognised key becomes a sensor object of the class its id names. millisSinceState
 * compares the timestamps of two snapshots.
 */
package com.w2.impl.engine.operators;

import com.w2.api.engine.components.RobotSensor;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.impl.engine.constants.RobotSensorIdInternal;
import com.w2.logging.LoggingHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobotSensorSetImpl extends RobotSensorSet {

    private static final String TAG = "RobotSensorSetImpl";

    private final Map<Integer, RobotSensor> sensors;
    /**
     * Set when this object is built, not when the readings were taken.
     */
    private Date timestamp = new Date();

    public RobotSensorSetImpl(RobotSensorId sensorId, RobotSensor reading) {
        this.sensors = new HashMap<Integer, RobotSensor>();
        this.sensors.put(sensorId.value, reading);
    }

    /**
     * Keeps the given map itself, so later changes to that map show up in this set.
     */
    public RobotSensorSetImpl(Map<Integer, RobotSensor> sensors) {
        this.sensors = sensors;
    }

    public static RobotSensorSetImpl emptySet() {
        return new RobotSensorSetImpl(new HashMap<Integer, RobotSensor>());
    }

    /**
     * Returns the map's live key view, so it follows later changes to the map.
     */
    public Set<Integer> getSensorIDs() {
        return this.sensors.keySet();
    }

    @Override
    public Date getTimestamp() { return timestamp; }

    @Override
    public long millisSinceState(RobotSensorSet state) {
        // Positive when the given state is older, e.g. this set stamped at 1500 ms and the other
        // at 1200 ms gives 300. The cast means only RobotSensorSetImpl instances are accepted.
        return timestamp.getTime() - ((RobotSensorSetImpl) state).timestamp.getTime();
    }

    @Override
    public RobotSensor getSensor(RobotSensorId id) {
        return sensors.get(id.value);
    }

    public static RobotSensorSetImpl fromJson(JSONObject jsonObject) throws JSONException {

        JSONArray keyList = jsonObject.names();
        Map<Integer, RobotSensor> map = new HashMap<Integer, RobotSensor>();
        for (int i = 0; i < keyList.length(); i++) {
            String key = keyList.getString(i);
            RobotSensorId sensorId = RobotSensorIdInternal.fromJsonKey(key);
            // Keys that map to no sensor id are skipped. A recognised id whose class cannot be
            // built still gets an entry, with null as its value.
            if (sensorId != null) {
                RobotSensor value = deserializeSensor(sensorId, jsonObject.getJSONObject(key));
                map.put(sensorId.value, value);
            }
        }

        return new RobotSensorSetImpl(map);
    }

    protected static RobotSensor deserializeSensor(RobotSensorId sensorId, JSONObject jsonObject) throws JSONException {
        // If sensor isn't registered.
        if (sensorId == null || sensorId.getSensorClass() == null) return null;
        // If class isn't an instance of RobotSensor.
        if (!RobotSensor.class.isAssignableFrom(sensorId.getSensorClass())) return null;

        // Instantiate the class.
        try {
            // Needs an accessible no-argument constructor; the new object then fills itself from
            // the JSON.
            RobotSensor event = (RobotSensor) sensorId.getSensorClass().newInstance();
            event.parseJson(jsonObject);
            return event;
        } catch (InstantiationException e) {
            LoggingHelper.i(TAG, "Sensor event class not found");
        } catch (IllegalAccessException e) {
            LoggingHelper.e(e, TAG, "Error invoking method");
        }

        // Reached only after instantiation failed and was logged.
        return null;
    }
}
