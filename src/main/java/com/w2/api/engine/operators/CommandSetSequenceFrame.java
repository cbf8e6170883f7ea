package com.w2.api.engine.operators;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A frame is the basic unit of a sequence of commands.
 * 
 * @see CommandSetSequence
 * @see RobotCommandSet
 */
public class CommandSetSequenceFrame {
    private static final String COMMAND_SET = "commands";
    private static final String DURATION = "duration";

    private RobotCommandSet cmdSet;
    private double durationSeconds;
    protected double startSecond;

    /**
     * The command set stays null until fromJson fills it; toJson then writes only the duration.
     */
    protected CommandSetSequenceFrame() {
        cmdSet = null;
        durationSeconds = 0.0;
    }

    /**
     * Creates a frame with this RobotCommandSet and duration.
     * 
     * @param cmdSet - the RobotCommandSet object to be executed during this frame.
     * @param durationSeconds - the duration of the frame execution, in fractional seconds.
     * 
     * @see RobotCommandSet
     */
    public CommandSetSequenceFrame(RobotCommandSet cmdSet, double durationSeconds) {
        this.cmdSet = cmdSet;
        this.durationSeconds = durationSeconds;
    }

    public RobotCommandSet getCommandSet() {
        return cmdSet;
    }

    public double getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * The cast truncates toward zero; for example 0.0339 s becomes 33 ms.
     */
    public long getDurationMillis() {
        return (long) (durationSeconds * 1000);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(DURATION, durationSeconds);
        // The "commands" key is left out when there is no command set, but fromJson requires it
        // and throws if it is missing.
        if (cmdSet != null) {
            json.put(COMMAND_SET, cmdSet.toJson());
        }
        return json;
    }

    public void fromJson(JSONObject json) throws JSONException {
        if (null == json) {
            return;
        }
        // Both fields are read into locals before either one is assigned, so a JSONException
        // leaves the frame unchanged.
        RobotCommandSet cs = RobotCommandSet.emptySet();
        cs.fromJson(json.getJSONObject(COMMAND_SET));
        double duration = json.getDouble(DURATION);

        this.cmdSet = cs;
        this.durationSeconds = duration;
    }
}
