/*
 * Event marking a write to a robot's characteristic, carrying the status code given at
 * construction along with the robot and characteristic.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.robots.Robot;

public class RobotCharacteristicWritten extends RobotCharacteristicEvent {

    private final int status;

    public RobotCharacteristicWritten(Robot robot, W2Characteristic w2Characteristic, BluetoothGattCharacteristic characteristic, int status) {
        super(robot, w2Characteristic, characteristic);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
