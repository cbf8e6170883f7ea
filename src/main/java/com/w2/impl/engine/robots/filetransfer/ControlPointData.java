/*
 * Decodes values received on the file-transfer control characteristic into an immutable record of
 * an opcode and its parameters. fromCharacterisitc reads byte 0 as the opcode and fills in only
 * the fields that opcode carries; every other field stays zero.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.logging.LoggingHelper;

import java.io.IOException;

public class ControlPointData {
    private static final String TAG = "ControlPointData";

    final OpCode opCode ;
    final int numBytes ;
    final int numPackets ;
    final int original ;
    final int response ;

    /**
     * Arguments come in the order numPackets then numBytes, which is the reverse of the order the
     * fields are assigned below.
     */
    public ControlPointData(OpCode opCode, final int numPackets, final int numBytes,
                            final int original, final int response) {

        this.opCode = opCode ;
        this.numBytes = numBytes;
        this.numPackets = numPackets;
        this.original = original ;
        this.response = response ;
    }

    public static ControlPointData fromCharacterisitc(BluetoothGattCharacteristic characteristic) throws IOException {
        LoggingHelper.i(TAG, "received packet: <%s>", LoggingHelper.byteArrayToHexString(characteristic.getValue()));
        OpCode opCode;
        int numPackets = 0 ;
        int numBytes = 0 ;
        int original = 0 ;
        int response = 0 ;

        // Byte 0, read as an unsigned value, selects the layout of the rest of the packet through
        // OpCode.fromInt.
        opCode = OpCode.fromInt(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        switch (opCode) {
            case RESPONSE_CODE:
                // A response packet is three bytes: byte 1 echoes the opcode being answered and
                // byte 2 holds the result, so 10 01 01 gives original 1 and response 1.
                original = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                break ;
            case RECEIPT:
                // A receipt carries a four-byte unsigned count at offset 1, which Android reads in
                // little-endian order.
                numBytes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
                break ;

            // Nothing handled for the remaining opCode
            case START_FILE:
            case INITIALIZE_PARAMS:
            case RECEIVE_FIRMWARE_IMAGE:
            case VALIDATE_FIRMWARE:
            case ACTIVATE_RESET:
            case RESET:
            case REPORT_SIZE:
            case REQUEST_RECEIPT:
        }

        // numPackets is never assigned on this path, so it is 0 for every opcode.
        return new ControlPointData(opCode, numPackets, numBytes, original, response) ;
    }
}
