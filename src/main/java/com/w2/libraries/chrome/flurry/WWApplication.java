/*
 * Abstract Application base that, at startup, sets up crash dumps, a shared Picasso image loader,
 * telemetry, updates, caching, localization and, optionally, auto-connect. It then tracks started
 * activities to tell foreground from background. Robot events from the system bus, and from each
 * connected robot's internal bus, become analytics events for WWFlurry and Telemetry, all built by
 * one parameter builder. When the weakly held activity list empties, auto-connect is stopped and
 * every connected robot is disconnected. Each other lifecycle callback registered here is wrapped
 * so that it also drives that tracking.
 */
package com.w2.libraries.chrome.flurry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.renvitix.sharedService.CacheManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.RobotReceivedCrashDumps;
import com.w2.impl.engine.events.btle.RobotLowBattery;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.utils.WWSettings;
import com.w2.impl.utils.WWUtilityCore;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.logging.LoggingHelper;
import com.w2.logging.Telemetry;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class WWApplication extends Application {
    private static final String TAG = WWApplication.class.getSimpleName();
    /**
     * Null until onCreate builds it; getPicasso returns this shared instance.
     */
    private static Picasso picasso = null;
    /**
     * One random id per process, sent as manager_session in verbose robot event parameters so
     * events from the same run can be grouped.
     */
    private static final String appSessionID = UUID.randomUUID().toString();
    /**
     * Addresses already reported as ROBOT_DISCOVERED; kept for the life of this object, so each
     * robot is reported at most once per run.
     */
    private List<String> discoveredRobotsMacList = new ArrayList<String>();
    /**
     * Activities in start order, held weakly so the list does not keep them alive; the last entry
     * is treated as current and the one before it as recent, and an empty list means backgrounded.
     */
    private List<WeakReference<Activity>> runningActivities = new ArrayList<WeakReference<Activity>>();
    private static final int SAVE_ROBOTS_SECONDS_PERIOD = 5;
    private Timer saveRobotsTimer;
    private TimerTask saveRobotsTask;
    /**
     * Read in onCreate only after willCreateApplication has run, so a subclass can clear it there
     * to skip AutoConnectManager.
     */
    protected boolean startAutoConnectManagerOnCreate = true;
    /**
     * Maps each callback passed to registerActivityLifecycleCallbacks to the proxy actually
     * registered, so unregistering can find the proxy.
     */
    private Map<ActivityLifecycleCallbacks, ActivityLifecycleCallbacks> callbackProxies = new HashMap<ActivityLifecycleCallbacks, ActivityLifecycleCallbacks>();

    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable ex) {
            logException(ex);
        }
    };

    /**
     * Registered directly in onCreate and also invoked by every proxy, so its handlers can run
     * more than once for the same activity event.
     */
    private ActivityLifecycleCallbacks requiredActivityLifecycleCallback = new ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {
            // Checked before the activity is added, so this is true only when the list was empty,
            // i.e. the first start after going to the background.
            if (appIsBackgrounded()) {
                LoggingHelper.i(TAG, "app was in the background, now entering foreground");
                final AutoConnectManager acm = AutoConnectManager.getInstance();
                if (acm != null)
                    acm.appForegrounded();
            }

            // Since proxies forward to this callback too, one start can arrive several times; the
            // membership check keeps a single entry per activity.
            boolean activityInList = false;
            for (WeakReference<Activity> item : runningActivities) {
                final Activity runningActivity = item.get();
                if (runningActivity == activity) {
                    activityInList = true;
                    break;
                }
            }
            if (!activityInList)
                runningActivities.add(new WeakReference<Activity>(activity));

            WWFlurry.onStartSession(activity);
        }

        @Override public void onActivityResumed(Activity activity) {}

        @Override public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            // A stop caused by a configuration change such as rotation leaves the entry in place,
            // so the app is not treated as backgrounded while the activity is recreated.
            if (!activity.isChangingConfigurations()) {
                WeakReference<Activity> itemRemoved = null;
                for (WeakReference<Activity> item : runningActivities) {
                    final Activity runningActivity = item.get();
                    if (runningActivity == activity) {
                        itemRemoved = item;
                        break;
                    }
                }
                if (itemRemoved != null)
                    runningActivities.remove(itemRemoved);

                // Runs again on any repeated delivery of the same stop; the isStopped guard avoids
                // stopping auto-connect twice.
                if (appIsBackgrounded()) {
                    final AutoConnectManager acm = AutoConnectManager.getInstance();
                    if (acm != null) {
                        if (!acm.isStopped())
                            acm.stop();

                        // Robots are disconnected only when an AutoConnectManager instance exists.
                        for (Robot r : Helper.getAllConnectedRobotsOrEmptyList(activity)) {
                            r.disconnect();
                        }
                    }
                }
            }

            // Called for every stop, including configuration changes, unlike the list removal
            // above.
            WWFlurry.onEndSession(activity);
        }

        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {
            // An activity stopped for a configuration change keeps its entry until it is destroyed.
            WeakReference<Activity> itemRemoved = null;
            for (WeakReference<Activity> item : runningActivities) {
                if (item.get() == activity) {
                    itemRemoved = item;
                    break;
                }
            }
            if (itemRemoved != null)
                runningActivities.remove(itemRemoved);
        }
    };

    public static Picasso getPicasso() {
        return picasso;
    }

    static private String _app_version_string;
    /**
     * Cached in a static on first call, so later calls ignore their context; falls back to
     * "Unknown" if the package info lookup fails, and that value is cached too.
     */
    static public String getAppVersionString(Context context) {
        if (_app_version_string == null) {
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                _app_version_string = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                _app_version_string = "Unknown";
            }
        }

        return _app_version_string;
    }

    static private String _app_build_string;
    /**
     * Same caching as the version string, but the integer versionCode is turned into text, e.g. 42
     * becomes "42".
     */
    static public String getAppBuildString(Context context) {
        if (_app_build_string == null) {
            try {
                final PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                _app_build_string = Integer.toString(pinfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                _app_build_string = "Unknown";
            }
        }

        return _app_build_string;
    }

    public abstract void willCreateApplication();

    /**
     * willCreateApplication runs before super.onCreate and before any setup below, so subclasses
     * can adjust fields such as startAutoConnectManagerOnCreate first.
     */
    public void onCreate() {
        WWSettings.setIsCrashDumpEnabled(true);
        willCreateApplication();
        super.onCreate();

        final EventBus systemBus = EventBusFactory.getSystemBus();
        // Registration lets the onEventMainThread methods receive system bus events; greenrobot
        // EventBus delivers them on the main thread.
        systemBus.register(this);

        // A fifth of the heap limit in bytes is used as the image cache size, e.g. a 256 MB limit
        // gives about 51 MB.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 5);

        picasso = new Picasso.Builder(getApplicationContext())
                .memoryCache(new LruCache(memClass))
                .build();

        String app_id = this.getApplicationInfo().packageName.toString();
        WWUtilityCore.setAppId(app_id);

        Telemetry.init(this);

        UpdateManager.initialize(this);

        CacheManager.getInstance().init(this);
        LocaManager.init(this);
        if (startAutoConnectManagerOnCreate) {
            AutoConnectManager.initialize(this);
        } else {
            LoggingHelper.i(TAG, "Skipping ChromeAndroid's AutoConnectManager");
        }

        // Goes through the override below, which registers this callback itself rather than a
        // proxy, and adds no entry to callbackProxies.
        registerActivityLifecycleCallbacks(requiredActivityLifecycleCallback);

    }

    /**
     * Returns the activity started just before the current one, or null when fewer than two are
     * tracked or its reference has been cleared.
     */
    public Activity getRecentActivity(){
        Activity recent = null;
        if(runningActivities.size()>1){
            WeakReference<Activity> weak = runningActivities.get(runningActivities.size()-2);
            recent = weak.get();
        }
        return recent;
    }
    /**
     * Returns the most recently started tracked activity, or null if none are tracked or its
     * reference has been cleared.
     */
    private Activity getCurrentActivity(){
        Activity current = null;
        if(runningActivities.size()>0){
            WeakReference<Activity> weak = runningActivities.get(runningActivities.size()-1);
            current = weak.get();
        }
        return current;
    }
    @SuppressWarnings("unused")
    public void onEventMainThread(RobotLowBattery event) {
        LoggingHelper.i(TAG, "showing alert for low battery. %s ", event.getRobot().getName());
        String leftNameNotFormatted = getResources().getString(R.string.battery_low_title);
        // The title is formatted with the robot's name; the message and button text are formatted
        // with no arguments.
        String title = LocaManager.getInstance().formatSng(leftNameNotFormatted,event.getRobot().getName());
        String messageNotFomatted = getResources().getString(R.string.battery_low_msg);
        String message = LocaManager.getInstance().formatSng(messageNotFomatted);
        String buttonTextNotFormatted = getResources().getString(R.string.dialog_ok);
        String buttonText = LocaManager.getInstance().formatSng(buttonTextNotFormatted);
        // The dialog needs an activity context; with no tracked activity nothing is shown, and any
        // failure while showing is logged and not rethrown.
        try {
            if(getCurrentActivity()!=null) {
                new AlertDialog.Builder(getCurrentActivity())
                        .setTitle(title).setMessage(message)
                        .setNeutralButton(buttonText, null)
                        .show();
            }
        }catch(Exception ex){
            LoggingHelper.logException(ex);
        }
    }

    /**
     * LoggingHelper receives the exception with its original trace; the trace is then replaced by
     * the caller's current stack before it is reported to WWFlurry.
     */
    static public void logException(Throwable ex) {
        LoggingHelper.logException(ex);
        ex.setStackTrace(Thread.currentThread().getStackTrace());
        WWFlurry.onError(ex);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RobotConnectionFailed event) {
        // Flurry events use the short parameter set; Telemetry below gets the verbose set.
        WWFlurry.logEvent("ROBOT_CONNECTION_FAILED", generalRobotEventParams((RobotImpl)event.getRobot(), false));
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RobotConnected event) {
        WWFlurry.logEvent("ROBOT_CONNECTED", generalRobotEventParams((RobotImpl)event.getRobot(), false));
        Telemetry.logEvent("ROBOT_CONNECTED", generalRobotEventParams((RobotImpl)event.getRobot(), true));
        // Joining the robot's internal bus is what delivers RobotLowBattery and
        // RobotReceivedCrashDumps for that robot; disconnect leaves it again.
        EventBusFactoryInternal.getRobotInternalEventBus(event.getRobot().getRobotId()).register(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RobotDisconnected event) {
        WWFlurry.logEvent("ROBOT_DISCONNECTED", generalRobotEventParams((RobotImpl)event.getRobot(), false));
        Telemetry.logEvent("ROBOT_DISCONNECTED", generalRobotEventParams((RobotImpl)event.getRobot(), true));
        // Leaves the internal bus joined on connect, so no further events for this robot arrive
        // here.
        EventBusFactoryInternal.getRobotInternalEventBus(event.getRobot().getRobotId()).unregister(this);
    }


    @SuppressWarnings("unused")
    public void onEventMainThread(RobotReceivedCrashDumps event) {
        RobotImpl robot = (RobotImpl)event.getRobot();
        Map<String, String> crashData = new HashMap<String, String>();
        crashData.put("full_text", event.getCrashLogString());

        // Formatted dump entries are added over the verbose parameters, replacing any with the
        // same key; if building them fails, the crash is still logged with the general parameters
        // alone.
        Map<String, Object> crashParams = generalRobotEventParams(robot, true);
        try {
            crashParams.putAll(event.getFormattedHashMap());
        } catch (Exception ex) {
            LoggingHelper.logException(ex);
        }

        Telemetry.logCrash(crashParams);
    }


    // this is only to log discovery for flurry, once per mac address
    @SuppressWarnings("unused")
    public void onEventMainThread(RobotScannedEvent event) {
        RobotImpl robot = (RobotImpl)event.getRobot();
        String robotMac = robot.getAddress();
        if (!discoveredRobotsMacList.contains(robotMac)) {
            WWFlurry.logEvent("ROBOT_DISCOVERED", generalRobotEventParams((RobotImpl)event.getRobot(), false));
            discoveredRobotsMacList.add(robotMac);
        }
    }

    /**
     * True only when no started activity is tracked.
     */
    private boolean appIsBackgrounded() {
        return runningActivities.size() == 0;
    }

    /**
     * Builds analytics parameters for one robot; verbose adds connection state, connected robot
     * count, a fresh event id, the session id and fields parsed from the serial number.
     */
    private Map<String, Object> generalRobotEventParams(RobotImpl robot, boolean verbose) {
        final Map<String, Object> parameters = new HashMap<String, Object>();

        // rounded to nearest 0.1
        parameters.put("connection_seconds", String.format("%.1f", robot.getConnection().getBluetoothSessionSeconds()));
        parameters.put("controller_model", Build.MODEL);
        parameters.put("robot_firmware",robot.getFirmwareVersion());
        parameters.put("robot_type",robot.getRobotTypeInternal().toString());
        // The serial is added only when present; robot_lang is always added.
        if(robot.getSerialNumber()!=null)
            parameters.put("robot_serial", robot.getSerialNumber());
        parameters.put("robot_lang", robot.getRobotLocale());

        if (verbose) {
            parameters.put("robot_connection_state", robot.getConnection().getState().name());
            // Counts all robots the manager reports as connected, not only this one.
            parameters.put("robot_total_connected", String.format("%d", robot.getManager().getAllConnectedRobots().size()));

            parameters.put("event_id", UUID.randomUUID().toString());
            parameters.put("manager_session", WWApplication.appSessionID);
            if(robot.getSerialNumberHash()!=null)
                parameters.put("robot_serial_hash", robot.getSerialNumberHash());

            if(robot.getSerialNumber()!= null){
                // serial parts: major version, manufacturing date, manufacturing day count,
                // manufacturing location, manufacturing line, index in manufacturing line
                String regexSerial = "(B|Y|D)(O|A|2)(\\d\\d)(\\d\\d)(\\d\\d\\d)(\\w\\w)(\\w)(\\d\\d\\d\\d)";
                // find() matches anywhere in the serial, so extra leading or trailing characters
                // are allowed.
                final Pattern pWWSerialPattern = Pattern.compile(regexSerial);
                final Matcher pWWSerialMatcher = pWWSerialPattern.matcher(robot.getSerialNumber());
                // For example, "BO1705123AB30042" gives robot_hv 17, robot_hy 5, robot_hd 123,
                // robot_hm "AB", robot_hl "3" and robot_hn 42; the first two letters are not
                // stored, and the digit groups always parse.
                if(pWWSerialMatcher.find()){
                    parameters.put("robot_hv",Integer.parseInt(pWWSerialMatcher.group(3)));
                    parameters.put("robot_hy",Integer.parseInt(pWWSerialMatcher.group(4)));
                    parameters.put("robot_hd",Integer.parseInt(pWWSerialMatcher.group(5)));
                    parameters.put("robot_hm",pWWSerialMatcher.group(6));
                    parameters.put("robot_hl",pWWSerialMatcher.group(7));
                    parameters.put("robot_hn",Integer.parseInt(pWWSerialMatcher.group(8)));
                }else{
                    // A serial that does not fit the pattern is logged, and the verbose parameters
                    // are returned without the parsed fields.
                    LoggingHelper.e(TAG,"invalid serial number: " + robot.getSerialNumber());
                }
            }
        }

        return parameters;
    }

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        ActivityLifecycleCallbacks proxy;
        // A null callback or the required one is registered as the required callback itself, with
        // no proxy.
        if (callback == requiredActivityLifecycleCallback || callback == null) {
            proxy = requiredActivityLifecycleCallback;

        } else {
            // The proxy calls the caller's callback first and then the required tracking for every
            // lifecycle event, so activity tracking stays in step with each registered callback.
            proxy = new ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated (Activity activity, Bundle savedInstanceState) {
                    callback.onActivityCreated(activity, savedInstanceState);
                    requiredActivityLifecycleCallback.onActivityCreated(activity, savedInstanceState);
                }
                @Override public void onActivityStarted (Activity activity) {
                    callback.onActivityStarted(activity);
                    requiredActivityLifecycleCallback.onActivityStarted(activity);
                }
                @Override public void onActivityResumed (Activity activity) {
                    callback.onActivityResumed(activity);
                    requiredActivityLifecycleCallback.onActivityResumed(activity);
                }
                @Override public void onActivityPaused (Activity activity) {
                    callback.onActivityPaused(activity);
                    requiredActivityLifecycleCallback.onActivityPaused(activity);
                }
                @Override public void onActivityStopped (Activity activity) {
                    callback.onActivityStopped(activity);
                    requiredActivityLifecycleCallback.onActivityStopped(activity);
                }
                @Override public void onActivitySaveInstanceState (Activity activity, Bundle outState) {
                    callback.onActivitySaveInstanceState(activity, outState);
                    requiredActivityLifecycleCallback.onActivitySaveInstanceState(activity, outState);
                }
                @Override public void onActivityDestroyed (Activity activity) {
                    callback.onActivityDestroyed(activity);
                    requiredActivityLifecycleCallback.onActivityDestroyed(activity);
                }
            };
            // Registering the same callback again replaces its stored proxy with the new one.
            callbackProxies.put(callback, proxy);
        }
        super.registerActivityLifecycleCallbacks(proxy);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        final ActivityLifecycleCallbacks proxy = callbackProxies.remove(callback);
        // Callbacks with no stored proxy, such as the required one, are unregistered as they are.
        super.unregisterActivityLifecycleCallbacks(proxy != null ? proxy : callback);
    }


}
