package com.w2.impl.engine.constants;

public enum RobotPersonalityAnimationIndex {
    NONE(0),
    ANIMATION_1(1),
    ANIMATION_2(2),
    ANIMATION_3(3),
    ANIMATION_QUIET(4);

    public static final int QUIET_VALUE_REAL = 7;

    public final int mIndex;
    RobotPersonalityAnimationIndex(int index) { mIndex = index; }

    public final int ordinalForRobot() {
        // The enum is not a 1:1 mapping of indexes to animations, so do a conversion
        // to maintain a consistent API intent with the values listed above.
        int ret = ordinal();
        // This compares mIndex with the ordinal of ANIMATION_QUIET (4), so only ANIMATION_QUIET
        // maps to 7; every other entry returns its ordinal, which equals mIndex here.
        if (mIndex == ANIMATION_QUIET.ordinal()) {
            ret = QUIET_VALUE_REAL;
        }
        return ret;
    }
}
