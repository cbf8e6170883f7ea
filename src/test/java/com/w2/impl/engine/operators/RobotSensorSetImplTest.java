/*
 * Checks how `RobotSensorSetImpl.fromJson` turns one JSON reading into sensor objects. Each
 * top-level key is a sensor id and its object holds that sensor's fields. It also checks how a
 * `GestureEvent`'s alert handler judges a `RobotSensorHistoryInternal` built from such readings,
 * and that a reading missing a required field is refused with a `JSONException`.
 */
package com.w2.impl.engine.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.components.sensors.BodyPose;
import com.w2.api.engine.components.sensors.Button;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.events.gesture.GestureEventFactory;
import com.w2.impl.engine.component.sensors.Battery;
import com.w2.impl.engine.component.sensors.DistanceInternal;
import com.w2.impl.engine.component.sensors.MicrophoneInternal;
import com.w2.impl.engine.constants.RobotSensorIdInternal;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RobotSensorSetImplTest {

    @Test
    public void readingsAreParsedIntoTheirSensorClasses() throws JSONException {
        // Five entries use known sensor ids. `"77"` is not a known id and must be skipped without
        // an error.
        RobotSensorSetImpl set = RobotSensorSetImpl.fromJson(new JSONObject("{"
                + "\"1000\":{\"s\":1},"
                + "\"2002\":{\"degree\":90,\"x\":3,\"y\":4,\"watermark\":255},"
                + "\"3001\":{\"cm\":12.5,\"refl\":40},"
                + "\"3005\":{\"amp\":0.4,\"mictdir\":1.0,\"mictconf\":9,\"clap\":1},"
                + "\"3006\":{\"chg\":0,\"level\":2,\"volt\":4.1},"
                + "\"77\":{}}"));

        assertTrue(set.getSensor(RobotSensorId.BUTTON_MAIN) instanceof Button);
        BodyPose pose = (BodyPose) set.getSensor(RobotSensorId.MOTION_BODY_POSE);
        // A `degree` of 90 must come back as π/2 radians; the 1e-9 tolerance absorbs
        // floating-point rounding.
        assertEquals(Math.PI / 2, pose.getRadians(), 1e-9);
        assertEquals(255, pose.getPoseWatermark());
        assertEquals(12.5, ((DistanceInternal) set.getSensor(RobotSensorId.DISTANCE_FRONT_RIGHT_FACING)).getDistance(), 0);
        MicrophoneInternal mic = (MicrophoneInternal) set.getSensor(RobotSensorId.MICROPHONE);
        // `clap` 1 reads as a detected clap, and `mictconf` 9 as the triangulation confidence.
        assertTrue(mic.getClapDetected());
        assertEquals(9, mic.getTriangulationConfidence());
        assertTrue(set.getSensor(RobotSensorIdInternal.BATTERY) instanceof Battery);
        // an unknown id is skipped, a known one that was not sent is absent
        assertEquals(5, set.getSensorIDs().size());
        assertNull(set.getSensor(RobotSensorId.BUTTON_1));
    }

    @Test
    public void aSingleJoltIsNoShake() throws JSONException {
        // Nine resting readings of (0,0,1) followed by one jolt of (3,3,3) must not count as a
        // shake.
        RobotSensorHistoryInternal history = new RobotSensorHistoryInternal();
        for (int i = 0; i < 9; i++) {
            history.addState(RobotSensorSetImpl.fromJson(new JSONObject("{\"2003\":{\"x\":0,\"y\":0,\"z\":1}}")));
        }
        history.addState(RobotSensorSetImpl.fromJson(new JSONObject("{\"2003\":{\"x\":3,\"y\":3,\"z\":3}}")));
        // No robot is passed. The handler is called directly with the history, so only its
        // judgment of the readings is tested.
        GestureEvent shake = GestureEventFactory.orientationShake(null);
        assertFalse(shake.getShouldAlertHandler().shouldAlert(shake, history));

        // Nine more jolts make ten in a row, and the same history must now alert.
        for (int i = 0; i < 9; i++) {
            history.addState(RobotSensorSetImpl.fromJson(new JSONObject("{\"2003\":{\"x\":3,\"y\":3,\"z\":3}}")));
        }
        assertTrue(shake.getShouldAlertHandler().shouldAlert(shake, history));
    }

    @Test
    public void aReadingMissingARequiredKeyIsRefused() {
        try {
            // A pose with only `x` lacks the angle. `fromJson` must throw with a non-empty message
            // rather than build a partial sensor.
            RobotSensorSetImpl.fromJson(new JSONObject("{\"2002\":{\"x\":3}}"));
            throw new AssertionError("a pose without its angle is refused");
        } catch (JSONException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
