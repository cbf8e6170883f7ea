/*
 * Event marking a read of a robot's characteristic; it adds nothing to the base event except its
 * own type.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.robots.Robot;

public class RobotCharacteristicRead extends RobotCharacteristicEvent {
    public RobotCharacteristicRead(Robot robot, W2Characteristic w2Characteristic, BluetoothGattCharacteristic characteristic) {
        super(robot, w2Characteristic, characteristic);
    }
}
