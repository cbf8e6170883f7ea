/*
 * A FileTransferEvent that reports a transfer's named state and its percent complete. The
 * constructor stores both as given and does not check the range of the percent.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferProgress extends FileTransferEvent {
    private final String stateName;
    private final int percentComplete;

    public FileTransferProgress(Robot robot, String stateName, int percentComplete) {
        super(robot);
        this.stateName = stateName;
        this.percentComplete = percentComplete;
    }

    public String getStateName() {
        return stateName;
    }

    public int getPercentComplete() {
        return percentComplete;
    }
}
