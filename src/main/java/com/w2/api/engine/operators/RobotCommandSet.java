package com.w2.api.engine.operators;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.components.commands.BodyLinearAngular;
import com.w2.api.engine.components.commands.BodyWheels;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.HeadBang;
import com.w2.api.engine.components.commands.HeadPosition;
import com.w2.api.engine.components.commands.LauncherFling;
import com.w2.api.engine.components.commands.LauncherReload;
import com.w2.api.engine.components.commands.LightMono;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.logging.LoggingHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RobotCommandSet is the object that is sent to the robot to command it to perform actions. Each action is
 * represented by a command, keyed by its {@link RobotCommandId}. The possible commands can be found in the
 * {@link com.w2.api.engine.components.commands} package.
 * <p>
 * To send several command sets at timed intervals, use a {@link CommandSetSequence}.
 * 
 * @see CommandSetSequence
 * @see RobotCommand
 */
public class RobotCommandSet {

    private final static String TAG = RobotCommandSet.class.getSimpleName();

    private final Map<RobotCommandId, RobotCommand> commands;

    /**
     * The given map is kept, not copied, so later changes by the caller show up in this set, and
     * the reverse.
     */
    public RobotCommandSet(final Map<RobotCommandId, RobotCommand> initialCommands) {
        commands = initialCommands;
    }

    /**
     * Construct the RobotCommandSet with an initial command.
     * 
     * @param cmdID The {@link RobotCommandId} identifier.
     * @param cmd The {@link RobotCommand} to store under that identifier.
     */
    public RobotCommandSet(RobotCommandId cmdID, RobotCommand cmd) {
        commands = new HashMap<RobotCommandId, RobotCommand>();
        commands.put(cmdID, cmd);
    }

    /**
     * Returns a RobotCommandSet that is completely empty.
     * @return RobotCommandSet object.
     */
    public static RobotCommandSet emptySet() {
        return new RobotCommandSet(new HashMap<RobotCommandId, RobotCommand>());
    }

    /**
     * Gets the ids from the commands.
     * @return A set of type {@link RobotCommandId}.
     */
    public Set<RobotCommandId> getCommandIds() {
        // This is the map's live key view, so removing from it also removes commands.
        return commands.keySet();
    }

    public Boolean isEmpty() {
        return commands.size() == 0;
    }

    public RobotCommand getCommand(RobotCommandId id) {
        return commands.get(id);
    }

    /**
     * Get a set of map entries for the commands
     * @return A set of commands.
     */
    public Set<Map.Entry<RobotCommandId, RobotCommand>> entrySet() {
        return commands.entrySet();
    }

    /**
     * Adds the specified RobotCommand to the RobotCommandSet. This will replace any previous instance of the same
     * RobotCommand.
     * @param cmdID the id {@link RobotCommandId}.
     * @param cmd the command.
     * @return RobotCommandSet object.
     */
    public RobotCommandSet addCommand(RobotCommandId cmdID, RobotCommand cmd) {
        commands.put(cmdID, cmd);
        return this;
    }

    public RobotCommandSet addCommandBodyLinearAngular(BodyLinearAngular cmd) {
        commands.put(RobotCommandId.BODY_LINEAR_ANGULAR, cmd);
        return this;
    }

    public RobotCommandSet addCommandBodyWheels(BodyWheels cmd) {
        commands.put(RobotCommandId.BODY_WHEELS, cmd);
        return this;
    }

    public RobotCommandSet addCommandEyeRing(EyeRing cmd) {
        commands.put(RobotCommandId.EYE_RING, cmd);
        return this;
    }

    public RobotCommandSet addCommandHeadBang(HeadBang cmd) {
        commands.put(RobotCommandId.MOTOR_HEAD_BANG, cmd);
        return this;
    }

    /**
     *  Add tilt-only position command (pan stays the same)
     */
    public RobotCommandSet addCommandHeadPositionTilt(HeadPosition cmd) {
        commands.put(RobotCommandId.HEAD_POSITION_TILT, cmd);
        return this;
    }

    /**
     *  Add tilt and pan position command
     */
    public RobotCommandSet addCommandHeadPositionTiltAndPan(HeadPosition tilt, HeadPosition pan) {
        // The commands are stored under separate ids, so pan and tilt can be replaced or removed
        // on their own.
        commands.put(RobotCommandId.HEAD_POSITION_PAN, pan);
        commands.put(RobotCommandId.HEAD_POSITION_TILT, tilt);
        return this;
    }

    public RobotCommandSet addCommandHeadPositionPan(HeadPosition cmd) {
        commands.put(RobotCommandId.HEAD_POSITION_PAN, cmd);
        return this;
    }

    public RobotCommandSet addCommandTailLight(LightMono cmd) {
        commands.put(RobotCommandId.LIGHT_MONO_TAIL, cmd);
        return this;
    }

    public RobotCommandSet addCommandEyeLight(LightRGB cmd) {
        commands.put(RobotCommandId.LIGHT_RGB_EYE, cmd);
        return this;
    }

    public RobotCommandSet addCommandLeftEarLight(LightRGB cmd) {
        commands.put(RobotCommandId.LIGHT_RGB_LEFT_EAR, cmd);
        return this;
    }

