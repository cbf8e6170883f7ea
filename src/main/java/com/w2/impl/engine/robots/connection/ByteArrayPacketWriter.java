/*
 * Fills a characteristic with one fixed byte array, kept by reference rather than copied and set
 * on every write.
 */
package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

public class ByteArrayPacketWriter implements CommandPacketWriter {

    private final byte[] bytes;

    public ByteArrayPacketWriter(byte[] bytes){
        this.bytes = bytes;
    }

    @Override
    public void writePacket(BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(bytes);
    }
}
