package com.w2.api.engine.constants;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

import java.util.TreeMap;

/** AndroidDeviceSupport is a class created to support optimized behaviours related to specific Android devices.
 * This class implements a static approach, enabling the lookup to be done from anywhere in the code.
 * <p>
 *     This information might also be needed by other modules, so it is part of the API.
 */
public class AndroidDeviceSupport
{

    private static final String TAG = "AndroidDeviceSupport";

    /** Note that this list can be retrieved on a device via the command adb shell getprop | grep "\bro.product.model" */
    public static final String DEVICE_MODEL_NEXUS_7           = "Nexus 7";
    public static final String DEVICE_MODEL_NEXUS_4           = "Nexus 4";

    public static final String DEVICE_MODEL_FIRE_7_2015     = "KFFOWI";
    public static final String DEVICE_MODEL_FIRE_HD_6       = "KFARWI";
    public static final String DEVICE_MODEL_FIRE_HD_7       = "KFASWI";
    public static final String DEVICE_MODEL_FIRE_HDX_8_9    = "KFSAWI";
    public static final String DEVICE_MODEL_FIRE_HD_8_2015  = "KFMEWI";
    public static final String DEVICE_MODEL_FIRE_HD_10_2015 = "KFTBWI";
    public static final String DEVICE_MODEL_FIRE_HD_8_2016  = "KFGIWI";

    public static final String DEVICE_CHROMEBOOK_GENERIC    = "Chromebook";

    /** 24ms to 28ms - this setting is the default */
    private static final byte[] CONNECTION_INTERVAL_24ms_TO_28ms = { (byte) 0xC9, 0x18, 0x1C }; //  24ms to  28ms
    /**  8ms to  8ms */
    private static final byte[] CONNECTION_INTERVAL_8ms_TO_8ms   = { (byte) 0xC9, 0x08, 0x08 }; //   8ms to   8ms
    /** 24ms to 24ms - default for AmazonFire based devices */
    private static final byte[] CONNECTION_INTERVAL_24ms_TO_24ms = { (byte) 0xC9, 0x18, 0x18 }; //  24ms to  24ms

    /** DEFAULT_CONNECTION_INTERVAL is the default in the SDK - also known as the "all-wildcards" scenario */
    private static final byte[] DEFAULT_CONNECTION_INTERVAL       = CONNECTION_INTERVAL_24ms_TO_28ms;

    /** forcedInterval provides a static variable that overrides any derived connection interval parameters */
    private static byte[] forcedInterval = null;

    /** MappedValues contains the mapping of builds to connection intervals.
     *  The mapping here will supercede the defaults in the AndroidDeviceInfo class.
     */
    private static final TreeMap<String, AndroidDeviceInfo> MappedValues;

