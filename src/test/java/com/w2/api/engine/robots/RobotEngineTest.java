/*
 * Drives the robot engine against a `StandInRobot` over Robolectric's Bluetooth: scan, connect,
 * serial number, commands, sensor updates, a gesture, command-set sequences and file transfers.
 * The `connect` helper registers three `Robots.Events` recorders: one on the system bus for scan
 * results, and one each on the robot's public and internal buses. It registers them before the
 * steps whose events they must catch. Each test then waits on recorded events, or on state the
 * device has recorded, through `Robots.waitFor`, which advances the main looper in 10 ms steps.
 */
package com.w2.api.engine.robots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.w2.api.engine.components.sensors.BodyPose;
import com.w2.api.engine.components.sensors.Button;
import com.w2.api.engine.components.commands.BodyWheels;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.constants.RobotSensorId;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotCommandSetSequenceFinished;
import com.w2.api.engine.events.RobotCommandSetSequenceStopped;
import com.w2.api.engine.events.RobotReceivedSerial;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.events.RobotSensorSetUpdated;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.events.gesture.GestureEventFactory;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.component.sensors.DistanceInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import standin.Robots;
import standin.robot.StandInRobot;

@RunWith(RobolectricTestRunner.class)
public class RobotEngineTest {

    /**
     * Records system-bus events; the scan results are the ones read here. JUnit makes a new test
     * instance per test, so each of the three recorders starts empty.
     */
    private final Robots.Events system = new Robots.Events();
    /**
     * Records the connected robot's public bus: connection, sensor updates, gestures and sequence
     * endings.
     */
    private final Robots.Events robotBus = new Robots.Events();
    /**
     * Records the robot's internal bus: the serial-number reply and the file-transfer progress,
     * completion and failure events.
     */
    private final Robots.Events internal = new Robots.Events();

    @Before
    public void newRobotManager() {
        // Clears the factory's static manager, so that `getRobotManager` builds a new one on this
        // test's Bluetooth adapter.
        Robots.forgetRobotManager();
    }

