/*
 * Keeps per-device settings keyed by Android API level: a connection interval byte array and a
 * maximum robot connection count. The constructor stores both under the wildcard level -1, which
 * acts as the fallback. Lookups try the exact API level first and then the wildcard. Overrides can
 * be added for one level or for an inclusive range.
 */
package no.nordicsemi.android.dfu;

import android.util.SparseArray;

public class AndroidDeviceInfo {
    private static final String TAG = "AndroidDeviceInfo";
    public static final Integer APILevelWildCard = -1;
    public static final Integer MaxRobotConnections = 10;

    public final String userFacingName;

    private final SparseArray<byte[]> apiLevelToConnectionInterval;
    private final SparseArray<Integer> apiLevelToMaxRobotConnection;

    public AndroidDeviceInfo(final String userFacingName, final byte[] connInterval, final int maxRobotConnection) {
        this.userFacingName = userFacingName;
        this.apiLevelToConnectionInterval = new SparseArray<>();
        this.apiLevelToConnectionInterval.put(APILevelWildCard, connInterval);
        this.apiLevelToMaxRobotConnection = new SparseArray();
        this.apiLevelToMaxRobotConnection.put(APILevelWildCard, maxRobotConnection);
    }

    public byte[] getConnectionInterval(int api) {
        final byte[] interval = this.apiLevelToConnectionInterval.get(api);
        // A level with no own entry falls back to the wildcard value set in the constructor.
        return interval == null? this.apiLevelToConnectionInterval.get(APILevelWildCard): interval;
    }

    public Integer getMaxRobotConnection(int api) {
        final Integer maxRobotConnection = this.apiLevelToMaxRobotConnection.get(api);
        return maxRobotConnection == null? this.apiLevelToMaxRobotConnection.get(APILevelWildCard): maxRobotConnection;
    }

    public void addAPILevelMapping(int api, byte[] interval, Integer maxRobotConns) {
        // An already mapped level keeps its first values. Non-positive counts and null intervals
        // are ignored.
        if(maxRobotConns > 0 && interval != null && this.apiLevelToConnectionInterval.get(api) == null) {
            this.apiLevelToConnectionInterval.put(api, interval);
            this.apiLevelToMaxRobotConnection.put(api, maxRobotConns);
        }
    }

    public void addAPILevelMapping(int apiFrom, int apiTo, byte[] interval, Integer maxRobotConns) {
        // The range is inclusive, so 19 to 22 maps four levels. Reversed bounds add nothing.
        if(apiFrom <= apiTo) {
            while(apiFrom <= apiTo) {
                this.addAPILevelMapping(apiFrom++, interval, maxRobotConns);
            }
        }
    }
}
