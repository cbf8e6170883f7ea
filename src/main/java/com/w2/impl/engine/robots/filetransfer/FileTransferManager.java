/*
 * Wraps a file or byte array in a FileTransfer and hands it to a per-robot FTQueueHandler thread.
 * Each transferFile call posts a StartTransfer message and returns the transfer at once, before it
 * has run. Transfers then execute in posting order, one at a time.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.os.Message;

import com.w2.impl.engine.robots.RobotConnection;
import com.w2.impl.engine.robots.RobotImpl;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FileTransferManager {
    /**
     * Passed to each FileTransfer as its notification packet interval.
     */
    private final static int NOTIFICATION_PACKET_INTERVAL = 20 ;
    private final RobotImpl robot ;
    private final RobotConnection robotConn ;

    private ConcurrentLinkedQueue<FileTransfer> txfrQueue ;
    private FTQueueHandler queueHandler ;

    public FileTransferManager(RobotImpl robot, RobotConnection robotConn) {
        this.robot = robot ;
        this.robotConn = robotConn ;
        txfrQueue = new ConcurrentLinkedQueue<>() ;
        // The handler thread starts in its own constructor, so the queue is live as soon as the
        // manager exists.
        queueHandler = new FTQueueHandler(this.robot.getRobotId(), this.robot.getAddress());
    }

    public FileTransfer transferFile(final File file, final String fileName, TransferDestination dest)
            throws IOException {
        FileTransfer fileTransfer = new FileTransfer(this.robot, this.robotConn, file, fileName, dest, NOTIFICATION_PACKET_INTERVAL);
        startTransfer(fileTransfer);

        return fileTransfer ;
    }

    public FileTransfer transferFile(final byte[] data, final String fileName, TransferDestination dest)
            throws IOException {
        FileTransfer fileTransfer = new FileTransfer(this.robot, this.robotConn,  data, fileName, dest, NOTIFICATION_PACKET_INTERVAL);

        startTransfer(fileTransfer);
        return fileTransfer ;
    }

    private void startTransfer(final FileTransfer fileTransfer) {
        Message msg = new Message();
        msg.obj = fileTransfer;
        msg.what = FTQueueHandler.CommandType.StartTransfer.getValue();

        queueHandler.getHandler().sendMessage(msg);
    }

    public void cancelTransfer(FileTransfer fileTransfer) {
        // The queue thread may be blocked waiting on a running start; releasing it first lets the
        // cancel message posted below be handled.
        queueHandler.resumeThread();

        Message msg = new Message() ;
        msg.obj = fileTransfer;
        msg.what = FTQueueHandler.CommandType.CancelTransfer.getValue();
        queueHandler.getHandler().sendMessage(msg);
    }
}
