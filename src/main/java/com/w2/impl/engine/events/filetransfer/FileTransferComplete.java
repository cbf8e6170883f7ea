/*
 * Event marking a finished file transfer for a robot, carrying the transfer time given at
 * construction.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferComplete extends FileTransferEvent {
    private final long transferTime;
    public FileTransferComplete(Robot robot, long transferTime) {
        super(robot);
        this.transferTime = transferTime;
    }

    public long getTransferTimeMillis() {
        return transferTime;
    }
}
