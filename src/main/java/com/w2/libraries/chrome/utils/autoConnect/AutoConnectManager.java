/*
 * Reconnects automatically to previously used robots, driven by a stateless4j state machine.
 * appForegrounded starts a loop of scan passes. Each pass scans for three seconds, then picks the
 * first discovered robot that is in the saved recent list and needs no update, and connects to it.
 * Passes repeat until every robot type in that list has a connected robot, or until three minutes
 * have passed since foregrounding. Connection results arrive as RobotConnected and
 * RobotConnectionFailed events on the system bus and become triggers; initialize must be called
 * before getInstance, and stop returns the machine to its idle Start state.
 */
package com.w2.libraries.chrome.utils.autoConnect;

import android.content.Context;
import android.os.Handler;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManager;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.events.RobotAutoConnect;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.sharedRobots.RecentRobots;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AutoConnectManager {
    private static final String TAG = "AutoConnectManager";
    private static AutoConnectManager instance;
    private Context _context;

    enum Trigger {
        AppForegrounded,
        Timeout,
        AutoConnectRobotFound,
        AutoConnectRobotNotFound,
        AutoConnectFailed,
        AutoConnectSuccess,
        Stop
    }

    private RobotManager _robotManager;
    /**
     * Start is both the initial state and the idle state reached through Stop, Timeout or
     * completion.
     */
    private StateMachine<AutoConnectState, Trigger> _state;
    /**
     * Typed form of AutoConnectRobotFound that carries the chosen Robot into the entry action of
     * AutoConnecting.
     */
    private TriggerWithParameters1 _autoConnectRobotFoundTrigger;
    private EventBus _systemBus;
    private RecentRobots _recentRobots;
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper, and the scan
     * callbacks run on that thread.
     */
    private Handler _scanDelayHandler;

    // Timeout values in milliseconds
    private static final int kAUTO_SCAN_PERIOD_MILLIS = 3000; // 3 secs.
    /**
     * Checked only when a scan pass begins, and measured from _autoConnectStartMillis, which is
     * set on foregrounding.
     */
    private static final int kAUTO_CONNECT_TIMEOUT_MILLIS = 180000; // 3 mins.
    private long _autoConnectStartMillis = 0;

    private AutoConnectManager(Context context){
        _context = context;
        _systemBus = EventBusFactory.getSystemBus();
        _scanDelayHandler = new Handler();
        StateMachineConfig<AutoConnectState, Trigger> config = configureFSM();

        _state = new StateMachine<>(AutoConnectState.Start, config);

        // An unexpected trigger is logged and reported as a signal event instead of failing, and
        // the state stays as it was.
        _state.onUnhandledTrigger(new Action2<AutoConnectState, Trigger>() {
            @Override
            public void doIt(AutoConnectState fsmState, Trigger trigger) {
                LoggingHelper.e(TAG,
                        "Unknown trigger %s while in state %s", trigger.name(), fsmState.name());
                Map<String, Object> messageData = new HashMap<>();
                messageData.put("current_state", fsmState.name());
                messageData.put("unhandled_trigger", trigger.name());
                WWSignal.logEvent("auto_connect_state_unhandled", messageData);
            }
        });

        // Registered last so bus events arrive only once _state exists; greenrobot EventBus
        // delivers them to the onEvent methods below.
        _systemBus.register(this);
    }

    public static void initialize(Context context) {
        // Only the first call builds the manager, and the contexts of later calls are ignored.
        if (instance == null) {
            instance = new AutoConnectManager(context);
        }
    }

    public static AutoConnectManager getInstance() {
        return instance;
    }

    private StateMachineConfig<AutoConnectState, Trigger> configureFSM(){
        StateMachineConfig<AutoConnectState, Trigger> config = new StateMachineConfig<>();
        // Start ignores connection results, so connections made while idle do not count as
        // unhandled. In AutoSearching the foregrounding action is registered before the search
        // entry action, so the robot manager and the recent list are loaded before the first scan.
        // AutoConnectRobotNotFound re-enters AutoSearching, which reruns the entry action and
        // starts the next pass.
        _autoConnectRobotFoundTrigger =
                config.setTriggerParameters(Trigger.AutoConnectRobotFound, Robot.class);

        // start state
        config.configure(AutoConnectState.Start)
                .permit(Trigger.AppForegrounded, AutoConnectState.AutoSearching)
                .ignore(Trigger.AutoConnectSuccess)
                .ignore(Trigger.AutoConnectFailed);

        // auto search state
        config.configure(AutoConnectState.AutoSearching)
                .onEntryFrom(Trigger.AppForegrounded, onAppForegrounded)
                .onEntry(startAutoSearch)
                .permit(Trigger.Stop, AutoConnectState.Start)
                .permit(Trigger.Timeout, AutoConnectState.Start)
                .permitReentry(Trigger.AutoConnectRobotNotFound)
                .permit(Trigger.AutoConnectRobotFound, AutoConnectState.AutoConnecting)
                .permitDynamic(Trigger.AutoConnectSuccess,
                        new Func<AutoConnectState>() {
                            @Override
                            public AutoConnectState call() {
                                // Ends the current scan pass so that only one scan and callback
                                // are ever pending.
                                _scanDelayHandler.removeCallbacksAndMessages(null);
                                // A success can arrive while searching when a robot is connected
                                // some other way; the pending callback is removed first so it
                                // cannot fire a found or not-found trigger after this transition.
                                _robotManager.stopScan();
                                // Go idle once each recent type has a connected robot; otherwise
                                // keep searching for the remaining types.
                                if(autoConnectComplete()) {
                                    return AutoConnectState.Start;
                                }
                                return AutoConnectState.AutoSearching;
                            }
                        }
                );

        // auto connecting
        config.configure(AutoConnectState.AutoConnecting)
                .onEntryFrom(_autoConnectRobotFoundTrigger, startAutoConnecting, Robot.class)
                .permit(Trigger.Stop, AutoConnectState.Start)
                .permit(Trigger.AutoConnectFailed, AutoConnectState.AutoSearching)
                .permitDynamic(Trigger.AutoConnectSuccess,
                        new Func<AutoConnectState>() {
                            @Override
                            public AutoConnectState call() {
                                // Example: the recent list has two types and only one of them has
                                // a connected robot, so this is false and the machine goes back to
                                // searching.
                                if(autoConnectComplete()) {
                                    return AutoConnectState.Start;
                                }
                                return AutoConnectState.AutoSearching;
                            }
                        }
                );

        return config;
    }

    public void appForegrounded(){
        // Only Start permits this trigger, and from any other state it goes to the
        // unhandled-trigger logger.
        _state.fire(Trigger.AppForegrounded);
    }

    public AutoConnectState stop(){
        // Captured before firing, so the caller learns which state was interrupted.
        AutoConnectState state = _state.getState();
        // Removing the pending scan callback first keeps an unfinished pass from firing found or
        // not-found triggers once the machine is back in Start.
        _scanDelayHandler.removeCallbacksAndMessages(null);
        _state.fire(Trigger.Stop);
        LoggingHelper.d(TAG, "AutoConnectManager stopped in state: %s", state.name());
        return state;
    }

    public boolean isStopped() {
        return _state.isInState(AutoConnectState.Start);
    }

    private Action onAppForegrounded = new Action(){
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "App Foregrounded.");

            try {
                // If this throws on the first foregrounding, _robotManager stays null and
                // startAutoSearch then fires Stop.
                _robotManager = RobotManagerFactory.getRobotManager(_context);
                _recentRobots = SharedRobotsHelper.getSavedRobots();
                // Starts the three-minute window that startAutoSearch checks.
                _autoConnectStartMillis = System.currentTimeMillis();
            } catch (APIException apie){
                WWSignal.onError("APIException", apie.getDescription(), apie);
                LoggingHelper.logException(apie);
            }
        }
    };

    private Action startAutoSearch = new Action(){
        @Override
        public void doIt() {
            if(_robotManager == null){
                // Something has gone wrong. Abort.
                _state.fire(Trigger.Stop);
                return;
            }

            // Example: after foregrounding at 0 ms, a pass starting at 180000 ms gives 180000 >=
            // 180000 and fires Timeout, while a pass starting at 179000 ms still scans its full
            // three seconds.
            if(System.currentTimeMillis() - _autoConnectStartMillis >= kAUTO_CONNECT_TIMEOUT_MILLIS) {
                _state.fire(Trigger.Timeout);
                return;
            }

            _robotManager.startScan();

            _scanDelayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the scan period ends, the discovered robots are walked in collection
                    // order and the first eligible one is taken.
                    _robotManager.stopScan();
                    RobotImpl autoConnectRobot = null;
                    Collection<Robot> robots = _robotManager.getAllDiscoveredRobots();
                    Iterator<Robot> robotIterator = robots.iterator();
                    while(autoConnectRobot == null && robotIterator.hasNext()){
                        Robot robot = robotIterator.next();
                        // The cast needs every discovered robot to be a RobotImpl.
                        RobotImpl robotImpl = (RobotImpl)robot;
                        if(canAutoConnect(robotImpl)){
                            autoConnectRobot = robotImpl;
                        }
                    }

                    if(autoConnectRobot == null){
                        // Re-enters AutoSearching, which starts the next pass.
                        _state.fire(Trigger.AutoConnectRobotNotFound);
                    } else {
                        _state.fire(_autoConnectRobotFoundTrigger, autoConnectRobot);
                    }
                }
            }, kAUTO_SCAN_PERIOD_MILLIS);
        }
    };

    private boolean canAutoConnect(RobotImpl robot){
        // Every check must pass, and each && short-circuits, so the UpdateManager query runs only
        // for robots that passed the earlier checks.
        boolean canAuto = true;

        RobotType type = robot.getRobotType();
        // Don't connect to unrecognized robots
        List<Integer> recentRobots = _recentRobots.get(type);
        // The saved list maps each robot type to known robot IDs, so a type with no list rules out
        // every robot of that type.
        canAuto = canAuto && recentRobots != null && recentRobots.contains(robot.getRobotId());

        // Don't try to auto connect to a robot if it is connected already.
        canAuto = canAuto && !(robot.isConnected() || connectedToOne(type));

        // Don't connect to a robot that we know has out of date firmware or resources
        canAuto = canAuto && !robot.isDFU();
        canAuto = canAuto && !robot.isUnconfigured();
        // With no UpdateManager instance no robot qualifies; otherwise only a robot that needs
        // neither a firmware nor a resource update does.
        canAuto = canAuto && UpdateManager.getInstance() != null
                && UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot)
                == UpdateManager.RobotUpdateOption.UPDATE_NONE;

        return canAuto;
    }

    private boolean connectedToOne(RobotType type) {
        // True as soon as any connected robot has the given type, which limits auto connect to one
        // robot per type.
        List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(_context);
        for(Robot robot : connectedRobots) {
            if(robot.getRobotType() == type) {
                return true;
            }
        }

        return false;
    }

    private Action1<Robot> startAutoConnecting = new Action1<Robot>(){
        @Override
        public void doIt(Robot autoConnectRobot){
            // No result is returned here; the outcome arrives as a RobotConnected or
            // RobotConnectionFailed event handled below.
            autoConnectRobot.connect(_context);
        }
    };

    private boolean autoConnectComplete(){
        // True only when every type in the recent list has a connected robot, and an empty recent
        // list counts as complete at once.
        Set<RobotType> keySet = _recentRobots.keySet();
        Iterator<RobotType> iter = keySet.iterator();
        while(iter.hasNext()) {
            RobotType type = iter.next();
            if(!connectedToOne(type)){
                return false;
            }
        }

        return true;
    }

    public void onEvent(RobotConnected event) {
        // Every connection on the system bus is re-posted as RobotAutoConnect, including ones made
        // in Start, where the following success trigger is ignored.
        WWEventBus.getInstance().post(new RobotAutoConnect(event.getRobot()));
        _state.fire(Trigger.AutoConnectSuccess);
    }

    public void onEvent(RobotConnectionFailed event) {
        // From AutoConnecting this returns to AutoSearching, which starts a fresh pass.
        _state.fire(Trigger.AutoConnectFailed);
    }
}
