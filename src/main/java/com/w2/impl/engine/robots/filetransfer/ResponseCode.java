/*
 * Result codes looked up by position: fromOrdinal indexes the cached array, so 1 is SUCCESS, and
 * reordering the constants changes how codes decode.
 */
package com.w2.impl.engine.robots.filetransfer;

public enum ResponseCode {
    UNKNOWN,
    SUCCESS,
    INVALID_STATE,
    NOT_SUPPORTED,
    DATA_SIZE_EXCEEDS_LIMIT,
    CRC_ERROR,
    OPERATION_FAILED,
    BAD_ADDRESS,
    EXISTS,
    INTERNAL_PACKET_LOSS;

    public static final ResponseCode[] values = values();
    public static ResponseCode fromOrdinal (int ordinal) {
        return values[ordinal] ;
    }
}
