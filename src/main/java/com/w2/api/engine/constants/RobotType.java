package com.w2.api.engine.constants;

import com.w2.impl.engine.constants.RobotTypeInternal;

/**
 * Specification of what robot type was discovered or connected to.
 * <p>
 * This information is part of the API and is exposed to app developers.
 */
public enum RobotType {
    UNKNOWN      (1000),

    // The following robot types are supported
    DASH         (1001),
    DOT          (1002),
    CUE          (1003),
    ZIP          (1004);

    private final int value;

    /**
     * Constructor to read in value of enum
     * @param value that is used in conjunction with the defined enum bit values to construct a RobotType
     */
    RobotType(int value) {
        this.value = value;
    }

    /**
     * getValue returns the robot type value
     * @return value of the RobotType
     */
    public int getValue() {
        return value;
    }

    /**
     * EnumFromValue returns a RobotType whose value is an enum to use
     * @param robotType that is used in conjunction with the defined enum bit values to construct a RobotType
     * @return the corresponding RobotType represented by robotType
     */
    public static RobotType EnumFromValue(int robotType) {

        RobotType type;

        switch (robotType){
            case 1001:
                type = DASH;
                break;

            case 1002:
                type = DOT;
                break;

            case 1003:
                type = CUE;
                break;

            case 1004:
                type = ZIP;
                break;


            // default falls through to the 1000 case, so any unrecognised number maps to UNKNOWN.
            default:
            case  1000:
                type = UNKNOWN;
                break;
        }

        return type;
    }

    /** toString returns a stringified version of this object
     * @return String representing this RobotType.
     */
    @Override
    public String toString(){
        String type = "UNKNOWN";
        switch (value){
            case 1001:
                type = "DASH";
                break;

            case 1002:
                type = "DOT";
                break;

            case 1003:
                type = "CUE";
                break;

            case 1004:
                type = "ZIP";
                break;


            default:
            case  1000:
                break;
        }

        return type;
    }

    /**
     * toDFUType returns a DFU representation of this RobotType.
     * @return RobotTypeInternal representing this RobotType in the DFU enumerations.
     */
    public RobotTypeInternal toDFUType() {
        // Every supported type needs a DFU counterpart here; a new type without a case silently
        // maps to RobotTypeInternal.UNKNOWN.
        switch (this) {
            case DASH:
                return RobotTypeInternal.DASH_DFU;

            case DOT:
                return RobotTypeInternal.DOT_DFU;

            case CUE:
                return RobotTypeInternal.CUE_DFU;

            case ZIP:
                return RobotTypeInternal.ZIP_DFU;
            default:
                return RobotTypeInternal.UNKNOWN;
        }
    }
}
