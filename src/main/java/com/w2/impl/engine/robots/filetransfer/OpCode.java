/*
 * Numeric opcodes for control-point packets, with a lookup from the wire value back to the
 * constant.
 */
package com.w2.impl.engine.robots.filetransfer;

public enum OpCode {
    START_FILE(1), INITIALIZE_PARAMS(2), RECEIVE_FIRMWARE_IMAGE(3), VALIDATE_FIRMWARE(4), ACTIVATE_RESET(5), RESET(6),
    REPORT_SIZE(7), REQUEST_RECEIPT(8), RESPONSE_CODE(16), RECEIPT(17);

    private final int opCode ;
    /**
     * Cached once because values() returns a new array on every call.
     */
    public final static OpCode[] values = OpCode.values() ;

    OpCode (int opCode) {
        this.opCode = opCode ;
    }

    public int getOpCode() {
        return this.opCode ;
    }
    public static OpCode fromInt(int value) {
        for (OpCode opCode : values) {
            if (opCode.getOpCode() == value) {
                return opCode;
            }
        }

        // A value that matches no opcode, such as 9, gives null.
        return null ;
    }
}
