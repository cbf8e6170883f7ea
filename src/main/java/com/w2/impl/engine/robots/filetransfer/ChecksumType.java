package com.w2.impl.engine.robots.filetransfer;

/**
 * The checksum a transferred file carries.
 */
public enum ChecksumType {
    /**
     * NONE is the only choice, so no transferred file carries a checksum.
     */
    NONE
}
