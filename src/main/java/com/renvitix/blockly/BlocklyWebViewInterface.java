/*
 * Bridges a block-programming page shown in a WebView with the connected robots and the host app.
 * The page calls the @JavascriptInterface methods, and Java calls back into the page by loading
 * javascript: URLs. A program run starts with executeProgram, which checks the required robot
 * types, resets the robots and starts listening to robot events; parseCommandData then sends one
 * step at a time. Pose, sound and multi-frame sequence steps are tracked in three collections
 * keyed by robot address, which RobotEventsManager callbacks update on the main thread under this
 * instance's lock. When the relevant collection empties, continueSteps() lets the page run its
 * next step.
 */
package com.renvitix.blockly;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.renvitix.blockly.ui.ChromeInterface;
import com.renvitix.blockly.utils.BlocklyFileManager;
import com.renvitix.blockly.utils.BlocklyUserPreferences;
import com.renvitix.blockly.utils.LocalNotificationAlarm;
import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotCommandId;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.CommandSetSequenceFrame;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.dialogfragments.RobotManagementConfigureRobotDialogFragment;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.ChromeDialogShow;
import com.w2.libraries.chrome.events.PrivacyDialogShow;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.voicerecorder.DialogFragmentRecordSound;
import com.w2.logging.LoggingHelper;
import com.w2.logging.Telemetry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BlocklyWebViewInterface
{
    private static final String TAG = "BlocklyWebViewInterface";

    /**
     * Animation assets live under this folder with this extension; filePathForAnimationName joins
     * them as folder/name.extension.
     */
    private static final String ANIMATION_FOLDER = "animations";
    private static final String ANIMATION_EXTENSION = "json";

    // Animations to be played
    private static final String ANIMATION_TOP_BUTTON_INACTIVE_ROBOT = "dash_tired_blockly_snoring";
    private static final String ANIMATION_IDLE_STATE = "dash_tired_blockly_fallAsleepYawn";
    private static final String ANIMATION_ACTIVATING_ROBOTS = "dash_tired_blockly_wakeUp";
    private static final String ANIMATION_NO_CODE = "dash_cautious_blockly_wrongBlocks";

    /**
     * Preference key under which the certificate name is stored and read by the two certificate
     * methods.
     */
    private static final String _Blockly_CERTIFICATE_NAME = "BlocklyCertificateName";

    // 0 - NO code
    // 1 - new block attached
    // 2 - small block deleted / detached
    // 3 - big block deleted / detached
    // 4 - sound
    // 5 code exists
    private final static int NO_CODE_PROVIDED = 0;
    /**
     * The values must match the "Code" numbers the page sends to sendRobotFeedback.
     */
    private final static int BLOCK_ATTACHED = 1;
    private final static int BLOCK_SMALL_DELETED = 2;
    private final static int BLOCK_BIG_DELETED = 3;
    private final static int SELECTED_SOUND = 4;
    private final static int CODE_AVAILABLE = 5;
    private final static int UNKNOWN_FEEDBACK = 6;
    private static final String defaultProgramString = "<xml xmlns=\"http://www.w3.org/1999/xhtml\"></xml>";

    /**
     * A pose entry holds this value from the moment it is sent until a smaller watermark arrives,
     * which is how an in-progress pose is told apart from a stale completion.
     */
    private static final int POSE_COMPLETE_VALUE = 255;

    private static final boolean kSoundPlaying = true;
    private static final boolean kSoundNotPlaying = false;

    private static final String kRobotTypeDot = "DOT";
    private static final String kRobotTypeDash = "DASH";

    /**
     * Together with _isChromeOpen, decides in chooseWhetherToListenToRobots whether robot events
     * are registered; also makes executeProgram return early while a run is already active.
     */
    private boolean _isExecutingProgram = false;
    /**
     * Created up front so stopPlayingAudio has a player to stop even before playAudioFile was ever
     * called; playAudioFile replaces it on each call.
     */
    private MediaPlayer _player = new MediaPlayer();

    /**
     * Target of every javascript: call; setWebView can swap it, and later calls then go to the new
     * view.
     */
    private WebView mWebview;
    private boolean _isChromeOpen = false;

    /**
     * Robot address to the last pose watermark reported; entries start at POSE_COMPLETE_VALUE when
     * a pose is sent and are removed once the pose is judged finished. Guarded by
     * synchronized(this).
     */
    private Map<String, Integer> robotsSentPoseCommand = new HashMap<>();
    /**
     * Addresses of robots still running a multi-frame sequence started by parseCommandData; each
     * is removed when that robot reports completion. Guarded by synchronized(this).
     */
    private List<String> _robotsSentCommandSequence = new ArrayList<>();
    /**
     * Robot address to whether it has been seen playing the sent sound yet; false on send, true
     * once playing is reported, removed when the sound ends or never starts. Guarded by
     * synchronized(this).
     */
    private Map<String, Boolean> _robotsSentSoundCommand = new HashMap<>();

    private String _deviceIdForTracking = null;

    /* Below are for tracking the state of robots */
    private RobotEventsManager stateManager;
    /**
     * Optional; connectRobot and executeProgram only open the robot connection UI when this has
     * been set.
     */
    private ChromeInterface chromeInterface;
    private boolean firstRobotAdded;
    /**
     * Used for assets, preferences, system services and window flags; startVoiceRecording and
     * openRobotSettings cast it to FragmentActivity, so it must be one for those calls.
     */
    private final Context context;

    /**
     * Time stamps of the last pose and sound commands sent. Robot updates older than these are ignored.
     */
    private Date poseSentTimeStamp;
    /**
     * Set with every robot put into _robotsSentSoundCommand, so it is non-null whenever that map
     * has entries.
     */
    private Date _soundSentTimeStamp;
    /**
     * Created lazily by getMainThreadHandler; never read directly elsewhere.
     */
    private Handler mainThreadHandler;


    /**
     * The RobotEventsManager callbacks below run on whatever thread delivers robot events; each
     * one filters cheaply, then posts its state change to the main thread and takes the same lock
     * that parseCommandData and stopProgram use.
     */
    public BlocklyWebViewInterface(WebView view, final Context context) {
        super();
        this.mWebview = view;
        this.stateManager = new RobotEventsManager();
        this.context = context;

        stateManager.setRobotStateInterface( new RobotsEventsManagerCallback() {
            @Override public void onSoundPlayingFlagUpdated(final Robot robot, final boolean soundPlaying, final Date currentTimeStamp) {
                // No sound step is pending, so sound updates are dropped before any work is
                // posted.
                if (_robotsSentSoundCommand.size() == 0) {
                    return;
                }

                // Captured at delivery time, not when the runnable runs, so the 2 s check below
                // measures from send to report.
                final Date now = new Date();
                // Updates stamped before the latest send belong to an earlier sound step and would
                // wrongly clear or alter the new entries.
                if (_soundSentTimeStamp.getTime() - currentTimeStamp.getTime() > 0) {
                    // The update is older than the sound command that was sent
                    return;
                }

                Runnable soundRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BlocklyWebViewInterface.this) {
                            // Robots are keyed by advertised address, matching how
                            // parseCommandData filled the map.
                            String address = ((RobotImpl) robot).getRobotAdvertisementData().getAddress();
                            // Updates queued before the robot's sound finished must not add it back.
                            if (!_robotsSentSoundCommand.containsKey(address)) {
                                return;
                            }
                            // An entry is cleared in two cases: it was never seen playing (false)
                            // and more than 2000 ms passed since the send, or it was seen playing
                            // (true) and now reports not playing. Example: sent at 0 ms as false;
                            // report playing at 300 ms stores true; report not playing later
                            // removes it.
                            long delay = now.getTime() - _soundSentTimeStamp.getTime();

                            if (_robotsSentSoundCommand.containsKey(address) &&
                                    ((!_robotsSentSoundCommand.get(address) && delay > 2000) ||
                                    (_robotsSentSoundCommand.get(address) && !soundPlaying))) {
                                // Sound finished, or never started playing after 2s, clear current data
                                _robotsSentSoundCommand.remove(address);

                            } else {
                                // Records the first "playing" report, and keeps a not-yet-started
                                // entry alive while under 2000 ms.
                                _robotsSentSoundCommand.put(address, soundPlaying);
                            }

                            // check if all the conditions are satisfied
                            if (_robotsSentSoundCommand.size() == 0) {
                                // Every robot's sound has ended, so the page may advance.
                                mWebview.loadUrl("javascript:continueSteps()");
                            }

                        }
                    }
                };


                // The lock and loadUrl both happen on the main thread.
                getMainThreadHandler().post(soundRunnable);
            }

            @Override
            public void onPoseWaterMarkUpdated(final Robot robot, final int poseWaterMark, final Date currentTimeStamp) {
                // Nothing to track unless parseCommandData sent a pose step.
                if (robotsSentPoseCommand.size() == 0) {
                    return; // Blockly doesn't care
                } else if (poseWaterMark == 0) {
                    // A zero watermark carries no progress information and is ignored.
                    return;
                }

                // Captured at delivery time so the 1000 ms window below is measured from send to
                // report.
                final Date now = new Date();
                // Reports stamped before the latest pose send refer to an earlier pose.
                if (poseSentTimeStamp.getTime() - currentTimeStamp.getTime() > 0) {
                    // The update is older than the pose command that was sent
                    return;
                }

                Runnable poseRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BlocklyWebViewInterface.this) {
                            String address = ((RobotImpl) robot).getRobotAdvertisementData().getAddress();
                            // Updates queued before the robot's pose finished must not add it back.
                            if (!robotsSentPoseCommand.containsKey(address)) {
                                return;
                            }
                            // Read with Java precedence, the removal test is: watermark is
                            // POSE_COMPLETE_VALUE, and either the stored value is below it (an
                            // in-progress value was seen first) or more than 1000 ms passed since
                            // sending. Example: stored 255, report 40 stores 40, then report 255
                            // removes the entry; a 255 report at 300 ms with nothing seen in
                            // between is only stored.
                            long time = now.getTime() - poseSentTimeStamp.getTime();

                            // A completed pose reports the watermark 255
                            if ((poseWaterMark == POSE_COMPLETE_VALUE) && (robotsSentPoseCommand.containsKey(address) && robotsSentPoseCommand.get(address) != POSE_COMPLETE_VALUE || time > 1000)) {
                                robotsSentPoseCommand.remove(address);
                            } else {
                                robotsSentPoseCommand.put(address, poseWaterMark);
                            }

                            // Last pending pose finished, so the page continues.
                            if (robotsSentPoseCommand.size() == 0) {
                                mWebview.loadUrl("javascript:continueSteps()");
                            }
                        }
                    }
                };

                getMainThreadHandler().post(poseRunnable);
            }

            @Override
            public void onCommandSequenceExecutionCompleted(final Robot robot, Date date) {
                // Only multi-frame sequences started by parseCommandData are tracked here.
                if (_robotsSentCommandSequence.size() == 0) {
                    return; // Blockly doesn't care
                }

                Runnable sequenceRunnable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BlocklyWebViewInterface.this) {
                            // Completions from robots not in the list, or repeated ones, change
                            // nothing.
                            String address = ((RobotImpl) robot).getRobotAdvertisementData().getAddress();
                            if (_robotsSentCommandSequence.contains(address)) {
                                _robotsSentCommandSequence.remove(address);
                                // The page continues only after the last robot finishes its
                                // sequence.
                                if(_robotsSentCommandSequence.size() == 0) {
                                    mWebview.loadUrl("javascript:continueSteps()");
                                }
                            }
                        }
                    }
                };

                getMainThreadHandler().post(sequenceRunnable);
            }

            @Override
            public void onMainButtonPressed(Date date) {
                // Main-button presses are deliberately ignored.
                return; // No behavior to execute now
            }
        });
    }

    public ChromeInterface getChromeInterface() {
        return chromeInterface;
    }

    public void setChromeInterface(ChromeInterface chromeInterface) {
        this.chromeInterface = chromeInterface;
    }

    public void saveProgram() {
        // Asks the page to serialize its workspace; the result is returned by the page, not here.
        mWebview.loadUrl("javascript:canvasToXML()");
    }

    public void sendApplicationOpened() {
        // Tells the page the application became active.
        mWebview.loadUrl("javascript:applicationBecameActive()");
    }

    public void localNotificationScheduled(String data) {
        // The data is quoted so it reaches the page as one string argument rather than as code.
        mWebview.loadUrl("javascript:processLocalNotification(" + toJsStringLiteral(data) + ")");
    }

    /**
     * Quotes a value as a JavaScript string literal for use inside a javascript: URL.
     */
    private static String toJsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public void setWebView(WebView webView) {
        mWebview = webView;
    }

    /**
     * Returns the robot type string used by JS for the given robot
     */
    private String getRobotTypeString(Robot robot) {
        // DASH and DASH_DFU map to "DASH"; every other internal type, DFU variants of DOT
        // included, maps to "DOT".
        if (((RobotImpl) robot).getRobotTypeInternal() == RobotTypeInternal.DASH_DFU ||
                ((RobotImpl) robot).getRobotTypeInternal() == RobotTypeInternal.DASH) {
            return         kRobotTypeDash;
        }
        else {
            return kRobotTypeDot;
        }

    }

    /**
     * Drops the robot from event tracking first, then tells the page which type disconnected, e.g.
     * robotDisconnected(["DOT"]).
     */
    protected void removeRobot(Robot robot) {
        // Remove from list of robots
        stateManager.removeRobot(robot);
        String robotType = getRobotTypeString(robot);
        // The page receives a one-element array of type strings.
        mWebview.loadUrl("javascript:robotDisconnected([\"" + robotType + "\"])");
        this.firstRobotAdded = false;
    }

    protected void addRobot(Robot robot) {

        // Tracking starts before the page is told, so a page query right after robotConnected
        // already sees the robot.
        stateManager.addRobot(robot);

        String robotType =getRobotTypeString(robot);
        mWebview.loadUrl("javascript:robotConnected([\"" + robotType + "\"])");
        firstRobotAdded = false;
        // If this is the first robot added
        if (stateManager.getConnectedRobots().size() == 1) {
            this.firstRobotAdded = true;
        }
        // Listen for all the updates
        stateManager.registerForAllRobotEvents();
        // Registering above, then re-deciding here, means the robot ends up listened to only while
        // the connection UI is open or a program is running.
        chooseWhetherToListenToRobots();
    }

    /**
     * Compares the given list with the tracked robots and applies the difference; the given list
     * is modified, as robots already tracked are removed from it. Example: tracked {A, B}, given
     * {B, C}: A is removed, C is added, and the caller's list ends as {C}.
     */
    public void updateRobotList(List<Robot> robotList) {
        List<Robot> registeredRobots = stateManager.getConnectedRobots();
        List<Robot> connectedRobots = new LinkedList<Robot>();

        // Despite its name, connectedRobots collects tracked robots missing from the new list,
        // i.e. those that disconnected.
        for(Robot item : registeredRobots) {
            if (robotList.contains(item)) {
                robotList.remove(item);
            }
            else {
                connectedRobots.add(item);
            }
        }

        // The connectedRobots are no more connected and should be removed
        for(Robot item : connectedRobots) {
            // Removal runs after the scan so the tracked list is not changed while it is being
            // iterated.
            removeRobot(item);
        }

        // The robots left on the list are the new robots
        for (Robot item : robotList) {
            addRobot(item);
        }

        // Once nothing is left connected, the page is told explicitly.
        if (stateManager.getConnectedRobots().size() == 0) {
            mWebview.loadUrl("javascript:noRobotsConnected()");
        }
    }

    /**
     * True when the set, or a JSON_SET nested inside it, carries a body pose command.
     */
    private boolean doesCommandSetIncludePose(RobotCommandSet commandSet) throws JSONException {
        return doesCommandSetIncludeCommand(commandSet, RobotCommandIdInternal.BODY_POSE);
    }

    private boolean doesCommandSetIncludeSpeaker(RobotCommandSet commandSet) throws JSONException {
        return doesCommandSetIncludeCommand(commandSet, RobotCommandIdInternal.SPEAKER);
    }

    /**
     * Searches the top-level command ids first, then decodes a nested JSON_SET command into a
     * fresh set and recurses, so sets nested to any depth are searched.
     */
    private boolean doesCommandSetIncludeCommand(RobotCommandSet commandSet, RobotCommandId commandId) throws JSONException {
        Set<RobotCommandId> commandIds = commandSet.getCommandIds();

        if (commandIds.contains(commandId)) {
            return true;
        } else if (commandIds.contains(RobotCommandIdInternal.JSON_SET)) {
            // The nested set is rebuilt from the command's JSON form because the command itself
            // does not expose its inner set.
            RobotCommand command = commandSet.getCommand(RobotCommandIdInternal.JSON_SET);
            RobotCommandSet jsonCommandSets = RobotCommandSet.emptySet();
            jsonCommandSets.fromJson(command.toJson());

            if (doesCommandSetIncludeCommand(jsonCommandSets, commandId)) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * With no robots the method returns before building the reset command.
     */
    private void resetRobots() {
        if (stateManager.getConnectedRobots().size() == 0) {
            return;
        }
        // Cancel all robots
        RobotCommandSet resetCommandSet = RobotCommandSet.emptySet();
        // One shared reset set, sent to every connected robot.
        SetPower command = new SetPower(SetPower.State.RESET_PERIPHERALS);

        resetCommandSet.addCommand(RobotCommandIdInternal.POWER, command);

        for (Robot robot : stateManager.getConnectedRobots()) {
            // Any running sequence is cancelled first so it cannot keep sending commands after the
            // reset.
            robot.cancelCommandSetSequence();

            // Send reset command
            robot.sendCommandSet(resetCommandSet);

            // Restores each robot's personality color after its peripherals are reset.
            robot.executePersonalityColor();
        }
    }


    /**
     * Bound to the main looper, so anything posted runs on the UI thread whichever thread calls
     * this; JavaScript bridge calls arrive on a WebView background thread.
     */
    private Handler getMainThreadHandler() {
        if (mainThreadHandler == null) {
            mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        return mainThreadHandler;
    }

    /**
     * Example: "x" becomes "animations/x.json".
     */
    public static String filePathForAnimationName(String animationName) {
        return String.format("%s/%s.%s", ANIMATION_FOLDER, animationName, ANIMATION_EXTENSION);
    }

    /**
     * Reads the whole asset into a string using the platform default charset; the argument is an
     * asset path, as returned by filePathForAnimationName.
     */
    public static String loadJsonStringFromAssets(Context context, String animationName) throws IOException {
        InputStream is = context.getAssets().open(animationName);
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String strData = new String(buffer);

        return strData;
    }

    @JavascriptInterface
    public String loadFileWithType(String filename, int type) {
        // Delegates to the shared file manager; the type value selects which storage area the file
        // name is looked up in.
        return BlocklyFileManager.getInstance(null, null).loadFileWithType(filename, type);
    }

    @JavascriptInterface
    public void playAnimationWithFile(String filepath) {
        // With no connected robots nothing is loaded.
        if (stateManager.getConnectedRobots().size() > 0)
        {
            // Send animations to all connected robots
            try {
                for (Robot robot : stateManager.getConnectedRobots()) {
                    // ".json" is appended here, so callers pass the animation name without
                    // extension; the file is re-read and parsed for each robot.
                    String strData = loadFileWithType(filepath + "." + ANIMATION_EXTENSION, BlocklyFileManager.BlocklyFileType.ANIMATION.getValue());

                    JSONObject animationJsonObject = new JSONObject(strData);
                    CommandSetSequence commandSetSequence = new CommandSetSequence();
                    commandSetSequence.fromJson(animationJsonObject);

                    // Cancelling first stops a sequence already running on that robot before the
                    // animation starts.
                    robot.cancelCommandSetSequence();

                    robot.startCommandSetSequence(commandSetSequence);
                }
            }
            catch (JSONException exception) {
                LoggingHelper.logException(exception);
            }
        }
    }

    @JavascriptInterface
    public void scheduleLocalNotificationAndBodyAndParamsAtTime(String title, String body, String params, String time) {
        // time is parsed as a long, so a non-numeric string throws NumberFormatException back to
        // the caller.
        LocalNotificationAlarm localNotificationAlarm = new LocalNotificationAlarm(context);
        localNotificationAlarm.sendPushNotification(title, body, params, Long.parseLong(time));
    }

    @JavascriptInterface
    public void startVoiceRecording() {
        // Uses the app's own label as the title passed to the recording dialog.
        int applicationLabelRes = context.getApplicationInfo().labelRes;
        String applicationLabel = context.getString(applicationLabelRes);
        // Requires the context to be a FragmentActivity, otherwise the cast throws.
        DialogFragmentRecordSound.startFromActivity((FragmentActivity) context, applicationLabel);
    }

    @JavascriptInterface
    public void parseCommandData(String commandData) {
        // Expects an object whose "data" array holds the step's frames; a parse failure is logged
        // and nothing is sent.
        JSONTokener tokener = new JSONTokener(commandData);
        long duration = 0;
        boolean poseCommandExists = false;
        boolean soundCommandExists = false;

        try {
            JSONObject rootObject = new JSONObject(tokener);
            JSONArray commands = rootObject.getJSONArray("data");

            // An empty step returns before any continue is scheduled.
            if (commands.length() == 0) {
                // Nothing to execute
                return;
            }

            // A single frame is either a wait block, timed here, or one command set sent directly;
            // more frames become a sequence run on each robot.
            if (commands.length() == 1) {
                JSONObject command = commands.getJSONObject(0);
                // A wait block sends nothing; its duration in seconds becomes the continue delay,
                // e.g. 1.5 becomes 1500 ms.
                if (command.has("duration") && command.has("isWaitBlock"))  {
                    // We provide the delay logic
                    duration = (long) (command.getDouble("duration") * 1000);
                } else {
                    // The whole root object is parsed as a sequence just to pull out its first and
                    // only frame.
                    CommandSetSequence commandSetSequence = new CommandSetSequence();
                    commandSetSequence.fromJson(rootObject);

                    CommandSetSequenceFrame frame = commandSetSequence.getFrame(0);
                    RobotCommandSet commandSet = frame.getCommandSet();
                    // Used as the continue delay when the set has neither pose nor sound.
                    duration = frame.getDurationMillis();

                    Iterator robotsIterator = stateManager.getConnectedRobots().iterator();
                    // Both checks also look inside nested JSON_SET commands.
                    poseCommandExists = doesCommandSetIncludePose(commandSet);
                    soundCommandExists = doesCommandSetIncludeSpeaker(commandSet);

                    // Same lock as the event callbacks, so a callback cannot see the maps half
                    // reset.
                    synchronized (this) {
                    if (poseCommandExists) {
                        robotsSentPoseCommand.clear();
                    }

                    if (soundCommandExists) {
                        _robotsSentSoundCommand.clear();
                    }

                    // Old tracking data is cleared only for the kind of command being sent, so a
                    // plain command leaves pending pose or sound entries alone.
                    while (robotsIterator.hasNext()) {
                        Robot tmpRobot = (Robot) robotsIterator.next();
                        // Sets containing a pose are sent only to DASH robots, and other robots
                        // skip the whole set, its non-pose commands included.
                        if (poseCommandExists && tmpRobot.getRobotType() != RobotType.DASH) {
                            continue;
                        }

                        tmpRobot.sendCommandSet(commandSet);

                        if (poseCommandExists) {
                            // Starting at POSE_COMPLETE_VALUE lets onPoseWaterMarkUpdated tell a
                            // genuine completion from a report seen before the pose began.
                            robotsSentPoseCommand.put(((RobotImpl) tmpRobot).getRobotAdvertisementData().getAddress(), POSE_COMPLETE_VALUE);
                            poseSentTimeStamp = new Date();
                        }

                        if (soundCommandExists) {
                            // false means not yet seen playing; the 2 s timeout in the sound
                            // callback measures from this timestamp.
                            _robotsSentSoundCommand.put(((RobotImpl) tmpRobot).getRobotAdvertisementData().getAddress(), false);
                            _soundSentTimeStamp = new Date();
                        }
                    }
                    }
                }
            } else {
                // A sequence that fails to parse is logged and the still-empty sequence is started
                // anyway.
                CommandSetSequence commandSetSequence = new CommandSetSequence();
                try {
                    commandSetSequence.fromJson(rootObject);
                } catch (Exception e) {
                    LoggingHelper.e(TAG, "Could not find the sequence");
                }

                // Each connected robot is recorded before its sequence starts, so a quick
                // completion callback finds it in the list.
                synchronized (this) {
                _robotsSentCommandSequence.clear();
                for (Robot tmpRobot : stateManager.getConnectedRobots()) {
                    _robotsSentCommandSequence.add(((RobotImpl) tmpRobot).getRobotAdvertisementData().getAddress());
                    tmpRobot.startCommandSetSequence(commandSetSequence);
                }
                }
            }

            // Tells JS to continue with the next steps
            Runnable continueRunnable = new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl("javascript:continueSteps()");
                }
            };

            // Only plain single-frame steps and wait blocks continue on a timer; pose, sound and
            // sequence steps continue from the event callbacks.
            if ((!poseCommandExists && !soundCommandExists) && commands.length() == 1) {
                // Continue once the command duration has passed
                getMainThreadHandler().postDelayed(continueRunnable, duration);
            }

            // If no DASH received the pose, the map is empty and no pose callback would continue
            // the page, so it continues now.
            if (poseCommandExists) {
                if (robotsSentPoseCommand.size() == 0) {
                    // Since there is no pose command already executing, so we can continue
                    getMainThreadHandler().post(continueRunnable);
                }
            }
        }
        catch (JSONException exception) {
            // JSON errors are logged; the page is not told to continue in that case.
            LoggingHelper.e(exception, TAG, "Error parsing command data");
        }

    }

    @JavascriptInterface
    public void parseEventData(String eventData) {

    }

    @JavascriptInterface
    public void stopLastCommand() {
    }

    @JavascriptInterface
    public void playAudioFile(String filepath, float volume, boolean repeat) {
        try {
            if (filepath.contains("file:///")) {
                filepath = filepath.replace("file:///android_asset/", "");
            }

            // Opened before the old player is touched, so a missing asset leaves the current sound
            // playing.
            AssetFileDescriptor descriptor = context.getAssets().openFd(filepath);

            // The old player is stopped and released before a new one is created.
            if (_player != null) {
                // The previous player is stopped and released, and a new player is created for each call.
                _player.stop();
                _player.release();
            }

            // A fresh player is used for every call, since a released player cannot be reused.
            _player = new MediaPlayer();
            _player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            _player.setVolume(volume, volume);
            _player.prepare();
            _player.start();
            // Looping is applied after start; it still takes effect for the running playback.
            _player.setLooping(repeat);
        }
        catch (IOException exception) {
            // IO failures are printed and the call simply returns.
            exception.printStackTrace();
            return;
        }
    }

    @JavascriptInterface
    public void stopPlayingAudio() {
        // Stops the most recent player without releasing it; playAudioFile releases it on the next
        // call.
        _player.stop();
    }

    public void onKeyboardShow(final float height) {
        // The height is passed to the page as a plain numeric argument.
        mWebview.loadUrl("javascript:onKeyboardShow(" + height + ")");
    }

    public void onKeyboardHide() {
        mWebview.loadUrl("javascript:onKeyboardHide()");
    }

    /**
     * Helper check to see if there are any blocks in the current program currently.
     */
    private boolean isEmptyXML(String xmlString) {
        if (xmlString == null || xmlString.length() == 0) {
            return true;
        }

        String[] dataArray = xmlString.split("</");

        return (dataArray.length <= 2);
    }

    /**
     * disable true keeps the screen on and false lets it sleep again.
     */
    private void disableIdleState(final boolean disable) {
        // Keeping the screen on needs an Activity window
        if (!(context instanceof Activity)) {
            return;
        }

        // Window flags are changed on the main thread through the posted runnable.
        Runnable screenSettingsRunnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) context;

                if (disable) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        };

        getMainThreadHandler().post(screenSettingsRunnable);
    }
    /**
     * This function in Android is accessed by JS using the interface code made available for the same.
     * Note that is expected to return synchronous results
     * @param robotType  "DASH" or "DOT"
     * @return if there is at least one robot of the specified 'robotType' connected
     */
    @JavascriptInterface
    public boolean isRobotConnected(String robotType) {
        // Called by the page and also by executeProgram for each required type.
        LoggingHelper.d(TAG, "RobotTypeconnected query" +  robotType);

        boolean connected = false;

        // Matching is exact and case-sensitive, so only "DASH" or "DOT" count; a DFU variant
        // counts as connected for its type.
        switch (robotType) {
            case kRobotTypeDash:
            {
                if (stateManager.isRobotTypeConnected(RobotTypeInternal.DASH) ||
                        stateManager.isRobotTypeConnected(RobotTypeInternal.DASH_DFU)) {
                    connected = true;
                }
            }
            break;

            case kRobotTypeDot:
            {
                if (stateManager.isRobotTypeConnected(RobotTypeInternal.DOT) ||
                        stateManager.isRobotTypeConnected(RobotTypeInternal.DOT_DFU)) {
                    connected = true;
                }
            }
            break;

            default:
            {
                connected = false;
                LoggingHelper.e(TAG, "Invalid robot type specified to the function");
            }
            break;
        }

        return connected;
    }

    @JavascriptInterface
    public void connectRobot() {
        // Without a ChromeInterface the call does nothing.
        if (chromeInterface != null) {
            chromeInterface.openChrome();
        }
    }

    @JavascriptInterface
    public void showInputAlert(String inputTitle) {

    }

    @JavascriptInterface
    public String getNameOnCertificate() {
        // Returns the empty string when no name was saved yet.
        return BlocklyUserPreferences.getInstance().getStringValue(_Blockly_CERTIFICATE_NAME, "");
    }

    @JavascriptInterface
    public void saveNameOnCertificate(String name) {
        // A null name is ignored, so the stored name stays as it was.
        if (name == null) {
            return;
        }

        BlocklyUserPreferences.getInstance().setStringValue(_Blockly_CERTIFICATE_NAME, name);
    }

    @JavascriptInterface
    public void log(String data) {

    }

    @JavascriptInterface
    public String getRobotStateForJS() {
        // The state string is built entirely by RobotEventsManager.
        return stateManager.getRobotStateForJS();
    }

    /**
     * Sends the same command set to every currently tracked robot.
     */
    private void _sendCommandToRobots(RobotCommandSet commandSet) {
        for (Robot robot : stateManager.getConnectedRobots()) {
            robot.sendCommandSet(commandSet);
        }
    }

    /**
     * Robot events are received only while the connection UI is open or a program runs; both flags
     * are re-checked whenever either changes.
     */
    private void chooseWhetherToListenToRobots() {
        if (_isChromeOpen || _isExecutingProgram) {
            stateManager.registerForAllRobotEvents();
        } else {
            stateManager.unregisterForAllRobotEvents();
        }
    }

    /**
     * Set whether Blockly Chrome is open
     */
    public boolean setIsChromeOpen(boolean isChromeOpen) {
        // The return value is simply the flag just stored.
        _isChromeOpen = isChromeOpen;
        chooseWhetherToListenToRobots();

        return _isChromeOpen;
    }

    @JavascriptInterface
    public boolean executeProgram(String requiredRobotTypeJSONArrayString) {

        // A second call during a run returns true without re-checking or resetting robots.
        if (_isExecutingProgram)
            return _isExecutingProgram;

        // Check if required robot types available

        List<String> RequiredRobots = new LinkedList<String>();

        try {
            // The argument is a JSON array of type strings such as ["DASH","DOT"]; if parsing
            // fails the list keeps whatever was read before the failure, possibly nothing, and an
            // empty list means no type is required.
            JSONArray robotTypeCodes = new JSONArray(requiredRobotTypeJSONArrayString);
            for (int i = 0; i < robotTypeCodes.length(); i++) {
                RequiredRobots.add(robotTypeCodes.getString(i));
            }
        }
        catch(JSONException exception) {
            LoggingHelper.e(exception, TAG, "Failed to parse json robot types array. json: %s", requiredRobotTypeJSONArrayString);
        }

        List<Robot> connectedRobots = stateManager.getConnectedRobots();
        RobotType requiredRobot = RobotType.UNKNOWN;
        // With no required types the availability check is skipped entirely.
        boolean robotsAvailable = (RequiredRobots.size() == 0);

        // Stops at the first required type that is not connected and remembers it for the dialog.
        if (robotsAvailable == false) {
            // if any of the blocks specify multiple robots
            for (int index = 0; index < RequiredRobots.size(); index++) {
                // Robot is connected, run the file with robot
                if (isRobotConnected(RequiredRobots.get(index)) == false) {
                    robotsAvailable = false;
                    // Any missing type other than "DASH" is reported as DOT. Example: required
                    // ["DASH","DOT"] with only a DASH connected reports DOT.
                    requiredRobot = (RequiredRobots.get(index).equals(kRobotTypeDash)) ? RobotType.DASH :
                                                                                     RobotType.DOT;
                    break;
                } else {
                    robotsAvailable = true;
                }
            }
        }

        // A missing type shows a dialog for 3000 ms and returns false.
        if (robotsAvailable == false) {
            // Warn the user that given robot is not connected
            ChromeDialogShow showChromeDialogEvent = new ChromeDialogShow("Connect to a", requiredRobot, 3000L);
            WWEventBus.getInstance().post(showChromeDialogEvent);

            setIsExecutingProgram(false);
        }
        else if (connectedRobots.size() == 0) {
            // Reached only when no type was required and no robot is connected; the connection UI
            // is offered instead of running.
            if (chromeInterface != null) {
                // If there are no sufficient robots to execute the code
                chromeInterface.openChrome();
            }

            // Also re-evaluates event listening through setIsExecutingProgram.
            setIsExecutingProgram(false);
        }
        else {
            // Reset the robots
            resetRobots();

            // Do not lock the screen
            disableIdleState(true);

            // Cleared before the run starts so state from earlier runs is not reported to the
            // page.
            stateManager.resetMaps();

            // Setting the flag here also registers for robot events, which the step callbacks rely
            // on.
            setIsExecutingProgram(true);
        }

        return _isExecutingProgram;
    }

    /**
     * Every change of the flag goes through here so event listening always follows it.
     */
    private void setIsExecutingProgram(boolean isExecutingProgram) {
        this._isExecutingProgram = isExecutingProgram;
        chooseWhetherToListenToRobots();
    }

    @JavascriptInterface
    public void showPrivacyPolicy () {
        // Fire an event to the parent
        WWEventBus.getInstance().post(new PrivacyDialogShow());
    }

    @JavascriptInterface
    public void stopProgram() {
        // Does nothing unless a program is running.
        if (_isExecutingProgram) {
            // Cancel all robots
            resetRobots();

            disableIdleState(false);
            setIsExecutingProgram(false);

            // Pending pose and sound entries are dropped so late callbacks find no entries and do
            // not continue the stopped program.
            synchronized (this) {
            _robotsSentSoundCommand.clear();
            robotsSentPoseCommand.clear();
            }
        }
    }

    @JavascriptInterface
    public String getAppVersion() {
        return "3.1.0";
    }

    @JavascriptInterface
    public void saveCanvasDataCallback(String filename) {

    }

    /**
     * Handles a feedback code sent from JS
     * @param jsonString JSON with a "Code" and optional "params"
     */
    @JavascriptInterface
    public void sendRobotFeedback(String jsonString) {
        try {
            JSONTokener tokener = new JSONTokener(jsonString);

            JSONObject rootObject = new JSONObject(tokener);
            // A missing or non-integer "Code" throws and is reported in the catch below.
            int requestID = rootObject.getInt("Code");

            // Only codes NO_CODE_PROVIDED and SELECTED_SOUND have handlers; other codes are
            // ignored.
            switch (requestID) {
                case NO_CODE_PROVIDED: {
                    // Passed without extension; playAnimationWithFile adds ".json" and plays it on
                    // all connected robots.
                    playAnimationWithFile(ANIMATION_NO_CODE);
                    break;
                }
                case SELECTED_SOUND: {
                    // Expects params like {"sound": name}; the name is passed to the speaker
                    // command unchanged.
                    JSONObject data = rootObject.getJSONObject("params");
                    String fileName = data.getString("sound");
                    // The sound is sent as a plain command set, so it is not tracked in
                    // _robotsSentSoundCommand and does not drive continueSteps.
                    Speaker soundCommand = new Speaker(fileName);
                    RobotCommandSet commandSet = RobotCommandSet.emptySet();
                    commandSet.addCommandSound(soundCommand);
                    _sendCommandToRobots(commandSet);
                    break;
                }
            }

        }
        catch(Exception e) {
            // Any failure, JSON or otherwise, is reported through WWSignal instead of reaching the
            // page.
            WWSignal.onError(TAG, "Error parsing feedback string", e);
        }
    }

    public void loadSavedProgram() {
    }

    @Override
    @JavascriptInterface
    public String toString() {
        return "Blockly Javascript interface";
    }

    @JavascriptInterface
    public void trackEventWithParameters(String eventName, String paramJSONAsString) {
        // Null or empty names are rejected before anything is logged.
        if (eventName == null || eventName.isEmpty()) {
            LoggingHelper.i(TAG, "Cant track an event with null event Name.");
            return;
        }

        // Parameters are optional; with null, empty or unparsable JSON the event is still logged.
        Map<String, Object> params = new HashMap<>();
        if (paramJSONAsString != null && !paramJSONAsString.isEmpty()) {
            JSONObject json = null;
            try {
                json = new JSONObject(paramJSONAsString);

                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Every value is stored as a string; keys read before a parse error remain in
                    // the map.
                    params.put(key, json.getString(key));
                }

            } catch (JSONException e) {
                LoggingHelper.i(TAG, "Error parsing JSON. We can still track the regular event Name.");
            }
        }

        // Logged under the event name through WWSignal, unlike the Telemetry path below.
        WWSignal.logEvent(eventName, params);
    }

    @JavascriptInterface
    public void trackEventWithIdWithParameters(String eventName, String paramJSONAsString) {
        if (eventName == null || eventName.isEmpty()) {
            LoggingHelper.i(TAG, "Cant track an event with null event Name.");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        if (paramJSONAsString != null && !paramJSONAsString.isEmpty()) {
            JSONObject json = null;
            try {
                json = new JSONObject(paramJSONAsString);

                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    params.put(key, json.getString(key));
                }

            } catch (JSONException e) {
                LoggingHelper.i(TAG, "Error parsing JSON. We can still track the regular event Name.");
            }
        }

        // The event name is also copied into the parameters under "event_name".
        params.put("event_name", eventName);

        if (_deviceIdForTracking == null) {
            _deviceIdForTracking = BlocklyUserPreferences.getDeviceId(context);
        }
        // Sent through Telemetry under the fixed category "blockly".
        Telemetry.logEvent("blockly", eventName, params);
    }

    /**
     * Flattens one level: each value is stored as its toString text, so nested objects or arrays
     * become JSON strings; an error returns the entries gathered so far.
     */
    private Map<String, Object> getMapFromJson(JSONObject json) {
        Map<String, Object> flatMap = new HashMap<String, Object>();
        try {
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Using toString keeps numbers and booleans as their text form instead of failing.
                String value = json.get(key).toString();
                flatMap.put(key, value);
            }
        } catch (JSONException e) {
        }

        return flatMap;
    }

    @JavascriptInterface
    public void trackBatchEvents(String paramJSONAsString) {
        JSONObject json = null;

        try {
            // Expects an object mapping each event name to an object of its parameters, e.g.
            // {"open":{"screen":"home"}}.
            json = new JSONObject(paramJSONAsString);

            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Each value is cast to JSONObject, so every top-level value must be an object.
                JSONObject jsonObject = (JSONObject) json.get(key);

                // Each event gets its own flattened parameter map.
                Map<String, Object> flatMap = getMapFromJson(jsonObject);
                WWSignal.logEvent(key, flatMap);
            }
        } catch (JSONException e) {
            // A JSON failure logs one fixed error event; events already logged before the failure
            // stay logged.
            WWSignal.logEvent("batch_events_from_js_error");
        }
    }
    @JavascriptInterface
    public String getOSLang() {
        // Called for its side effect before the static field is read; its return value is not
        // used.
        LocaManager.getInstance();
        return LocaManager.currentLang;
    }

    @JavascriptInterface
    public String getDeviceID() {
        // Both device methods delegate to BlocklyUserPreferences with the current context.
        return BlocklyUserPreferences.getDeviceId(context);
    }

    @JavascriptInterface
    public String getDeviceName() {
        return BlocklyUserPreferences.getDeviceName(context);
    }

    @JavascriptInterface
    public void copyToClipboard(String shareURL) {
        // If the clipboard service is unavailable the call does nothing.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        // "Share" is only the clip's label; the URL is the copied text.
        ClipData clip = ClipData.newPlainText("Share", shareURL);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public boolean getSilentModeForAllDashRobots() {
        // Starts true, so with no DASH connected the result is true.
        boolean isSilentModeForAllDashRobots = true;

        // Uses Helper's list of connected robots, not the robots tracked by stateManager.
        List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(context);

        for (Robot robot : connectedRobots) {
            if (robot.getRobotType().equals(RobotType.DASH)) {
                // A single DASH with any skin animation other than ANIMATION_QUIET makes the
                // result false.
                if (!RobotPersonalityAnimationIndex.ANIMATION_QUIET.equals(((RobotImpl) robot).getPersonalityAnimationIndex())) {
                    // If at least one Dash's skin animation is not ANIMATION_QUIET
                    isSilentModeForAllDashRobots = false;
                }
            }
        }

        return isSilentModeForAllDashRobots;
    }

    @JavascriptInterface
    public void setSilentModeForAllDashRobots(boolean enableSilentMode) {
        // Only DASH robots are changed; other robot types are left untouched.
        List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(context);
        for (Robot robot : connectedRobots) {
            if (robot.getRobotType().equals(RobotType.DASH)) {
                // Enabling sets every DASH to quiet; disabling resets only quiet ones to
                // ANIMATION_1 and keeps other chosen skins.
                if (enableSilentMode) {
                    ((RobotImpl)robot).setPersonalityAnimation(RobotPersonalityAnimationIndex.ANIMATION_QUIET);
                } else {
                    // When silent mode is disabled, a quiet Dash gets the default skin animation back
                    if (RobotPersonalityAnimationIndex.ANIMATION_QUIET.equals(((RobotImpl) robot).getPersonalityAnimationIndex())) {
                        ((RobotImpl)robot).setPersonalityAnimation(RobotPersonalityAnimationIndex.ANIMATION_1);
                    }
                }
            }
        }
    }

    @JavascriptInterface
    public void openRobotSettings(final String robotType) {
        // Dialogs must be shown on the main thread, so the work is posted there.
        getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Assumes the context is a FragmentActivity; the finishing check avoids showing a
                // dialog on a closing activity.
                FragmentActivity currentActivity = (FragmentActivity) context;

                if (currentActivity == null || currentActivity.isFinishing()) {
                    return;
                }

                List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(currentActivity);
                Robot matchingRobot = null;
                // Scans from the end, so the last matching robot in the list wins.
                for (int i = connectedRobots.size() - 1; i >= 0; i--) {
                    Robot tempRobot = connectedRobots.get(i);
                    // Case-insensitive, so "dash" matches a type whose toString is "DASH".
                    if (robotType.equalsIgnoreCase(tempRobot.getRobotType().toString())) {
                        matchingRobot = tempRobot;
                        break;
                    }
                }

                // With no matching robot the discovery dialog is opened instead.
                if (matchingRobot == null) {
                    RobotManagementViewDialogFragment.showRobotDiscoveryDialog(currentActivity);
                } else {
                    FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();

                    RobotManagementConfigureRobotDialogFragment settingFragment = RobotManagementConfigureRobotDialogFragment.getInstance(matchingRobot.getRobotId());
                    // Shown full screen with a translucent theme and no title.
                    settingFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    settingFragment.show(fragmentManager, "RobotManagementConfigureRobotDialogFragment");
                }
            }
        });
    }

    @JavascriptInterface
    public void resetApp() {
        // Both steps run together on the main thread.
        getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Clear Blockly Shared Preferences
                BlocklyUserPreferences.getInstance().reset();

                // Delete Blockly files and sub-directories
                BlocklyFileManager blocklyFileManager = BlocklyFileManager.getInstance(null, null);
                // Deletes the whole root directory, so every file type stored below it is removed
                // along with the preferences.
                String blocklyDirectoryPath = blocklyFileManager.getManagerForType(BlocklyFileManager.BlocklyFileType.ROOT).getPath();
                blocklyFileManager.deleteDirectory(new File(blocklyDirectoryPath));
            }
        });
    }
}
