package com.w2.api.engine.constants;

import android.util.SparseArray;

import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

/** AndroidDeviceInfo is a class that stores information about android devices in a structured way so it can be easily
 * accessed. The device's user facing name, supported API level and maximum allowed connections can be found here.
 * <p>
 *     This information might also be needed by other modules, so it is part of the API.
 */
public class AndroidDeviceInfo {

    private static final String TAG = "AndroidDeviceInfo";

    /** APILevelWildcard is a special key to denote a catch all API level. It holds the values used when no
     * specific API level mapping exists.
     */
    public static final Integer APILevelWildCard = -1;
    /** MaxRobotConnections is the default for number of robot connections that device can handle.
     */
    public static final Integer MaxRobotConnections = 10;

    /** userFacingName contains the user friendly name, as in... "Amazon Kindle Fire" instead of KindleFireHDX89WiFi */
    public final String userFacingName;

    /** apiLevelToConnectionInterval contains the mapping of an API level to a connection interval */
    private final SparseArray<byte[]> apiLevelToConnectionInterval;
    /** apiLevelToMaxRobotConnection contains the mapping of an API level to the max devic connections. */
    private final SparseArray<Integer> apiLevelToMaxRobotConnection;

    /**
     * AndroidDeviceInfo constructor
     *
     * @param name device's user facing name, as in... "Amazon Kindle Fire" instead of KindleFireHDX89WiFi
     * @param connectionInterval the BLE connection interval setting for this device
     * @param maxConnections the maximum number of robot connections for this device
     */
    public AndroidDeviceInfo(String name, byte[] connectionInterval, int maxConnections) {

        userFacingName = name;

        // Both lookup tables start with a single wildcard entry under -1, so every API level
        // resolves to something even if no special mapping is ever added.
        apiLevelToConnectionInterval = new SparseArray<>();
        // The array is stored as given, not copied, so a caller that later changes it changes what
        // this device reports.
        apiLevelToConnectionInterval.put(APILevelWildCard, connectionInterval);

        apiLevelToMaxRobotConnection = new SparseArray<>();
        apiLevelToMaxRobotConnection.put(APILevelWildCard, maxConnections);
    }

    /** GetConnectionInterval returns the byte array that corresponds to the connection interval.
     * @param apiLevel the API level for this device. If it is unavailable, use the APILevelWildCard hard coded value
     * @return byte[] the byte array representation of the connection interval in milliseconds
     */
    public byte[] getConnectionInterval(int apiLevel){
        // An exact API level entry wins; the wildcard entry is only the fallback, so an exception
        // for level 21 leaves level 20 on the default.
        byte [] connectionInterval = apiLevelToConnectionInterval.get(apiLevel);
        if (connectionInterval == null) {
            connectionInterval = apiLevelToConnectionInterval.get(APILevelWildCard);
        }
        return connectionInterval;
    }

    /** GetMaxRobotConnection returns the maximum number of robot connections allowed for this device
     * @param apiLevel the API level for this device. If it is unavailable, use the APILevelWildCard hard coded value
     * @return Integer the maximum number of connections allowed
     */
    public Integer getMaxRobotConnection(int apiLevel){
        // get the max robot connection for this device/api level combination
        Integer maxConnections = apiLevelToMaxRobotConnection.get(apiLevel);
        // Null means no entry for this API level, which is why the map holds boxed Integers rather
        // than ints.
        if (null == maxConnections) {
            // Didn't find an anomaly. Use the wildcard.
            maxConnections = apiLevelToMaxRobotConnection.get(APILevelWildCard);
        }
        return maxConnections;
    }

    /** addAPILevelMapping adds a new entry that describes a special mapping of API level to connection interval
     * and maximum robot connections. This creates an exception for this specific API level, which the default would
     * not normally have accounted for.
     *
     * @param apiLevel the specific API level for this mapping
     * @param connectionInterval the byte array representation of the connection interval
     * @param maxRobotConnection the maximum number of robot connections
     */
    public void addAPILevelMapping(int apiLevel, byte[] connectionInterval, Integer maxRobotConnection){
        // First mapping wins: if the level already has an interval entry, later calls are silently
        // ignored. A null interval or a count of zero or less is also dropped without logging. A
        // null maxRobotConnection throws on unboxing before any other check.
        if (maxRobotConnection > 0 && connectionInterval != null && null == apiLevelToConnectionInterval.get(apiLevel)) {
            LoggingHelper.i(TAG, "added special mapping for ("+userFacingName+") - connection interval: "+ Utils.byteArrayToHexString(connectionInterval)+", maxConnections: "+maxRobotConnection);
            // Both tables are written together so the interval and connection count for a level
            // never come from different mappings.
            apiLevelToConnectionInterval.put(apiLevel, connectionInterval);
            apiLevelToMaxRobotConnection.put(apiLevel, maxRobotConnection);
        }
    }

    /** addAPILevelMapping adds a new entry that describes a special mapping of API levels to connection interval
     * and maximum robot connections. This creates an exception for these specific API levels, which the default
     * would not normally have accounted for.
     *
     * @param minApiLevel the minimum API level supported
     * @param maxApiLevel the maximum API level supported
     * @param connectionInterval the byte array representation of the connection interval
     * @param maxRobotConnection the maximum number of robot connections
     */
    public void addAPILevelMapping(int minApiLevel, int maxApiLevel, byte[] connectionInterval, Integer maxRobotConnection) {
        // An inverted range adds nothing. The range is inclusive, so (19, 22) adds levels 19, 20,
        // 21 and 22.
        if (minApiLevel <= maxApiLevel) {
            for (int apiLevel = minApiLevel; apiLevel <= maxApiLevel; apiLevel++ ) {
                addAPILevelMapping(apiLevel, connectionInterval, maxRobotConnection);
            }
        }
    }
}
