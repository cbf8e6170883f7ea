/*
 * Event marking a read of a robot's descriptor; the status code and all other fields are handed to
 * the base event.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattDescriptor;

import com.w2.api.engine.robots.Robot;

public class RobotDescriptorRead extends RobotDescriptorEvent {
    public RobotDescriptorRead(Robot robot, W2Characteristic w2Characteristic, BluetoothGattDescriptor descriptor, int status) {
        super(robot, w2Characteristic, descriptor, status);
    }
}
