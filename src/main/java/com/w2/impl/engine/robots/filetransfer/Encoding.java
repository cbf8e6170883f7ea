package com.w2.impl.engine.robots.filetransfer;

/**
 * How a transferred file is encoded.
 */
public enum Encoding {
    /**
     * These are the only two encodings, and a transfer uses one of them.
     */
    NONE,
    DFU_ENCRYPTED
}
