/*
 * Loads the apicore-jni library and declares the native calls that report robot state,
 * characteristic IDs, shell commands, packet (de)serialization, sound processing and the periodic
 * tick. A few static entry points take robot IDs as strings, parse them to ints, look up the
 * RobotImpl through the RobotManagerFactory instance and forward packets or shell-command outcomes
 * to it. Pure-Java helpers build on the natives. The raw HAL type code is mapped to
 * RobotTypeInternal, which isCommandValid uses to gate commands. The per-characteristic ID getters
 * are combined into lookup maps in both directions. Every member is static and no instance state
 * is kept.
 */
package com.w2.impl.engine.robots;

import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.utils.Timings;
import com.w2.logging.LoggingHelper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bridge to the native robot control library.
 */

public final class RobotControl {
    private static final String TAG = "RobotControl";

    /**
     * Default timeout, in seconds, for a shell command.
     */
    public static final double shellCommandTimeout = 5.0;

    /**
     * Timings for the serialize/deserialize processes
     */
    private static final Timings TIMINGS_SERIALIZE;
    private static final Timings TIMINGS_DESERIALIZE;

    static {
        // The library is loaded in the static initializer, so it is in place before any native
        // method of this class can be called; the two Timings objects are built only after it
        // loads.
        System.loadLibrary("apicore-jni");
        TIMINGS_SERIALIZE = new Timings("Timings:Serialize", true);
        TIMINGS_DESERIALIZE = new Timings("Timings:Deserialize", false);
    }

    /**
     * Hands the packets for one entity to the robot whose numeric ID arrives as a string; for
     * example, "7" resolves through getRobotById to manager entry 7.
     */
    public static void transmitPackets(String robot, String entity, byte[][] channelPackets) {
        getRobotById(robot).sendPackets(entity, channelPackets);
    }

    /**
     * Reports a finished shell command to the robot, passing the entity UUID and the command ID
     * through unchanged.
     */
    public static void didCompleteShellCommand(String robotUDID, String entityUUID, String commandID) {
        getRobotById(robotUDID).didExecuteShellCommand(entityUUID, commandID);
    }

    /**
     * Forwards a failed shell command to the robot; only the characteristic and command IDs are
     * passed on, and errorCode is not used here.
     */
    public static void didFailShellCommand(String robotId, String characteristicId, int errorCode, String commandID) {
        getRobotById(robotId).didFailShellCommand(characteristicId, commandID);
    }

    /**
     * Parses the string with Integer.parseInt and asks the factory's manager, cast to
     * RobotManagerImpl, for that robot. Any exception along the way, such as a non-numeric ID like
     * "abc" or a failed cast, is logged and null is returned. An ID with no entry also yields
     * null, from the map lookup in RobotManagerImpl.getRobot.
     */
    private static RobotImpl getRobotById(String robotUDID) {
        RobotManagerImpl robotResourceManager = null;
        try {
            robotResourceManager = (RobotManagerImpl) RobotManagerFactory.getInstance();
            return (RobotImpl) robotResourceManager.getRobot(Integer.parseInt(robotUDID));
        } catch (Exception e) {
            LoggingHelper.e(TAG,"got an exception while trying to get find robot from RobotManagerImpl",e);
        }

        return null;
    }

    /**
     * Enqueue a shell command with the default timeout.
     */
    public static void enqueueShellCommand(int robotId, String command) {
        // Uses shellCommandTimeout, 5.0 seconds, as the timeout argument of the native overload.
        enqueueShellCommand(robotId, command, shellCommandTimeout);
    }

    /**
     * Decides from the HAL robot type whether a command may be sent. The three DFU types accept
     * only POWER, and DASH and CUE accept every command. DOT accepts POWER plus six light and
     * speaker commands. Any other type (ZIP, ZIP_DFU, UNKNOWN) falls through to false. For
     * example, a HAL code of 2002 maps to DOT_DFU, so SPEAKER is rejected and POWER is accepted.
     */
    public static boolean isCommandValid(RobotCommandId RobotCommandId, int robotId) {
        RobotTypeInternal robotType = getRobotTypeInternal(robotId);

        if ((robotType == RobotTypeInternal.DASH_DFU) || (robotType == RobotTypeInternal.DOT_DFU) || robotType == RobotTypeInternal.CUE_DFU) {
            return RobotCommandId == RobotCommandIdInternal.POWER;
        } else if ((robotType == RobotTypeInternal.DASH) || (robotType == RobotTypeInternal.CUE)) {
            return true;
        } else if (robotType == RobotTypeInternal.DOT) {
            return RobotCommandId == RobotCommandIdInternal.POWER ||
                    RobotCommandId == com.w2.api.engine.constants.RobotCommandId.EYE_RING ||
                    RobotCommandId == com.w2.api.engine.constants.RobotCommandId.LIGHT_RGB_EYE ||
                    RobotCommandId == com.w2.api.engine.constants.RobotCommandId.LIGHT_RGB_LEFT_EAR ||
                    RobotCommandId == com.w2.api.engine.constants.RobotCommandId.LIGHT_RGB_RIGHT_EAR ||
                    RobotCommandId == com.w2.api.engine.constants.RobotCommandId.LIGHT_MONO_BUTTON_MAIN ||
                    RobotCommandId == com.w2.api.engine.constants.RobotCommandId.SPEAKER;
        }

        return false;
    }

