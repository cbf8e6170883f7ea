/*
 * Base Application that sets up platform services when the process starts, tracks visible
 * activities to tell foreground from background, and reports robot events. onCreate turns on crash
 * dumps and then runs the subclass hook before super.onCreate. It then registers on the system
 * event bus, builds Picasso, and initializes telemetry, updates, the cache, localization and,
 * optionally, auto-connect. Finally it registers the lifecycle callback. Started or resumed
 * activities go into runningActivities, and stopped ones leave it; an empty list means background,
 * which stops auto-connect, disconnects robots and ends the session. The onEventMainThread
 * handlers turn robot events into WWSignal and Telemetry calls, using parameter maps from
 * generalRobotEventParams.
 */
package com.w2.libraries.chrome.signal;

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
import com.w2.libraries.chrome.utils.PermissionUtil;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.logging.LoggingHelper;
import com.w2.logging.Telemetry;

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

import static com.w2.libraries.chrome.signal.ChromeUsageConstants.*;

/**
 * Base application class for applications built on top of the W2 platform.
 * <p/>
 * Subclasses implement willCreateApplication(), which runs at the start of onCreate()
 * before the base services are set up.
 */
abstract public class WWApplication extends Application {
    private static final String TAG = "WWApplication";

    /**
     * Both strings are filled on first request and then shared. A failed package lookup stores
     * "Unknown", so the lookup is not retried.
     */
    private static String _app_version_string = null;
    private static String _app_build_string = null;

    /**
     * Stays null until onCreate builds it, so getPicasso returns null before then.
     */
    private static Picasso picasso;

    public static Picasso getPicasso() {
        return picasso;
    }

