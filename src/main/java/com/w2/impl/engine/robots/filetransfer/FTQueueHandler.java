/*
 * Runs file transfers one at a time on a dedicated looper thread. Callers post StartTransfer or
 * CancelTransfer messages whose obj is a FileTransfer. A start blocks the thread on a one-shot
 * latch until onEvent sees the current transfer reach a terminal state, or until resumeThread
 * releases it, so later messages wait in the queue. curTxfr and latch are shared between this
 * thread and the threads that deliver events or call resumeThread.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;
import com.w2.logging.LoggingHelper;

import java.util.concurrent.CountDownLatch;

public class FTQueueHandler extends HandlerThread {
    private final String TAG ;

    public enum CommandType {
        StartTransfer(0),
        CancelTransfer(1);

        private final int value ;
        private CommandType (int value) {
            this.value = value ;
        }
        public int getValue() { return value; }

        /**
         * Maps a message's what field back to a command; an unknown value is logged and treated as
         * StartTransfer.
         */
        public static CommandType EnumFromValue (int value) {
            switch (value) {
                case 0: return StartTransfer ;
                case 1: return CancelTransfer ;
            }

            LoggingHelper.e("FTQueueHandler", "Invalid commandType: " + value);
            return StartTransfer ;
        }
    }

    private Handler mHandler;
    private CountDownLatch latch;
    private FileTransfer curTxfr;

    public FTQueueHandler(int robotId, String address) {
        super("FTQueueHandler(" + address + ")");
        TAG = String.format("BTQueueWorker(%s)", address);

        // Registering on the robot's internal event bus lets it deliver FileTransferEvent to
        // onEvent, which is what unblocks a running start.
        EventBusFactoryInternal.getRobotInternalEventBus(robotId).register(this);
        // The thread must be started before getLooper is called, because getLooper returns null
        // while the thread is not alive.
        start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null) {
                    LoggingHelper.e(TAG, "Handler receives null messsage.");
                    return;
                }

                if (!(msg.obj instanceof FileTransfer)) {
                    LoggingHelper.e (TAG, "Message obj is not FileTransfer. Ignore.") ;
                    return;
                }

                FileTransfer fTxfr ;
                CommandType cmdType = CommandType.EnumFromValue (msg.what) ;
                switch (cmdType) {
                    case StartTransfer:
                        LoggingHelper.i(TAG, "Start file transfer.");
                        curTxfr = (FileTransfer)msg.obj ;
                        startFileTxfr(curTxfr);
                        break ;
                    case CancelTransfer:
                        LoggingHelper.i (TAG, "Cancel file transfer.") ;
                        fTxfr = (FileTransfer)msg.obj ;
                        // A mismatch is only logged; the cancel still goes to the transfer named
                        // in the message.
                        if (curTxfr != null
                                && curTxfr != fTxfr) {
                            LoggingHelper.e(TAG, "The filetransfer cancelling is not the current transfer. " +
                                    "Please cancel the current transfer first.") ;
                        }

                        if (!fTxfr.isInTerminalState()) {
                            fTxfr.cancelTransfer();
                        } else {
                            LoggingHelper.i (TAG, "Filetransfer in terminal state already. ") ;
                        }
                        break ;
                    default:
                        break;
                }
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }

    private void startFileTxfr(FileTransfer fileTransfer) {
        try {
            if (!fileTransfer.isInTerminalState()) {
                // Each transfer gets a fresh latch. Because await holds this looper thread, no
                // further message, a cancel included, runs until the latch is counted down.
                latch = new CountDownLatch(1);
                fileTransfer.startTransfer();

                latch.await();
            } else {
                LoggingHelper.e (TAG, "Calling startTransfer on a process that's terminated.");
            }
        } catch (InterruptedException e) {
            // On interrupt the wait ends early, and the transfer stops being current without being
            // cancelled here.
            LoggingHelper.w (e, TAG, "Timeout waiting for write response for fileTransfer: %s", curTxfr);
        } finally {
            // Cleared in every outcome so that later onEvent checks no longer see a finished
            // transfer as current.
            curTxfr = null ;
        }
    }

    public void resumeThread() {
        // Releases a blocked start unconditionally; FileTransferManager calls this before posting
        // a cancel so the looper can reach the cancel message.
        latch.countDown();
    }

    public void onEvent(FileTransferEvent fileTransferEvent) {
        // Counts down only when no transfer is current or the current one is terminal, so progress
        // events from a running transfer leave the thread blocked.
        if (latch != null && (curTxfr == null
                || curTxfr.isInTerminalState())) {
            latch.countDown();
        }
    }
}
