/*
 * Transfer progress callbacks with empty defaults, so subclasses override only the events they
 * need.
 */
package com.w2.impl.engine.robots.filetransfer;

public abstract class ProgressListener {
    public void progressChanged (ProgressEvent event) {}
    public void progressComplete (ProgressEvent event) {}
    public void failed (ProgressEvent event, Throwable e) {}
    public void cancelled () {}
}
