/*
 * Records what one scan saw of a robot: the device, signal strength, raw advertisement bytes, scan
 * time, robot type and a discovery state. The state turns LOST when read more than 12 seconds
 * after the scan. Two records count as the same robot when their device addresses match.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothDevice;

import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.utils.Preconditions;

public class RobotAdvertisementData {
    private final BluetoothDevice device;

    public enum State {
        UNKNOWN,
        LOST,
        DISCOVERED
    }

    private final long scanTimeMillis;
    private final int rssi;
    private State state;
    private final byte[] scanResult;
    private RobotTypeInternal robotTypeInternal;

    private final int MAX_NO_SCAN_INTVL_MILLIS = 12000;

    public RobotAdvertisementData(BluetoothDevice device, int rssi, byte[] scanResult, long scanTimeMillis, RobotTypeInternal robotTypeInternal, State state) {
        Preconditions.checkNotNull(device);
        Preconditions.checkNotNull(scanResult);

        this.device = device;
        this.rssi = rssi;
        this.scanTimeMillis = scanTimeMillis;
        // Kept as given, not copied, and getRawScanData returns this same array.
        this.scanResult = scanResult;
        this.robotTypeInternal = robotTypeInternal;
        this.state = state;
    }

    public byte[] getRawScanData() {
        return scanResult;
    }

    public String getAddress() {
        return device.getAddress();
    }

    protected BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Derived from the hash of the address string, so records with the same address share an id,
     * while different addresses may produce the same id.
     */
    public int getRobotId() {
        return getAddress().hashCode();
    }

    public String getName() {
      return device.getName();
    }


    public long getScanTimeMillis() {
        return scanTimeMillis;
    }

    public RobotTypeInternal getRobotTypeInternal() {
        return robotTypeInternal;
    }

    public int getRssi() {
        return rssi;
    }

    public State getState() {
        // E.g. scanned at 1000 ms and checked at 13500 ms: the gap of 12500 exceeds 12000, so the
        // state is set to LOST and stays so until setScanState changes it.
        if (System.currentTimeMillis() - scanTimeMillis > MAX_NO_SCAN_INTVL_MILLIS) {
            // give up on this robot
            state = State.LOST;
        }
        return state;
    }

    /**
     * Returns the previous state, so the caller can tell whether it changed.
     */
    protected State setScanState(State newState) {
        State orig = state;
        state = newState;
        return orig;
    }

    public boolean isSame(RobotAdvertisementData robotInfo) {
        if (robotInfo == null) {
            return false;
        }
        // TODO : How otherwise can we check for equivalency?
        return this.getAddress().equals(robotInfo.getAddress());
    }

}
