/*
 * Runs periodic Bluetooth LE scans on its own handler thread, driven by a state machine with the
 * states Stopped, Scanning, Sleeping and Restarting. Public calls only post START or STOP messages
 * that carry the scan and sleep lengths. The handler stores those lengths and fires the matching
 * trigger, so every transition and its entry action run on this thread. Each entry action first
 * removes pending messages that would contradict it, then starts or stops the platform scanner.
 * The sleep path and the pre-Lollipop start path post the next message themselves, which keeps the
 * cycle going. Every advertisement seen is wrapped as a LeScanCallbackThread.ScanResult and passed
 * to the RobotScanResult given at construction.
 */
package com.w2.impl.engine.robots.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.logging.LoggingHelper;

import java.util.List;

public class BTScanner extends HandlerThread {
    private static final String TAG = "BTScanner";

    /**
     * Counts startScan calls minus stopScan calls; it is only written to the log and never decides
     * whether a stop is sent.
     */
    private int scanCount = 0;
    /**
     * Scan and sleep lengths of the current cycle, overwritten from arg1 and arg2 of every handled
     * message; the actions read them back to build the next message, which carries the cycle
     * forward.
     */
    private int scanLengthMillis;
    private int sleepLengthMillis;
    /**
     * Message codes; the handler maps STOP, START and SLEEP to the Stop, StartScan and Sleep
     * triggers.
     */
    private static final int STOP = 0;
    private static final int START = 1;
    private static final int SLEEP = 2;

    // default pause between two scan periods
    private static final int DEFAULT_SLEEP_MILLIS = 2 * 1000;

    // shortest allowed active scan period (0 is passed through unchanged)
    private static final int SCAN_MINIMUM_PERIOD_MILLIS = 4 * 1000;

    private Handler mHandler;

    private BluetoothAdapter.LeScanCallback mPreLollipopScanCallback;
    private ScanCallback mLollipopScanCallback;

    private final RobotManagerImpl.RobotScanResult mRobotScanResult;
    private final BluetoothAdapter btAdapter;

    /**
     * Entry action of Scanning; a still pending STOP or SLEEP would otherwise end the new run at
     * the old time.
     */
    Action startAction = new Action() {

        @Override
        public void doIt() {
            mHandler.removeMessages(STOP);
            mHandler.removeMessages(SLEEP);

            startScanning();
        }

    };

    /**
     * Entry action of Stopped; it clears any scheduled START or SLEEP so the cycle does not resume
     * after a stop.
     */
    Action stopAction = new Action() {

        @Override
        public void doIt() {
            mHandler.removeMessages(START);
            mHandler.removeMessages(SLEEP);

            stopScanning();
        }

    };

    /**
     * Entry action of Sleeping; it stops the scan and posts START after sleepLengthMillis (2000 ms
     * with the defaults), which moves the machine back to Scanning.
     */
    Action sleepAction = new Action() {

        @Override
        public void doIt() {
            mHandler.removeMessages(STOP);
            mHandler.removeMessages(START);

            stopScanning();

            // auto schedule the next scan
            Message msg = createMsg(START, scanLengthMillis, sleepLengthMillis);

            mHandler.sendMessageDelayed(msg, sleepLengthMillis);

        }

    };

    /**
     * Entry action of Restarting, reached by StartScan while Scanning; it stops the running scan
     * as a sleep would, then fires StartScan at once, which moves to Scanning and runs
     * startAction.
     */
    Action restartAction = new Action() {

        @Override
        public void doIt() {
            sleepAction.doIt();
            state.fire(Trigger.StartScan);

        }

    };


    /**
     * Fired only on the handler thread; isScanningEnabled reads its state from whatever thread
     * calls it.
     */
    private StateMachine<State, Trigger> state;

