package com.w2.api.engine.constants;

/** Battery Charge Modes indicates the charging state of the battery.
 * <p>
 * This information is part of the API and is exposed to app developers.
 */
public enum BatteryChargeMode {
    BATTERY_CHARGE_MODE_NONE(0),
    BATTERY_CHARGE_MODE_USB(1),
    BATTERY_CHARGE_MODE_DOCK(2),
    /**
     * 9999 is far from the real codes so it cannot clash with a device-reported mode.
     */
    BATTERY_CHARGE_MODE_UNKNOWN(9999);

    private final int value;

    /**
     * Constructor to read in value of enum
     * @param value value of the BatteryChargeMode to use
     */
    private BatteryChargeMode(int value) {
        this.value = value;
    }

    /**
     * Getter to get value of enum
     * @return integer value of the BatteryChargeMode
     */
    public int getValue() {
        return value;
    }

    /** values returns array of values indexed by their ordinal value
     */
    static public final BatteryChargeMode []values = BatteryChargeMode.values();
    /** valueOf returns a BatteryChargeMode whose ordinal value is value
     * @param value that is used in conjunction with the defined enumerations above to determine the return value.
     * @return the corresponding BatteryChargeMode represented by value
     */
    public static BatteryChargeMode valueOf(int value) {
        // Indexes by ordinal, not by value: 2 gives DOCK, but 3 gives UNKNOWN and 9999 throws
        // ArrayIndexOutOfBoundsException. EnumFromValue maps by value instead.
        return values[value];
    }

    /**
     * Converts this BatteryChargeMode into a string literal.
     * e.g. "usb"
     * @return String representation of the BatteryChargeMode.
     */
    @Override
    public String toString() {

        // Values without a case, including 9999, print as "unknown".
        String batteryChargeMode = "unknown";

        switch (value) {
            case 0:
                batteryChargeMode = "none";
                break;
            case 1:
                batteryChargeMode = "usb";
                break;
            case 2:
                batteryChargeMode = "dock";
                break;

            default:
                break;
        }
        return batteryChargeMode;
    }

    /** EnumFromValue returns a BatteryChargeMode whose value is an enum to use
     * @param mode that is used in conjunction with the defined enum bit values to construct a BatteryChargeMode
     * @return the corresponding BatteryChargeMode represented by mode
     */
    public static BatteryChargeMode EnumFromValue(int mode){

        BatteryChargeMode batteryChargeMode;
        // Any unrecognised mode maps to UNKNOWN rather than throwing, so this is the safe
        // conversion for values read from a robot.
        switch (mode){
            case 0:
                batteryChargeMode = BATTERY_CHARGE_MODE_NONE;
                break;

            case 1:
                batteryChargeMode = BATTERY_CHARGE_MODE_USB;
                break;

            case 2:
                batteryChargeMode = BATTERY_CHARGE_MODE_DOCK;
                break;

            default:
                batteryChargeMode = BATTERY_CHARGE_MODE_UNKNOWN;
        }

        return batteryChargeMode;
    }
}
