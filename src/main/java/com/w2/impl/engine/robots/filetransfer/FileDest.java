package com.w2.impl.engine.robots.filetransfer;

/**
 * The destination code the start packet carries.
 */
public enum FileDest {
    /**
     * The code, not the ordinal, goes into the packet, so constants can be reordered.
     */
    NVT1((char) 1),
    NRF((char) 2),
    DFU((char) 3);

    private final char code;

    FileDest(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}
