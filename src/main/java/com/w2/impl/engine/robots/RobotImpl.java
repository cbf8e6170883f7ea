/*
 * Represents one robot over its connection and turns app calls into robot commands. Outgoing
 * commands are merged as JSON into one pending set, which is sent either at once or each time a
 * complete sensor update arrives. Incoming sensor packets are assembled here and handed to a
 * background thread, which decodes them with RobotControl, records history, tracks the battery,
 * checks gesture subscriptions and posts events. Shell packets are forwarded to RobotControl, and
 * shell results come back through didExecuteShellCommand. A 50 ms timer plays command-set
 * sequences by merging frames that are due into the pending set. Name, personality color and
 * personality animation are cached and re-read from RobotControl when the cache is older than the
 * latest advertisement scan.
 */
package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.w2.api.engine.components.commands.JsonSet;
import com.w2.api.engine.components.commands.LightRGB;
import com.w2.api.engine.constants.AndroidDeviceSupport;
import com.w2.api.engine.constants.BatteryChargeMode;
import com.w2.api.engine.constants.BatteryLevel;
import com.w2.api.engine.constants.RobotAvatar;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.constants.ShellColor;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotCommandSetSequenceFinished;
import com.w2.api.engine.events.RobotCommandSetSequenceStopped;
import com.w2.api.engine.events.RobotReceivedSerial;
import com.w2.api.engine.events.RobotSensorSetUpdated;
import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.CommandSetSequenceFrameFixed;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.operators.RobotSensorSet;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.connection.RobotConnectionState;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.component.commands.SetRobotAvatar;
import com.w2.impl.engine.component.commands.SetRobotName;
import com.w2.impl.engine.component.commands.SetRobotPersonalityAnimAndColor;
import com.w2.impl.engine.component.sensors.Battery;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotSensorIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.RobotReceivedCrashDumps;
import com.w2.impl.engine.events.btle.RobotCharacteristicChanged;
import com.w2.impl.engine.events.btle.RobotLowBattery;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.operators.RobotSensorHistoryInternal;
import com.w2.impl.engine.operators.RobotSensorSetImpl;
import com.w2.impl.engine.robots.connection.ByteArrayPacketWriter;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.impl.engine.robots.connection.RobotAutoConnectWorker;
import com.w2.impl.engine.robots.connection.RobotConnectionStateInternal;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.FileTransferManager;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.impl.utils.WWSettings;
import com.w2.impl.utils.WWUtilityCore;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.Preconditions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most getters read live values from RobotControl by the integer robot id. Only the cached fields
 * and the sensor-derived fields hold state in this object.
 */
public final class RobotImpl extends Robot {
    /**
     * Period of the timer that drives cssTick. Frames that fall due between two ticks are merged
     * together on the next tick, so playback timing is quantized to about this step.
     */
    private static final int cssTimerPeriodMS = 50;
    /**
     * Uses the simple name of the base Robot class, so log lines from this class are tagged with
     * the parent's name.
     */
    private static final String TAG = Robot.class.getSimpleName();
    private final EventBus eventBus;
    private final EventBus internalEventBus;
    private final RobotManager robotManager;
    private String robotName = null;
    private String uniqueId = null;
    /**
     * Wall-clock time of the last color update. The getter compares it with the advertisement scan
     * time to decide whether to re-read the color.
     */
    private long personalityColorTimestamp = 0;
    private RobotPersonalityColorIndex personalityColorIndex = null;
    private long robotNameTimestamp = 0;
    private final RobotConnection robotConn;
    private boolean okayToShowBatteryAlert = true;
    private RobotPersonalityAnimationIndex personalityAnimIndex = null;
    private long personalityAnimTimestamp = 0;
    /**
     * Flat map from command-id keys to command JSON. A later merge of the same key replaces the
     * earlier value. The object is swapped for a fresh one after each send, and all access goes
     * through synchronized methods.
     */
    private JSONObject pendingCommandSetJson = new JSONObject();
    private final CommandExecutor cmdExecutor;
    private FileTransferManager fileTxfrMgr;
    /**
     * Non-null only while a sequence is playing. It is cleared by cssInvalidateSequence when the
     * sequence finishes or is cancelled.
     */
    private CommandSetSequence cssSequence = null;
    /**
     * Index of the last frame already merged. The value -1 means no frame has been merged yet, so
     * the next tick starts at frame 0.
     */
    private int cssPrevFrameIndex = -1;
    /**
     * Wall-clock start of the current sequence. Zero marks "no sequence", and cssValidateSequence
     * clears the sequence whenever it sees zero.
     */
    private long cssStartMS = 0;
    /**
     * Created at most once by cssInitTimer and then reused for every later sequence. While no
     * sequence is set, cssTick returns at once.
     */
    private Timer cssTimer = null;
    private CSSTimerTask cssTimerTask = null;
    /**
     * Created lazily on the first complete sensor update and reused after that.
     */
    private SensorEventsProcessingThread eventProcessingThread;
    /**
     * getSensorHistoryCount walks this from index 0 and stops at the first entry older than its
     * window. It therefore depends on pastStateAtIndex returning newest entries first.
     */
    private RobotSensorHistoryInternal sensorHistory = new RobotSensorHistoryInternal();
    /**
     * Last battery reading taken from a decoded sensor update. While connected, the battery
     * getters prefer it over RobotControl's values.
     */
    private Battery sensorBattery;
    /**
     * Buffer for the packets of one sensor update. It has one slot for DOT types and two for the
     * others. SENSOR_1 allocates a fresh buffer and SENSOR_2 fills slot 1.
     */
    private byte[][] sensorDataArray;
    /**
     * Stays null until the reply to the serial-number shell command arrives.
     */
    private String serialNumber = null;
    private String audioFilesVersion = null;
    private final int robotId;

