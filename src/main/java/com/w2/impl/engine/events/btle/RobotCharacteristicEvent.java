/*
 * An immutable event that pairs a robot with a W2Characteristic and the Android
 * BluetoothGattCharacteristic involved in a Bluetooth callback. All three are set once in the
 * constructor and returned as given by the getters, so a handler gets both the engine's and
 * Android's view of the same characteristic.
 */
package com.w2.impl.engine.events.btle;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;

/**
 * A Bluetooth callback about one of the robot's characteristics.
 */
public class RobotCharacteristicEvent implements RobotEvent {

    private final Robot robot;
    private final W2Characteristic w2Char;
    private final BluetoothGattCharacteristic characteristic;

    public RobotCharacteristicEvent(Robot robot, W2Characteristic w2Char, BluetoothGattCharacteristic characteristic) {
        this.robot = robot;
        this.w2Char = w2Char;
        this.characteristic = characteristic;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }

    public W2Characteristic getW2Char() {
        return w2Char;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic() {
        return characteristic;
    }
}
