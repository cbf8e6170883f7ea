package com.w2.api.engine.constants;

/** Battery Levels indicates the charge supply state of the battery.
 * <p>
 *     This information is part of the API and is exposed to app developers.
 */
public enum BatteryLevel {
    BATTERY_LEVEL_CRITICAL(0),
    BATTERY_LEVEL_LOW(1),
    BATTERY_LEVEL_WARNING(2),
    /**
     * The values are not contiguous (2, 10, 20), so ordinal and value differ from NORMAL on.
     */
    BATTERY_LEVEL_NORMAL(10),
    BATTERY_LEVEL_HIGH(20),
    BATTERY_LEVEL_UNKNOWN(9999);

    private final int value;

    /**
     * Constructor to read in value of enum
     * @param value Enum value
     */
    private BatteryLevel(int value) {
        this.value = value;
    }

    /**
     * Getter to get value of enum
     * @return value of enum
     */
    public int getValue() {
        return value;
    }

    /**
     *  EnumFromValue returns a BatteryLevel whose value is an enum to use
     * @param level that is used in conjunction with the defined enum bit values to construct a BatteryLevel
     * @return the corresponding BatteryLevel represented by level
     */
    public static BatteryLevel EnumFromValue(int level) {

        BatteryLevel battLevel;
        // Only the exact values 0, 1, 2, 10 and 20 match; 5 or 15 is UNKNOWN, not rounded to a
        // neighbouring level.
        switch (level){
            case 0:
                battLevel = BATTERY_LEVEL_CRITICAL;
                break;

            case 1:
                battLevel = BATTERY_LEVEL_LOW;
                break;

            case 2:
                battLevel = BATTERY_LEVEL_WARNING;
                break;

            case 10:
                battLevel = BATTERY_LEVEL_NORMAL;
                break;

            case 20:
                battLevel = BATTERY_LEVEL_HIGH;
                break;

            default:
                battLevel = BATTERY_LEVEL_UNKNOWN;
        }

        return battLevel;
    }
    /**
     *  valueOf returns a BatteryLevel whose value is level.
     * @param level the value of the battery level
     * @return the corresponding BatteryLevel represented by level
     */
    public static BatteryLevel valueOf(int level){
        // Unlike the other enums, valueOf here maps by value, not ordinal, so 10 gives NORMAL.
        return EnumFromValue(level);
    }

    /**
     * toString is a method to translate the enum (and value) into an object with a modicum of readability
     * @return name of the battery level
     */
    @Override
    public String toString() {

        String batteryLevel = "unknown";
        switch (value){
            case 0:
                batteryLevel = "critical";
                break;
            case 1:
                batteryLevel = "low";
                break;
            case 2:
                batteryLevel = "warning";
                break;
            case 10:
                batteryLevel = "normal";
                break;
            case 20:
                batteryLevel = "high";
                break;

            default:
        }

        return batteryLevel;
    }
}
