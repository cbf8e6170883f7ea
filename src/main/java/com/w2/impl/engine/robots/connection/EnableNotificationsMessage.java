package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Message class used to enqueue a enable characteristic notification to the W2 robot.
 */
public class EnableNotificationsMessage {

    /**
     * May be null; the worker then skips the message without waiting.
     */
    public BluetoothGattCharacteristic characteristic = null;
    /**
     * true enables notifications for the characteristic and false disables them.
     */
    public boolean enabled = false;

    public EnableNotificationsMessage(BluetoothGattCharacteristic btchar, boolean enab){
        characteristic = btchar;
        enabled = enab;
    }
}
