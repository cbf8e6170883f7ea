/*
 * Describes one write to a robot characteristic and records how long it takes. A CommandMessage
 * holds the target characteristic, the writer that fills in the packet, and a write type. The
 * queue worker stamps it as dequeued, sent and complete, and the timing methods subtract these
 * stamps.
 */
package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.utils.Preconditions;

/**
 * <p>Command Messages describe a single packet of data that gets written to a {@link W2Characteristic}</p>
 *
 * <p>Defaults to {@link com.w2.impl.engine.robots.connection.CommandMessage.WriteType#DEFAULT}</p>
 */
public class CommandMessage {

    private final long createdTS;
    /**
     * These stamps stay 0 until their method is called, so any difference that uses an unset stamp
     * is not a real duration.
     */
    private long sentTS;
    private long dequeuedTS;
    private long completeTS;

    /** The packet of data to write. Cannot be null.*/
    public final CommandPacketWriter packetWriter;

    /** The target characteristic for this action. Cannot be null. */
    public final W2Characteristic w2Char;

    /** How the characteristic is written. Defaults to {@link CommandMessage.WriteType#DEFAULT} */
    public final WriteType writeType;

    protected CommandMessage(W2Characteristic w2Characteristic, CommandPacketWriter packetWriter) {
        this(w2Characteristic, packetWriter, WriteType.DEFAULT);
    }

    protected CommandMessage(W2Characteristic w2Characteristic, CommandPacketWriter packetWriter, WriteType writeType) {
        Preconditions.checkNotNull(w2Characteristic, "Invalid CommandMessage: W2Characteristic cannot be null");
        Preconditions.checkNotNull(packetWriter, "Invalid CommandMessage: PacketWriter cannot be null");
        w2Char = w2Characteristic;
        this.packetWriter = packetWriter;
        // A null write type falls back to DEFAULT, so builders may leave it unset.
        this.writeType = writeType == null ? WriteType.DEFAULT : writeType;
        createdTS =System.currentTimeMillis();
    }

    public void commandSent(){
        sentTS = System.currentTimeMillis();
    }
    public void commandDequeued(){
        dequeuedTS = System.currentTimeMillis();
    }
    public void commandComplete(){
        completeTS = System.currentTimeMillis();
    }

    public long enqueueTime(){
        return dequeuedTS - createdTS;
    }
    /**
     * Example: created at 1000, dequeued at 1040, sent at 1045 and completed at 1090 gives 40
     * here, 5 from sendTime and 90 from ttlCommandTime; enqueueTime returns the same 40.
     */
    public long timeInQueue(){
        return dequeuedTS - createdTS;
    }
    public long sendTime(){
        return sentTS - dequeuedTS;
    }

    public long ttlCommandTime(){
        return completeTS - createdTS;
    }

    public enum WriteType {
        DEFAULT,
        NO_RESPONSE,
        SIGNED;

        public int toBTGattWriteType() {
            switch (this) {
                case NO_RESPONSE:
                    return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                case SIGNED:
                    return BluetoothGattCharacteristic.WRITE_TYPE_SIGNED;
            }
            // DEFAULT reaches this line and maps to the platform's default write type.
            return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
    }
}
