package no.nordicsemi.android.dfu;

import android.util.Log;

import java.util.TreeMap;

public class AndroidDeviceSupport {
    private static final String TAG = "AndroidDeviceSupport";

    /**
     * Each interval array holds 0xC9 at index 0, then min and max in milliseconds at indexes 1 and
     * 2; the logging and forcedIntervalGet rely on that layout.
     */
    private static final byte[] CONNECTION_INTERVAL_24ms_TO_28ms = new byte[] { (byte)0xC9, 24, 28 };
    private static final byte[] CONNECTION_INTERVAL_8ms_TO_8ms = new byte[] { (byte)0xC9, 8, 8 };
    private static final byte[] CONNECTION_INTERVAL_24ms_TO_24ms = new byte[] { (byte)0xC9, 24, 24 };

    private static final byte[] DEFAULT_CONNECTION_INTERVAL = CONNECTION_INTERVAL_24ms_TO_28ms;

    private static byte[] forcedInterval = null;

    public static final String DEVICE_MODEL_NEXUS_4 = "Nexus 4";
    public static final String DEVICE_MODEL_NEXUS_7 = "Nexus 7";
    public static final String DEVICE_MODEL_FIRE_7_2015 = "KFFOWI";
    public static final String DEVICE_MODEL_FIRE_HD_6 = "KFARWI";
    public static final String DEVICE_MODEL_FIRE_HD_7 = "KFASWI";
    public static final String DEVICE_MODEL_FIRE_HDX_8_9 = "KFSAWI";
    public static final String DEVICE_MODEL_FIRE_HD_8_2015 = "KFMEWI";
    public static final String DEVICE_MODEL_FIRE_HD_10_2015 = "KFTBWI";
    public static final String DEVICE_MODEL_FIRE_HD_8_2016 = "KFGIWI";

