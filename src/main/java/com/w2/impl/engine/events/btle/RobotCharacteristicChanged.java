/*
 * Event holding a robot's characteristic and the value it changed to.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.robots.Robot;

public class RobotCharacteristicChanged extends RobotCharacteristicEvent {

    private final byte[] newCharacteristicValue;

    public RobotCharacteristicChanged(Robot robot, W2Characteristic w2Characteristic, BluetoothGattCharacteristic characteristic, byte[] newCharacteristicValue) {
        super(robot, w2Characteristic, characteristic);
        // The array is copied here, so later changes to the caller's array do not reach the event.
        this.newCharacteristicValue = newCharacteristicValue.clone();
    }

    public byte[] getNewCharacteristicValue() {
        return newCharacteristicValue;
    }
}
