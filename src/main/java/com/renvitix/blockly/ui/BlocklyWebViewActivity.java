/*
 * Hosts the block editor page in a WebView and connects it to the app and the robots. onCreate
 * loads the page from the app's assets, exposes four Java objects to its JavaScript under fixed
 * names, starts watching the soft keyboard, schedules a daily repeating alarm to
 * ChallengeUpdateBroadcastReceiver and asks the file manager for LOCALIZATION files. Robot
 * connection, dialog and chrome events from two buses are passed on to the page through the
 * Blockly interface. That interface also opens and closes the robot dialog through the
 * ChromeInterface methods here. Notification params reach the page once it has loaded, or at once
 * when a new intent arrives.
 */
package com.renvitix.blockly.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvitix.blockly.BlocklyToggleButtonJsInterface;
import com.renvitix.blockly.BlocklyWebViewInterface;
import com.renvitix.blockly.R;
import com.renvitix.blockly.utils.BlocklyFileManager;
import com.renvitix.blockly.utils.BlocklyProfileManager;
import com.renvitix.blockly.utils.BlocklyUserPreferences;
import com.renvitix.blockly.utils.ChallengeUpdateBroadcastReceiver;
import com.renvitix.blockly.utils.LocalNotificationAlarm;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.ChromeClosed;
import com.w2.libraries.chrome.events.ChromeOpened;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.utils.Helper;

/**
 * The main screen: the block editor page in a WebView, with the robot toggle bar above it. The
 * page reaches the app through the JavaScript interfaces registered here.
 */
public class BlocklyWebViewActivity extends FragmentActivity implements ChromeInterface {

    public static final String PAGE_URL = "file:///android_asset/js/index.html";
    /**
     * Each JS_ name is the global object that the page's JavaScript uses to reach the Java object
     * registered under it in onCreate, so a rename here has to be matched in the page.
     */
    public static final String JS_BLOCKLY = "AndroidBlockly";
    public static final String JS_FILES = "AndroidFileManager";
    public static final String JS_PROFILES = "AndroidProfileManager";
    public static final String JS_TOGGLE_BUTTON = "AndroidToggleButton";
    /** The discovery dialog's fragment tag. */
    private static final String DISCOVERY_DIALOG_TAG = "RobotManagementToggleFragment";