    /**
     * Case-insensitive keys, so a model reported as "nexus 4" still matches.
     */
    private static final TreeMap<String, AndroidDeviceInfo> MappedValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    static {
        AndroidDeviceInfo androidDeviceInfo;

        // Nexus 4, all API levels
        MappedValues.put(DEVICE_MODEL_NEXUS_4,
                new AndroidDeviceInfo("Nexus 4", CONNECTION_INTERVAL_8ms_TO_8ms, 1));

        // Nexus 7, 8ms interval and a single connection on API levels 19 to 22
        androidDeviceInfo = new AndroidDeviceInfo("Nexus 7",
                DEFAULT_CONNECTION_INTERVAL, AndroidDeviceInfo.MaxRobotConnections);
        // Only levels 19 to 22 get the 8ms interval and one connection; every other level falls
        // back to the default interval and MaxRobotConnections.
        androidDeviceInfo.addAPILevelMapping(19, 22, CONNECTION_INTERVAL_8ms_TO_8ms, 1);
        MappedValues.put(DEVICE_MODEL_NEXUS_7, androidDeviceInfo);

        // Amazon devices
        MappedValues.put(DEVICE_MODEL_FIRE_7_2015,
                new AndroidDeviceInfo("2015 Kindle Fire 7",   CONNECTION_INTERVAL_8ms_TO_8ms,   1));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_6,
                new AndroidDeviceInfo("2014 Kindle Fire HD 6",   CONNECTION_INTERVAL_8ms_TO_8ms,   2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_7,
                new AndroidDeviceInfo("2014 Kindle Fire HD 7",   CONNECTION_INTERVAL_8ms_TO_8ms,   2));

        MappedValues.put(DEVICE_MODEL_FIRE_HDX_8_9,
                new AndroidDeviceInfo("2014 Kindle Fire HDX 8.9", CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_8_2015,
                new AndroidDeviceInfo("2015 Kindle Fire HD 8",   CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_10_2015,
                new AndroidDeviceInfo("2015 Kindle Fire HD 10",  CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_8_2016,
                new AndroidDeviceInfo("2016 Kindle Fire HD 8",   CONNECTION_INTERVAL_24ms_TO_24ms, 2));
    }

    /**
     * Get the recommended peripheral connection interval with the given device and API level
     *
     * @param   deviceModel         Device model (e.g. Build.MODEL, ie. Nexus 4, Nexus 7, etc.)
     * @param   deviceAPILevel      Device API level (e.g. Build.VERSION.SDK_INT), expressed as a String
     *
     * @return  The recommended Connection Interval (min-max) for the given device
     */
    public static byte[] GetConnectionInterval(final String deviceModel, final String deviceAPILevel) {
        // A forced interval overrides every model and API level, and the API string is not parsed
        // in that case.
        if(forcedInterval != null) {
            Log.i(TAG, "Using forced interval: " + forcedInterval[1] + " - " + forcedInterval[2] + "ms");
            return forcedInterval;
        }

        // Integer.valueOf throws NumberFormatException on a null or non-numeric level, even for
        // unmapped models.
        final Integer api = Integer.valueOf(deviceAPILevel);
        // Unmapped models get the default interval.
        byte[] connInterval = DEFAULT_CONNECTION_INTERVAL;

        if (MappedValues.containsKey(deviceModel)) {
            final AndroidDeviceInfo deviceInfo = MappedValues.get(deviceModel);

            connInterval = deviceInfo.getConnectionInterval(api);
        }

        return connInterval;
    }

    /**
     * Arguments given in either order are swapped so min never exceeds max, for example (30, 20)
     * is stored as 20 - 30.
     */
    public static void forcedIntervalSet(byte min, byte max) {
        if (min > max) {
            final byte tmp = max;
            max = min;
            min = tmp;
        }

        // Same three-byte layout as the mapped intervals, so callers cannot tell a forced value
        // from a mapped one.
        forcedInterval = new byte[] { (byte)0xC9, min, max };
        Log.i(TAG, "setting forced connection interval for future connections to " + forcedInterval[1] + " - " + forcedInterval[2] + "ms");
    }

    /**
     * After clearing, lookups go back to the per-model mapping.
     */
    public static void forcedIntervalClear() {
        Log.i(TAG, "clearing forced connection interval");
        forcedInterval = null;
    }

    /**
     * Get the forced interval, if it exists.
     * @return 'null' if no forced interval, otherwise a byte array containing the min-value in [0] and max-value in [1]
     */
    public static final byte[] forcedIntervalGet() {
        // Returns a new two-element array of min and max without the leading 0xC9, so callers
        // cannot change the stored forced interval through it.
        return forcedInterval == null ? null : new byte[] { forcedInterval[1], forcedInterval[2] };
    }

    /**
     * Get a user-facing name for the Android device's model
     *
     * @param   deviceModel             Device model to get a user-facing name for
     *
     * @return  Device's user-facing name
     */
    public static String GetUserFacingName(final String deviceModel) {
        String name;

        if (MappedValues.containsKey(deviceModel)) {
            name = MappedValues.get(deviceModel).userFacingName;
        } else {
            Log.e(TAG, "unknown device (" + deviceModel + ") without a mapped name!");
            // Unknown models fall back to the raw model string itself.
            name = deviceModel;
        }

        Log.i(TAG, "device: (" + deviceModel + "), name: " + name);

        return name;
    }

    /**
     * Get the maximum number of robot connections on this device
     *
     * @param   deviceModel         Device model
     * @param   deviceAPILevel      Device's API level as a String
     * @return  Maximum number of robot connections
     */
    public static int GetMaxRobotConnection(final String deviceModel, final String deviceAPILevel) {
        // A non-numeric level throws before the model is even looked up.
        final Integer api = Integer.valueOf(deviceAPILevel);
        // Unmapped models default to MaxRobotConnections, which is 10.
        int maxRobotConnections = AndroidDeviceInfo.MaxRobotConnections;

        if(MappedValues.containsKey(deviceModel)) {
            final AndroidDeviceInfo deviceInfo = MappedValues.get(deviceModel);

            // Auto-unboxing is fine here because the constructor always stores a wildcard count.
            maxRobotConnections = deviceInfo.getMaxRobotConnection(api);
        }

        Log.i(TAG, "device: (" + deviceModel + "), API level: (" + api +
                "), max robot connections: " + maxRobotConnections);

        return maxRobotConnections;
    }
}
