package com.w2.api.engine.operators;

import com.w2.logging.LoggingHelper;
import com.w2.utils.TimeFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CommandSetSequences are useful for sending a series of Robot commands to the robot at timed intervals.
 * 
 * For more information on commands, see {@link RobotCommandSet}
 * 
 * @see RobotCommandSet
 */
public class CommandSetSequence {
    private final static String TAG = CommandSetSequence.class.getSimpleName();

    /**
     * Minimum allowed duration for a frame in this sequence is {@value} seconds.
     */
    public static final double COMMAND_DURATION_MIN_SECS = 0.03;

    private static final String DATA = "data";

    protected final List<CommandSetSequenceFrameFixed> fixedFrames;

    /**
     * Each frame is wrapped in a CommandSetSequenceFrameFixed that holds a reference to this
     * sequence, so frames are rewrapped rather than stored as given.
     */
    protected CommandSetSequence(List<CommandSetSequenceFrame> frames) {
        fixedFrames = new ArrayList<CommandSetSequenceFrameFixed>();
        this.fixedFrames.clear();
        for (CommandSetSequenceFrame frame : frames) {
            addFrame(frame);
        }
    }

    public CommandSetSequence() {
        this(new ArrayList<CommandSetSequenceFrame>());
    }

    /**
     * Adds a frame to the sequence that contains the specified commandSet and lasts for the given duration.
     * Durations below the minimum and empty command sets are rejected and logged.
     * 
     * @param duration floating point value in seconds. Minimum interval allowed is
     *            {@link #COMMAND_DURATION_MIN_SECS} seconds
     * @param commandSet the set of commands to be executed on the robot during this frame
     */
    public void addCommandSet(double duration, RobotCommandSet commandSet) {
        // The check uses "<", so a duration of exactly 0.03 seconds is accepted. Only this method
        // checks; addFrame and fromJson take any duration.
        if (duration < COMMAND_DURATION_MIN_SECS) {
            LoggingHelper.e((TAG), "frame duration too short: minimum is " + COMMAND_DURATION_MIN_SECS
                    + "s, requested is " + duration + "s.");
            return;
        }
        // A null set and a set with no command ids are both rejected, so every frame added here
        // carries at least one command.
        if (commandSet == null || commandSet.getCommandIds().size() == 0) {
            LoggingHelper.i(TAG, "Cannot add an empty command set.");
            return;
        }

        CommandSetSequenceFrame frame = new CommandSetSequenceFrame(commandSet, duration);
        addFrame(frame);
    }

    /**
     * Frames are kept in insertion order, and nothing here checks duration or command set, so
     * callers can add frames that addCommandSet would refuse.
     */
    public void addFrame(CommandSetSequenceFrame frame) {
        CommandSetSequenceFrameFixed fixedFrame = new CommandSetSequenceFrameFixed(frame, this);
        fixedFrames.add(fixedFrame);
    }

    public CommandSetSequenceFrame getFrame(int index) throws IndexOutOfBoundsException {
        return fixedFrames.get(index).getFrame();
    }

    public CommandSetSequenceFrameFixed getFixedFrame(int index) {
        return fixedFrames.get(index);
    }

    /**
     * This is the live backing list, so changes made through it alter the sequence and its total
     * duration.
     */
    public List<CommandSetSequenceFrameFixed> getFrames() {
        return fixedFrames;
    }

    public int size() {
        return fixedFrames.size();
    }

    /**
     * Returns the total time for executing all command frames in seconds.
     * 
     * @return the finish time of the last frame, or 0 if the sequence is empty.
     */
    public double getDurationSeconds() {
        if (fixedFrames.isEmpty()) {
            return 0;
        }
        // The total duration is taken from the last frame's finish time rather than summed over
        // all frames, so it relies on frames staying in time order.
        CommandSetSequenceFrameFixed lastCmd = fixedFrames.get(fixedFrames.size() - 1);
        return lastCmd.getFinishSecond();
    }

    /**
     * Returns the total time for executing all command frames in milliseconds.
     * 
     * @return the total duration time for executing all command frames in milliseconds.
     */
    public long getDurationMillis() {
        // The cast truncates toward zero; for example 1.2345 s becomes 1234 ms.
        return (long) (getDurationSeconds() * 1000);
    }

    @Override
    public String toString() {
        return "overall duration: " + TimeFormatUtils.formatDuration(getDurationMillis()) + ", frame count: "
                + fixedFrames.size();
    }

    /**
     * Get this CommandSetSequence in JSON format
     * The format is:
     * <pre>
     * {
     *     "data": [ JSON representation of each CommandSetSequenceFrame, ... ]
     * }
     * </pre>
     * 
     * @return The JSONObject representation of this CommandSetSequence.
     * @throws JSONException Can occur during the process of creating structured JSON data.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final JSONArray data = new JSONArray();
        for (CommandSetSequenceFrameFixed frame : fixedFrames) {
            data.put(frame.getFrame().toJson());
        }
        json.put(DATA, data);
        return json;
    }

    /**
     * Replaces the frames of this CommandSetSequence with the ones specified in a JSON structure.
     * 
     * @param json the JSON message to parse.
     * @throws JSONException Can occur during the process of parsing structured JSON data.
     */
    public void fromJson(JSONObject json) throws JSONException {
        // A null argument leaves the current frames untouched; any other input clears them first.
        if (null == json) {
            return;
        }
        // The frames are cleared before parsing, so a JSONException thrown partway leaves only the
        // frames parsed up to that point.
        this.fixedFrames.clear();
        final JSONArray root = json.getJSONArray(DATA);

        for (int ii = 0; ii < root.length(); ++ii) {
            final JSONObject sub = root.getJSONObject(ii);
            CommandSetSequenceFrame frame = new CommandSetSequenceFrame();
            frame.fromJson(sub);
            addFrame(frame);
        }
    }
}
