/*
 * Keeps the set of robots found by Bluetooth LE scanning and tracks whether the adapter is on or
 * off. The constructor first checks for an enabled adapter, then starts the scan-callback thread,
 * wires BTScanner to it, registers a receiver for adapter state changes and schedules the native
 * tick on a Timer. Scan results go from BTScanner through mRobotScanResult to the callback thread.
 * RobotAdvertisementData messages come back to ScannedRobotHandler, which records the latest
 * advertisement per robot ID, creates one RobotImpl per ID and posts a RobotScannedEvent. Lookups
 * then join the two maps: advertisement state selects IDs, and the robots map supplies the
 * objects.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.robots.scanner.BTScanner;
import com.w2.impl.engine.robots.scanner.LeScanCallbackThread;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RobotManagerImpl extends RobotManager
{
    private static final String TAG = RobotManagerImpl.class.getName();
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Robot objects keyed by numeric robot ID; in this class entries are added only by
     * ScannedRobotHandler and removed only by clearRobotLists.
     */
    private final ConcurrentHashMap<Integer, RobotImpl> robots;
    /**
     * Most recent advertisement per robot ID. Each new scan message replaces the previous entry,
     * and clearRobotLists leaves this map untouched.
     */
    private final ConcurrentHashMap<Integer, RobotAdvertisementData> robotADMap;
    private final BTScanner btScanner;
    private boolean BTEnabled;
    /**
     * Set by restartBluetooth so that the next STATE_OFF broadcast re-enables the adapter; cleared
     * there so that later off events leave the adapter off.
     */
    private boolean restartingAdapter = false;
    private final LeScanCallbackThread leScanCallbackThread;
    private Context mContext;
    private Messenger robotScanMessenger;
    private final EventBus eventBus;

    private RobotScanResult mRobotScanResult = new RobotScanResult() {
        // Wraps each scan result in a Message for the callback thread's handler. Its replyTo is
        // robotScanMessenger, whose ScannedRobotHandler acts only on RobotAdvertisementData
        // objects.
        @Override
        public void OnRobotScanResult(LeScanCallbackThread.ScanResult result) {
            // Creates a Message object, containing the ScanResult.
            Message msg = Message.obtain(leScanCallbackThread.mHandler,
                    0,
                    result);
            msg.replyTo = robotScanMessenger;
            leScanCallbackThread.mHandler.sendMessage(msg);
        }
    };

    private TimerTask tickTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, not the thread that built the manager, at
            // the period fixed in the constructor.
            RobotControl.tickAPI();
        }
    };

    public interface RobotScanResult
    {
        public void OnRobotScanResult(LeScanCallbackThread.ScanResult result);
    }

    /**
     * Checks the adapter first, reporting BLUETOOTH_NOT_SUPPORTED or BLUETOOTH_OFF through
     * APIException.throwException before any map, thread or timer is set up.
     */
    public RobotManagerImpl(Context context) throws APIException
    {
        mContext = context;
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = btManager.getAdapter();

        if (null == mBluetoothAdapter)
        {
            LoggingHelper.e(TAG,"Device does not support bluetooth");
            APIException.throwException(APIException.ErrorCode.BLUETOOTH_NOT_SUPPORTED,"Device does not support Bluetooth LE");
        }
        else if(!mBluetoothAdapter.isEnabled())
        {
            LoggingHelper.e(TAG, "Bluetooth is off");
            APIException.throwException(APIException.ErrorCode.BLUETOOTH_OFF, "Bluetooth is turned off");
        }

        robots = new ConcurrentHashMap<>();
        robotADMap = new ConcurrentHashMap<>();

        LoggingHelper.i(TAG, "initialized commands. "+(RobotCommandId.BODY_COAST == RobotCommandIdInternal.HEAD_POSITION_PAN_TIME ? "yay" : "okay"));

        // Start up LeScan callback handler thread
        leScanCallbackThread = new LeScanCallbackThread();
        leScanCallbackThread.start();
        leScanCallbackThread.SetChromebook(Utils.IsChromebook(mContext));

        // Create our Messenger to receive scan callback messages
        robotScanMessenger = new Messenger(new ScannedRobotHandler());

        eventBus = EventBusFactory.getSystemBus();

        // Built only after the callback thread is started and robotScanMessenger exists, because
        // mRobotScanResult uses both leScanCallbackThread.mHandler and robotScanMessenger as soon
        // as results arrive.
        btScanner = new BTScanner(mBluetoothAdapter,mRobotScanResult);

        // check for bluetooth enabled events
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            bluetoothOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            LoggingHelper.d(TAG, "Bluetooth turning off...");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            bluetoothOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            LoggingHelper.d(TAG, "Bluetooth turning on...");
                            break;
                    }
                }
            }
        };
        // The receiver is registered on the application context rather than on the context passed
        // in.
        mContext.getApplicationContext().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Schedule API ticks
        Timer timer = new Timer();
        // The period is the native recommendation in whole milliseconds, so 0.05 s gives 50 ms.
        // The int cast truncates, and Timer rejects a period of 0. The first tick runs
        // immediately.
        timer.scheduleAtFixedRate(tickTimerTask, 0, (int) (RobotControl.getRecommendedTickSeconds() * 1000));
    }

    public Context getContext() {
        return mContext;
    }

    public Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    public boolean isBTEnabled()
    {
        return mBluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        // Enabling or disabling is requested only when the state differs, so repeated calls change
        // nothing.
        if(!isBTEnabled()) mBluetoothAdapter.enable();
    }

    public void disableBluetooth() {
        if(isBTEnabled()) mBluetoothAdapter.disable();
    }

    private void bluetoothOff()
    {
        LoggingHelper.d(TAG, "Bluetooth has turned off");
        if (restartingAdapter)
        {
            // Cleared before enable, so a single off event uses up the restart request.
            restartingAdapter = false;
            mBluetoothAdapter.enable();
        }
    }

    private void bluetoothOn()
    {
        LoggingHelper.d(TAG, "Bluetooth has turned on");
    }

    public void restartBluetooth()
    {
        // Disables the adapter; bluetoothOff re-enables it once the adapter reports it is off.
        restartingAdapter = true;

        mBluetoothAdapter.disable();
    }

    public void subscribe(Object subscriber)
    {
        eventBus.register(subscriber);
    }

    public void unsubscribe(Object subscriber)
    {
        eventBus.unregister(subscriber);
    }

    /**
     * Start a periodic scan with the given delay, converted to milliseconds.
     * @param delay Scan delay in the given unit
     */
    @Override
    public void startPeriodicScan(int delay, TimeUnit unit)
    {
        // TimeUnit.convert returns a long that is narrowed to int; for example, 3 SECONDS becomes
        // 3000.
        int delayInMilliseconds = (int) TimeUnit.MILLISECONDS.convert(delay, unit);
        btScanner.startPeriodicScan(delayInMilliseconds);
    }

    @Override
    public void startScan()
    {
        btScanner.startScan();
    }

    @Override
    public void stopScan()
    {
        btScanner.stopScan();
    }

    @Override
    public boolean isScanning()
    {
        return btScanner.isScanningEnabled();
    }

    @Override
    public Robot getRobot(int robotId)
    {
        return robots.get(robotId);
    }

    @Override
    public Robot getRobot(String uniqueId)
    {
        // Searches only robots whose latest advertisement is DISCOVERED, so a known robot in
        // another state is not found by unique ID.
        for (Robot robot : getAllDiscoveredRobots())
        {
            if(robot.getUniqueId().equals(uniqueId))
            {
                return robot;
            }
        }
        return null;
    }

    @Override
    public Robot getRobotByUUID(String uuid)
    {
        // Searches only connected robots; the cast expects each stored robot to be a RobotImpl, as
        // the ones created by ScannedRobotHandler are.
        for(Robot robot : getAllConnectedRobots())
        {
            if(((RobotImpl) robot).getUUID().equals(uuid)) return robot;
        }

        return null;
    }

    @Override
    public void clearRobotLists() {
        // Only the robots map is emptied. Advertisements remain, and getRobotList skips them until
        // a RobotImpl exists again for their ID.
        robots.clear();
    }

    public RobotAdvertisementData getRobotAdvertisementData(int robotId) {
        return robotADMap.get(robotId);
    }

    public BluetoothDevice getDevice(int robotId) {
        RobotAdvertisementData res = getRobotAdvertisementData(robotId);
        if (res != null) {
            return res.getDevice();
        }
        return null;
    }

    @Override
    public List<Robot> getAllDiscoveredRobots()
    {
        return getRobotList(RobotAdvertisementData.State.DISCOVERED);
    }

    @Override
    public List<Robot> getAllLostRobots() {
        // A robot that is marked LOST but is still connected is dropped, so the list keeps only
        // lost robots without a live connection.
        List<Robot> lost = getRobotList(RobotAdvertisementData.State.LOST);
        lost.removeAll(getAllConnectedRobots());

        return lost;
    }

    @Override
    public List<Robot> getAllKnownRobots() {
        // Returns a copy, so later changes to the map do not show up in the list.
        return new ArrayList<>(robots.values());
    }

    @Override
    public List<Robot> getAllConnectedRobots() {
        List<Robot> connected = new ArrayList<>();

        for (Robot robot : robots.values()) {
            if (robot.isConnected()) {
                connected.add(robot);
            }
        }

        return connected;
    }

    /**
     * Joins the two maps: advertisement state picks the IDs and robots supplies the objects,
     * skipping IDs that have none. The order follows ConcurrentHashMap iteration, which is
     * unspecified.
     */
    private List<Robot> getRobotList(RobotAdvertisementData.State state) {
        List<Robot> robotList = new LinkedList<>();

        for (RobotAdvertisementData ad : robotADMap.values())
        {
            if (ad.getState() == state)
            {
                Robot robot = getRobot(ad.getRobotId());
                if(robot != null) robotList.add(robot);
            }
        }

        return robotList;
    }

    /**
     * Selects by each robot's connection state instead of its advertisement state.
     */
    private List<Robot> getRobotList(RobotConnectionState state) {
        List<Robot> robotList = new ArrayList<>();

        for (Robot robot : robots.values()) {
            if(((RobotImpl) robot).getConnection().getState() == state)
                robotList.add(robot);
        }

        return robotList;
    }

    public RobotControl getRobotControl(int robot) { return null; }

    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that builds RobotManagerImpl, and its messages are handled there.
     */
    private class ScannedRobotHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Messages carrying any other object are ignored.
            if(!(msg.obj instanceof RobotAdvertisementData)) return;
            RobotAdvertisementData robotAD = (RobotAdvertisementData)msg.obj;
            // Stored first, so getRobotAdvertisementData and getDevice already return it when the
            // RobotImpl below is created and the event is posted.
            robotADMap.put(robotAD.getRobotId(), robotAD);
            LoggingHelper.v(TAG, "RobotScanned: %s",robotAD.getName(),robotAD.getRobotTypeInternal());

            if(robotAD != null)
            {
                int robotId = robotAD.getRobotId();
                RobotImpl robot = robots.get(robotId);

                // Create a connection object.
                if(robot == null)
                {
                    RobotConnection conn = new RobotConnection(robotId, RobotManagerImpl.this);
                    robot = new RobotImpl(robotId, RobotManagerImpl.this, conn);
                    robots.put(robotId, robot);
                }

                // Notify subscribers of the scanned robot.
                RobotScannedEvent scanEvent = new RobotScannedEvent(robot);
                // Posted for every scan message, including repeats for a robot that is already
                // known.
                eventBus.post(scanEvent);
            }
        }
    }
}
