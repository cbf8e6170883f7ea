package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.impl.engine.events.btle.RobotCharacteristicWritten;
import com.w2.impl.engine.events.btle.RobotDescriptorWritten;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.robots.BTUtil;
import com.w2.impl.engine.robots.RobotConnection;
import com.w2.logging.LoggingHelper;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for reading "Command Messages" ({@link CommandMessage}) and sending them down to the robot via BT.
 * It processes a single message at a time and relies on BT callbacks to indicate a BT Write was successful.
 */
public class BTQueueWorker extends HandlerThread {
    private final String TAG;
    private static final long BT_WRITE_TIMEOUT_MILLIS = 1000;

    private Handler mHandler;

    private CountDownLatch latch;
    private CommandMessage currentMsg;
    /** The latches of accepted writes, oldest first; write callbacks come in the order of the writes. */
    private final Queue<CountDownLatch> unansweredWrites = new ConcurrentLinkedQueue<>();

    private final RobotConnection robotConn;

    /**
     *
     * @param rc - the RobotConnection object which describes the connection and implements the BT callback interfaces
     */
    public BTQueueWorker(RobotConnection rc) {
        super("BTQueueWorker(" + rc.getRobotAdvertisementData().getAddress() + ")");
        robotConn = rc;

        // Registration must happen before any write, or the written-callbacks that release the
        // latch would never arrive here.
        robotConn.subscribe(this); // so this gets BT related events

        // Start with a fresh latch so the onEvent handlers have a non-null latch to count down
        // even before the first message.
        latch = new CountDownLatch(1);
        TAG = String.format("BTQueueWorker(%s)", rc.getRobotAdvertisementData().getAddress());
        // Started before getLooper() so the Handler can bind to this thread's looper.
        start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                // Messages are handled one at a time on this thread; each one blocks until its
                // callback or the timeout, so writes never overlap.
                if(msg.obj instanceof CommandMessage){
                    CommandMessage cmdMsg = (CommandMessage)msg.obj;
                    // Stamped on the worker thread, so the time in queue covers the wait in the
                    // Handler queue.
                    cmdMsg.commandDequeued();
                    processCmdMsg(cmdMsg);
                }
                else if(msg.obj instanceof EnableNotificationsMessage){
                    EnableNotificationsMessage eNotMsg = (EnableNotificationsMessage)msg.obj;
                    processMsg(eNotMsg);
                }
                else if(msg.obj instanceof DisconnectMessage){
                    disconnect();
                }
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }

    private BluetoothGattCharacteristic getBTChar(CommandMessage message){
        return robotConn.getCharacteristic(message.w2Char);
    }

    private void disconnect() {
        // lock
        latch = new CountDownLatch(1);

        //Perfom disconnect
        robotConn.getGatt().disconnect();

        // wait for `latch` countdown
        try {
            // Waits for the descriptor-written event or up to BT_WRITE_TIMEOUT_MILLIS; on timeout
            // the worker simply moves on.
            latch.await(BT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LoggingHelper.w(e,TAG, "Timeout waiting for write response for message: %s", currentMsg);
        } finally {
            // unlock
            currentMsg = null;
        }
    }

    private void processMsg(EnableNotificationsMessage message) {
        // A null characteristic is ignored and does not block the queue.
        if(message.characteristic != null){
            // lock
            latch = new CountDownLatch(1);

            BTUtil.enableNotifications(robotConn.getGatt(), message.characteristic, message.enabled);

            // wait for `latch` countdown
            try {
                latch.await(BT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LoggingHelper.w(e,TAG, "Timeout waiting for write response for message: %s", currentMsg);
            } finally {
                // unlock
                currentMsg = null;
            }
        }
    }

    /**
     * Dequeus a CommandMessage {@link CommandMessage} and writes it to a bluetooth characteristic
     * @param message - the command message with the data to write
     */
    private void processCmdMsg(final CommandMessage message) {
        // get the characteristic for this message
        BluetoothGattCharacteristic bc = getBTChar(message);
        if (bc != null) {
            // lock
            currentMsg = message;
            // The latch is replaced before the write is issued, so a callback for this write
            // counts down the new latch.
            latch = new CountDownLatch(1);

            // The write type has to be set on the characteristic before writeCharacteristic,
            // because the characteristic carries it.
            bc.setWriteType(message.writeType.toBTGattWriteType());

            if(message.packetWriter != null){
                message.packetWriter.writePacket(bc);
            }

            // perform write
            unansweredWrites.add(latch);
            if (!robotConn.getGatt().writeCharacteristic(bc)) {
                unansweredWrites.remove(latch);
                W2Characteristic theChar = robotConn.getCharacteristicName(bc.getUuid());
                LoggingHelper.w(TAG, "writeCharacteristic returned false for characteristic %s ( %s ) with value: %s", theChar, bc.getUuid().toString(), Arrays.toString(bc.getValue()));
            }
            // Marked as sent even when writeCharacteristic returned false; the worker then waits
            // out the full timeout.
            message.commandSent();
            // wait for `latch` countdown
            try {
                latch.await(BT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LoggingHelper.w(e,TAG, "Timeout waiting for write response for message: %s", currentMsg);
            } finally {
                // A late write callback for this message answers its own latch in onEvent.
                currentMsg = null;
            }
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RobotCharacteristicWritten event) {
        // check if we have a message lock, and that this answers its write and not one that timed out
        final CommandMessage msg = currentMsg;
        if (unansweredWrites.poll() == latch && msg != null) {
            // Compares by reference, so it matches only the same BluetoothGattCharacteristic
            // instance that getCharacteristic returned.
            boolean forCurrentMsgCommand = event.getBluetoothGattCharacteristic() == getBTChar(msg);

            // check if this was for our current command
            if (forCurrentMsgCommand) {
                msg.commandComplete();
            }

            // Counts down even when the write belongs to another characteristic, so any write
            // callback releases the current wait.
            latch.countDown();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RobotDescriptorWritten event){
        // Releases whatever wait is in progress, for notification setup or for a command write
        // alike.
        latch.countDown();
    }
}
