package com.w2.impl.engine.robots.filetransfer;

/**
 * Where on the robot a transferred file goes.
 */
public enum TransferDestination {
    NONE,
    NVT1,
    /**
     * Declaration order sets each constant's ordinal, so add new ones at the end if ordinals are
     * relied on.
     */
    NRF,
    DFU
}
