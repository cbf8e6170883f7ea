package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.robot.RobotProtocol;
import standin.robot.StandInRobot;

/** Test helpers: Bluetooth on, a stand-in robot switched on, waiting while the app's threads work. */
public final class Robots {

    private Robots() {
    }

    /**
     * Robolectric gives each test a new Bluetooth adapter, while the app keeps its robot manager in
     * a static: each test starts with none, so the app makes its own on the test's adapter.
     */
    public static void forgetRobotManager() {
        try {
            // Both fields must exist and both are cleared. Clearing INSTANCE alone would leave
            // APP_CONTEXT from an earlier test.
            for (String name : new String[] {"INSTANCE", "APP_CONTEXT"}) {
                Field field = RobotManagerFactory.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static BluetoothAdapter bluetoothOn() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * This counts robots across all tests in the JVM and is never reset, so addresses stay unique
     * for the whole run.
     */
    private static int robots;

    /**
     * A new address for each robot: the app keeps its event buses in statics, keyed by the
     * robot's address, so robots of earlier tests must not share one.
     */
    public static String newAddress() {
        // ++robots is evaluated before robots % 256, so the first robot gets 00:01 and the 257th
        // gets 01:01. Past 65535 robots the high part grows beyond two hex digits.
        return String.format("00:11:22:33:%02X:%02X", ++robots / 256, robots % 256);
    }

    public static StandInRobot dash(String name) {
        // The robot is powered on before any scan, so the app can find it.
        return new StandInRobot(bluetoothOn(), newAddress(), name, RobotProtocol.DASH).powerOn();
    }

    /** Scans with the app's robot manager until the stand-in is found, then connects it. */
    public static RobotImpl connect(StandInRobot device) throws APIException {
        RobotManager manager = RobotManagerFactory.getRobotManager(RuntimeEnvironment.getApplication());
        manager.startScan();
        // The manager keys robots by the address's hash code.
        waitFor("the scan", () -> manager.getRobot(device.getAddress().hashCode()) != null);
        manager.stopScan();
        RobotImpl robot = (RobotImpl) manager.getRobot(device.getAddress().hashCode());
        robot.connect(RuntimeEnvironment.getApplication());
        // The serial number arrives after the connection, and tests may need it.
        waitFor("the connection", () -> robot.isConnected() && robot.getSerialNumber() != null);
        return robot;
    }

    /** Runs the main looper, and so the app's clock, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The app's clock runs no faster than real time, so its timeouts leave the threads that
        // work in real time (the robot, Bluetooth callbacks, timers) the time they would have.
        for (int i = 0; i < 9000; i++) {
            // The condition is checked before any idling, so one that already holds returns
            // without moving the app's clock.
            if (condition.getAsBoolean()) {
                return;
            }
            // 9000 rounds of 10 ms give 90 s of the app's clock, and at least 90 s of real time,
            // before the timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Records the events posted on a bus it is registered with. */
    public static class Events {
        /**
         * A copy-on-write list is used because events are added from the bus's thread while the
         * test reads them.
         */
        public final List<Object> seen = new CopyOnWriteArrayList<>();

        public void onEvent(RobotEvent event) {
            seen.add(event);
        }

        /**
         * Returns null when no event of the type has been seen.
         */
        public <T> T first(Class<T> type) {
            for (Object event : seen) {
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
            return null;
        }

        public void waitFor(Class<?> type) {
            Robots.waitFor(type.getSimpleName(), () -> first(type) != null);
        }
    }
}