    // Initialize the mappings.
    static {

        // Case-insensitive ordering makes containsKey match model strings such as "nexus 7" or
        // "kffowi" as well as the exact spelling.
        MappedValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // Each entry is keyed by the product model string; the first argument is only the display
        // name.
        MappedValues.put(DEVICE_MODEL_NEXUS_4, new AndroidDeviceInfo("Nexus 4", CONNECTION_INTERVAL_8ms_TO_8ms, 1));

        // The device default is used for API levels outside the special range added below.
        AndroidDeviceInfo nexus7 = new AndroidDeviceInfo("Nexus 7", DEFAULT_CONNECTION_INTERVAL, AndroidDeviceInfo.MaxRobotConnections);
        // The Nexus 7 on API levels 19 - 22 uses the minimum settings.
        nexus7.addAPILevelMapping(19, 22, CONNECTION_INTERVAL_8ms_TO_8ms, 1);
        MappedValues.put(DEVICE_MODEL_NEXUS_7, nexus7);

        // These are AmazonFire devices with unique characteristics
        MappedValues.put(DEVICE_MODEL_FIRE_7_2015, new AndroidDeviceInfo("2015 Kindle Fire 7", CONNECTION_INTERVAL_24ms_TO_24ms, 1));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_6, new AndroidDeviceInfo("2014 Kindle Fire HD 6", CONNECTION_INTERVAL_8ms_TO_8ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_7, new AndroidDeviceInfo("2014 Kindle Fire HD 7", CONNECTION_INTERVAL_8ms_TO_8ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HDX_8_9, new AndroidDeviceInfo("2014 Kindle Fire HDX 8.9", CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_8_2015, new AndroidDeviceInfo("2015 Kindle Fire HD 8", CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_10_2015, new AndroidDeviceInfo("2015 Kindle Fire HD 10", CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        MappedValues.put(DEVICE_MODEL_FIRE_HD_8_2016, new AndroidDeviceInfo("2016 Kindle Fire HD 8", CONNECTION_INTERVAL_24ms_TO_24ms, 2));

        // Add Chromebook defaults.
        MappedValues.put(DEVICE_CHROMEBOOK_GENERIC, new AndroidDeviceInfo("Chromebook Generic", CONNECTION_INTERVAL_8ms_TO_8ms, 2));
    }

    /**
     * Returns the device info for a given device.
     * @param deviceName name of the device to look up
     * @return AndroidDeviceInfo device info or null if not found
     */
    private static AndroidDeviceInfo DeviceInfoForDeviceName(String deviceName) {

        AndroidDeviceInfo deviceInfo = null;

        // An exact model match is checked before the substring test, so a specific entry always
        // beats the generic Chromebook entry.
        if (MappedValues.containsKey(deviceName)) {
            // There is an exact mapping - so just give that one back.
            deviceInfo = MappedValues.get(deviceName);
        }
        else if(deviceName.toLowerCase().contains("chromebook")) {
            // Any model containing "chromebook" in any case falls back to the generic Chromebook
            // settings, so no per-model entry is needed for them.
            deviceInfo = MappedValues.get(DEVICE_CHROMEBOOK_GENERIC);
        }

        return deviceInfo;
    }

    /** GetConnectionInterval returns the byte array that corresponds to the given device/version combination.
     *  The default connection interval of 24ms to 28ms will be returned if no mapping is found.
     *
     * @param deviceName name of the device to look up
     * @param osVersion os version of the device to look up
     * @return byte[] the connection interval in milliseconds
     */
    public static byte[] GetConnectionInterval(String deviceName, String osVersion) {

        // A forced interval overrides device and API level completely and skips parsing osVersion,
        // so a non-numeric version only fails when nothing is forced.
        if (forcedInterval != null) {
            LoggingHelper.i(TAG, "Using forced interval: " + forcedInterval[1] + " - " + forcedInterval[2] + "ms");
            return forcedInterval;
        }

        // osVersion must be a decimal API level such as "19"; anything else throws
        // NumberFormatException here.
        Integer apiLevelValue = Integer.valueOf(osVersion);
        // Unknown devices keep this default, 24ms to 28ms.
        byte [] connectionInterval = DEFAULT_CONNECTION_INTERVAL;

        AndroidDeviceInfo deviceInfo = DeviceInfoForDeviceName(deviceName);

        if (deviceInfo != null) {
            // found a match
            connectionInterval = deviceInfo.getConnectionInterval(apiLevelValue);
            LoggingHelper.i(TAG, "found a match: device: ("+deviceName+"), API level: ("+apiLevelValue+"), byte array: "+Utils.byteArrayToHexString(connectionInterval));
        }
        else {
            LoggingHelper.i(TAG, "device ("+deviceName+"), API level: ("+apiLevelValue+") has no preset connection interval");
        }
        return connectionInterval;
    }

    /**
     * Sets an interval to be used for future connections.  This is a static setting and can be used in this JVM instance.
     * This can be useful for testing or to force Over-The-Air conditions that could exist in different environments.
     * @param min - minimum connection interval value
     * @param max - maximum connection interval value
     */
    public static void forcedIntervalSet(byte min, byte max){

        // Swapping keeps the stored pair ordered, so (0x1C, 0x18) is stored as 0x18 then 0x1C. The
        // comparison is on signed bytes, so values above 127 count as negative.
        if (min > max) {
            // The min is greater than the max, so swap them.
            byte temp = max;
            max = min;
            min = temp;
        }
        // The leading 0xC9 matches the first byte of every preset interval array, so forced and
        // preset values have the same layout.
        forcedInterval = new byte[] { (byte) 0xC9, min, max};
        LoggingHelper.i(TAG, "setting forced connection interval for future connections to "+forcedInterval[1]+" - "+forcedInterval[2]+"ms");
    }

    /**
     * Clears the forced interval for future connections.
     */
    public static void forcedIntervalClear(){
        LoggingHelper.i(TAG, "clearing forced connection interval");
        forcedInterval = null;
    }
    /**
     * get the forced interval, to be used for future connections.  This is a static setting and can be used in this JVM instance.
     * @return minimum and maximum milliseconds interval values
     */
    public static final byte[] forcedIntervalGet(){

        if (forcedInterval == null){
            return null;
        }

        // Only the min and max are returned, in a new array, so callers cannot alter the stored
        // forced interval through it.
        return new byte[] {forcedInterval[1], forcedInterval[2]};
    }

    /** GetUserFacingName returns a friendly device name (e.g. "Kindle HD").
     *  The base device name is returned if no mapping is found.
     *
     * @param deviceName name of the device to look up
     * @return String the user facing name
     */
    public static String GetUserFacingName(String deviceName) {
        String name;
        // Unlike the interval lookup, this has no Chromebook substring fallback; unmapped models
        // return their raw name and log an error.
        if (MappedValues.containsKey(deviceName)) {
            name = MappedValues.get(deviceName).userFacingName;
        } else {
            name = deviceName;
            LoggingHelper.e(TAG, "unknown device ("+ deviceName+ ") without a mapped name!");
        }
        LoggingHelper.i(TAG, "device: ("+ deviceName+ "), name: "+name);
        return name;
    }

    /** GetMaxRobotConnection returns the maximum number of robot connections for a given device/version combination.
     * The default setting is AndroidDeviceInfo.MaxRobotConnections.
     *
     * @param deviceName name of the device to look up
     * @param osVersion target OS of the device
     * @return Integer the maximum number of connections allowed
     */
    public static int GetMaxRobotConnection(String deviceName, String osVersion)
    {
        // Parsed before the map lookup, so a bad osVersion throws even for unmapped devices.
        Integer apiLevelValue = Integer.valueOf(osVersion);
        int maxConnections = AndroidDeviceInfo.MaxRobotConnections;

        // No Chromebook substring fallback here either, so an unmapped Chromebook model gets
        // MaxRobotConnections (10) rather than 2.
        if (MappedValues.containsKey(deviceName)) {
            AndroidDeviceInfo deviceInfo = MappedValues.get(deviceName);
            // For the Nexus 7 on API 20 this gives 1; on API 23 it gives the wildcard value 10.
            maxConnections = deviceInfo.getMaxRobotConnection(apiLevelValue);
        }
        LoggingHelper.i(TAG, "device: ("+ deviceName + "), API level: ("+ apiLevelValue+")"+", max robot connections: "+maxConnections);
        return maxConnections;
    }
}