    public BTScanner(BluetoothAdapter mBluetoothAdapter,
            RobotManagerImpl.RobotScanResult mRobotScanResult) {
        super("BTScanner Thread");
        this.btAdapter = mBluetoothAdapter;
        this.mRobotScanResult = mRobotScanResult;

        StateMachineConfig<State, Trigger> config = new StateMachineConfig<State, Trigger>();

        // Stopped accepts only StartScan; Stop and Sleep are listed as ignored because stateless4j
        // throws on a trigger that is neither permitted nor ignored.
        config.configure(State.Stopped).onEntry(stopAction).permit(Trigger.StartScan, State.Scanning)
        .ignore(Trigger.Stop)
        .ignore(Trigger.Sleep);

        // A second StartScan while scanning goes through Restarting, so the platform scan is
        // stopped before it is started again.
        config.configure(State.Scanning).onEntry(startAction).permit(Trigger.Sleep, State.Sleeping)
        .permit(Trigger.Stop, State.Stopped)
        .permit(Trigger.StartScan, State.Restarting);

        config.configure(State.Sleeping).onEntry(sleepAction).permit(Trigger.StartScan, State.Scanning)
        .permit(Trigger.Stop, State.Stopped)
        .ignore(Trigger.Sleep);

        config.configure(State.Restarting).onEntry(restartAction).permit(Trigger.StartScan, State.Scanning)
        .permit(Trigger.Stop, State.Stopped)
        .ignore(Trigger.Sleep)
        ;

        state = new StateMachine<State, Trigger>(State.Stopped, config);

        // The thread must be started before getLooper, which blocks until the looper exists; the
        // handler is then bound to this thread.
        start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Stored before dispatch so the entry action run by fire sees the lengths of this
                // message.
                scanLengthMillis = msg.arg1;
                sleepLengthMillis = msg.arg2;

                switch (msg.what) {
                case STOP:
                    state.fire(Trigger.Stop);
                    break;
                case START:
                    state.fire(Trigger.StartScan);
                    break;
                case SLEEP:
                    state.fire(Trigger.Sleep);
                break;
                default:
                    // do nothing
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLollipopScanCallback = new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Each result is reported as it arrives; batch results and scan failures below
                    // are not forwarded.
                    LeScanCallbackThread.ScanResult sr = new LeScanCallbackThread.ScanResult(
                            result.getDevice(), result.getRssi(), result
                            .getScanRecord().getBytes());
                    mRobotScanResult.OnRobotScanResult(sr);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        } else {
            mPreLollipopScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                        byte[] scanRecord) {
                    LeScanCallbackThread.ScanResult sr = new LeScanCallbackThread.ScanResult(
                            device, rssi, scanRecord);

                    mRobotScanResult.OnRobotScanResult(sr);
                }
            };
        }

    }

    public void startPeriodicScan(int scanMillis, int sleepMillis) {
        // Lengths under the minimum are raised to it, but 0 is kept: 1500 becomes 4000, 0 stays 0
        // and 6000 stays 6000. sleepMillis is passed on unchecked.
        if (scanMillis < SCAN_MINIMUM_PERIOD_MILLIS && scanMillis != 0) {
            this.scanLengthMillis = SCAN_MINIMUM_PERIOD_MILLIS;
        } else {
            this.scanLengthMillis = scanMillis;
        }
        Message msg = createMsg(START, this.scanLengthMillis, sleepMillis);


        // Sent without delay; the handler applies the lengths and fires StartScan, so calling this
        // while scanning restarts the scan.
        mHandler.sendMessage(msg);
    }

    public void startPeriodicScan(int activeLengthMillis) {
        startPeriodicScan(activeLengthMillis, DEFAULT_SLEEP_MILLIS);
    }

    /**
     * Scans in runs of 4000 ms separated by pauses of 2000 ms.
     */
    public void startScan() {
        scanCount++;
        LoggingHelper.i(TAG, "start scan : %d", scanCount);
        startPeriodicScan(SCAN_MINIMUM_PERIOD_MILLIS, DEFAULT_SLEEP_MILLIS);
    }

    public void stopScan() {
        scanCount--;
        LoggingHelper.i(TAG, "stop scan : %d", scanCount);
        // Carries the current lengths because the handler copies arg1 and arg2 on every message,
        // including STOP.
        Message msg = createMsg(STOP, scanLengthMillis, sleepLengthMillis);
        mHandler.sendMessage(msg);
    }

    public boolean isScanningEnabled() {
        // Restarting counts as not enabled; the restart action leaves that state within the same
        // handler message.
        switch (state.getState()) {
        case Scanning:
        case Sleeping:
            return true;
        default:
            return false;
        }
    }

    /**
     * Sets what to the code, arg1 to the scan length and arg2 to the sleep length, the layout
     * handleMessage reads back.
     */
    private Message createMsg(int what, int scanMillis, int sleepMillis) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = scanMillis;
        msg.arg2 = sleepMillis;
        return msg;
    }

    private void startScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // load up scan
            ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // start up a scanner
            if (btAdapter != null && btAdapter.isEnabled()) {
                // Skipped when the adapter is absent or off; no SLEEP is posted on this branch, so
                // the scan runs until a STOP or START message arrives.
                btAdapter.getBluetoothLeScanner().startScan(null, scanSettings,
                        mLollipopScanCallback);
            }
        } else {
            btAdapter.startLeScan(mPreLollipopScanCallback);

            // auto schedule the end of this run
            Message msg = createMsg(SLEEP, scanLengthMillis, sleepLengthMillis);

            // Only the pre-Lollipop branch schedules the end of its run, after scanLengthMillis.
            mHandler.sendMessageDelayed(msg, scanLengthMillis);

        }
    }

    private void stopScanning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (btAdapter != null && btAdapter.isEnabled()) {
                // Stopped only when the adapter exists and is enabled, the same condition
                // startScanning checks.
                btAdapter.getBluetoothLeScanner().stopScan(mLollipopScanCallback);
            }
        } else {
            btAdapter.stopLeScan(mPreLollipopScanCallback);
        }
    }
    public enum State {Stopped, Scanning, Sleeping, Restarting}
    private enum Trigger {StartScan, Sleep, Stop}
}