    public RobotCommandSet addCommandRightEarLight(LightRGB cmd) {
        commands.put(RobotCommandId.LIGHT_RGB_RIGHT_EAR, cmd);
        return this;
    }

    public RobotCommandSet addCommandLeftAndRightEarLight(LightRGB left, LightRGB right) {
        commands.put(RobotCommandId.LIGHT_RGB_RIGHT_EAR, right);
        commands.put(RobotCommandId.LIGHT_RGB_LEFT_EAR, left);
        return this;
    }

    public RobotCommandSet addCommandMainButtonLight(LightMono cmd) {
        commands.put(RobotCommandId.LIGHT_MONO_BUTTON_MAIN, cmd);
        return this;
    }

    public RobotCommandSet addCommandChestLight(LightRGB cmd) {
        commands.put(RobotCommandId.LIGHT_RGB_CHEST, cmd);
        return this;
    }

    public RobotCommandSet addCommandSound(Speaker cmd) {
        commands.put(RobotCommandId.SPEAKER, cmd);
        return this;
    }

    public RobotCommandSet addCommandLauncherFling(LauncherFling cmd) {
        commands.put(RobotCommandId.LAUNCHER_FLING, cmd);
        return this;
    }

    public RobotCommandSet addCommandLauncherReload(LauncherReload cmd) {
        commands.put(RobotCommandId.LAUNCHER_RELOAD, cmd);
        return this;
    }

    /**
     * Removes a particular RobotCommand from the RobotCommandSet.
     * @param cmdID the {@link RobotCommandId}.
     */
    public void removeCommand(RobotCommandId cmdID) {
        commands.remove(cmdID);
    }

    /**
     * Resets the RobotCommandSet to its initial empty state.
     * @return RobotCommandSet object.
     */
    public RobotCommandSet clear() {
        commands.clear();
        return this;
    }

    /**
     * Get this RobotCommandSet in JSON format.
     * @return this RobotCommandSet in JSON format, or an empty JSONObject if serialization fails.
     */
    public JSONObject toJson() {
        // Any JSONException is logged and an empty object is returned instead of a partial one, so
        // callers never receive a half-serialized set.
        try {
            JSONObject json = new JSONObject();
            Set<Map.Entry<RobotCommandId, RobotCommand>> entrySet = commands.entrySet();
            for (Map.Entry<RobotCommandId, RobotCommand> command : entrySet) {
                RobotCommand value = command.getValue();
                // A null command stored in the map, for example one that deserializeCommand could
                // not build, has nothing to serialize and is skipped.
                if (null == value) {
                    continue;
                }
                JSONObject cjson = value.toJson();
                json.put(command.getKey().getJsonKey(), cjson);
            }

            return json;
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Failed to serialize RobotCommandSet to json");
        }
        return new JSONObject();
    }

    /**
     * Update this RobotCommandSet using data specified in a JSON structure.
     * @param json the JSON structure.
     * @throws JSONException Can occur during the process of parsing structured JSON data.
     */
    public void fromJson(JSONObject json) throws JSONException {
        // names() returns null for an object with no keys, so empty JSON leaves the set unchanged.
        JSONArray entries = json.names();
        if (null == entries) {
            return;
        }
        // Parsed commands are merged into the existing map. Ids not present in the JSON keep their
        // current commands, and matching ids are replaced.
        Map<RobotCommandId, RobotCommand> localCmds = this.commands;

        for (int i = 0; i < entries.length(); ++i) {
            String jsonKey = entries.getString(i);
            RobotCommandId cmdId = RobotCommandId.fromJsonKey(jsonKey);

            if (null != cmdId) {
                RobotCommand cmd = deserializeCommand(cmdId, json.getJSONObject(jsonKey));
                // Even if deserialization returns null, the id is still stored with a null value,
                // so the set counts as non-empty.
                localCmds.put(cmdId, cmd);
            } else {
                // Unknown keys are logged and skipped, so one bad key does not stop the rest from
                // loading.
                LoggingHelper.e(TAG, "unrecognized command key: " + jsonKey);
            }
        }
    }

    private RobotCommand deserializeCommand(final RobotCommandId cmdId, final JSONObject json) throws JSONException {
        Class<?> cmdClass;

        if (null == cmdId) {
            LoggingHelper.e(TAG, "id is null.");
            return null;
        }

        cmdClass = cmdId.getCommandClass();

        if (null == cmdClass) {
            LoggingHelper.e(TAG, "robotCommandClass is null");
            return null;
        }

        RobotCommand cmdObj = null;
        // A class that is not a RobotCommand yields null without any log entry.
        if (RobotCommand.class.isAssignableFrom(cmdClass)) {
            try {
                // newInstance needs an accessible no-argument constructor; otherwise the catches
                // below log the failure and return null.
                cmdObj = (RobotCommand) (cmdClass.newInstance());
                cmdObj.parseJson(json);
            } catch (InstantiationException e) {
                LoggingHelper.e(TAG, "Robot command class not found: " + cmdClass.toString() + "   "
                        + e.toString());
                cmdObj = null;
            } catch (IllegalAccessException e) {
                LoggingHelper.e(e, TAG, "Error invoking method");
                cmdObj = null;
            }
        }
        return cmdObj;
    }

}