    /** Scans until the stand-in robot is found, then connects it as the app does. */
    private RobotImpl connect(StandInRobot device) throws Exception {
        // Throws `APIException` while Bluetooth is off. Callers must first create the device
        // through `Robots.dash`, which switches the adapter on.
        RobotManager manager = RobotManagerFactory.getRobotManager(RuntimeEnvironment.getApplication());
        // Registers before `startScan`, so a scan result posted straight away is still recorded.
        EventBusFactory.getSystemBus().register(system);
        manager.startScan();
        // Scan events for other addresses do not end the wait; only one for this device's address
        // does.
        Robots.waitFor("the scan", () -> system.seen.stream().anyMatch(e -> e instanceof RobotScannedEvent
                && ((RobotImpl) ((RobotScannedEvent) e).getRobot()).getAddress().equals(device.getAddress())));
        RobotImpl robot = (RobotImpl) system.first(RobotScannedEvent.class).getRobot();
        manager.stopScan();
        // Both robot buses are keyed by the robot id. Registering on them before `connect` ensures
        // that `RobotConnected` and `RobotReceivedSerial` are recorded.
        EventBusFactory.getRobotEventBus(robot.getRobotId()).register(robotBus);
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).register(internal);
        robot.connect(RuntimeEnvironment.getApplication());
        // Returns only once `RobotConnected` has been posted; the serial number may still be on
        // its way.
        robotBus.waitFor(RobotConnected.class);
        return robot;
    }

    @Test
    public void bluetoothOffIsRefused() {
        // No helper has switched Bluetooth on in this test, so the factory must refuse with
        // `BLUETOOTH_OFF`.
        try {
            RobotManagerFactory.getRobotManager(RuntimeEnvironment.getApplication());
            // Reached only when no exception was thrown. The `catch` takes only `APIException`, so
            // this `AssertionError` fails the test.
            throw new AssertionError("a robot manager needs Bluetooth on");
        } catch (APIException expected) {
            assertEquals(APIException.ErrorCode.BLUETOOTH_OFF, expected.getErrorCode());
        }
    }

    @Test
    public void scanConnectShellAndDisconnect() throws Exception {
        StandInRobot device = Robots.dash("Dashy");
        RobotImpl robot = connect(device);

        assertEquals(RobotConnectionState.Connected, robot.getState());
        assertEquals("Dashy", robot.getName());
        assertEquals(RobotType.DASH, robot.getRobotType());
        // The serial number arrives on the internal bus after the connection. The test waits for
        // it before comparing with the device's value.
        internal.waitFor(RobotReceivedSerial.class);
        assertEquals(device.serialNumber, robot.getSerialNumber());
        // The device logs each shell line it receives, which shows the app asked with `SN GET`.
        assertTrue(device.shellLines.contains("SN GET"));

        robot.disconnect();
        robotBus.waitFor(RobotDisconnected.class);
        assertEquals(RobotConnectionState.Disconnected, robot.getState());
    }

    @Test
    public void commandsSequencesAndSensors() throws Exception {
        StandInRobot device = Robots.dash("Dasher");
        // Set before connecting, so the sensor readings the device sends after connecting carry
        // these values.
        device.sensors.buttonMain = true;
        device.sensors.distanceLeft = 42;
        device.sensors.x = 12.5;
        RobotImpl robot = connect(device);

        robot.sendCommandSet(new RobotCommandSet(RobotCommandId.BODY_WHEELS, new BodyWheels(10, -10)));
        Robots.waitFor("the command", () -> !device.commands.isEmpty());
        // Reads `left_cm_s` under key `"211"` from the first command the device recorded. It must
        // equal the 10 passed to `BodyWheels`, with zero tolerance. `robot.toString()` is the
        // failure message.
        assertEquals(robot.toString(), 10.0, device.commands.get(0).getJSONObject("211").getDouble("left_cm_s"), 0);

        // The history is read only after a sensor set has arrived; until then its current state
        // may not hold these sensors.
        robotBus.waitFor(RobotSensorSetUpdated.class);
        assertTrue(((Button) robot.getHistory().getCurrentState().getSensor(RobotSensorId.BUTTON_MAIN)).isPressed());
        // The device's `distanceLeft` of 42 is expected back as the distance of
        // `DISTANCE_FRONT_LEFT_FACING`.
        assertEquals(42, ((DistanceInternal) robot.getHistory().getCurrentState().getSensor(RobotSensorId.DISTANCE_FRONT_LEFT_FACING)).getDistance(), 0);
        assertEquals(12.5, ((BodyPose) robot.getHistory().getCurrentState().getSensor(RobotSensorId.MOTION_BODY_POSE)).getX(), 0);

        GestureEvent front = GestureEventFactory.detectObjectFront(20, robot);
        // Listening starts before both reflectance values are raised to 42, so the change happens
        // while the gesture, built with the argument 20, is watching.
        front.startListening();
        device.sensors.reflectanceLeft = 42;
        device.sensors.reflectanceRight = 42;
        Robots.waitFor("the gesture", () -> robotBus.first(GestureEvent.class) != null);

        CommandSetSequence sequence = new CommandSetSequence();
        // Two frames of 0.1 each. The second, with wheel speed 2, is the one checked after the
        // sequence ends.
        sequence.addCommandSet(0.1, new RobotCommandSet(RobotCommandId.BODY_WHEELS, new BodyWheels(1, 1)));
        sequence.addCommandSet(0.1, new RobotCommandSet(RobotCommandId.BODY_WHEELS, new BodyWheels(2, 2)));
        robot.startCommandSetSequence(sequence);
        robotBus.waitFor(RobotCommandSetSequenceFinished.class);
        // `RobotCommandSetSequenceFinished` alone is not taken as proof that the device received
        // the last frame. This waits until a recorded command carries `left_cm_s` 2.
        Robots.waitFor("the last frame", () -> device.commands.stream().anyMatch(c -> c.optJSONObject("211") != null
                && c.optJSONObject("211").optDouble("left_cm_s") == 2));

        CommandSetSequence longer = new CommandSetSequence();
        // A 60-second frame is cancelled at once, so the sequence must end in
        // `RobotCommandSetSequenceStopped` rather than `RobotCommandSetSequenceFinished`.
        longer.addCommandSet(60, new RobotCommandSet(RobotCommandId.BODY_WHEELS, new BodyWheels(3, 3)));
        robot.startCommandSetSequence(longer);
        robot.cancelCommandSetSequence();
        robotBus.waitFor(RobotCommandSetSequenceStopped.class);
    }

    @Test
    public void filesReachTheRobotOrFail() throws Exception {
        StandInRobot device = Robots.dash("Filer");
        RobotImpl robot = connect(device);
        byte[] sound = new byte[1000];
        // Fills 1000 bytes with i cast to a byte, so values run 0..127, then -128..-1, and repeat;
        // for example, i = 200 stores -56.
        for (int i = 0; i < sound.length; i++) {
            sound[i] = (byte) i;
        }

        robot.sendFile(sound, "SYSTVOICE1WA", TransferDestination.NVT1);
        internal.waitFor(FileTransferComplete.class);
        // At least one progress event must have been posted before completion.
        assertTrue(internal.first(FileTransferProgress.class) != null);
        // ISO-8859-1 maps each byte to exactly one char. Equal strings therefore mean
        // byte-for-byte equal files, and a mismatch prints readably.
        assertEquals(new String(sound, StandardCharsets.ISO_8859_1),
                new String(device.files.get("SYSTVOICE1WA"), StandardCharsets.ISO_8859_1));

        // The device answers later transfers with the value 6. A second file under a new name must
        // then end in `FileTransferFailed`.
        device.fileTransferAnswer = 6;
        robot.sendFile(sound, "SYSTVOICE2WA", TransferDestination.NVT1);
        internal.waitFor(FileTransferFailed.class);
    }
}
