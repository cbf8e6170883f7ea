package com.w2.api.engine.constants;

import com.w2.api.engine.components.commands.BodyCoast;
import com.w2.api.engine.components.commands.BodyLinearAngular;
import com.w2.api.engine.components.commands.BodyPose;
import com.w2.api.engine.components.commands.BodyWheels;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadBang;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.JsonSet;
import com.w2.api.engine.components.commands.LauncherFling;
import com.w2.api.engine.components.commands.LauncherReload;
import com.w2.api.engine.components.commands.LightMono;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.impl.engine.constants.RobotCommandIdInternal;

/** Unique identifier to represent a specific command to send to a Robot.
 * <p>
 * This information is part of the API and is exposed to app developers.
 */
public class RobotCommandId {

    // Each command created here is registered by value and 'json key'.

    /** EYE_RING SDK command id */
    public static final RobotCommandId EYE_RING                    = new RobotCommandId(100, EyeRing.class);

    /** LIGHT_RGB_EYE SDK command id */
    public static final RobotCommandId LIGHT_RGB_EYE               = new RobotCommandId(101, LightRGB.class);
    /** LIGHT_RGB_LEFT_EAR SDK command id */
    public static final RobotCommandId LIGHT_RGB_LEFT_EAR          = new RobotCommandId(102, LightRGB.class);
    /** LIGHT_RGB_RIGHT_EAR SDK command id */
    public static final RobotCommandId LIGHT_RGB_RIGHT_EAR         = new RobotCommandId(103, LightRGB.class);
    /** LIGHT_RGB_CHEST SDK command id */
    public static final RobotCommandId LIGHT_RGB_CHEST             = new RobotCommandId(104, LightRGB.class);

    /** LIGHT_MONO_TAIL SDK command id */
    public static final RobotCommandId LIGHT_MONO_TAIL             = new RobotCommandId(105, LightMono.class);
    /** LIGHT_MONO_BUTTON_MAIN SDK command id */
    public static final RobotCommandId LIGHT_MONO_BUTTON_MAIN      = new RobotCommandId(106, LightMono.class);

    /** HEAD_POSITION_TILT SDK comand id */
    public static final RobotCommandId HEAD_POSITION_TILT          = new RobotCommandId(202, HeadPosition.class);
    /** HEAD_POSITION_PAN SDK command id */
    public static final RobotCommandId HEAD_POSITION_PAN           = new RobotCommandId(203, HeadPosition.class);

    /** BODY_LINEAR_ANGULAR SDK command id */
    public static final RobotCommandId BODY_LINEAR_ANGULAR         = new RobotCommandId(204, BodyLinearAngular.class);
    /** BODY_POSE SDK command id */
    public static final RobotCommandId BODY_POSE                   = new RobotCommandId(205, BodyPose.class);

    /** MOTOR_HEAD_BANG SDK command id */
    public static final RobotCommandId MOTOR_HEAD_BANG             = new RobotCommandId(210, HeadBang.class);
    /** BODY_WHEELS SDK command id */
    public static final RobotCommandId BODY_WHEELS                 = new RobotCommandId(211, BodyWheels.class);
    /** BODY_COAST SDK command id */
    public static final RobotCommandId BODY_COAST                  = new RobotCommandId(212, BodyCoast.class);

    /** SPEAKER SDK command id */
    public static final RobotCommandId SPEAKER                     = new RobotCommandId(300, Speaker.class);

    /** JSON_SET SDK command id */
    public static final RobotCommandId JSON_SET                    = new RobotCommandId(306, JsonSet.class);

    /** LAUNCHER_FLING SDK command id */
    public static final RobotCommandId LAUNCHER_FLING              = new RobotCommandId(400, LauncherFling.class);
    /** LAUNCHER_RELOAD SDK command id */
    public static final RobotCommandId LAUNCHER_RELOAD             = new RobotCommandId(401, LauncherReload.class);

    private final int value;
    private final Class commandClass;

    /**
     * Constructor for each RobotCommandId.
     * @param value integer value of the command
     * @param clazz class of the command
     */
    public RobotCommandId(int value, Class clazz) {
        // The constructor is public and registers every instance, so the values used by the
        // constants above must stay unique for fromJsonKey to resolve them.
        this.value = value;
        commandClass = clazz;
        // Registration happens as each static constant is built, so fromJsonKey only finds ids
        // once this class has been initialised.
        RobotCommandIdInternal.registerCommandID(this);
    }

    /** GetCommandClass returns the command's class instance.
     * @return The Java Class for the command
     */
    public Class getCommandClass() {
        return commandClass;
    }

    /** GetValue returns the integer value for the command.
     * @return Integer representing the command ID
     */
    public int getValue() {
        return value;
    }

    /**
     * GetJsonKey returns the command as a string.
     * @return String representing the command ID
     */
    public String getJsonKey() {
        // The JSON key is the decimal value, so EYE_RING's key is "100".
        return String.valueOf(value);
    }

    /** fromJsonKey returns the command identifier registered for the given JSON key.
     * @param jsonKey String representation of the RobotCommandId.value
     * @return RobotCommandId represented by jsonKey
     */
    public static RobotCommandId fromJsonKey(String jsonKey) {
        // Resolves only ids already registered by the constructor, including ones created outside
        // this class.
        return RobotCommandIdInternal.fromJsonKey(jsonKey);
    }
}