    /**
     * The file-transfer manager and the command executor share the same connection. The event
     * buses are fetched per robot id. The robot subscribes itself to the connection last, once
     * every field has been assigned.
     */
    public RobotImpl(int robotId, RobotManager manager, RobotConnection conn) {
        Preconditions.checkNotNull(conn);
        this.robotId = robotId;
        this.robotManager = manager;
        this.fileTxfrMgr = new FileTransferManager(this, conn);
        this.robotConn = conn;
        this.eventBus = EventBusFactory.getRobotEventBus(robotId);
        this.internalEventBus = EventBusFactoryInternal.getRobotInternalEventBus(robotId);
        this.cmdExecutor = new CommandExecutor(conn, Clock.INSTANCE);
        robotConn.subscribe(this);
    }

    @Override
    public RobotSensorHistory getHistory() {
        return sensorHistory;
    }

    @Override
    public int getRobotId() {
        return robotId;
    }

    /**
     * @return the robot's unique id when useUniqueId() is true, otherwise its Bluetooth address.
     */
    public String getUUID() {
        // DASH and DOT robots identify by Bluetooth address, and the other types by unique id,
        // following useUniqueId.
        if (useUniqueId()) {
            return getUniqueId();
        } else {
            return getAddress();
        }
    }

    public String getAddress() {
        return getRobotAdvertisementData().getAddress();
    }

    public W2Characteristic getCharacteristicName(BluetoothGattCharacteristic characteristic) {
        return getCharacteristicName(characteristic.getUuid());
    }

    public W2Characteristic getCharacteristicName(UUID index) {
        return this.robotConn.getCharacteristicName(index);
    }

    public RobotAdvertisementData getRobotAdvertisementData() {
        // The lookup casts the manager to RobotManagerImpl, so any other RobotManager
        // implementation fails here with a ClassCastException.
        return ((RobotManagerImpl) this.robotManager).getRobotAdvertisementData(getIntId());
    }

    public final RobotSensorHistory getSensorHistory() {
        return sensorHistory;
    }

    public void sendShellCommand(String command) {
        RobotControl.enqueueShellCommand(getIntId(), command);
    }

    public void sendShellCommand(String command, double bleConnInterval) {
        RobotControl.enqueueShellCommand(getIntId(), command, bleConnInterval);
    }

    /**
     * Writes the packets directly with no-response writes, bypassing the pending command set. A
     * malformed uuid string makes UUID.fromString throw IllegalArgumentException.
     */
    public void sendPackets(String uuid, byte[][] packets) {
        W2Characteristic w2Char = getCharacteristicName(UUID.fromString(uuid));
        this.robotConn.sendPackets(w2Char, packets, CommandMessage.WriteType.NO_RESPONSE);
    }

    /**
     * Counts the history states from the last `time` seconds. For example, time 0.5 gives ago =
     * 500 ms, and states stamped at or after now - 500 ms are counted. Any fraction of a
     * millisecond is truncated by the cast.
     */
    public int getSensorHistoryCount(double time) {
        long ago = (long) (time * 1000);

        int count = 0;
        long targetMS = new Date().getTime() - ago;

        for (int i = 0; i < sensorHistory.getCount(); i++) {
            RobotSensorSetImpl ss = (RobotSensorSetImpl) sensorHistory.pastStateAtIndex(i);
            // Stops at the first older state and does not scan the rest of the history.
            if (ss.getTimestamp().getTime() >= targetMS) {
                count++;
            } else {
                break;
            }
        }

        return count;
    }

    @Override
    public void sendCommandSet(RobotCommandSet cmdSet) {
        JSONObject json = cmdSet.toJson();
        mergeWithPendingCommandSetJson(json);
    }

