package com.w2.impl.engine.robots.filetransfer;

/**
 * What a ProgressListener is told of.
 */
public class ProgressEvent {
}