    /**
     * Later calls return the cached value and ignore the context. If versionName is null, nothing
     * is cached and the lookup repeats on each call.
     */
    public static String getAppVersionString(Context context) {
        if (_app_version_string == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                _app_version_string = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                _app_version_string = "Unknown";
            }
        }
        return _app_version_string;
    }

    public static String getAppBuildString(Context context) {
        if (_app_build_string == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // versionCode is an int rendered in decimal, so 42 becomes "42".
                _app_build_string = Integer.toString(pInfo.versionCode) ;
            } catch (PackageManager.NameNotFoundException e) {
                _app_build_string = "Unknown";
            }
        }
        return _app_build_string;
    }

    /**
     * Addresses already reported as discovered. The list is never cleared, so each address
     * produces one ROBOT_DISCOVERED per application instance.
     */
    private List<String> discoveredRobotsMacList = new ArrayList<String>();

    /**
     * Runs before super.onCreate and before any service is initialized. A subclass can set
     * startAutoConnectManagerOnCreate or crash-dump settings here.
     */
    public abstract void willCreateApplication();

    /**
     * Read once in onCreate, after willCreateApplication, so it must be changed in that hook to
     * have any effect.
     */
    protected boolean startAutoConnectManagerOnCreate = true;

    @Override
    public void onCreate() {
        // Set before the subclass hook runs, so the hook can still turn crash dumps off.
        WWSettings.setIsCrashDumpEnabled(true);	// turn on crash dumps everywhere as default
        willCreateApplication();
        super.onCreate();
        // Registration lets the onEventMainThread methods below receive system bus events such as
        // connect, disconnect and scan.
        EventBusFactory.getSystemBus().register(this);

        // init Picasso with a memory cache of a fifth of the maximum heap size
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 5);
        picasso = new Picasso.Builder(getApplicationContext())
                .memoryCache(new LruCache(maxMemory))
                .build();

        WWUtilityCore.setAppId(getApplicationInfo().packageName.toString());
        Telemetry.init(this);
        UpdateManager.initialize(this);
        CacheManager.getInstance().init(this);

        // init localization after cache and downloader
        LocaManager.init(this);

        if (startAutoConnectManagerOnCreate) {
            AutoConnectManager.initialize(this);
        } else {
            LoggingHelper.i(TAG, "Skipping ChromeAndroid's AutoConnectManager");
        }

        // Goes through the override below; because the argument is the required callback itself,
        // it is registered directly, without a wrapper.
        registerActivityLifecycleCallbacks(requiredActivityLifecycleCallback);
    }

    /**
     * Weak references to activities that are started and not yet stopped for real, in the order
     * added; the last entry is treated as current.
     */
    private List<WeakReference<Activity>> runningActivities = new ArrayList<>();
    private Map<Application.ActivityLifecycleCallbacks, Application.ActivityLifecycleCallbacks> callbackProxies = new HashMap<>();

    /**
     * Returns the entry before the current one. It returns null when fewer than two are tracked or
     * when that activity has been collected.
     */
    public Activity getRecentActivity() {
        if (runningActivities.size() > 1) {
            return runningActivities.get(runningActivities.size() - 2).get();
        } else {
            return null;
        }
    }

    private Activity getCurrentActivity() {
        if (runningActivities.size() > 0) {
            return runningActivities.get(runningActivities.size() - 1).get();
        }
        return null;
    }

    /**
     * Each string is localized through formatSng, with the robot name passed into the title. The
     * dialog is shown only over a tracked current activity, and any failure to show it is logged
     * instead of thrown.
     */
    public void onEventMainThread(RobotLowBattery lowBatteryEvent) {
        LoggingHelper.i(TAG, "showing alert for low battery. %s ", lowBatteryEvent.getRobot().getName());
        String title, msg, ok;

        title = getResources().getString(R.string.battery_low_title);
        title = LocaManager.getInstance().formatSng(title, lowBatteryEvent.getRobot().getName());
        msg = getResources().getString(R.string.battery_low_msg);
        msg = LocaManager.getInstance().formatSng(msg);
        ok = getResources().getString(R.string.dialog_ok);
        ok = LocaManager.getInstance().formatSng(ok);
        try {
            if (getCurrentActivity() != null) {
                new AlertDialog.Builder(getCurrentActivity())
                        .setTitle(title)
                        .setMessage(msg)
                        .setNeutralButton(ok, null).show();
            }
        } catch (Exception e) {
            LoggingHelper.logException(e);
        }
    }


    public void onEventMainThread(RobotConnectionFailed event) {
        // Assumes the robot is a RobotImpl, as every handler here does; another Robot type would
        // raise ClassCastException.
        WWSignal.logEvent(ROBOT_CONNECTION_FAILED, generalRobotEventParams((RobotImpl) event.getRobot(), false));
    }

    public void onEventMainThread(RobotConnected event) {
        WWSignal.logEvent(ROBOT_CONNECTED, generalRobotEventParams((RobotImpl) event.getRobot(), false));
        // WWSignal gets the basic map and Telemetry an extended one built separately, so each
        // Telemetry event carries its own event id.
        Telemetry.logEvent(ROBOT_CONNECTED, generalRobotEventParams((RobotImpl) event.getRobot(), true));
        // Listens on this robot's internal bus until the matching unregister on disconnect.
        EventBusFactoryInternal.getRobotInternalEventBus(((RobotConnected) event).getRobot().getRobotId()).register(this);
    }

    public void onEventMainThread(RobotDisconnected event) {
        WWSignal.logEvent(ROBOT_DISCONNECTED, generalRobotEventParams((RobotImpl) event.getRobot(), false));
        Telemetry.logEvent(ROBOT_DISCONNECTED, generalRobotEventParams((RobotImpl) event.getRobot(), true));

        // Must mirror the register done on connect, using the same robot id.
        EventBusFactoryInternal.getRobotInternalEventBus(((RobotDisconnected) event).getRobot().getRobotId()).unregister(this);
    }

    public void onEventMainThread(RobotReceivedCrashDumps event) {
        RobotImpl robot = (RobotImpl) event.getRobot();
        String crashLog = event.getCrashLogString();

        HashMap<String, Object> crashLogParameter = new HashMap<>();
        crashLogParameter.put(PARAMETER_ROBOT_CRASH_LOG, crashLog);

        // Extended robot fields come first; putAll then overwrites any key the formatted crash map
        // shares with them. If getFormattedHashMap throws, the crash is still sent with the robot
        // fields alone.
        Map<String, Object> parameter = generalRobotEventParams(robot, true);

        try {
            parameter.putAll(event.getFormattedHashMap());
        } catch (Exception e) {
            LoggingHelper.logException(e);
        }

        Telemetry.logCrash(parameter);
    }

    public void onEventMainThread(RobotScannedEvent event) {
        String MAC = ((RobotImpl) event.getRobot()).getAddress();

        // Deduplicates by address, so repeated scans of the same robot are not re-reported.
        if (!discoveredRobotsMacList.contains(MAC)) {
            Map<String, Object> parameter;
            parameter = generalRobotEventParams((RobotImpl) event.getRobot(), false);
            WWSignal.logEvent(ROBOT_DISCOVERED, parameter);
            discoveredRobotsMacList.add(MAC);
        }
    }

    /**
     * This method will report an exception
     */
    public static void logException(Throwable e) {
        // Logs locally first, then replaces the throwable's own trace with the current thread's
        // stack. WWSignal.onError therefore sees where logException was called, not where the
        // error was thrown, and the throwable passed in is altered.
        LoggingHelper.logException(e);

        // record the stack trace when error invoked
        e.setStackTrace(Thread.currentThread().getStackTrace());

        // record exception
        WWSignal.onError(e);
    }

    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            WWApplication.logException(ex);
        }
    };

    /**
     * Start/resume count as foreground and stop as background. Pause doesn't, as an activity opened
     * from another starts only after the other has paused.
     */
    private Application.ActivityLifecycleCallbacks requiredActivityLifecycleCallback = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStarted(Activity activity) {
            LoggingHelper.i(TAG, "activity started");
            onAppForegroud(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LoggingHelper.i(TAG, "activity stopped");
            onAppBackground(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LoggingHelper.i(TAG, "activity resumed");
            onAppForegroud(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LoggingHelper.i(TAG, "activity paused");
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // An activity stopped for a configuration change keeps its entry until it is destroyed.
            for (WeakReference<Activity> contender : runningActivities) {
                if (contender.get() == activity) {
                    runningActivities.remove(contender);
                    break;
                }
            }
        }
    };

    @Override
    public void registerActivityLifecycleCallbacks(final Application.ActivityLifecycleCallbacks callback) {
        // Every other callback is wrapped so the required callback runs after it. Passing null or
        // the required callback itself registers only the required one, so lifecycle tracking
        // always runs. The wrapper is kept, so unregistering the original callback removes it.
        Application.ActivityLifecycleCallbacks proxy = callback == requiredActivityLifecycleCallback ? requiredActivityLifecycleCallback : callback == null ? requiredActivityLifecycleCallback : new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                callback.onActivityCreated(activity, savedInstanceState);
                requiredActivityLifecycleCallback.onActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                callback.onActivityStarted(activity);
                requiredActivityLifecycleCallback.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                callback.onActivityResumed(activity);
                requiredActivityLifecycleCallback.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                callback.onActivityPaused(activity);
                requiredActivityLifecycleCallback.onActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                callback.onActivityStopped(activity);
                requiredActivityLifecycleCallback.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                callback.onActivitySaveInstanceState(activity, outState);
                requiredActivityLifecycleCallback.onActivitySaveInstanceState(activity, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                callback.onActivityDestroyed(activity);
                requiredActivityLifecycleCallback.onActivityDestroyed(activity);
            }
        };
        // Only wrappers are stored. A second registration of the same callback replaces its entry,
        // so unregistering the original removes only the newest wrapper.
        if (proxy != requiredActivityLifecycleCallback) {
            callbackProxies.put(callback, proxy);
        }
        super.registerActivityLifecycleCallbacks(proxy);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        // Falls back to the argument itself when no wrapper exists, which covers the required
        // callback and callbacks never registered here.
        Application.ActivityLifecycleCallbacks proxy = callbackProxies.remove(callback);
        super.unregisterActivityLifecycleCallbacks(proxy != null ? proxy : callback);
    }


    private void onAppForegroud(Activity activity) {
        // Checked before this activity is added, so it is true only on the move from zero tracked
        // activities to one.
        boolean wasInBackground = appIsBackgrounded();

        if (wasInBackground) {
            LoggingHelper.i(TAG, "app was in the background, now entering foreground");
            AutoConnectManager manager = AutoConnectManager.getInstance();
            if (manager != null) {
                manager.appForegrounded();
            }
        }

        // Both start and resume call here, so the scan keeps one entry per activity. For example,
        // start adds it and calls onStartSession, and the resume that follows finds it and does
        // nothing.
        boolean alreadyAdded = false;
        for (WeakReference<Activity> contender : runningActivities) {
            if (contender.get() == activity) {
                alreadyAdded = true;
                break;
            }
        }

        if (!alreadyAdded) {
            runningActivities.add(new WeakReference<Activity>(activity));
            WWSignal.onStartSession(activity);
        }
    }

    private void onAppBackground(Activity activity) {
        // A configuration change or an open permission dialog keeps the activity tracked, so the
        // app is not treated as backgrounded and robots stay connected.
        if (!activity.isChangingConfigurations() && !PermissionUtil.isSomePermissionDialogPresent()) {
            WeakReference<Activity> toRemove = null;
            for (WeakReference<Activity> contender : runningActivities) {
                if (contender.get() == activity) {
                    toRemove = contender;
                    break;
                }
            }
            if (toRemove != null) {
                runningActivities.remove(toRemove);
            }

            // Runs only when the last tracked activity leaves. The robot disconnects sit inside
            // the null check, so they happen only when AutoConnectManager.getInstance returns a
            // manager.
            if (appIsBackgrounded()) {
                LoggingHelper.i(TAG, "app enter backgrouding, disconnect");

                AutoConnectManager autoConnectManager = AutoConnectManager.getInstance();
                if (autoConnectManager != null) {
                    if (!autoConnectManager.isStopped()) {
                        autoConnectManager.stop();
                    }
                    for (Robot robot : Helper.getAllConnectedRobotsOrEmptyList(activity)) {
                        LoggingHelper.i(TAG, "disconnect robot: " + robot.getName());
                        robot.disconnect();
                    }
                }
                WWSignal.onEndSession(activity);
            }
        }
    }

    private boolean appIsBackgrounded() {
        return runningActivities.size() == 0;
    }

    /**
     * One id per class load, shared by every extended event map in this process.
     */
    private static final String appSessionID = UUID.randomUUID().toString();

    /**
     * Basic maps hold session seconds, phone model, firmware, type, locale and, when present, the
     * serial. Extended maps add connection state, connected count, ids and serial fields. For
     * example, serial "DA0219123XYZ0456" matches with hv 2, hy 19, hd 123, hm "XY", hl "Z" and hn
     * 456. find() also accepts the pattern inside a longer string.
     */
    private Map<String, Object> generalRobotEventParams(RobotImpl robot, boolean extended) {
        Map<String, Object> generalParameter = new HashMap<>();

        // String.format uses the default locale, so the decimal separator may be a comma on some
        // devices.
        generalParameter.put(PARAMETER_BLUETOOTH_SESSION_SECONDS, String.format("%.1f", robot.getConnection().getBluetoothSessionSeconds()));
        generalParameter.put(PARAMETER_CONTROLLER_MODEL, Build.MODEL);

        generalParameter.put(PARAMETER_ROBOT_FIRMWARE, robot.getFirmwareVersion());
        generalParameter.put(PARAMETER_ROBOT_TYPE, robot.getRobotTypeInternal().toString());

        if (robot.getSerialNumber() != null) {
            generalParameter.put(PARAMETER_ROBOT_SERIAL, robot.getSerialNumber());
        }

        generalParameter.put(LOCA_RBT_LANG, robot.getRobotLocale());

        if (extended) {
            generalParameter.put(PARAMETER_ROBOT_CONNECTION_STATE, robot.getConnection().getState().name());

            // Counts every robot the manager reports as connected, not only this one, and sends
            // the count as a decimal string.
            generalParameter.put(PARAMETER_ROBOT_TOTAL_CONNECTED, String.format("%d", robot.getManager().getAllConnectedRobots().size()));

            generalParameter.put(PARAMETER_EVENT_ID, UUID.randomUUID().toString());
            generalParameter.put(PARAMETER_MANAGER_SESSION, appSessionID);

            if (robot.getSerialNumberHash() != null) {
                generalParameter.put(PARAMETER_ROBOT_SERIAL_HASH, robot.getSerialNumberHash());
            }

            if (robot.getSerialNumber() != null) {
                String serialNumber = robot.getSerialNumber();
                Pattern p = Pattern.compile("(B|Y|D)(O|A|2)(\\d\\d)(\\d\\d)(\\d\\d\\d)(\\w\\w)(\\w)(\\d\\d\\d\\d)");
                Matcher m = p.matcher(serialNumber);

                if (m.find()) {
                    generalParameter.put(PARAMETER_ROBOT_HWVER, Integer.parseInt(m.group(3)));
                    generalParameter.put(PARAMETER_ROBOT_HWYEAR, Integer.parseInt(m.group(4)));
                    generalParameter.put(PARAMETER_ROBOT_HWDAY, Integer.parseInt(m.group(5)));
                    generalParameter.put(PARAMETER_ROBOT_HWMAN, m.group(6));
                    generalParameter.put(PARAMETER_ROBOT_HWLINE, m.group(7));
                    generalParameter.put(PARAMETER_ROBOT_HWNUM, Integer.parseInt(m.group(8)));
                } else {
                    LoggingHelper.e(TAG, "invalid serial number: " + robot.getSerialNumber());
                }
            }
        }

        return generalParameter;
    }

    private Timer saveRobotsTimer;
    private TimerTask saveRobotsTask;
    private final static int SAVE_ROBOTS_SECONDS_PERIOD = 5;
}
