/*
 * Holds a file name and checksum and writes them into the control characteristic as the name's
 * UTF-8 bytes followed by the checksum as a four-byte unsigned value.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class FileInfo  {
    public final static int MAX_FILE_NAME_LENGTH = 16 ;

    final byte[] fileName;
    final int checksum;

    public FileInfo (final String entryName, int checksum) throws UnsupportedEncodingException {
        // The limit counts characters, not encoded bytes, so a name made of multi-byte characters
        // can encode to more than 16 bytes.
        if (entryName.length() <= 0
                || entryName.length() > MAX_FILE_NAME_LENGTH) {
            throw new IllegalArgumentException(String.format("File name length must be between 1 and %s characters", MAX_FILE_NAME_LENGTH));
        }

        this.fileName = entryName.getBytes("UTF-8");
        this.checksum = checksum ;
    }

    public BluetoothGattCharacteristic updateCharacteristic(BluetoothGattCharacteristic fileTransferControlCharacteristic) throws IOException {
        // The buffer is the encoded name plus four bytes. For example, a 5-byte name gives 9
        // bytes, with the checksum at offsets 5 to 8 in little-endian order.
        byte[] fileNameWithPaddingAndChecksum = new byte[fileName.length + PacketUtil.INT];
        System.arraycopy(fileName, 0, fileNameWithPaddingAndChecksum, 0, fileName.length);
        boolean setValueSuccess = true;
        // The && chain skips the second write once a setValue fails, and any failure becomes an
        // IOException.
        setValueSuccess = setValueSuccess && fileTransferControlCharacteristic.setValue(fileNameWithPaddingAndChecksum);
        setValueSuccess = setValueSuccess && fileTransferControlCharacteristic.setValue(checksum, BluetoothGattCharacteristic.FORMAT_UINT32, fileName.length);
        if (!setValueSuccess) {
            throw new IOException(
                    String.format(
                            "Failed write FileInfo(%s, %d) to fileTransferControlCharacteristic",
                            new String(fileName), checksum));
        }

        return fileTransferControlCharacteristic ;
    }
}
