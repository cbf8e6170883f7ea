/*
 * Defines extra sensor ids and resolves a sensor from its JSON key, the decimal string of its
 * numeric value. A fixed list of built-in and extra ids is turned into a string-keyed map on first
 * lookup, and fromJsonKey then queries that map.
 */
package com.w2.impl.engine.constants;

import com.w2.api.engine.constants.RobotSensorId;
import com.w2.impl.engine.component.sensors.Battery;
import com.w2.impl.engine.component.sensors.Beacon;
import com.w2.impl.engine.component.sensors.DistanceInternal;
import com.w2.impl.engine.component.sensors.Kidnap;
import com.w2.impl.engine.component.sensors.MicrophoneInternal;
import com.w2.impl.engine.component.sensors.SoundPlaying;
import com.w2.impl.engine.component.sensors.StallBump;

import java.util.HashMap;

/**
 * RobotSensorIdInternal
 * provides dynamic sensor enum values that can work in place, use of enum RobotSensor,
 * which will not be extendable
 */
public class RobotSensorIdInternal extends RobotSensorId {


	/**
	 * Each constant pairs a numeric id with its sensor class; only ids also listed in
	 * availableValues can be found by fromJsonKey.
	 */
	public static final RobotSensorId BATTERY = new RobotSensorId(3006,Battery.class);
	public static final RobotSensorId BEACON = new RobotSensorId(3007,Beacon.class);

	public static final RobotSensorId KIDNAP = new RobotSensorId(4001,Kidnap.class);
	public static final RobotSensorId STALLBUMP = new RobotSensorId(4002,StallBump.class);
	public static final RobotSensorId SOUND_PLAYING = new RobotSensorId(4003,SoundPlaying.class);

	public static final RobotSensorId MICROPHONE = new RobotSensorId(3005, MicrophoneInternal.class);

    public static final RobotSensorId DISTANCE_FRONT_LEFT_FACING = new RobotSensorId(3000, DistanceInternal.class);
    public static final RobotSensorId DISTANCE_FRONT_RIGHT_FACING = new RobotSensorId(3001, DistanceInternal.class);
    public static final RobotSensorId DISTANCE_BACK = new RobotSensorId(3002, DistanceInternal.class);

	/**
	 * Static fields initialize in textual order, so this array must stay below the constants it
	 * names, or those slots would hold null.
	 */
	private static final RobotSensorId[] availableValues = new RobotSensorId[] {
	        SENSOR_UNKNOWN,
			BUTTON_MAIN,
			BUTTON_1,
			BUTTON_2,
			BUTTON_3,
            HEAD_POSITION_PAN,
            HEAD_POSITION_TILT,
            MOTION_BODY_POSE,
            ACCELEROMETER,
            GYROSCOPE,
            RobotSensorIdInternal.DISTANCE_FRONT_LEFT_FACING,
            RobotSensorIdInternal.DISTANCE_FRONT_RIGHT_FACING,
            RobotSensorIdInternal.DISTANCE_BACK,
            ENCODER_LEFT_WHEEL,
            ENCODER_RIGHT_WHEEL,
            RobotSensorIdInternal.MICROPHONE,
            RobotSensorIdInternal.BATTERY,
            RobotSensorIdInternal.BEACON,
            RobotSensorIdInternal.KIDNAP,
			RobotSensorIdInternal.SOUND_PLAYING,
			RobotSensorIdInternal.STALLBUMP
	};

	private static HashMap<String, RobotSensorId> map = null;



	public RobotSensorIdInternal(int value, Class sensorClass) {
		super(value, sensorClass);
	}

	/**
	 * Builds the map once, on first call, keyed by String.valueOf(value), so BATTERY is stored
	 * under "3006"; if two entries shared a value, the later one would win.
	 */
	private static HashMap<String, RobotSensorId> getMap() {
		if (map == null) {
			map = new HashMap<>();
			for (RobotSensorId sensor : availableValues) {
				map.put(String.valueOf(sensor.value),sensor);
			}
		}
		return map;
	}

	private String getJsonKey() {
		return String.valueOf(value);
	}

	/**
	 * Matches the exact string, so "3006" gives BATTERY while "03006", " 3006" or any unlisted
	 * value gives null.
	 */
	public static RobotSensorId fromJsonKey(String json) {
		HashMap<String, RobotSensorId> map = getMap();
		if (map.containsKey(json)) {
			return map.get(json);
		}
		return null;
	}

}