    /**
     * Null or empty input is logged and dropped. Malformed JSON fails in the JSONObject
     * constructor, before any merge, so the pending set is left unchanged.
     */
    public void sendCommandSetJson(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            LoggingHelper.w(TAG, "in sendCommandSetJson, jsonString is null/empty");
        } else {
            try {
                JSONObject merge = new JSONObject(jsonString);
                mergeWithPendingCommandSetJson(merge);
            } catch (JSONException e) {
                LoggingHelper.e(TAG, "ignore malform json command: " + jsonString);
            }
        }
    }

    /*
     * Version of sendCommandSet which forces immediate transmit.
     */
    public synchronized void sendCommandSetImmediately(RobotCommandSet cmdSet, CommandMessage.WriteType writeType) {
        if (cmdSet == null) {
            LoggingHelper.w(TAG, "in sendCommandSetImmediately cmdSet is null");
        } else {
            JSONObject json = cmdSet.toJson();
            mergeWithPendingCommandSetJson(json);
            sendPendingCommandSet(writeType);
        }
    }

    /**
     * Flattens nested JsonSet commands into the top level. A key equal to JsonSet's command id is
     * treated as a nested object and its entries are merged recursively. For example, {"a":1,
     * <JsonSet id>:{"b":2}} leaves pending holding "a":1 and "b":2. A later "a" then replaces the
     * earlier value.
     */
    private synchronized void mergeWithPendingCommandSetJson(JSONObject json) {
        for (final Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            final String key = iterator.next();
            try {
                if (key.equals(Integer.toString(JsonSet.commandId().getValue()))) {
                    JSONObject localObj = json.getJSONObject(key);
                    mergeWithPendingCommandSetJson(localObj);
                } else {
                    pendingCommandSetJson.put(key, json.get(key));
                }
            } catch (final JSONException e) {
                // The try sits inside the loop, so a failing key is logged and skipped while the
                // remaining keys still merge. A JsonSet key whose value is not an object lands
                // here.
                if (!key.equals(Integer.toString(JsonSet.commandId().getValue()))) {
                    LoggingHelper.e(TAG, "bad json iteration encountered!!!  blah");
                } else {
                    LoggingHelper.e(TAG, "unexpected: dictionary contains no entry for key:" + key);
                }
            }
        }
    }

    /**
     * Sends only when something is pending, then starts a new empty set. Merging and sending hold
     * the robot's lock, so each set's packets are queued together and none is sent twice or lost.
     */
    private synchronized void sendPendingCommandSet(CommandMessage.WriteType writeType) {
        if (pendingCommandSetJson.length() > 0) {
            // The executor receives a string snapshot. The pending object is then replaced, so
            // later merges can never change a set already handed off.
            cmdExecutor.execute(getRobotId(), pendingCommandSetJson.toString(), writeType);
            pendingCommandSetJson = new JSONObject();
        }
    }

    /**
     * The executor receives a string snapshot. The pending object is then replaced, so later
     * merges can never change a set already handed off.
     */
    public FileTransfer sendFile(byte[] data, String destinationFileName, TransferDestination type) throws IOException {
        return this.fileTxfrMgr.transferFile(data, destinationFileName, type);
    }

    public FileTransfer sendFile(File f, String destinationFileName, TransferDestination type) throws IOException {
        // Only logs a missing file. The transfer manager is still called with it.
        if (!f.exists()) {
            LoggingHelper.e(TAG, "Cannot transfer non-existent file.");
        }
        return this.fileTxfrMgr.transferFile(f, destinationFileName, type);
    }

    public void cancelTransfer(FileTransfer transfer) {
        if (transfer == null) {
            LoggingHelper.e(TAG, "Trying to cancel transfer on a null obj.");
        } else {
            this.fileTxfrMgr.cancelTransfer(transfer);
        }
    }

    @Override
    public void connect(Context appContext) {
        // The log line appears only when not yet connected, but connect is forwarded in both
        // cases.
        if (!robotConn.isConnected()) {
            LoggingHelper.i(TAG, "explicit connect called");
        }
        robotConn.connect(appContext);
    }

    @Override
    public void disconnect() {
        // Does nothing if the link is not connected.
        if (robotConn.isConnected()) {
            LoggingHelper.i(TAG, "explicit disconnect called");
            robotConn.disconnect();
        }
    }

    public void resetConnection() {
        robotConn.resetConnection();
    }

    /**
     * Robots of a DFU type get no power command, and only the disconnect happens. For other types
     * the power command is queued at once with DEFAULT writes before disconnect is called.
     */
    private void performPowerAction(SetPower.State state) {
        if (!isDFU()) {
            RobotCommandSet cmdSet = RobotCommandSet.emptySet();
            SetPower setPower = new SetPower(state);
            cmdSet.addCommand(RobotCommandIdInternal.POWER, setPower);
            sendCommandSetImmediately(cmdSet, CommandMessage.WriteType.DEFAULT);
        }
        disconnect();
    }

    /**
     * First sends USER_SETTINGS at once, pairing the new color with the cached
     * personalityAnimIndex field. Then it merges matching chest and eye light commands, which go
     * out on the next flush. Finally it updates the cache and its timestamp.
     */
    public void setPersonalityColor(RobotPersonalityColorIndex index) {
        RobotCommandSet cmdSet = RobotCommandSet.emptySet();
        SetRobotPersonalityAnimAndColor cmd = new SetRobotPersonalityAnimAndColor(personalityAnimIndex, index);
        cmdSet.addCommand(RobotCommandIdInternal.USER_SETTINGS, cmd);
        sendCommandSetImmediately(cmdSet, CommandMessage.WriteType.DEFAULT);

        RobotCommandSet lightSet = RobotCommandSet.emptySet();
        LightRGB lightRGB = LightRGBFromPersonalityColorIndex(index);
        lightSet.addCommand(RobotCommandId.LIGHT_RGB_CHEST, lightRGB);
        lightSet.addCommand(RobotCommandId.LIGHT_RGB_EYE, lightRGB);
        sendCommandSet(lightSet);

        _setPersonalityColorIndex(index);
    }

    @Override
    public void executePersonalityColor() {
        setPersonalityColor(getPersonalityColorIndex());
    }

    /**
     * Each channel is a 0–255 value divided by 255, giving LightRGB components in 0..1. For
     * example, RED gives (1, 0, 0). An index with no case is logged and yields (0, 0, 0).
     */
    private LightRGB LightRGBFromPersonalityColorIndex(RobotPersonalityColorIndex idx) {
        double r = 0, g = 0, b = 0;
        switch (idx) {
            case NONE:
                r = 180. / 255;
                g = 171. / 255;
                b = 120. / 255;
                break;
            case GREEN:
                r = 33. / 255;
                g = 255. / 255;
                b = 11. / 255;
                break;
            case RED:
                r = 255. / 255;
                g = 0. / 255;
                b = 0. / 255;
                break;
            case PURPLE:
                r = 255. / 255;
                g = 0. / 255;
                b = 170. / 255;
                break;
            case BLUE:
                r = 0. / 255;
                g = 167. / 255;
                b = 255. / 255;
                break;
            case ORANGE:
                r = 255. / 255;
                g = 50. / 255;
                b = 0. / 255;
                break;
            case YELLOW:
                r = 255. / 255;
                g = 161. / 255;
                b = 0. / 255;
                break;
            default:
                LoggingHelper.e(TAG, "Personality color index invalid: " + idx);
        }

        LightRGB lightRGB = new LightRGB(r, g, b);
        return lightRGB;
    }

    public void setActiveAvatar(RobotAvatar avatar, boolean activate) {
        RobotCommandSet cmdSet = RobotCommandSet.emptySet();
        SetRobotAvatar cmd = new SetRobotAvatar(avatar, activate);
        cmdSet.addCommand(RobotCommandIdInternal.USER_SETTINGS, cmd);
        sendCommandSetImmediately(cmdSet, CommandMessage.WriteType.DEFAULT);
    }

    /**
     * The timestamp marks the value as fresh until a newer advertisement scan. The return of this
     * is unused by the callers shown.
     */
    private RobotImpl _setPersonalityColorIndex(RobotPersonalityColorIndex idx) {
        this.personalityColorIndex = idx;
        this.personalityColorTimestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Pairs the new animation with the cached personalityColorIndex field, mirroring
     * setPersonalityColor.
     */
    public void setPersonalityAnimation(RobotPersonalityAnimationIndex animationIndex) {
        SetRobotPersonalityAnimAndColor cmd = new SetRobotPersonalityAnimAndColor(animationIndex, personalityColorIndex);
        RobotCommandSet cmdSet = RobotCommandSet.emptySet();
        cmdSet.addCommand(RobotCommandIdInternal.USER_SETTINGS, cmd);
        sendCommandSetImmediately(cmdSet, CommandMessage.WriteType.DEFAULT);
        _setPersonalityAnimIdx(animationIndex);
    }

    private RobotImpl _setPersonalityAnimIdx(RobotPersonalityAnimationIndex idx) {
        this.personalityAnimIndex = idx;
        this.personalityAnimTimestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * The cache holds the string as given here. getName re-reads the robot's value only after a
     * newer scan.
     */
    public void setName(String name) {
        RobotCommandSet cmdSet = RobotCommandSet.emptySet();
        SetRobotName cmd = new SetRobotName(name);
        cmdSet.addCommand(RobotCommandIdInternal.USER_SETTINGS, cmd);
        sendCommandSetImmediately(cmdSet, CommandMessage.WriteType.DEFAULT);
        _setName(name);
    }

    private RobotImpl _setName(String name) {
        this.robotName = name;
        this.robotNameTimestamp = System.currentTimeMillis();
        return this;
    }

    public String getId() {
        return getRobotAdvertisementData().getAddress();
    }

    public int getIntId() {
        return this.robotId;
    }

    /**
     * Subscriptions are compared by equals. The sensor thread iterates a copy of this list rather
     * than the list itself.
     */
    private List<GestureEvent> gestureEvents = new LinkedList<GestureEvent>();

    @Override
    public void subscribeEvent(GestureEvent event) {
        // Subscribing the same event twice is ignored, so each event is posted at most once per
        // sensor update.
        if (gestureEvents.contains(event)) {
            return;
        }

        this.gestureEvents.add(event);
    }

    @Override
    public void unsubscribeEvent(GestureEvent event) {
        this.gestureEvents.remove(event);
    }

    @Override
    public void unsubscribeAllEvents() {
        this.gestureEvents.clear();
    }


    /**
     * Each alias is the literal shell command sent to the robot. didExecuteShellCommand matches
     * replies against the same text to decide which field or event a result feeds.
     */
    private enum ShellCommand {
        GetSerialNumber("SN GET"),
        GetAudioVersion("DUMP SND VER.EP1"),
        GetCrashDumps("PURGE_CRASHES");

        private final String alias;

        private ShellCommand(String alias) {
            this.alias = alias;
        }

        /**
         * A null name never matches, and any other name needs an exact, case-sensitive match with
         * the alias.
         */
        public boolean equalsName(String otherName) {
            return otherName == null ? false : alias.equals(otherName);
        }

        @Override
        public String toString() {
            return this.alias;
        }
    }

    @Override
    public int getRecordingMaxDuration() {
        // Returns 30 000 ms when RobotControl.getRobotIsDashPro is true for this robot, and 5 000
        // ms otherwise.
        if (RobotControl.getRobotIsDashPro(getIntId())) {
            return 1000 * 30;
        } else {
            return 1000 * 5;
        }
    }

    /**
     * @return robot's user-assigned name.
     */
    @Override
    public String getName() {
        // Re-reads the name when none is cached or the cached one predates the last scan. For
        // example, a name set at time 1000 with a scan at 2000 is read again from RobotControl and
        // decoded as UTF-8.
        if (robotName == null || robotNameTimestamp < getRobotAdvertisementData().getScanTimeMillis()) {
            byte[] rawName = RobotControl.getRobotName(getIntId());
            try {
                String name = new String(rawName, "UTF-8");
                _setName(name);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return robotName;
    }

    public RobotPersonalityColorIndex getPersonalityColorIndex() {
        if (personalityColorIndex == null || personalityColorTimestamp < getRobotAdvertisementData().getScanTimeMillis()) {
            int colorId = RobotControl.getRobotPersonalityColorId(getIntId());
            // Ids at or past the enum's length fall back to ordinal 0.
            _setPersonalityColorIndex(RobotPersonalityColorIndex.values()[colorId >= RobotPersonalityColorIndex.values().length ? 0 : colorId]);
        }
        return personalityColorIndex;
    }

    public RobotPersonalityAnimationIndex getPersonalityAnimationIndex() {
        if (personalityAnimIndex == null || personalityAnimTimestamp < getRobotAdvertisementData().getScanTimeMillis()) {
            int personalityAnimId = RobotControl.getRobotPersonalityAnimId(getIntId());
            // id 7 is mapped to ANIMATION_QUIET
            if (personalityAnimId == 7) {
                personalityAnimId = RobotPersonalityAnimationIndex.ANIMATION_QUIET.ordinal();
            }

            // Any id still outside the enum after the remap falls back to ordinal 0.
            if (personalityAnimId >= RobotPersonalityAnimationIndex.values().length) {
                personalityAnimId = 0;
            }
            _setPersonalityAnimIdx(RobotPersonalityAnimationIndex.values()[personalityAnimId]);
        }
        return personalityAnimIndex;
    }

    /**
     * A robot of a unique-id type compares unique ids. DASH and DOT robots compare advertisement
     * data instead. The choice follows this robot's type, not the other's.
     */
    public boolean sameRobot(Robot other) {
        if (this == other) {
            return true;
        }
        if (other == null || !(other instanceof RobotImpl)) {
            return false;
        }


        if (useUniqueId()) {
            return getUniqueId().equals(other.getUniqueId());
        }

        RobotImpl cmpR = (RobotImpl) other;
        return this.getRobotAdvertisementData().isSame(cmpR.getRobotAdvertisementData());
    }

    @Override
    public String toString() {
        // Calls getName, so building the string may query RobotControl and refresh the cached
        // name.
        return String.format("%s, state:%s", getName(), getState().toString());
    }

    @Override
    public RobotType getRobotType() {
        RobotTypeInternal robotType = RobotControl.getRobotTypeInternal(getRobotId());
        // Each DFU variant reports the same public type as its normal form. Any other internal
        // type maps to UNKNOWN.
        switch (robotType) {
            case DASH:
            case DASH_DFU:
                return RobotType.DASH;
            case DOT:
            case DOT_DFU:
                return RobotType.DOT;
            case CUE:
            case CUE_DFU:
                return RobotType.CUE;
            case ZIP:
            case ZIP_DFU:
                return RobotType.ZIP;
            default:
                return RobotType.UNKNOWN;
        }
    }

    public RobotTypeInternal getRobotTypeInternal() {
        return RobotControl.getRobotTypeInternal(getRobotId());
    }

    @Override
    public RobotConnectionState getState() {
        // Internal connection states are hidden from public callers behind Other.
        RobotConnectionState currentState = robotConn.getState();
        if (RobotConnectionStateInternal.class.isInstance(currentState)) {
            return RobotConnectionState.Other;
        }
        return currentState;
    }

    @Override
    public boolean isConnected() {
        return robotConn.isConnected();
    }

    @Override
    public boolean isUnconfigured() {
        // Goes through the getter, so this check may refresh the cached color first.
        RobotPersonalityColorIndex robotColorIndex = getPersonalityColorIndex();
        return robotColorIndex == RobotPersonalityColorIndex.NONE;
    }

    /**
     * Each comparison calls getRobotTypeInternal again, so this check can query RobotControl up to
     * four times.
     */
    public boolean isDFU() {
        return getRobotTypeInternal() == RobotTypeInternal.DASH_DFU ||
                getRobotTypeInternal() == RobotTypeInternal.DOT_DFU ||
                getRobotTypeInternal() == RobotTypeInternal.CUE_DFU ||
                getRobotTypeInternal() == RobotTypeInternal.ZIP_DFU;
    }

    /**
     * performPowerAction has already disconnected when reconnect runs. The reconnect starts a
     * worker that re-establishes the connection.
     */
    public void rebootToFirmwareMode(boolean reconnect) {
        performPowerAction(SetPower.State.REBOOT_BL);
        if (reconnect) {
            reconnectImmediately();
        }
    }

    public void rebootToAppMode(boolean reconnect) {
        performPowerAction(SetPower.State.REBOOT_APP);
        if (reconnect) {
            reconnectImmediately();
        }
    }

    public void reconnectImmediately() {
        // Each call starts a new worker. No worker is reused or tracked here.
        RobotAutoConnectWorker robotAutoConnectWorker = new RobotAutoConnectWorker(this, this.robotManager);
        robotAutoConnectWorker.start();
    }

    @Override
    public void reboot() {
        performPowerAction(SetPower.State.REBOOT_APP);
    }

    public void resetRobotPeripherals() {
        performPowerAction(SetPower.State.RESET_PERIPHERALS);
    }

    @Override
    public String getFirmwareVersion() {
        return RobotControl.getRobotFirmwareVersion(getIntId());
    }

    @Override
    public String getUniqueId() {
        // Reads RobotControl on every call with no staleness check. If decoding fails, the
        // previously stored value is returned.
        byte[] rawName = RobotControl.getUniqueId(getIntId());
        try {
            uniqueId = new String(rawName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return uniqueId;
    }

    @Override
    public boolean getAdvButtonPressed() {
        return RobotControl.getAdvButtonPressed(getIntId());
    }

    @Override
    public boolean getRobotHasCrashDumps() {
        return RobotControl.getRobotHasCrashDumps(getIntId());
    }

    public int getFirmwareVersionMajor() {
        return RobotControl.getRobotFirmwareVersionMajor(getIntId());
    }

    public int getFirmwareVersionMinor() {
        return RobotControl.getRobotFirmwareVersionMinor(getIntId());
    }

    public int getFirmwareVersionSubMinor() {
        return RobotControl.getRobotFirmwareVersionSubMinor(getIntId());
    }

    @Override
    public ShellColor getShellColor() {
        int colorValue = RobotControl.getShellColor(getIntId());
        return ShellColor.EnumFromValue(colorValue);
    }

    @Override
    public RobotAvatar getActiveAvatar() {
        int avatarValue = RobotControl.getAvatarId(getIntId());
        return RobotAvatar.EnumFromValue(avatarValue);
    }

    @Override
    public BatteryLevel getBatteryLevel() {
        // Prefers the live sensor reading while connected, and falls back to RobotControl's value
        // otherwise.
        if (isConnected() && sensorBattery != null) {
            return sensorBattery.getBatteryLevel();
        }
        return BatteryLevel.EnumFromValue(RobotControl.getBatteryLevel(getIntId()));
    }

    @Override
    public BatteryChargeMode getBatteryChargeMode() {
        RobotType robotType = getRobotType();
        // The RobotControl value is the default. For CUE and ZIP it is returned unchanged.
        BatteryChargeMode value = BatteryChargeMode.EnumFromValue(RobotControl.getBatteryChargeMode(getIntId()));

        switch (robotType) {
            case DOT:
            case DASH:
                // While connected, the battery sensor takes precedence over the cached value.
                if (isConnected() && sensorBattery != null) {
                    if (sensorBattery.getCharging()) {
                        value = BatteryChargeMode.BATTERY_CHARGE_MODE_USB;
                    } else {
                        value = BatteryChargeMode.BATTERY_CHARGE_MODE_NONE;
                    }
                }
                break;
            case CUE:
            case ZIP:
                break;
            default:
                LoggingHelper.e(TAG, "Unhandled robot type for battery charge mode");
                break;
        }

        return value;
    }

    @Override
    public int getRobotFirmwareResourceVersion() {
        return RobotControl.getRobotFirmwareResourceVersion(getIntId());
    }

    @Override
    public String getRobotLocale() {
        return RobotControl.getRobotLocale(getIntId());
    }

    @Override
    public int getRobotLocaleID() {
        return RobotControl.getRobotLocaleID(getIntId());
    }

    @Override
    public boolean getRobotHasBackupFWImage() {
        return RobotControl.getRobotHasBackupFWImage(getIntId());
    }

    @Override
    public int getRobotWifiStatus() {
        return RobotControl.getRobotWifiStatus(getIntId());
    }

    @Override
    public int getRobotUpdateStatus() {
        return RobotControl.getRobotUpdateStatus(getIntId());
    }

    @Override
    public int getRobotBatteryVoltage() {
        return RobotControl.getRobotBatteryVoltage(getIntId());
    }

    @Override
    public boolean isSameRobot(Robot that) {
        // Compares only numeric robot ids, unlike sameRobot, which compares unique ids or
        // advertisement data.
        return that == null ? false : that.getRobotId() == getIntId();
    }

    public void setEnableSensorPackets(boolean enable) {
        // DASH and CUE use two sensor characteristics, DOT uses one, and other types change
        // nothing. This matches how onEventBackgroundThread sizes its packet buffer.
        if (getRobotType() == RobotType.DASH || getRobotType() == RobotType.CUE) {
            getConnection().setEnableNotifications(W2Characteristic.SENSOR_1_PACKET, enable);
            getConnection().setEnableNotifications(W2Characteristic.SENSOR_2_PACKET, enable);
        } else
            if (getRobotType() == RobotType.DOT) {
                getConnection().setEnableNotifications(W2Characteristic.SENSOR_1_PACKET, enable);
            }
    }

    public RobotConnection getConnection() {
        return robotConn;
    }

    public RobotManager getManager() {
        return robotManager;
    }

    public String getSerialNumber() {
        // ZIP doesn't get its serial number from the shell; read it from RobotControl instead.
        if (getRobotType() == RobotType.ZIP) {
            try {
                // Any UTF-8 failure is logged, and the shell-reported field is returned instead.
                String zipSN = new String(RobotControl.getRobotSerialNumber(getIntId()), "UTF-8");
                return zipSN;
            } catch (UnsupportedEncodingException e) {
                LoggingHelper.e(TAG, "unsupported encoding in robot serial number.");
            }
        }


        // For non-ZIP robots this stays null until the shell reply is handled.
        return serialNumber;
    }

    public String getAudioFilesVersion() {
        return audioFilesVersion;
    }

    /**
     * Hashes only the shell-reported serial field, using WWUtilityCore.getStringHashMD5 with a
     * fixed second argument. A null or empty serial returns "".
     */
    public String getSerialNumberHash() {
        if (TextUtils.isEmpty(serialNumber)) {
            return "";
        } else {
            return WWUtilityCore.getStringHashMD5(serialNumber, "WW_BUTTON_TYPE");
        }
    }

    @Override
    public boolean useUniqueId() {
        // True for every type except DASH and DOT, UNKNOWN included.
        boolean use = getRobotType() != RobotType.DASH && getRobotType() != RobotType.DOT;
        return use;
    }

    public BluetoothGattCharacteristic getCharacteristic(W2Characteristic characteristic) {
        return getConnection().getCharacteristic(characteristic);
    }

    /**
     * Round-trips through UTF-8 bytes so RobotControl can normalize the raw name. A null name
     * returns null, and a decoding failure also leaves the result null.
     */
    public String getNormalizedRobotNameForHardware(String name) {
        String normalizedName = null;
        try {
            if (name != null) {
                byte[] rawName = name.getBytes("UTF-8");
                byte[] normalizedRaw = RobotControl.getNormalizedRobotNameForString(getIntId(), rawName);
                normalizedName = new String(normalizedRaw, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }
        return normalizedName;
    }

    @Override
    public void resetState() {
        performPowerAction(SetPower.State.RESET_PERIPHERALS);
    }

    /**
     * The "onEventBackgroundThread" name makes the event bus call this on a background thread.
     * SENSOR_1 starts a new update. A DOT update is complete at once, while other types wait for
     * SENSOR_2 to fill the second slot.
     */
    public void onEventBackgroundThread(RobotCharacteristicChanged ev) {
        boolean readyToSend = false;
        if (W2Characteristic.SENSOR_1_PACKET == ev.getW2Char()) {
            RobotTypeInternal robotType = getRobotTypeInternal();
            if (robotType == RobotTypeInternal.DOT || robotType == RobotTypeInternal.DOT_DFU) {
                // Dot sends a single sensor packet, so its data is complete here.
                sensorDataArray = new byte[1][];
                readyToSend = true;
            } else {
                sensorDataArray = new byte[2][];
                readyToSend = false;
            }
            sensorDataArray[0] = ev.getNewCharacteristicValue();
        } else if (W2Characteristic.SENSOR_2_PACKET == ev.getW2Char()) {
            sensorDataArray[1] = ev.getNewCharacteristicValue();
            readyToSend = true;
        } else if (W2Characteristic.SHELL_PACKET == ev.getW2Char()) {
            BluetoothGattCharacteristic changedCharacteristic = ev.getBluetoothGattCharacteristic();
            String uuid = changedCharacteristic.getUuid().toString();

            // Shell replies are handed to RobotControl together with the characteristic's UUID
            // string.
            RobotControl.receivedData(getIntId(), uuid, ev.getNewCharacteristicValue());
        }

        if (readyToSend) {
            if (eventProcessingThread == null) {
                eventProcessingThread = new SensorEventsProcessingThread();
            }
            Message msg = new Message();
            // The shallow clone shields the handler's copy from a later SENSOR_2 write into the
            // shared buffer. The byte arrays themselves are still shared.
            msg.obj = sensorDataArray.clone();
            eventProcessingThread.getHandler().sendMessage(msg);
            // Flushing here ties command transmission to the rate of incoming sensor updates.
            // Commands merged by sendCommandSet or cssTick wait for this point.
            sendPendingCommandSet(CommandMessage.WriteType.NO_RESPONSE);
        }
    }

    /**
     * The connection interval is renegotiated first. Then, for robots that are neither ZIP nor
     * DFU, it asks for the serial number. Crash dumps are requested only when the robot reports
     * having them and the setting enables them.
     */
    public void onRobotConnected() {
        renegotiateConnectionInterval();
        if (getRobotType() != RobotType.ZIP && !isDFU()) {
            sendShellCommand(ShellCommand.GetSerialNumber.toString());

            if (RobotControl.getRobotHasCrashDumps(this.robotId)) {
                if (WWSettings.isCrashDumpEnabled()) {
                    this.sendShellCommand(ShellCommand.GetCrashDumps.toString());
                }
            }
        }
    }

    public void renegotiateConnectionInterval() {
        LoggingHelper.i(TAG, "Renegotiate connection interval");
        // The interval bytes are chosen from the phone model and SDK level. They are written raw,
        // so they must fit the 20-byte limit of writeRawBytesImmediately.
        byte[] interval = AndroidDeviceSupport.GetConnectionInterval(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));
        writeRawBytesImmediately(interval);
    }

    /**
     * The generic executed event is posted for every command before the result is dispatched by
     * command text. Commands that match no alias only produce that generic event.
     */
    public void didExecuteShellCommand(String command, String data) {
        LoggingHelper.i(TAG, "Executed shell command: " + command + " with result: " + data);
        this.internalEventBus.post(new ShellCommandExecuted(this, command, data));

        if (ShellCommand.GetSerialNumber.equalsName(command)) {
            this.serialNumber = data;
            internalEventBus.post(new RobotReceivedSerial(this));
        } else if (ShellCommand.GetAudioVersion.equalsName(command)) {
            this.audioFilesVersion = data;
        } else if (ShellCommand.GetCrashDumps.equalsName(command)) {
            // The crash-dump event is posted from the main thread rather than the calling thread.
            runOnMainThread(getRunnableForCrashEventPost(data));
        }
    }

    public void didFailShellCommand(String command, String data) {
        LoggingHelper.d(TAG, "Failed shell command: " + command + " with result: " + data);
        this.internalEventBus.post(new ShellCommandFailed(this, command, data));
    }

    private Runnable getRunnableForCrashEventPost(final String data) {
        return new Runnable() {
            @Override
            public void run() {
                internalEventBus.post(new RobotReceivedCrashDumps(RobotImpl.this, data));
            }
        };
    }

    /**
     * Builds a new main-looper Handler on each call, which is valid from any thread.
     */
    private void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Cache the latest battery sensor reading.
    private void processBatterySensor(RobotSensorSet sensorSet) {
        Battery battery = (Battery) sensorSet.getSensor(RobotSensorIdInternal.BATTERY);
        if (battery != null) {
            sensorBattery = battery;
            // The alert is posted once when the battery gets low, and again only after it recovered.
            boolean low = battery.getBatteryLevel().getValue() <= BatteryLevel.BATTERY_LEVEL_LOW.getValue();
            if (low && okayToShowBatteryAlert) {
                okayToShowBatteryAlert = false;
                EventBusFactory.getSystemBus().post(new RobotLowBattery(this));
            } else if (!low) {
                okayToShowBatteryAlert = true;
            }
        }
    }

    public void writeRawBytesImmediately(byte[] bytes) throws IllegalArgumentException {
        // Arrays over 20 bytes are rejected before anything is written. Valid ones skip the
        // pending set and go out as one no-response packet on COMMAND_CONTROL.
        if (bytes.length > 20) {
            throw new IllegalArgumentException("byte array too large.");
        }
        ByteArrayPacketWriter writer = new ByteArrayPacketWriter(bytes);
        getConnection().writeCommandPacket(W2Characteristic.COMMAND_CONTROL, writer, CommandMessage.WriteType.NO_RESPONSE);
    }

    @Override
    public void startCommandSetSequence(CommandSetSequence commandSetSequence) {
        CommandSetSequence pSequence = getCommandSetSequence();
        LoggingHelper.d(TAG, "starting commandSetSequence. currentSequence:" + (pSequence == null ? "no" : "yes"));
        if (pSequence != null) {
            LoggingHelper.i(TAG, "starting a commandSetSequence while one is already playing.");
            cancelCommandSetSequence();
        }

        this.cssSequence = commandSetSequence;
        this.cssStartMS = cssWallMillis();
        this.cssPrevFrameIndex = -1;
        cssInitTimer();
    }

    @Override
    public void cancelCommandSetSequence() {
        LoggingHelper.d(TAG, "cancelling commandSetSequence. currentSequence:" + (getCommandSetSequence() == null ? "no" : "yes"));
        // The sequence is captured before it is cleared, so the stopped event carries it. The
        // event is posted even when nothing was playing, in which case it carries null.
        CommandSetSequence pSequence = this.cssSequence;
        cssInvalidateSequence();
        this.eventBus.post(new RobotCommandSetSequenceStopped(this, pSequence));
    }

    @Override
    public CommandSetSequence getCommandSetSequence() {
        // Validation runs first, so a sequence left with a zero start time is cleared and reported
        // as null.
        cssValidateSequence();
        return this.cssSequence;
    }

    private void cssValidateSequence() {
        boolean valid = true;

        valid = valid && ((this.cssSequence != null));
        valid = valid && ((this.cssStartMS > 0));
        if (!valid) {
            cssInvalidateSequence();
        }
    }

    private void cssInvalidateSequence() {
        this.cssStartMS = 0;
        this.cssSequence = null;
        this.cssPrevFrameIndex = -1;
    }

    protected long cssCurrentSequenceMillis() {
        return cssWallMillis() - this.cssStartMS;
    }

    /**
     * Kept in its own protected method so the time source can be overridden.
     */
    protected long cssWallMillis() {
        return System.currentTimeMillis();
    }

    private void cssInitTimer() {
        if (cssTimer != null) {
            return;
        }

        this.cssTimer = new Timer();
        this.cssTimerTask = new CSSTimerTask(this);
        this.cssTimer.scheduleAtFixedRate(this.cssTimerTask, 0, cssTimerPeriodMS);
    }

    /**
     * For example, a CUE frame starting at 2.0 s becomes due at about 2.327 s, while other types
     * use the start second unchanged.
     */
    protected double expectedExecutionTimeInSeconds(CommandSetSequenceFrameFixed f, int nextFrameIndex) {
        double scale = 1.0;
        if (getRobotTypeInternal() == RobotTypeInternal.CUE) {
            // Cue frame times are scaled.
            scale = 1.163636;
        }
        return (scale * f.getStartSecond());
    }

    /**
     * Starting at the next unmerged frame, every frame whose scaled start is at or before the
     * elapsed time is merged. The loop stops at the first frame not yet due, so frames are assumed
     * ordered by start. For example, at 0.12 s with frames at 0, 0.1 and 0.2 s, frames 0 and 1 are
     * merged. Frame 2 waits for a later tick.
     */
    protected void cssTick() {
        CommandSetSequence sequence = getCommandSetSequence();
        if (sequence == null) {
            return;
        }
        double secToExecute = (double) cssCurrentSequenceMillis() / 1000;

        for (int fIdx = (this.cssPrevFrameIndex + 1); fIdx < sequence.size(); fIdx++) {
            CommandSetSequenceFrameFixed frame = sequence.getFixedFrame(fIdx);

            boolean canExecuteFrame = (expectedExecutionTimeInSeconds(frame, fIdx + 1) <= secToExecute);
            if (!canExecuteFrame) {
                break;
            }
            JSONObject cmdSetJson = frame.getFrame().getCommandSet().toJson();
            // Frames are only merged here. They reach the robot on the next flush of the pending
            // set.
            mergeWithPendingCommandSetJson(cmdSetJson);
            this.cssPrevFrameIndex = fIdx;
        }

        // The finished event is posted as soon as the last frame is merged, before it is
        // transmitted. An empty sequence finishes on its first tick, because -1 >= -1.
        if (this.cssPrevFrameIndex >= (sequence.size() - 1)) { // the last frame has been queued
            CommandSetSequence pSequence = this.cssSequence;
            cssInvalidateSequence();
            this.eventBus.post(new RobotCommandSetSequenceFinished(this, pSequence));
        }
    }

    /**
     * Starts itself and builds its handler on its own looper inside the constructor, so getHandler
     * is usable as soon as construction returns. Messages are handled one at a time, in the order
     * they were sent.
     */
    private class SensorEventsProcessingThread extends HandlerThread {
        private final String TAG = SensorEventsProcessingThread.class.getSimpleName();
        private Handler handler;

        public SensorEventsProcessingThread() {
            super(SensorEventsProcessingThread.class.getSimpleName());
            start();

            handler = new Handler(getLooper()) {

                @Override
                public void handleMessage(Message msg) {
                    byte[][] sDataByteArray = (byte[][]) msg.obj;
                    // RobotControl turns the packet bytes into a JSON string. A parse failure is
                    // logged, and that update is dropped without touching history.
                    String jsonStateSet = RobotControl.deserialize(getRobotId(), sDataByteArray);
                    try {
                        JSONObject json = new JSONObject(jsonStateSet);
                        RobotSensorSetImpl newState = RobotSensorSetImpl.fromJson(json);

                        if (newState != null) {
                            sensorHistory.addState(newState);
                            processBatterySensor(newState);
                            // Iterating a copy keeps subscribe and unsubscribe calls on other
                            // threads from changing the loop mid-way. Each subscribed event
                            // decides through its handler whether the new history should trigger
                            // it.
                            for (GestureEvent e : new CopyOnWriteArrayList<GestureEvent>(gestureEvents)) {
                                if (e.getShouldAlertHandler().shouldAlert(e, sensorHistory)) {
                                    eventBus.post(e);
                                }
                            }

                            // The general update event is posted after any gesture events for the
                            // same state.
                            eventBus.post(new RobotSensorSetUpdated(RobotImpl.this, newState));
                        } else {
                            LoggingHelper.w(TAG, "Unable to parse Robot state from the bluetooth characteristic values");
                        }
                    } catch (JSONException e) {
                        LoggingHelper
                                .w(e, TAG, "Unable to deserialize robot sensor packet");
                    }
                }
            };

        }

        public Handler getHandler() {
            return handler;
        }

    }
}