    /**
     * Ask the shell for the current battery state
     */
    static native int getBatteryLevel(int robotId);
    static native int getBatteryChargeMode(int robotId);
    static native int getRobotBatteryVoltage(int robotId);
    static native boolean getRobotIsDashPro(int robotId);
    static native byte[] getRobotName(int robotId);
    static native String getRobotLocale(int robotId);
    static native int getRobotLocaleID(int robotId);

    static native byte[] getNormalizedRobotNameForString(int robotId, byte[] robotName);

    static native int getRobotPersonalityAnimId(int robotId);
    static native int getRobotPersonalityColorId(int robotId);
    static native int getAvatarId(int robotId);

    static native byte[] getRobotSerialNumber(int robotId);
    static native byte[] getUniqueId(int robotId);
    static native int getRobotUpdateStatus(int robotId);
    static native int getRobotWifiStatus(int robotId);
    static native int getShellColor(int robotId);
    static native boolean getAdvButtonPressed(int robotId);
    static native boolean getRobotHasCrashDumps(int robotId);

    /**
     * Get the precise Firmware Version
     */
    static native int getRobotFirmwareVersionMajor(int robotId);
    static native int getRobotFirmwareVersionMinor(int robotId);
    static native int getRobotFirmwareVersionSubMinor(int robotId);


    /**
     * Get firmware integrity status
     */
    static native boolean getRobotHasBackupFWImage(int robotId);

    /**
     * Get resource version number
     */
    static native int getRobotFirmwareResourceVersion(int robotId);

    /**
     * Joins the three native parts with dots; major 1, minor 2 and sub-minor 3 give "1.2.3".
     */
    static String getRobotFirmwareVersion(int robotId) {
        return "" + getRobotFirmwareVersionMajor(robotId) + "."
                + getRobotFirmwareVersionMinor(robotId) + "."
                + getRobotFirmwareVersionSubMinor(robotId);
    }

    /**
     * Get characteristic IDs
     */
    static native String getCommandCharacteristicId(int robotId);
    static native String getSensorCharacteristicId(int robotId);
    static native String getSensor2CharacteristicId(int robotId);
    static native String getShellControlCharacteristicId(int robotId);
    static native String getShellPacketCharacteristicId(int robotId);
    static native String getFileTransferControlCharacteristicId(int robotId);
    static native String getFileTransferPacketCharacteristicId(int robotId);
    static native String getDFUPacketCharacteristicId(int robotId);
    public static native String getDFUControlCharacteristicId(int robotId);

    /**
     * Get RobotType
     */
    private static final int DASH_ROBOT_TYPE = 1001;
    private static final int DOT_ROBOT_TYPE = 1002;
    private static final int CUE_ROBOT_TYPE = 1003;
    private static final int ZIP_ROBOT_TYPE = 1004;

    private static final int DASH_DFU_ROBOT_TYPE = 2001;
    private static final int DOT_DFU_ROBOT_TYPE = 2002;
    private static final int CUE_DFU_ROBOT_TYPE = 2003;
    private static final int ZIP_DFU_ROBOT_TYPE = 2004;

    static native int getRobotTypeFromHal(int robotId);
    /**
     * Translates the HAL's integer code into RobotTypeInternal. Any code not listed, such as 0, is
     * logged as a warning and mapped to UNKNOWN instead of throwing.
     */
    static public RobotTypeInternal getRobotTypeInternal(int robotId) {
        int robotType = getRobotTypeFromHal(robotId);
        switch(robotType){
            case DASH_ROBOT_TYPE:
                return RobotTypeInternal.DASH;
            case DASH_DFU_ROBOT_TYPE:
                return RobotTypeInternal.DASH_DFU;
            case DOT_ROBOT_TYPE:
                return RobotTypeInternal.DOT;
            case DOT_DFU_ROBOT_TYPE:
                return RobotTypeInternal.DOT_DFU;
            case CUE_ROBOT_TYPE:
                return RobotTypeInternal.CUE;
            case CUE_DFU_ROBOT_TYPE:
                return RobotTypeInternal.CUE_DFU;
            case ZIP_ROBOT_TYPE:
                return RobotTypeInternal.ZIP;
            case ZIP_DFU_ROBOT_TYPE:
                return RobotTypeInternal.ZIP_DFU;
        }

        //if this is executed there was an error in the HAL
        LoggingHelper.w(TAG,"Unknown robot type %s returned from HAL",robotType);
        return RobotTypeInternal.UNKNOWN;
    }

