/*
 * Checks how a RobotCommandSet is filled from JSON keyed by command id and written back, and how a
 * CommandSetSequence lays its frames end to end in time. Unknown keys are dropped without error,
 * and a command value that is not a JSON object throws JSONException. Frames shorter than the
 * sequence's minimum are not added.
 */
package com.w2.api.engine.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.components.commands.BodyWheels;
import com.w2.api.engine.components.commands.JsonSet;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotCommandSetTest {

    @Test
    public void commandSetSurvivesJsonRoundTrip() throws JSONException {
        // In this input, 211 holds the wheel speeds, 101 an RGB light, 300 a sound file and
        // volume, 306 nested command JSON, and 1 a power value.
        JSONObject json = new JSONObject("{\"211\":{\"left_cm_s\":10,\"right_cm_s\":-5},"
                + "\"101\":{\"r\":1,\"g\":0,\"b\":0.5},"
                + "\"300\":{\"file\":\"SYSTCONFUSED_1\",\"volume\":0.5},"
                + "\"306\":{\"1\":{\"pwr\":2}},"
                + "\"1\":{\"pwr\":1}}");
        RobotCommandSet set = RobotCommandSet.emptySet();
        set.fromJson(json);

        assertEquals(10.0, ((BodyWheels) set.getCommand(RobotCommandId.BODY_WHEELS)).getLeftWheelVelocity(), 0);
        assertTrue(set.getCommand(RobotCommandId.LIGHT_RGB_EYE) instanceof LightRGB);
        // The JSON_SET command keeps its nested JSON and gives it back unchanged.
        assertEquals("{\"1\":{\"pwr\":2}}", ((JsonSet) set.getCommand(RobotCommandId.JSON_SET)).toJson().toString());
        // internal ids are registered like the public ones
        assertTrue(set.getCommand(RobotCommandIdInternal.POWER) instanceof SetPower);

        // Writing the set back keeps each field's value, including fractional ones such as 0.5 and
        // the negative right wheel speed.
        JSONObject back = set.toJson();
        assertEquals("SYSTCONFUSED_1", back.getJSONObject("300").getString("file"));
        assertEquals(0.5, back.getJSONObject("300").getDouble("volume"), 0);
        assertEquals(0.5, back.getJSONObject("101").getDouble("b"), 0);
        assertEquals(1, back.getJSONObject("1").getInt("pwr"));
        assertEquals(-5.0, back.getJSONObject("211").getDouble("right_cm_s"), 0);
    }

    @Test
    public void unknownIdIsSkippedAndBadJsonThrows() throws JSONException {
        RobotCommandSet set = RobotCommandSet.emptySet();
        // Only 212 is kept: 9999 is not a known key, and fromJsonKey returns null for it rather
        // than throwing.
        set.fromJson(new JSONObject("{\"9999\":{},\"212\":{}}"));
        assertEquals(1, set.getCommandIds().size());
        assertNull(RobotCommandId.fromJsonKey("9999"));

        try {
            set.fromJson(new JSONObject("{\"211\": 5}"));
            throw new AssertionError("a command that is not an object is refused");
        } catch (JSONException expected) {
            // the command of the bad key is not read
        }
        try {
            // This throws from the JSONObject parser itself, before any command code is reached.
            new JSONObject("{\"211\":");
            throw new AssertionError("malformed JSON is refused");
        } catch (JSONException expected) {
            // nothing to parse
        }
    }

    @Test
    public void sequenceFramesFollowEachOther() throws JSONException {
        CommandSetSequence sequence = new CommandSetSequence();
        // Durations are in seconds and frames are placed back to back. Frame 0 spans 0 to 0.5,
        // frame 1 starts at 0.5, and the total is 0.5 + 1.25 = 1.75 s, reported as 1750 ms.
        sequence.fromJson(new JSONObject("{\"data\":["
                + "{\"duration\":0.5,\"commands\":{\"211\":{\"left_cm_s\":1,\"right_cm_s\":1}}},"
                + "{\"duration\":1.25,\"commands\":{\"300\":{\"file\":\"SYSTHAPPYLAUGH\"}}}]}"));

        assertEquals(2, sequence.size());
        assertEquals(0.0, sequence.getFixedFrame(0).getStartSecond(), 1e-9);
        assertEquals(0.5, sequence.getFixedFrame(0).getFinishSecond(), 1e-9);
        assertEquals(0.5, sequence.getFixedFrame(1).getStartSecond(), 1e-9);
        assertEquals(1750, sequence.getDurationMillis());
        // The Speaker command is found in frame 1's command set by its id, and its JSON keeps the
        // file name.
        Speaker speaker = (Speaker) sequence.getFrame(1).getCommandSet().getCommand(RobotCommandId.SPEAKER);
        assertEquals("SYSTHAPPYLAUGH", speaker.toJson().getString("file"));

        // a frame shorter than the minimum is refused
        sequence.addCommandSet(0.01, new RobotCommandSet(RobotCommandId.BODY_COAST,
                new com.w2.api.engine.components.commands.BodyCoast()));
        // The 0.01 s frame is dropped without throwing, so the size stays 2.
        assertEquals(2, sequence.size());
    }
}
