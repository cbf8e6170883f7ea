/*
 * An immutable event that carries a robot, its W2Characteristic, the Android
 * BluetoothGattDescriptor involved and an int status code. Each is set once in the constructor and
 * returned as given; getDesc returns the descriptor.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattDescriptor;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

/**
 * A Bluetooth callback about a descriptor of one of the robot's characteristics.
 */
public class RobotDescriptorEvent implements RobotEvent {

    private final Robot robot;
    private final W2Characteristic w2Char;
    private final BluetoothGattDescriptor descriptor;
    /**
     * Stored as given; nothing in this class interprets the code.
     */
    private final int status;

    public RobotDescriptorEvent(Robot robot, W2Characteristic w2Char, BluetoothGattDescriptor descriptor, int status) {
        this.robot = robot;
        this.w2Char = w2Char;
        this.descriptor = descriptor;
        this.status = status;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }

    public W2Characteristic getW2Char() {
        return w2Char;
    }

    public BluetoothGattDescriptor getDesc() {
        return descriptor;
    }

    public int getStatus() {
        return status;
    }
}