    /**
     * Return the list of service IDs.
     */
    public static native String[] getServiceIds();

    /**
     * Set the advertisement data.
     */
    public static native void setAdvertisementData(int robotId, byte[] advertisementData, byte[] scanResponseData, boolean advertising);

    /**
     * Analyze the quality of a received packet.
     */
    public static native String analyzePacketQuality(int robotId, byte[] packet);

    public static native void enqueueShellCommand(int robotId, String message, double timeout);

    public static native void receivedData(int robotId, String shellEntity, byte[] datas);

    /**
     * Both are static synchronized, so they lock on the RobotControl class and no two serialize or
     * deserialize calls run at the same time from different threads.
     */
    static synchronized native byte[][] serialize(int robotId, byte[] message);
    static synchronized native String deserialize(int robotId, byte[][] buffers);

    /**
     * Passes straight through to the synchronized native deserialize and returns its string.
     */
    public static String timedDeserialize(int robotId, byte[][] buffers) {
        String retVal;
        retVal = deserialize(robotId, buffers);
        return retVal;
    }
    
    /**
     * The tick timer in RobotManagerImpl uses this interval after converting it to whole
     * milliseconds.
     */
    static native double getRecommendedTickSeconds();

    /**
     * Driver function that you must call at the recommended tick rate to allow the shell to process
     * its command queue and do useful things.
     */
    static native void tickAPI();

    /**
     * Mapping from GATT readable characteristic to their string value representation.
     */
    public static String idForCharacteristic(int robotId, W2Characteristic tlw2Char) {
        // Dispatches each readable characteristic to its native ID getter. A constant not named in
        // the switch reaches default and yields null, which the two map builders below use to skip
        // it.
        switch (tlw2Char) {
            case COMMAND_CONTROL:
                return getCommandCharacteristicId(robotId);
            case SENSOR_1_PACKET:
                return getSensorCharacteristicId(robotId);
            case SENSOR_2_PACKET:
                return getSensor2CharacteristicId(robotId);
            case SHELL_CONTROL:
                return getShellControlCharacteristicId(robotId);
            case SHELL_PACKET:
                return getShellPacketCharacteristicId(robotId);
            case FILE_TRANSFER_CONTROL:
                return getFileTransferControlCharacteristicId(robotId);
            case FILE_TRANSFER_PACKET:
                return getFileTransferPacketCharacteristicId(robotId);
            case DFU_PACKET:
                return getDFUPacketCharacteristicId(robotId);
            case DFU_CONTROL:
                return getDFUControlCharacteristicId(robotId);

            default:
                break;
        }

        return null;
    }

    /**
     * Generate a complete mapping from W2Characteristic to String ID of that
     * characteristic for a particular robot.
     */
    public static Map<W2Characteristic, String> characteristicToIdMap(int robotId) {
        // EnumMap keeps entries in W2Characteristic declaration order; characteristics whose ID is
        // null are left out rather than stored with a null value.
        Map<W2Characteristic, String> characteristicToIdMap = new EnumMap<W2Characteristic, String>(W2Characteristic.class);
        for (W2Characteristic c : W2Characteristic.values()) {
            String id = idForCharacteristic(robotId, c);
            if (id != null) {
                characteristicToIdMap.put(c, id);
            }
        }
        return characteristicToIdMap;
    }

    /**
     * Using a string ID get the corresponding W2Characteristic for a particular robot
     */
    public static Map<UUID, W2Characteristic> idToCharacteristicMap(int robotId) {
        // Reverse lookup keyed by the parsed UUID. UUID.fromString throws IllegalArgumentException
        // if a native ID is not in UUID form. If two characteristics share an ID, the one later in
        // declaration order overwrites the earlier.
        Map<UUID, W2Characteristic> idToCharacteristicMap = new HashMap<UUID, W2Characteristic>();
        for (W2Characteristic c : W2Characteristic.values()) {
            String id = idForCharacteristic(robotId, c);
            if (null != id) {
                idToCharacteristicMap.put(UUID.fromString(id), c);
            }
        }
        return idToCharacteristicMap;
    }

    /*
     * Normalize samples in a byte array
     */
    public static native byte[] soundNormalize(byte[] output, int size, double samplearate, double peaktarget);

    /*
     * Normalize and encode samples in a short array
     */
    public static native byte[] soundNormalizeAndEncode(short[] shortarray);

    /*
     * Process samples in a byte array
     */
    public static native byte[] soundProcess(byte[] input, int desiredWidth, int desiredHeight);

    /*
     * Process samples in a short array
     */
    public static native byte[] soundProcess(short[] input, int desiredWidth, int desiredHeight);
}
