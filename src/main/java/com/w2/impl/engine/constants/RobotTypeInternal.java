/*
 * Enumerates robot models with their numeric codes, converting codes to constants and constants to
 * display names.
 */
package com.w2.impl.engine.constants;

/**
 * Robot Type Enumeration - add new robots here.
 * 1000 is "UNKNOWN"
 */
public enum RobotTypeInternal {
    UNKNOWN(1000),

    DASH(1001),
    DOT(1002),
    CUE(1003),
    ZIP(1004),

    /**
     * Each _DFU code is the matching model code plus 1000: DASH is 1001 and DASH_DFU is 2001.
     */
    DASH_DFU(2001),
    DOT_DFU(2002),
    CUE_DFU(2003),
    ZIP_DFU(2004),;

    private final int value;

    /**
     * Any code not listed, 1000 included, falls through to UNKNOWN; for example 2002 returns
     * DOT_DFU and 5 returns UNKNOWN.
     */
    public static RobotTypeInternal EnumFromValue(int value) {
        if (value == 1001) {
            return DASH;
        } else if (value == 1002) {
            return DOT;
        } else if (value == 1003) {
            return CUE;
        } else if (value == 1004) {
            return ZIP;
        } else if (value == 2001) {
            return DASH_DFU;
        } else if (value == 2002) {
            return DOT_DFU;
        } else if (value == 2003) {
            return CUE_DFU;
        } else if (value == 2004) {
            return ZIP_DFU;
        }
        return UNKNOWN;
    }

    RobotTypeInternal(int codeValue)
    {

        value = codeValue;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Switches on the code rather than the constant and returns the same text as the
        // constant's name; 1000 reaches the default and yields "UNKNOWN".
        switch (value) {
            case 1001:
                return "DASH";
            case 1002:
                return "DOT";
            case 1003:
                return "CUE";
            case 1004:
                return "ZIP";
            case 2001:
                return "DASH_DFU";
            case 2002:
                return "DOT_DFU";
            case 2003:
                return "CUE_DFU";
            case 2004:
                return "ZIP_DFU";
            default:
                break;
        };

        return  "UNKNOWN";
    }
}
