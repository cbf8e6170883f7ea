package com.w2.api.engine.constants;

/** An enumeration of the different robot avatars that the SDK recognises.
 * <p>
 * This information is part of the API and is exposed to app developers.
 */
public enum RobotAvatar {
    CUE(0),
    CHARGE(1),
    ZEST(2),
    PEP(3),
    SMIRK(4),
    /**
     * UNKNOWN uses 255 while its ordinal is 5, so valueOf(5) and EnumFromValue(255) both give
     * UNKNOWN but valueOf(255) throws.
     */
    UNKNOWN(255);

    private final int value;
    RobotAvatar(int value) {
        this.value = value;
    }

    /**
     * getValue retrieves the value of the enum
     * @return integer value of the RobotAvatar
     */
    public int getValue() {
        return value;
    }

    /**
     * values returns array of values indexed by their ordinal value
     */
    static public final RobotAvatar []values = RobotAvatar.values();

    /** valueOf returns a RobotAvatar whose ordinal value is n
     * @param n that is used to determine the return value.
     * @return the corresponding RobotAvatar represented by n
     */
    public static RobotAvatar valueOf(int n){ return values[n]; }

    /**
     * EnumFromValue returns a RobotAvatar represented by a self value.
     * @param avatar that represents one of the defined enumerations above.
     * @return the corresponding RobotAvatar represented by avatar
     */
    public static RobotAvatar EnumFromValue(int avatar){

        RobotAvatar robotAvatar;
        // Every value other than 0 to 4, including 255, returns UNKNOWN instead of throwing.
        switch (avatar){
            case 0:
                robotAvatar = CUE;
                break;

            case 1:
                robotAvatar = CHARGE;
                break;

            case 2:
                robotAvatar = ZEST;
                break;

            case 3:
                robotAvatar = PEP;
                break;

            case 4:
                robotAvatar = SMIRK;
                break;

            default:
                robotAvatar = UNKNOWN;
        }

        return robotAvatar;
    }

    /** toString presents a useful summation of the existing state of the control
     * e.g. "cue"
     * @return String which represents the contents of the object.
     */
    @Override
    public String toString() {

        String robotAvatar = "unknown";

        switch (value) {
            case 0:
                robotAvatar = "cue";
                break;
            case 1:
                robotAvatar = "charge";
                break;
            case 2:
                robotAvatar = "zest";
                break;
            case 3:
                robotAvatar = "pep";
                break;
            case 4:
                robotAvatar = "smirk";
                break;

            default:
                break;
        }
        return robotAvatar;
    }
}
