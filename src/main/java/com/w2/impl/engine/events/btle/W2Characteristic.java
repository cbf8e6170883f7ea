/*
 * Names the robot's characteristics and picks which of them apply to each robot type.
 */
package com.w2.impl.engine.events.btle;

import com.w2.impl.engine.constants.RobotTypeInternal;

public enum W2Characteristic {

    SHELL_CONTROL,
    SHELL_PACKET,
    DFU_CONTROL,
    DFU_PACKET,
    FILE_TRANSFER_CONTROL,
    FILE_TRANSFER_PACKET,
    COMMAND_CONTROL,
    SENSOR_1_PACKET,
    SENSOR_2_PACKET;

    /**
     * Cached once because values() builds a new array on every call; getValues hands back this
     * shared array, so callers must not change it.
     */
    private static final W2Characteristic[] values = values();

    public static W2Characteristic[] getValues() {
        return values;
    }

    private static final W2Characteristic[] NORMAL_CHARACTERISTICS = new W2Characteristic[]{
            SHELL_CONTROL, SHELL_PACKET,
            FILE_TRANSFER_CONTROL, FILE_TRANSFER_PACKET,
            COMMAND_CONTROL, SENSOR_1_PACKET, SENSOR_2_PACKET};

    /**
     * The three ordinary types share the single NORMAL_CHARACTERISTICS array, while DFU types and
     * ZIP get a fresh array per call; any other type gets an empty array.
     */
    public static final W2Characteristic[] getCharacteristicsFor(RobotTypeInternal robotType) {
        switch (robotType) {
            case DASH:
            case DOT:
            case CUE:
                return NORMAL_CHARACTERISTICS;

            case DASH_DFU:
            case DOT_DFU:
            case CUE_DFU:
                return new W2Characteristic[]{
                        DFU_CONTROL, DFU_PACKET};

            case ZIP:
                return new W2Characteristic[]{
                        SHELL_CONTROL, SHELL_PACKET};

            default:
                return new W2Characteristic[0];
        }
    }

    @Override
    public String toString() {
        return name();
    }
}
