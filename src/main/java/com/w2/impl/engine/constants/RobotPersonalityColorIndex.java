/*
 * Maps personality colour choices to packed integer colour values held in a parallel table.
 */
package com.w2.impl.engine.constants;

public enum RobotPersonalityColorIndex {
    NONE(0),
    YELLOW(1),
    GREEN(2),
    ORANGE(3),
    BLUE(4),
    RED(5),
    PURPLE(6),;

    public final int mColor;
    RobotPersonalityColorIndex(int color) { mColor = color; }

    private static int [] colorValues = {
        11840376, // 0xB4AB78
        16752896, // 0xFFA100
        2227979, // 0x21FF0B
        16724480, // 0xFF3200
        43007, // 0x00A7FF
        16711680, // 0xFF0000
        16711850, // 0xFF00AA
    };

    /**
     * Indexes colorValues by mColor, so NONE reads the first entry and PURPLE (6) the seventh.
     */
    public static int getColorFor(RobotPersonalityColorIndex ep) { return colorValues[ep.mColor]; }
}
