/*
 * Factories for CommandPacketWriter objects, each of which fills a Bluetooth characteristic with
 * one packet layout of the file-transfer protocol. The layouts are a receipt-interval request, a
 * file name with checksum, a bare opcode, a start packet and a raw data chunk. Values are captured
 * when a writer is created and encoded only when writePacket runs. Multi-byte fields are written
 * in little-endian order.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketUtil {
    private static final String TAG = "PacketUtil";

    public static final int BYTE = 1; // byte length in bytes of byte as defined by BTLE
    public static final int SHORT = 2; // byte length in bytes of short as defined by BTLE
    public static final int INT = 4; // byte length in bytes of int as defined by BTLE
    /**
     * Size of the zero-padded name field in the init packet.
     */
    public static final int FILE_NAME_LENGTH = 16;

    /** Create packet to control notifications. */
    public static CommandPacketWriter createNotificationPktWriter(final int notificationPacketSizeBytes) throws IOException {
        return new CommandPacketWriter() {
            @Override
            public void writePacket(BluetoothGattCharacteristic characteristic) {
                // Sizing the value to 3 bytes first gives the offset-based setValue calls room to
                // write. Byte 0 holds opcode 8 and bytes 1 to 2 hold the interval, so 20 becomes
                // 08 14 00.
                characteristic.setValue(new byte[3]);
                characteristic.setValue(OpCode.REQUEST_RECEIPT.getOpCode(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                characteristic.setValue(notificationPacketSizeBytes, BluetoothGattCharacteristic.FORMAT_UINT16, 1);

                LoggingHelper.i(TAG, "notificationPacket: <%s>", LoggingHelper.byteArrayToHexString(characteristic.getValue()));
            }
        };
    }

    public static CommandPacketWriter createInitFileTransferPktWriter (final String fName, final int checkSum)
            throws IOException {
        // Encoded once at creation. The encoded name must fit in 16 bytes, because the copy into
        // the fixed field would otherwise throw IndexOutOfBoundsException.
        byte[] fNameBytes = fName.getBytes("UTF-8") ;

        return new CommandPacketWriter() {
            @Override
            public void writePacket(BluetoothGattCharacteristic characteristic) {
                // Fixed 20-byte layout: the name bytes from offset 0, zero padding up to offset
                // 16, then the checksum at offsets 16 to 19.
                byte[] newValue = new byte[PacketUtil.FILE_NAME_LENGTH + PacketUtil.INT];
                System.arraycopy(fNameBytes, 0, newValue, 0, fNameBytes.length) ;

                // Copy checksum
                ByteBuffer integer = ByteBuffer.allocate(PacketUtil.INT);
                // Little-endian, to match the byte order the characteristic's own integer setters
                // use.
                integer.order(ByteOrder.LITTLE_ENDIAN);
                integer.putInt(checkSum);
                byte[] checkSumBytes =  integer.array();
                System.arraycopy(checkSumBytes, 0, newValue, PacketUtil.FILE_NAME_LENGTH, checkSumBytes.length);

                characteristic.setValue(newValue);
                LoggingHelper.i(TAG, "notificationPacket: <%s>", LoggingHelper.byteArrayToHexString(characteristic.getValue()));
            }
        } ;
    }

    public static CommandPacketWriter createOpCodePktWriter (final OpCode opCode) {
        return new CommandPacketWriter() {
            @Override
            public void writePacket(BluetoothGattCharacteristic characteristic) {
                byte[] newValue = new byte[1] ;
                // Only the low byte of the opcode is sent, and every defined opcode fits in it.
                newValue[0] = (byte)opCode.getOpCode() ;
                characteristic.setValue(newValue);

                LoggingHelper.i(TAG, "send opCode packet: <%s>", LoggingHelper.byteArrayToHexString(characteristic.getValue()));
            }
        } ;
    }

    /** Create file transfer command packet. */
    public static CommandPacketWriter createStartPktWriter(final TransferDestination destination, final int fileLengthBytes,
                                                           final Encoding encoding, final ChecksumType checksumType) {
        FileDest fileDest = FileDest.NVT1 ;

        // NONE falls back to the same NVT1 destination as NVT1 itself.
        switch (destination) {
            case NONE:
            case NVT1:
                fileDest = FileDest.NVT1;
                break;
            case DFU:
                fileDest = FileDest.DFU;
                break;
            case NRF:
                fileDest = FileDest.NRF;
                break;
        }

        // Same value as the platform's BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, so the
        // start packet is written without a GATT response.
        final int WRITE_TYPE_NO_RESPONSE = 1;

        final char destCode = fileDest.getCode();

        return new CommandPacketWriter() {
            @Override
            public void writePacket(BluetoothGattCharacteristic characteristic) {
                // Sizing the value to 12 zero bytes first lets the offset writes fill the fields:
                // destination code at 0, file length at 4, a 16-bit 1 at 8 and a 16-bit 0 at 10.
                byte[] value = new byte[12];

                characteristic.setWriteType(WRITE_TYPE_NO_RESPONSE);

                // Start packet
                characteristic.setValue(value);
                characteristic.setValue(destCode, BluetoothGattCharacteristic.FORMAT_UINT32, 0);

                characteristic.setValue(fileLengthBytes, BluetoothGattCharacteristic.FORMAT_UINT32, 4);
                characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT16, 8);
                characteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT16, 10);
                LoggingHelper.i(TAG, "startPacket: <%s>", LoggingHelper.byteArrayToHexString(characteristic.getValue()));
            }
        };
    }

    /** Create file data chunk packet. */
    public static CommandPacketWriter createFileChunkWriter (final byte[] bytes) {
        return new CommandPacketWriter() {
            @Override
            public void writePacket(BluetoothGattCharacteristic characteristic) {
                // The array is sent exactly as given, so the caller decides the chunk size.
                characteristic.setValue(bytes);
            }
        };
    }
}
