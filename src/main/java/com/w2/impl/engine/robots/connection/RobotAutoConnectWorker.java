/*
 * Keeps one robot connected by driving a stateless4j state machine that waits for a disconnect,
 * then scans, then connects, and stops in Done once the robot reports connected. When a connect
 * fails, times out or the robot drops during Connecting, it cycles Bluetooth off and on before
 * scanning again. Triggers come from three sources: robot manager events through the onEvent
 * methods, Bluetooth adapter broadcasts, and Timer threads for the scan and connect timeouts. The
 * entry actions and onEvent handlers lock the worker instance. The thread's run method does
 * nothing, so the work starts in the constructor and continues in callbacks.
 */
package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

import java.util.Timer;
import java.util.TimerTask;

public class RobotAutoConnectWorker extends Thread {

    private final static String TAG = "RobotAutoConnectWorker";

    /**
     * Done has no outgoing transition, so reaching it ends the cycle; AwaitingDisconnect is the
     * starting state.
     */
    private enum State {
        AwaitingDisconnect,
        TurningOffBluetooth,
        TurningOnBluetooth,
        Scanning,
        Connecting,
        Done;
    }

    /**
     * TurnedOffBluetooth and TurnedOnBluetooth come from adapter broadcasts, or are fired directly
     * when the adapter is already in that state; the two timeouts come from the Timer tasks.
     */
    private enum Trigger {
        DetectedRobotDisconnect,
        RobotConnectionFailed,
        TurnedOffBluetooth,
        TurnedOnBluetooth,
        RobotScanned,
        RobotConnected,
        ScanTimedOut,
        ConnectTimedOut;
    }

    private final int robotId;
    private final String robotUniqueId;
    /**
     * Chooses which identifier getRobotFromManager and isTheSameRobot compare.
     */
    private final boolean useUniqueId;

    /**
     * Set only when this worker itself started the scan, so connect and cleanUp never stop a scan
     * that something else began.
     */
    private boolean disableScanningWhenDone = false;

    private final RobotManager robotMgr;
    private final StateMachine<State, Trigger> state;

    private final BroadcastReceiver bluetoothChangeReceiver;
    private volatile boolean connecting = false;

    /**
     * Milliseconds: 20 s to find the robot, 8 s for it to connect.
     */
    private final int kScanTimeout = 20000;
    private final int kConnectTimeout = 8000;
    private Timer _scanTimer = null;
    private Timer _connectTimer = null;

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled and the start methods
     * build a fresh Timer each time.
     */
    private void _cancelScanTimer() {
        if (_scanTimer != null) {
            _scanTimer.cancel();
            _scanTimer.purge();
            _scanTimer = null;
        }
    }

    /**
     * Replaces any pending scan timeout, so only the latest scan can time out. The task runs on
     * the Timer's own thread; ScanTimedOut moves only Scanning to TurningOffBluetooth, and every
     * other state ignores it.
     */
    private void _startScanTimer() {
        _cancelScanTimer();
        _scanTimer = new Timer();
        _scanTimer.schedule(new TimerTask() {

                            public void run() {
                                state.fire(Trigger.ScanTimedOut);
                            }
                        },
                kScanTimeout
        );
    }

    private void _cancelConnectTimer() {
        if (_connectTimer != null) {
            _connectTimer.cancel();
            _connectTimer.purge();
            _connectTimer = null;
        }
    }

    /**
     * ConnectTimedOut acts only in Connecting, where it starts the Bluetooth reset; every other
     * state ignores it.
     */
    private void _startConnectTimer() {
        _cancelConnectTimer();
        _connectTimer = new Timer();
        _connectTimer.schedule(new TimerTask() {

                            public void run() {
                                state.fire(Trigger.ConnectTimedOut);
                            }
                        },
                kConnectTimeout
        );
    }

