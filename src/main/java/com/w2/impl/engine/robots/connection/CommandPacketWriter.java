package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Puts one packet into a characteristic's value just before it is written.
 */
public interface CommandPacketWriter {

    /**
     * Called just before the write, so the packet is set at send time.
     */
    void writePacket(BluetoothGattCharacteristic characteristic);
}