    private WebView webView;
    /**
     * Created in onCreate; the lifecycle and bus handlers below all use it, so none of them may
     * run before onCreate.
     */
    private BlocklyWebViewInterface blocklyInterface;
    /**
     * Last keyboard state seen by the layout listener, so the page hears only of changes and not
     * of every layout pass.
     */
    private boolean keyboardShown;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockly_web_view);
        webView = (WebView) findViewById(R.id.blockly_web_view);
        // JavaScript must be enabled for the registered interfaces to be callable; DOM storage
        // gives the page localStorage and sessionStorage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Must run before anything calls BlocklyUserPreferences.getInstance(), which returns null
        // until then.
        BlocklyUserPreferences.initWithContext(this);
        BlocklyFileManager fileManager = BlocklyFileManager.getInstance(this, webView);
        blocklyInterface = new BlocklyWebViewInterface(webView, this);
        // Lets the page's bridge open and close the robot dialog through openChrome and
        // closeChrome below.
        blocklyInterface.setChromeInterface(this);

        // Interfaces are added before loadUrl so that they already exist when the page's scripts
        // first run.
        webView.addJavascriptInterface(blocklyInterface, JS_BLOCKLY);
        webView.addJavascriptInterface(fileManager, JS_FILES);
        webView.addJavascriptInterface(BlocklyProfileManager.getInstance(), JS_PROFILES);
        webView.addJavascriptInterface(new BlocklyToggleButtonJsInterface(this, webView), JS_TOGGLE_BUTTON);
        // A notification that started the app waits for the page that takes it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // getIntent() still returns the launching intent, because onNewIntent does not
                // replace it. This runs after every page load, so a reload sends those params
                // again.
                handleNotification(getIntent());
            }
        });
        webView.loadUrl(PAGE_URL);

        watchKeyboard();
        scheduleChallengeUpdates();
        fileManager.fetchFilesFromServer(BlocklyFileManager.BlocklyFileType.LOCALIZATION);

        // Registering with both buses here and unregistering in onDestroy keeps the handlers live
        // for the activity's whole life, including while it is paused.
        EventBusFactory.getSystemBus().register(this);
        WWEventBus.getInstance().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is reused, the page is already loaded, so the params go to it straight
        // away instead of waiting for onPageFinished.
        handleNotification(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, not only at launch.
        blocklyInterface.sendApplicationOpened();
    }

    @Override
    protected void onPause() {
        // Saved before super.onPause, so the program is stored each time the screen leaves the
        // foreground.
        blocklyInterface.saveProgram();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBusFactory.getSystemBus().unregister(this);
        WWEventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void openChrome() {
        // Posted to the UI thread so that the dialog can be shown from whatever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(BlocklyWebViewActivity.this);
            }
        });
    }

    @Override
    public void closeChrome() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks the dialog up by its tag; when no fragment carries the tag, the lookup
                // gives null and nothing is dismissed.
                DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DISCOVERY_DIALOG_TAG);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Connecting, disconnecting and closing the dialog all resend the whole list of connected
     * robots rather than just the change.
     */
    public void onEventMainThread(RobotConnected event) {
        updateRobotList();
    }

    public void onEventMainThread(RobotDisconnected event) {
        updateRobotList();
    }

    public void onEventMainThread(EventDialogClosed event) {
        updateRobotList();
    }

    /**
     * Keeps the Blockly interface's record of whether the robot dialog is open in step with the
     * chrome events.
     */
    public void onEventMainThread(ChromeOpened event) {
        blocklyInterface.setIsChromeOpen(true);
    }

    public void onEventMainThread(ChromeClosed event) {
        blocklyInterface.setIsChromeOpen(false);
    }

    private void updateRobotList() {
        blocklyInterface.updateRobotList(Helper.getAllConnectedRobotsOrEmptyList(this));
    }

    /** A tapped local notification hands its params to the page. */
    private void handleNotification(Intent intent) {
        String params = intent.getStringExtra(LocalNotificationAlarm.EXTRA_PARAMS);
        // Intents without the params extra, such as a plain launch, send nothing to the page.
        if (params != null) {
            blocklyInterface.localNotificationScheduled(params);
        }
    }

    /** Looks for new challenges once a day. */
    private void scheduleChallengeUpdates() {
        // Request code 0 and the same intent each time make every onCreate produce a matching
        // PendingIntent, so AlarmManager replaces the earlier repeating alarm instead of adding a
        // second one.
        PendingIntent update = PendingIntent.getBroadcast(this, 0, new Intent(this, ChallengeUpdateBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first run comes one hour from now, then about once a day. RTC does not wake a
        // sleeping device, and inexact timing lets the system batch the alarm.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_DAY, update);
    }

    /** Tells the page when the soft keyboard covers part of the screen, and when it goes. */
    private void watchKeyboard() {
        final View root = webView.getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Height of the root that the window does not show. For example, a root of 1920 px
                // with a visible bottom of 1100 gives 820.
                int covered = root.getHeight() - visible.bottom;
                // A gap above a quarter of the root counts as a keyboard: 820 > 1920 / 4 = 480, so
                // shown is true.
                boolean shown = covered > root.getHeight() / 4;
                // Only a change of state reaches the page; keyboardShown is updated after the
                // check so that the next pass compares against this one.
                if (shown && !keyboardShown) {
                    blocklyInterface.onKeyboardShow(covered);
                } else if (!shown && keyboardShown) {
                    blocklyInterface.onKeyboardHide();
                }
                keyboardShown = shown;
            }
        });
    }
}
