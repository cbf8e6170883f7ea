package com.w2.api.engine.constants;

/** An enumeration of the different robot shell colours that the SDK recognises.
 * <p>
 *     This information is part of the API and is exposed to app developers.
 */
public enum ShellColor {
    /**
     * UNKNOWN has value and ordinal 0, and the other colours keep value equal to ordinal, so
     * valueOf and EnumFromValue agree for 0 to 4.
     */
    UNKNOWN(0),

    BLACK_ORANGE(1),
    BLACK_BLUE(2),
    BLACK_RED(3),

    WHITE_GREEN(4);

    private final int value;
    ShellColor(int value) {
        this.value = value;
    }

    /**
     * getValue retrieves the value of the enum
     * @return integer value of the ShellColor
     */
    public int getValue() {
        return value;
    }

    /**
     * values returns array of values indexed by their ordinal value
     */
    static public final ShellColor []values = ShellColor.values();

    /** ValueOf returns a ShellColor whose ordinal value is n
     * @param n that is used to determine the return value.
     * @return the corresponding ShellColor represented by n
     */
    public static ShellColor valueOf(int n) { return values[n]; }

    /**
     * EnumFromValue returns a ShellColor represented by a self value.
     * @param color that represents one of the defined enumerations above.
     * @return the corresponding ShellColor represented by color
     */
    public static ShellColor EnumFromValue(int color){

        // Starting from UNKNOWN covers 0 and any unrecognised colour without a separate case.
        ShellColor shellColor = UNKNOWN;

        switch (color){
            case 1:
                shellColor = BLACK_ORANGE;
                break;

            case 2:
                shellColor = BLACK_BLUE;
                break;

            case 3:
                shellColor = BLACK_RED;
                break;

            case 4:
                shellColor = WHITE_GREEN;
                break;

            default:
                break;
        }

        return shellColor;
    }

    /**
     * toString presents a useful summation of the existing state of the control
     * e.g. "black/orange"
     * @return String which represents the contents of the object.
     */
    @Override
    public String toString() {

        String shellColor = "unknown";

        switch (value) {
            case 1:
                shellColor = "black/orange";
                break;
            case 2:
                shellColor = "black/blue";
                break;
            case 3:
                shellColor = "black/red";
                break;

            case 4:
                shellColor = "white/green";
                break;

            default:
                break;
        }
        return shellColor;
    }
}
