/*
 * A FileTransferEvent for a failed transfer. It carries a message and an Exception given at
 * construction, read through plain getters that are not Throwable's.
 */
package com.w2.impl.engine.events.filetransfer;

import com.w2.api.engine.robots.Robot;

public class FileTransferFailed extends FileTransferEvent {
    private final String message;
    private final Exception cause;

    public FileTransferFailed(Robot robot, String message, Exception cause) {
        super(robot);
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public Exception getCause() {
        return cause;
    }
}