    /**
     * Entry action for TurningOffBluetooth. Both timers are cancelled so a stale timeout cannot
     * fire during the reset. The receiver is registered before disable() so the STATE_OFF
     * broadcast is caught, and it later also delivers STATE_ON for turnOnBluetooth.
     */
    Action turnOffBluetooth = new Action() {

        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: TurningOffBluetooth");
                _cancelScanTimer();
                _cancelConnectTimer();
                ((RobotManagerImpl)robotMgr).getContext().getApplicationContext().registerReceiver(bluetoothChangeReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // When the adapter is on, the robot is disconnected first and the transition waits
                // for the STATE_OFF broadcast; when it is already off, the trigger is fired here
                // at once.
                if (btAdapter.isEnabled()) {
                    final Robot robot = getRobotFromManager();
                    if (robot != null) {
                        robot.disconnect();
                    }
                    btAdapter.disable();
                } else {
                    state.fire(Trigger.TurnedOffBluetooth);
                }
            }
        }
    };

    /**
     * Entry action for TurningOnBluetooth. The enable call is posted 6000 ms later on the main
     * looper; its STATE_ON broadcast, caught by the receiver registered in turnOffBluetooth, moves
     * the machine to Scanning.
     */
    Action turnOnBluetooth = new Action() {

        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: TurningOnBluetooth");
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!btAdapter.isEnabled()) {
                    // enable Bluetooth on the main looper after a short delay
                    Context con = ((RobotManagerImpl)robotMgr).getApplicationContext();
                    new Handler(con.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothAdapter.getDefaultAdapter().enable();
                        } }, 6000);
                } else {
                    state.fire(Trigger.TurnedOnBluetooth);
                }
            }
        }
    };

    /**
     * When the manager is already scanning, nothing is done: no scan timeout is armed and
     * disableScanningWhenDone stays unchanged.
     */
    Action startScan = new Action() {

        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: Scanning");
                if (!robotMgr.isScanning()) {
                    robotMgr.startScan();
                    disableScanningWhenDone = true;
                    _startScanTimer();
                }
            }
        }
    };

    /**
     * Entry action for Connecting. The scan timer is cancelled because the robot has been seen,
     * and the connect timer is armed only when a connect call is actually made.
     */
    Action connect = new Action() {

        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: Connecting");
                _cancelScanTimer();
                if (disableScanningWhenDone) {
                    robotMgr.stopScan();
                }

                Context con = ((RobotManagerImpl)robotMgr).getApplicationContext();
                Robot robot = getRobotFromManager();
                if (!robot.isConnected()) {
                    robot.connect(con);
                    _startConnectTimer();
                }
            }
        }
    };

    /**
     * Entry action for Done, also run by abort. It unsubscribes from manager events and
     * unregisters the receiver, so no further triggers arrive from those sources.
     */
    Action cleanUp = new Action() {

        @Override
        public void doIt() {
            synchronized (RobotAutoConnectWorker.this) {
                LoggingHelper.d(TAG, "State: Done");
                _cancelScanTimer();
                _cancelConnectTimer();
                ((RobotManagerImpl)robotMgr).unsubscribe(RobotAutoConnectWorker.this);
                unregisterBluetoothChangeReceiver();
                if (disableScanningWhenDone) {
                    robotMgr.stopScan();
                }
            }
        }
    };

    public RobotAutoConnectWorker(final RobotImpl robot, final RobotManager robotMgr) {
        // STATE_ON unregisters the receiver because the reset cycle is over. STATE_OFF leaves it
        // registered, because the matching STATE_ON is still needed. Intermediate states are
        // ignored.
        bluetoothChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields ERROR, which matches neither case.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            unregisterBluetoothChangeReceiver();

                            RobotAutoConnectWorker.this.state.fire(Trigger.TurnedOnBluetooth);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            RobotAutoConnectWorker.this.state.fire(Trigger.TurnedOffBluetooth);
                            break;
                    }
                }
            }
        };

        robotId = robot.getRobotId();
        robotUniqueId = robot.getUniqueId();
        useUniqueId = robot.useUniqueId();
        Log.i(TAG, "robot Id:" + robotId + ", useUniqueid: " + useUniqueId + ", robotUniqueid:" + robotUniqueId);

        this.robotMgr = robotMgr;

        StateMachineConfig<State, Trigger> config = new StateMachineConfig<State, Trigger>();

        // A disconnect while waiting goes straight to Scanning, with no Bluetooth reset.
        config.configure(State.AwaitingDisconnect)
                .permit(Trigger.DetectedRobotDisconnect, State.Scanning)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.ConnectTimedOut);

        // A TurnedOnBluetooth here skips the turn-on step and goes straight to Scanning.
        config.configure(State.TurningOffBluetooth)
                .onEntry(turnOffBluetooth)
                .ignore(Trigger.RobotConnected)
                .permit(Trigger.TurnedOffBluetooth, State.TurningOnBluetooth)
                .permit(Trigger.TurnedOnBluetooth, State.Scanning)
                .ignore(Trigger.RobotConnectionFailed)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ConnectTimedOut)
                .ignore(Trigger.DetectedRobotDisconnect);

        // A connection failure reported while Bluetooth is coming back up restarts the reset from
        // TurningOffBluetooth.
        config.configure(State.TurningOnBluetooth)
                .onEntry(turnOnBluetooth)
                .ignore(Trigger.RobotConnected)
                .ignore(Trigger.DetectedRobotDisconnect)
                .permit(Trigger.TurnedOnBluetooth, State.Scanning)
                .permit(Trigger.RobotConnectionFailed, State.TurningOffBluetooth)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.ConnectTimedOut);

        // RobotConnected goes straight to Done, so a robot that connects by another path during
        // the scan ends the worker.
        config.configure(State.Scanning)
                .onEntry(startScan)
                .permit(Trigger.RobotConnected, State.Done)
                .permit(Trigger.RobotScanned, State.Connecting)
                .permit(Trigger.RobotConnectionFailed, State.TurningOffBluetooth)
                .permit(Trigger.ScanTimedOut, State.TurningOffBluetooth)
                .ignore(Trigger.DetectedRobotDisconnect)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.TurnedOnBluetooth)
                .ignore(Trigger.ConnectTimedOut);

        // A failure, a disconnect or the 8 s timeout each restart the full off/on cycle rather
        // than retrying the connect directly.
        config.configure(State.Connecting)
                .onEntry(connect)
                .permit(Trigger.RobotConnected, State.Done)
                .permit(Trigger.RobotConnectionFailed, State.TurningOffBluetooth)
                .permit(Trigger.DetectedRobotDisconnect, State.TurningOffBluetooth)
                .permit(Trigger.ConnectTimedOut, State.TurningOffBluetooth)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.TurnedOnBluetooth);

        config.configure(State.Done)
                .onEntry(cleanUp)
                .ignore(Trigger.DetectedRobotDisconnect)
                .ignore(Trigger.RobotScanned)
                .ignore(Trigger.ScanTimedOut)
                .ignore(Trigger.ConnectTimedOut)
                .ignore(Trigger.TurnedOffBluetooth)
                .ignore(Trigger.TurnedOnBluetooth)
                .ignore(Trigger.RobotConnected);

        state = new StateMachine<State, Trigger>(State.AwaitingDisconnect, config);

        ((RobotManagerImpl)robotMgr).subscribe(this);

        // Subscribing above must come first, so that the RobotScanned event from the scan started
        // by this fire reaches the worker. An already connected robot leaves the machine in
        // AwaitingDisconnect.
        if (!robot.isConnected()) {
            state.fire(Trigger.DetectedRobotDisconnect);
        }
    }

    /**
     * Starting this thread has no effect.
     */
    @Override
    public void run() {
        //nothing to do
    }

    /**
     * Every disconnect is logged, but only one for this robot fires the trigger.
     */
    public synchronized void onEvent(RobotDisconnected evt) {
        LoggingHelper.i(TAG, "DetectedRobotDisconnect: " + evt.getRobot().getName());
        if (isTheSameRobot(evt.getRobot())) {
            state.fire(Trigger.DetectedRobotDisconnect);
        }
    }

    public synchronized void onEvent(RobotScannedEvent evt) {
        if (isTheSameRobot(evt.getRobot())) {
            state.fire(Trigger.RobotScanned);
        }
    }

    /**
     * The trigger is fired before renegotiating, so in Scanning or Connecting cleanUp has already
     * run. Renegotiation happens for any matching RobotConnected, whatever the state.
     */
    public synchronized void onEvent(RobotConnected evt) {
            if (isTheSameRobot(evt.getRobot())) {
                state.fire(Trigger.RobotConnected);
                // renegotiate the connection interval once the connection is up
                ((RobotImpl)evt.getRobot()).renegotiateConnectionInterval();
            }
    }

    public synchronized void onEvent(RobotConnectionFailed evt) {
            if (isTheSameRobot(evt.getRobot())) {
                LoggingHelper.i(TAG, "Connection failed");
                state.fire(Trigger.RobotConnectionFailed);
            }
    }

    /**
     * Called both from the STATE_ON branch and from cleanUp, so the second call can hit an
     * unregistered receiver; Android reports that with IllegalArgumentException.
     */
    private void unregisterBluetoothChangeReceiver() {
        try {
            // the receiver may already be unregistered; go on regardless
            ((RobotManagerImpl)robotMgr).getContext().getApplicationContext().unregisterReceiver(bluetoothChangeReceiver);
        }
        catch(IllegalArgumentException e)
        {
        }
    }

    //Two ways to get and compare the robot: by unique id or by robot id.
    private Robot getRobotFromManager() {
        // Uses the identifiers captured in the constructor, not a stored Robot reference.
        if (useUniqueId) {
            return robotMgr.getRobot(robotUniqueId);
        } else {
            return robotMgr.getRobot(robotId);
        }
    }

    /**
     * Matches event robots against the identifier chosen by useUniqueId.
     */
    private boolean isTheSameRobot(final Robot robot) {
        if(useUniqueId) {
            return robot.getUniqueId().equals(robotUniqueId);
        } else {
            return robot.getRobotId() == robotId;
        }
    }

    /**
     * Runs the Done cleanup without changing state. The delayed enable can still turn Bluetooth
     * on.
     */
    public synchronized void abort() {
        // Because the state is not changed and the worker is unsubscribed, no later manager event
        // reaches the machine.
        cleanUp.doIt();
    }
}
