/*
 * Runs a full-screen dialog for finding, connecting and disconnecting robots, driven by a
 * stateless4j state machine held in _state. Lifecycle callbacks, item taps, system bus events, a
 * Bluetooth broadcast receiver and Handler timers each become triggers fired on _state, and the
 * entry and exit actions set up in configureFSM update the views and call the robot manager. A
 * typical path is ChromeOpened to Searching (scan plus a 5 s search timer), then Selection or
 * NoRobotsFound, then Connecting (8 s timeout with retries), then Connected, and finally Start,
 * whose entry action dismisses the dialog. Fields such as _robotManager, _robotToViewMap,
 * _disconnectConfirmRobot and the retry and reset counters carry data between actions. View fields
 * are looked up only in initialize, which onStart runs, so any action that touches them needs
 * onStart to have run first.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func2;
import com.github.oxo42.stateless4j.transitions.Transition;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.AndroidDeviceSupport;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.errorhandling.BluetoothGattAPIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectState;
import com.w2.libraries.chrome.utils.sharedRobots.SharedRobotsHelper;
import com.w2.libraries.chrome.views.RobotManagementItemView;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RobotManagementViewDialogFragment extends ChromeBaseDialogFragment
{
    protected final static String TAG = "RobotManagementViewDialogFragment";

    /**
     * Wait after showing the firmware-update or customization screen before firing
     * ConnectedDelayComplete, which moves Connected to Start and so dismisses this dialog.
     */
    private static final int kDELAY_SHOW_DIALOG_MS = 1000;  // 1 second
    /**
     * When this runs out, the callback posted by startConnecting decides whether the connection
     * worked. A robot that connects after 2 s is still only reported as connected at the 8 s mark.
     */
    private static final int kCONNECTION_TIMEOUT_MS  = 8000; // 8 seconds
    /**
     * Disconnect timeout of 4250 ms. If the state is still Disconnecting when it runs out,
     * DisconnectTimeout is fired and the dialog goes back to Searching without waiting for a
     * RobotDisconnected event.
     */
    private static final int kDISCONNECTION_TIMEOUT_MS  = 2750 + 1500; // 4.25 seconds
    /**
     * Delay in handleConnectionComplete between showing the connected item and leaving Connected.
     * It is shorter than kDELAY_SHOW_DIALOG_MS because no other dialog is opened on this path.
     */
    private static final int kDELAY_CONNECT_MS  = 500;    // 0.5 second
    /**
     * Gap between sending the disconnect sound and calling disconnect(), so the sound command set
     * goes out before the link is closed.
     */
    private static final int kDELAY_DISCONNECT_MS  = 250; // 0.25 second

    /**
     * Volume and per-type sound names for the disconnect sound in startDisconnecting. DOT robots
     * get the first name; every other type gets the second.
     */
    private static final double kSOUND_VOLUME = 0.8d;
    private static final String kSOUND_DISCONNECTED_DOT = "TOODLES";
    private static final String kSOUND_DISCONNECTED_DASH = "BO_V7_VARI";

    /**
     * Cap on reconnect attempts made by connectingFailed. Once _connectionRetries reaches it,
     * further failures are only logged, and the timeout callback reports RetriesExceeded unless an
     * earlier check in its chain matches first.
     */
    private static final int kMAX_CONN_RETRIES = 5;
    /**
     * robotConnectionFailed switches from the Bluetooth restart dialog to the device restart
     * dialog only when bluetoothResets is strictly greater than this. With 3, the switch happens
     * once the counter has reached 4.
     */
    private static final int kMAX_BT_RESETS = 3;
    private static final int kSEARCH_TIMEOUT_MS = 5000; // 5 seconds

    /**
     * Pairs of view id and drawable id given to WWUtil.applyImages in onConfigureView. Both panel
     * edges use the same right-edge drawable.
     */
    private static final int[][] kImgIdTpls = new int[][] {
        {R.id.chrome_selection_panel_right_edge, R.drawable.chrome_selection_panel_right_edge},
        {R.id.chrome_selection_panel_left_edge, R.drawable.chrome_selection_panel_right_edge},
        {R.id.chrome_refresh, R.drawable.chrome_selection_refresh},
        {R.id.dialogfragment_rm_close, R.drawable.chrome_overall_button_dismiss},
        {R.id.norobots_image, R.drawable.chrome_selection_panel_no_robots},
    };

    /**
     * Set by showRobotDiscoveryDialog and cleared by dismiss and onDestroy. While it is non-null,
     * further show requests do nothing.
     */
    private static RobotManagementViewDialogFragment mInstance = null;

    /**
     * Events that move the state machine. Those that carry an argument are fired through the
     * TriggerWithParameters1 fields below, not by the plain enum value.
     */
    enum Trigger {
        RobotsFound,
        RobotsNotFound,
        RobotSelected,
        Refresh,
        RobotConnected,
        RobotConnectionFailed,
        RobotConnectingComplete,
        RobotConnectingAttemptsFailed,
        ConnectedDelayComplete,
        ErrorDialogAcknowledged,
        ErrorDialogDismissed,
        BluetoothIsOff,
        BluetoothTurnedOff,
        BluetoothTurnedOn,
        DisconnectTimeout,
        RobotDisconnected,
        ChromeOpened,
        ChromeClosed,
        RestartBluetooth,
    }

    /**
     * Starts in Start, and stateless4j does not run Start's entry action for the initial state, so
     * the dialog is not dismissed on creation. Every state change in this class goes through this
     * machine.
     */
    private StateMachine<RobotManagementState, Trigger> _state = null;

    /**
     * Null until onStart or bluetoothTurnedOn obtains it from RobotManagerFactory. onStart uses
     * null as its test for first-time setup, and several actions check it before scanning.
     */
    private RobotManagerImpl _robotManager;
    /**
     * Robot to item-view map for the list currently shown. showDiscoveredRobots rebuilds it,
     * connectingFailed looks retry targets up in it, and showDisconnectConfirmation walks it.
     * Lookups depend on Robot's equals and hashCode.
     */
    private Map<Robot, RobotManagementItemView> _robotToViewMap = new HashMap<>();

    private EventBus _systemBus;

    private TextView _dialogMessage;

    private RelativeLayout _emptyView;
    private RelativeLayout _robotFoundView;
    private HorizontalScrollView _horizontalScroll;
    private FrameLayout _refreshRobotsButtonFrame;
    private ImageView _closeFragmentDialog;
    private ImageView _spinnerFrame;
    /**
     * Search timer handler, reused across searches. The callback field holds only the most
     * recently posted runnable, which onDetach removes.
     */
    private Handler _searchTimer;
    private Runnable _robotSearchTimerCallback;
    /**
     * Main-looper handler and runnable for the connection timeout, replaced on each
     * startConnecting.
     */
    private Handler _connectingTimeHandler;
    private Runnable _connectingTimeoutCallback;
    /**
     * Main-looper handler and runnable for the disconnect timeout, replaced on each
     * startDisconnecting.
     */
    private Handler _disconnectingTimeHandler;
    private Runnable _disconnectingTimeoutCallback;
    /**
     * Robot chosen by the first tap in Selection. The second tap is compared with it by robot id,
     * and showDisconnectConfirmation needs it set before it runs.
     */
    private Robot _disconnectConfirmRobot;
    /**
     * Reconnect attempts for the current connection. It is reset to 0 in startConnecting and
     * increased only in connectingFailed.
     */
    private int _connectionRetries = 0;
    /**
     * Becomes true once any failure cause in the current attempt is a BluetoothGattAPIException,
     * and stays true until the next startConnecting. The timeout callback then reports a Bluetooth
     * failure.
     */
    private boolean _receivedBluetoothException = false;
    /**
     * The Bluetooth-off prompt, created in showBluetoothOffError and dismissed in
     * bluetoothTurnedOn when BluetoothOff is left.
     */
    private AlertDialog _btleEnableDialog;
    /**
     * Progress dialog shown while the adapter is cycled. hideBluetoothRestartingDialog closes it
     * when BluetoothTurnedOn arrives.
     */
    private AlertDialog _restartingBluetoothDilaog;
    private View _rootView;
    /**
     * Counts restarts that end with BluetoothTurnedOn while leaving FailedConnection or
     * NoRobotsFound. It is only increased, in handleBluetoothRestarted, and robotConnectionFailed
     * reads it to choose between the two restart dialogs.
     */
    private int bluetoothResets = 0;

    /**
     * Typed trigger handles returned by setTriggerParameters in configureFSM. They must be used
     * with fire and onEntryFrom for the argument to reach the entry action.
     */
    private TriggerWithParameters1<List, RobotManagementState, Trigger> _robotsFoundTrigger;
    private TriggerWithParameters1<RobotManagementItemView, RobotManagementState, Trigger> _robotSelectedTrigger;
    private TriggerWithParameters1<RobotConnected, RobotManagementState, Trigger> _robotConnectedTrigger;
    private TriggerWithParameters1<RobotConnectionFailed, RobotManagementState, Trigger> _robotConnectionFailedTrigger;
    private TriggerWithParameters1<RobotDisconnected, RobotManagementState, Trigger> _robotDisconnectedTrigger;
    private TriggerWithParameters1<RobotManagementItemView, RobotManagementState, Trigger> _robotConnectingCompleteTrigger;
    private TriggerWithParameters1<ConnectionFailure, RobotManagementState, Trigger> _robotConnectingAttemptsFailedTrigger;

    /**
     * Creates a new {@link RobotManagementViewDialogFragment}.
     */
    public RobotManagementViewDialogFragment() {
        super();
        // Instance field initializers have already run after super(), so every Action field passed
        // to the configuration is non-null here. configureFSM also assigns the trigger handle
        // fields used later by fire calls.
        StateMachineConfig<RobotManagementState, Trigger> fsmConfig = configureFSM();
        _state = new StateMachine<>(RobotManagementState.Start, fsmConfig);
        // Replaces the library's default unhandled-trigger handling: a trigger not configured for
        // the current state is logged and reported through WWSignal, and the state is left
        // unchanged. Many external events, such as Bluetooth broadcasts or bus events in states
        // that don't list them, end up here.
        _state.onUnhandledTrigger(new Action2<RobotManagementState, Trigger>() {
            public void doIt(RobotManagementState state, Trigger trigger) {
                LoggingHelper.e(TAG,
                                "Unknown trigger %s while in state %s",
                                trigger.name(),
                                state.name());
                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("current_state", state.name());
                eventMap.put("unhandled_trigger", trigger.name());
                WWSignal.logEvent("robot_management_view_state_unhandled", eventMap);
            }
        });
    }

    /** Confgiure the state machine.
     * @return StateMachineConfig instance.
     */
    private StateMachineConfig<RobotManagementState, Trigger> configureFSM() {
        StateMachineConfig<RobotManagementState, Trigger> fsmConfig = new StateMachineConfig<>();

        // Registers the parameter type for each argument-carrying trigger. Passing these handles,
        // not plain Trigger values, to fire is what lets onEntryFrom hand the argument to its
        // action.
        _robotsFoundTrigger = fsmConfig.setTriggerParameters(Trigger.RobotsFound, List.class);
        _robotSelectedTrigger = fsmConfig.setTriggerParameters(Trigger.RobotSelected, RobotManagementItemView.class);
        _robotConnectedTrigger = fsmConfig.setTriggerParameters(Trigger.RobotConnected, RobotConnected.class);
        _robotConnectionFailedTrigger = fsmConfig.setTriggerParameters(Trigger.RobotConnectionFailed, RobotConnectionFailed.class);
        _robotDisconnectedTrigger = fsmConfig.setTriggerParameters(Trigger.RobotDisconnected, RobotDisconnected.class);
        _robotConnectingCompleteTrigger = fsmConfig.setTriggerParameters(Trigger.RobotConnectingComplete, RobotManagementItemView.class);
        _robotConnectingAttemptsFailedTrigger = fsmConfig.setTriggerParameters(Trigger.RobotConnectingAttemptsFailed, ConnectionFailure.class);

        // Start's entry action dismisses the dialog. Reentry on ChromeClosed runs it again, so a
        // ChromeClosed fired while still in Start, for example from onStart's error path, still
        // closes the dialog.
        fsmConfig.configure(RobotManagementState.Start)
            .onEntry(closeChrome)
            .permitReentry(Trigger.ChromeClosed)
            .permit(Trigger.ChromeOpened, RobotManagementState.Searching)
            .permit(Trigger.BluetoothIsOff, RobotManagementState.BluetoothOff);

        // BluetoothOff shows the enable prompt. Its exit action, bluetoothTurnedOn, runs for both
        // ways out: BluetoothTurnedOn goes on to Searching, and a cancelled prompt goes to
        // NoRobotsFound.
        fsmConfig.configure(RobotManagementState.BluetoothOff)
            .onEntry(showBluetoothOffError)
            .permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching)
            .permit(Trigger.ErrorDialogDismissed, RobotManagementState.NoRobotsFound)
            .onExit(bluetoothTurnedOn);

        // Reentry on RobotConnectionFailed or RobotDisconnected runs the exit action and then the
        // entry action, so the scan, spinner and search timer restart. Every way out of Searching
        // stops the scan and hides the spinner.
        fsmConfig.configure(RobotManagementState.Searching)
            .onEntry(startLookingForRobots)
            .permitReentry(Trigger.RobotConnectionFailed)
            .permitReentry(Trigger.RobotDisconnected)
            .permit(Trigger.RobotConnected, RobotManagementState.Connected)
            .permit(Trigger.RobotsFound, RobotManagementState.Selection)
            .permit(Trigger.RobotsNotFound, RobotManagementState.NoRobotsFound)
            .permit(Trigger.BluetoothIsOff, RobotManagementState.BluetoothOff)
            .permit(Trigger.ChromeClosed, RobotManagementState.Start)
            .onExit(stopLookingForRobots);

        // On entry showSelection runs first, and showDiscoveredRobots runs after it only when the
        // entry came from RobotsFound with a robot list. Entries from ConfirmDisconnect or
        // ErrorDialogDismissed keep the existing list. If showSelection fires ChromeClosed during
        // FTUE, the machine is already in Start when showDiscoveredRobots runs, and that case is
        // only logged there.
        fsmConfig.configure(RobotManagementState.Selection)
            .onEntry(showSelection)
            .onEntryFrom(_robotsFoundTrigger, showDiscoveredRobots, List.class)
            .ignore(Trigger.RobotsFound)
            .ignore(Trigger.RobotDisconnected)
            .permit(Trigger.RobotConnected, RobotManagementState.Connected)
            .permit(Trigger.ChromeClosed, RobotManagementState.Start)
            .permit(Trigger.Refresh, RobotManagementState.Searching)
            .permitDynamic(_robotSelectedTrigger,
                           new Func2<RobotManagementItemView, RobotManagementState>() {
                               @Override
                               public RobotManagementState call(RobotManagementItemView item) {
                                   if (item.getRobot().isConnected()) {
                                       return RobotManagementState.ConfirmDisconnect;
                                   }
                                   else return RobotManagementState.Connecting;
                               }
                           });

        // The outcome is decided only by the timeout callback in startConnecting, which fires
        // RobotConnectingComplete or RobotConnectingAttemptsFailed. Until then, RobotConnected
        // events are ignored, and each RobotConnectionFailed event reenters the state so that
        // connectingFailed can retry.
        fsmConfig.configure(RobotManagementState.Connecting)
            .onEntryFrom(_robotSelectedTrigger, startConnecting, RobotManagementItemView.class)
            .onEntryFrom(_robotConnectionFailedTrigger, connectingFailed, RobotConnectionFailed.class)
            .ignore(Trigger.RobotConnected)
            .ignore(Trigger.RobotsFound)
            .permitReentry(Trigger.RobotConnectionFailed)
            .permit(Trigger.RobotConnectingComplete, RobotManagementState.Connected)
            .permit(Trigger.RobotConnectingAttemptsFailed, RobotManagementState.FailedConnection);

        // Reached either from the timeout callback with the tapped item (robotConnected) or from a
        // RobotConnected bus event while searching or selecting (robotAutoConnected). The only way
        // out is ConnectedDelayComplete to Start, which dismisses the dialog.
        fsmConfig.configure(RobotManagementState.Connected)
            .ignore(Trigger.RobotConnected)
            .ignore(Trigger.RobotsFound)
            .onEntryFrom(_robotConnectingCompleteTrigger, robotConnected, RobotManagementItemView.class)
            .onEntryFrom(_robotConnectedTrigger, robotAutoConnected, RobotConnected.class)
            .permit(Trigger.ConnectedDelayComplete, RobotManagementState.Start);

        // A BluetoothTurnedOff broadcast during a restart reenters this state and runs
        // restartBluetooth, turning the adapter back on. The exit action counts the restart only
        // when the state is left through BluetoothTurnedOn.
        fsmConfig.configure(RobotManagementState.FailedConnection)
            .onEntryFrom(_robotConnectingAttemptsFailedTrigger, robotConnectionFailed, ConnectionFailure.class)
            .onEntryFrom(Trigger.BluetoothTurnedOff, restartBluetooth)
            .ignore(Trigger.RobotDisconnected)      // ignore these when showing error message
            .permitReentry(Trigger.BluetoothTurnedOff)
            .permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching)
            .permit(Trigger.ErrorDialogAcknowledged, RobotManagementState.Searching)
            .permit(Trigger.Refresh, RobotManagementState.Searching)
            .permit(Trigger.ErrorDialogDismissed, RobotManagementState.Selection)
            .onExit(handleBluetoothRestarted);

        // The first tap stores the robot and shows the confirmation UI. A second tap decides: the
        // same robot id goes to Disconnecting, while any other robot clears the confirmation and
        // returns to Selection.
        fsmConfig.configure(RobotManagementState.ConfirmDisconnect)
            .onEntryFrom(_robotSelectedTrigger, confirmDisconnect, RobotManagementItemView.class)
            .permit(Trigger.ChromeClosed, RobotManagementState.Start)
            .permitDynamic(_robotSelectedTrigger, new Func2<RobotManagementItemView, RobotManagementState>() {
                @Override
                public RobotManagementState call(RobotManagementItemView item) {
                    // Assumes _disconnectConfirmRobot was set by confirmDisconnect, which runs on
                    // entry to this state before any second tap can arrive.
                    if (item.getRobot().getRobotId() == _disconnectConfirmRobot.getRobotId()) {
                        return RobotManagementState.Disconnecting;
                    } else {
                        // exit the confirm state by resetting the UI
                        showDisconnectConfirmation(false);
                        return RobotManagementState.Selection;
                    }
                }
            });

        // Further taps are ignored while the disconnect runs. Whichever comes first, the bus event
        // or the timeout, sends the dialog back to Searching.
        fsmConfig.configure(RobotManagementState.Disconnecting)
            .onEntryFrom(_robotSelectedTrigger, startDisconnecting, RobotManagementItemView.class)
            .ignore(Trigger.RobotSelected)
            .permit(Trigger.DisconnectTimeout, RobotManagementState.Searching)
            .permit(Trigger.RobotDisconnected, RobotManagementState.Searching);

        // Same Bluetooth restart handling as FailedConnection: turning off reenters and re-enables
        // the adapter, and turning on goes to Searching and is counted on exit. Both
        // RobotsNotFound and ErrorDialogDismissed entries draw the empty-list UI.
        fsmConfig.configure(RobotManagementState.NoRobotsFound)
            .onEntryFrom(Trigger.BluetoothTurnedOff, restartBluetooth)
            .onEntryFrom(Trigger.RobotsNotFound, showNoRobotsFoundUI)
            .onEntryFrom(Trigger.ErrorDialogDismissed, showNoRobotsFoundUI)
            .permitReentry(Trigger.BluetoothTurnedOff)
            .permit(Trigger.Refresh, RobotManagementState.Searching)
            .permit(Trigger.ChromeClosed, RobotManagementState.Start)
            .permit(Trigger.BluetoothTurnedOn, RobotManagementState.Searching)
            .onExit(handleBluetoothRestarted);

        return fsmConfig;
    }

    /**
     * Reason carried by RobotConnectingAttemptsFailed. robotConnectionFailed maps Timeout,
     * RetriesExceeded and Bluetooth to restart dialogs, MaxConnectedRobots to a toast, and
     * NotAvailable to a refresh.
     */
    enum ConnectionFailure {
        Bluetooth,
        MaxConnectedRobots,
        RetriesExceeded,
        NotAvailable,
        Timeout,
    }

    /**
     * Entry action of BluetoothOff. Cancelling the prompt fires ErrorDialogDismissed, and the
     * receiver is registered before the dialog shows so that a STATE_ON broadcast can fire
     * BluetoothTurnedOn.
     */
    Action showBluetoothOffError = new Action() {
        public void doIt() {
            final Activity activity = getActivity();

            // build the new dialog and show it
            AlertDialog.Builder btleBuilder = new AlertDialog.Builder(activity);
            btleBuilder.setTitle(LocaManager.getInstance().formatSng(
                    getActivity(), R.string.error_bluetooth_is_off));
            btleBuilder.setMessage(LocaManager.getInstance().formatSng(getActivity(),
                    R.string.error_bluetooth_turn_on));
            btleBuilder.setPositiveButton(LocaManager.getInstance().formatSng(getActivity(),
                            R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            _btleEnableDialog = btleBuilder.create();
            // The positive button's listener is replaced once the dialog is shown. Pressing OK
            // then enables the adapter without closing the dialog itself; bluetoothTurnedOn
            // dismisses it later.
            _btleEnableDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    _btleEnableDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (_robotManager != null) {
                                        LoggingHelper.d(TAG, "Clearing manager's robot list");
                                        // Empties the manager's robot lists before the adapter is
                                        // switched back on.
                                        _robotManager.clearRobotLists();
                                    }
                                    BluetoothManager manager = (BluetoothManager)activity.getSystemService(Context.BLUETOOTH_SERVICE);
                                    BluetoothAdapter btAdapter = manager.getAdapter();
                                    btAdapter.enable();
                                }
                            }
                    );
                }
            });
            _btleEnableDialog.setOnCancelListener(_errorCancelDismissListener);
            listenToBluetoothStateChange(true);
            _btleEnableDialog.show();
        }
    };

    /**
     * Exit action of BluetoothOff. It obtains the manager if onStart failed to because Bluetooth
     * was off, then closes the prompt and stops listening for adapter changes. Any exception skips
     * the remaining steps and is only logged.
     */
    Action bluetoothTurnedOn = new Action() {
        @Override
        public void doIt() {
            try {
                if (_robotManager == null) {
                    _robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity());
                }

                _btleEnableDialog.dismiss();
                listenToBluetoothStateChange(false);
            } catch (Exception e) {
                LoggingHelper.w(TAG, "still cannot instantiate manager even though bluetooth is now enabled!");
            }
        }
    };

    /**
     * Entry action of Start; dismiss also stops scanning and clears mInstance.
     */
    Action closeChrome = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "closeChrome");
            dismiss();
        }
    };

    /**
     * Entry action of Searching. It needs both a manager and an enabled default adapter; otherwise
     * it fires BluetoothIsOff from inside this entry, which moves on to BluetoothOff and runs
     * Searching's exit action.
     */
    Action startLookingForRobots = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "startLookingForRobots");

            if (_robotManager != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                LoggingHelper.d(TAG, "WaitSpinner: show");
                _horizontalScroll.setVisibility(View.GONE);
                _refreshRobotsButtonFrame.setVisibility(View.GONE);
                _emptyView.setVisibility(View.GONE);

                setDialogText(R.string.rm_view_dialog_message_findingrobots);
                _spinnerFrame.setVisibility(View.VISIBLE);
                setSpinnerAnimation();
                boolean isFirstTimeUserExperience = WWConfiguration.getInstance().getFirstTimeUserExperience();
                showDialogCloseButton(!isFirstTimeUserExperience);
                // When handleAutoConnecting reports an auto-connect in progress, no scan is
                // started. The search timer is still started, so handleSearchComplete runs 5 s
                // later either way.
                if (!handleAutoConnecting()) {
                    _robotManager.startScan();
                }
                startSearchTimer();
            } else {
                _state.fire(Trigger.BluetoothIsOff);
            }
        }
    };

    /**
     * Exit action of Searching, also run between exit and entry on reentry. The null checks cover
     * exits that happen before the manager or views exist.
     */
    Action stopLookingForRobots = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "stopLookingForRobots");

            if (_robotManager != null) {
                _robotManager.stopScan();
            }

            if (_spinnerFrame != null) {
                _spinnerFrame.clearAnimation();
                _spinnerFrame.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Entry action of NoRobotsFound. The message is parsed as HTML and given LinkMovementMethod so
     * links in it can be tapped. Each entry sets the button listeners again, replacing the
     * previous ones.
     */
    Action showNoRobotsFoundUI = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "showNoRobotsFoundUI");
            final TextView noRobotsTextView = (TextView) _rootView.findViewById(R.id.norobots_text);

            Helper.setTypeFace("fonts/bariol_regular.ttf", noRobotsTextView, getActivity());
            String m = LocaManager.getInstance().formatSng(getActivity(), R.string.rm_view_dialog_message_turnonrobot);
            noRobotsTextView.setText(Html.fromHtml(m));
            noRobotsTextView.setMovementMethod(LinkMovementMethod.getInstance());

            _robotFoundView.setVisibility(View.GONE);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);
            _emptyView.setVisibility(View.VISIBLE);

            boolean isFirstTimeUserExperience = WWConfiguration.getInstance().getFirstTimeUserExperience();
            showDialogCloseButton(!isFirstTimeUserExperience);
            setDialogText(R.string.rm_view_dialog_message_norobots);

            Button refreshButton = (Button)_rootView.findViewById(R.id.rm_search_btn);
            LocaManager.getInstance().setViewText(getActivity(), refreshButton, R.string.rm_view_dialog_button);
            Helper.setTypeFace("fonts/bariol_regular.ttf", refreshButton, getActivity());
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _state.fire(Trigger.Refresh);
                }
            });

            Button restartBluetoothButton = (Button)_rootView.findViewById(R.id.rm_restart_bluetooth_btn);
            LocaManager.getInstance().setViewText(getActivity(), restartBluetoothButton, R.string.rm_view_dialog_restart_bluetooth);
            Helper.setTypeFace("fonts/bariol_regular.ttf", restartBluetoothButton, getActivity());
            restartBluetoothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBluetoothRestartDialog();
                }
            });
        }
    };

    /**
     * Entry action for every arrival in Selection. It shows the list area and the refresh button;
     * the close button stays hidden during FTUE.
     */
    private Action showSelection = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "showSelection");
            _emptyView.setVisibility(View.GONE);
            _robotFoundView.setVisibility(View.VISIBLE);
            _horizontalScroll.setVisibility(View.VISIBLE);

            boolean isFirstTimeUserExperience = WWConfiguration.getInstance().getFirstTimeUserExperience();
            showDialogCloseButton(!isFirstTimeUserExperience);

            setRefreshButton(_rootView);
            setDialogText(R.string.rm_view_dialog_message_selectrobot);

            /*
             * We are setting up the first ftue robot here.  We look through the connected robots
             * and use the first unconfigured one we find.  If we don't find one we fall back to the
             * first robot in the connected robot list.
             */
            if(WWConfiguration.getInstance().getFirstTimeUserExperience()) {

                Robot ftueRobot = null;
                List<Robot> robots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
                for(Robot r: robots) {
                    if(r.isUnconfigured()) {
                        ftueRobot = r;
                        break;
                    }
                }

                if(ftueRobot == null) {
                    if(robots.size() > 0)
                        ftueRobot = robots.get(0);
                }
                if(ftueRobot != null) {
                    handleConfigureRobot(ftueRobot);
                    _state.fire(Trigger.ChromeClosed);
                }
                return;
            }
        }
    };

    /**
     * Runs after showSelection when Selection is entered from RobotsFound. The activity check
     * stops it once the fragment has been detached.
     */
    private Action1<List> showDiscoveredRobots = new Action1<List>() {
        @Override
        public void doIt(List rbts) {
            if (getActivity() == null) {
                LoggingHelper.i(TAG, "showDiscoveredRobots has aborted because activity has stopped.");
                return;
            }

            RobotManagementState state = _state.getState();
            if (state == RobotManagementState.Selection) {
                LinearLayout llv = (LinearLayout) _rootView.findViewById(R.id.robot_view_list);

                // Clearing the views and the map together keeps _robotToViewMap exactly matched to
                // the items on screen. Each new item sends its taps to onRobotViewTouch.
                llv.removeAllViews();
                _robotToViewMap.clear();

                for (int i = 0; i < rbts.size(); i++) {
                    Robot robot = (Robot) rbts.get(i);
                    LoggingHelper.i(TAG, "Robot Name: %s --> %s", robot.getName(), robot.getState());

                    RobotManagementItemView rv = new RobotManagementItemView(getActivity(), robot);
                    rv.setOnTouchListener(onRobotViewTouch);
                    _robotToViewMap.put(robot, rv);
                    llv.addView(rv);
                }
            } else if (state == RobotManagementState.Start) {
                LoggingHelper.w(TAG, "showDiscoveredRobots called when in start state because of auto-connected robot when FTUE.  Not ideal situation, but can happen");
            } else {
                LoggingHelper.w(TAG, "showDiscoveredRobots called but in unexpected state: %s", state.name());
            }
        }
    };

    /**
     * Entry action of Connecting from a tap. The robot info is saved before the capacity check.
     * When the device is already at its limit, MaxConnectedRobots is fired from inside this entry;
     * otherwise the counters are reset, connect is called and the 8 s timeout is scheduled.
     */
    private Action1<RobotManagementItemView> startConnecting = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(final RobotManagementItemView rbtItm) {
            LoggingHelper.d(TAG, "startConnecting");
            showDialogCloseButton(false);

            final RobotImpl connectingRobot = (RobotImpl)rbtItm.getRobot();
            SharedRobotsHelper.saveConnctedRobotInfo(rbtItm.getRobot(), true);

            if (!newConnectionAllowed(connectingRobot)) {
                _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.MaxConnectedRobots);
            } else {
                _connectionRetries = 0;
                _receivedBluetoothException = false;

                setDialogText(R.string.rm_view_dialog_message_connecting);

                rbtItm.showConnectingAnimation(true);
                _refreshRobotsButtonFrame.setVisibility(View.GONE);
                rbtItm.getRobot().connect(rbtItm.getContext());

                // Checks outcomes in this order: connected, any Bluetooth exception, robot missing
                // from the discovered list, retries used up, and otherwise a plain Timeout. A
                // robot that has disconnected and left the scan results reports NotAvailable even
                // if its retries are exhausted.
                _connectingTimeoutCallback = new Runnable() {
                    @Override
                    public void run() {
                        rbtItm.showConnectingAnimation(false);

                        if (connectingRobot.isConnected()) {
                            _state.fire(_robotConnectingCompleteTrigger, rbtItm);
                        } else if (_receivedBluetoothException) {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.Bluetooth);
                        } else if (robotNoLongerAvailable(connectingRobot)) {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.NotAvailable);
                        } else if (_connectionRetries >= kMAX_CONN_RETRIES) {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.RetriesExceeded);
                        } else {
                            _state.fire(_robotConnectingAttemptsFailedTrigger, ConnectionFailure.Timeout);
                        }
                    }

                };

                // A main-looper handler makes the timeout fire its triggers on the UI thread, the
                // same thread as the bus and touch events.
                _connectingTimeHandler = new Handler(getActivity().getMainLooper());
                _connectingTimeHandler.postDelayed(_connectingTimeoutCallback, kCONNECTION_TIMEOUT_MS);
            }
        }
    };

    /**
     * Runs on each reentry into Connecting caused by a RobotConnectionFailed bus event. It starts
     * another connect attempt for the same robot until kMAX_CONN_RETRIES is reached. For example,
     * the sixth failure finds _connectionRetries at 5 and only logs.
     */
    private Action1<RobotConnectionFailed> connectingFailed = new Action1<RobotConnectionFailed>() {
        @Override
        public void doIt(RobotConnectionFailed failedEvent) {
            LoggingHelper.d(TAG,
                            "Received RobotConnectionFailed event[%s]: %s",
                            failedEvent.getErrorCode().name(),
                            failedEvent.getCause().getDescription());

            // Combined with OR so that a later failure of another type cannot clear a Bluetooth
            // exception seen earlier.
            _receivedBluetoothException = _receivedBluetoothException || (failedEvent.getCause() instanceof BluetoothGattAPIException);

            // Null when the event is for a robot that has no item in the current list; such events
            // are only logged.
            RobotManagementItemView rv = getRobotViewForRobot(failedEvent.getRobot());
            if (rv == null) {
                LoggingHelper.e(TAG, "Received RobotConnectionFailed event for a robot thats not in the current dialog view. event[%s]: %s",
                        failedEvent.getCause().getErrorCode().name(),
                        failedEvent.getCause().getDescription());
            } else if (_connectionRetries >= kMAX_CONN_RETRIES) {
                LoggingHelper.e(TAG, "Max connection attempts of %d reached", kMAX_CONN_RETRIES);
            } else {
                ++_connectionRetries;
                failedEvent.getRobot().connect(rv.getContext());
            }
        }
    };

    /**
     * Entry action of Connected when the timeout callback found the tapped robot connected.
     */
    private Action1<RobotManagementItemView> robotConnected = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(RobotManagementItemView rbtItm) {
            handleRobotConnect(rbtItm);
        }
    };

    /**
     * Entry action of Connected for a RobotConnected bus event during Searching or Selection. No
     * list item exists for that robot here, so a new detached item is built; showConnectedView
     * then puts it in the list as its only child.
     */
    private Action1<RobotConnected> robotAutoConnected = new Action1<RobotConnected>() {
        @Override
        public void doIt(RobotConnected rc) {
            RobotManagementItemView rbtItm = new RobotManagementItemView(getActivity(), rc.getRobot());
            handleRobotConnect(rbtItm);
        }
    };

    /**
     * Entry action of FailedConnection. The restart dialogs and the MaxConnectedRobots toast fire
     * triggers of their own that lead out of this state. NotAvailable goes straight back to
     * Searching with Refresh.
     */
    private Action1<ConnectionFailure> robotConnectionFailed = new Action1<ConnectionFailure>() {
        @Override
        public void doIt(ConnectionFailure failure) {
            LoggingHelper.d(TAG, "robotConnectionFailed(%s)", failure.name());
            switch (failure) {
                case Timeout:
                case RetriesExceeded:
                case Bluetooth:
                    if (bluetoothResets > kMAX_BT_RESETS) {
                        showDeviceRestartDialog();
                    } else {
                        showBluetoothRestartDialog();
                    }
                    break;
                case MaxConnectedRobots:
                    showNoNewConnectionsAllowed();
                    break;
                case NotAvailable:
                    _state.fire(Trigger.Refresh);
                    break;
            }
        }

    };

    /**
     * Shared by the error dialogs: dismissing one with back or an outside tap fires
     * ErrorDialogDismissed, which leaves FailedConnection for Selection and BluetoothOff for
     * NoRobotsFound.
     */
    private DialogInterface.OnCancelListener _errorCancelDismissListener
            = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            _state.fire(Trigger.ErrorDialogDismissed);
        }
    };

    /**
     * Shared button listener with the same effect as cancelling the dialog.
     */
    private DialogInterface.OnClickListener _errorOnClickDismissListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            _state.fire(Trigger.ErrorDialogDismissed);
        }
    };

    /**
     * Entry action when BluetoothTurnedOff reenters FailedConnection or NoRobotsFound. It is the
     * second half of a restart started by showBluetoothRestartDialog: the adapter was turned off,
     * and this turns it back on.
     */
    private Action restartBluetooth = new Action() {
        @Override
        public void doIt() {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    };

    /**
     * Exit action of FailedConnection and NoRobotsFound. The counter increase comes before the
     * unregister call, so the restart is counted even when unregister throws. For any other
     * trigger nothing happens.
     */
    private Action1<Transition<RobotManagementState, Trigger>> handleBluetoothRestarted
            = new Action1<Transition<RobotManagementState, Trigger>>() {
        @Override
        public void doIt(Transition<RobotManagementState, Trigger> transition) {
            if (transition.getTrigger() == Trigger.BluetoothTurnedOn) {
                try {
                    // increment bluetooth reset count
                    bluetoothResets++;

                    // dismiss the "Bluetooth is restarting" dialog
                    hideBluetoothRestartingDialog();
                    listenToBluetoothStateChange(false);
                } catch (IllegalArgumentException e) {
                    // unregisterReceiver throws if the receiver is not registered
                }

                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }
    };

    /**
     * Entry action of ConfirmDisconnect. The stored robot is what the second tap and
     * showDisconnectConfirmation compare against.
     */
    private Action1<RobotManagementItemView> confirmDisconnect = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(RobotManagementItemView rbtItm) {
            LoggingHelper.d(TAG, "confirmDisconnect");
            // the first time we confirm, we save the robot to disconnect
            _disconnectConfirmRobot = rbtItm.getRobot();
            showDisconnectConfirmation(true);
        }
    };

    /**
     * Entry action of Disconnecting. In order it hides the controls, records the robot as not
     * connected, sends the type-specific sound, disconnects 250 ms later, and arms the 4250 ms
     * timeout.
     */
    private Action1<RobotManagementItemView> startDisconnecting = new Action1<RobotManagementItemView>() {
        @Override
        public void doIt(final RobotManagementItemView rbtItm) {
            LoggingHelper.d(TAG, "startDisconnecting");

            showDialogCloseButton(false);
            setDialogText(R.string.rm_view_dialog_message_disconnecting);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);

            final Robot r = rbtItm.getRobot();
            SharedRobotsHelper.saveConnctedRobotInfo(r, false);

            String animeName = r.getRobotType() == RobotType.DOT ?
                    kSOUND_DISCONNECTED_DOT : kSOUND_DISCONNECTED_DASH;
            playSound(r, animeName, kSOUND_VOLUME);

            // new Handler() binds to the calling thread's looper, which is the main thread when
            // the tap came from a view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rbtItm.getRobot().disconnect();
                }
            }, kDELAY_DISCONNECT_MS);

            // set timeout for disconnect
            _disconnectingTimeoutCallback = new Runnable() {
                @Override
                public void run() {
                    // The state check avoids firing DisconnectTimeout when a RobotDisconnected
                    // event has already moved the dialog on.
                    if (_state.getState() == RobotManagementState.Disconnecting) {
                        LoggingHelper.i(TAG, "Disconnection timeout");
                        _state.fire(Trigger.DisconnectTimeout);
                    }
                }
            };

            _disconnectingTimeHandler = new Handler(getActivity().getMainLooper());
            _disconnectingTimeHandler.postDelayed(
                    _disconnectingTimeoutCallback,
                    kDISCONNECTION_TIMEOUT_MS);
        }
    };

    /**
     * Turns adapter state broadcasts into triggers: STATE_OFF fires BluetoothTurnedOff and
     * STATE_ON fires BluetoothTurnedOn, while intermediate and unknown states are only logged. It
     * only receives broadcasts between listenToBluetoothStateChange(true) and (false).
     */
    private final BroadcastReceiver mBluetoothStateChange = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        _state.fire(Trigger.BluetoothTurnedOff);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LoggingHelper.d(TAG, "Bluetooth turning off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        _state.fire(Trigger.BluetoothTurnedOn);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LoggingHelper.d(TAG, "Bluetooth turning on...");
                        break;
                    case BluetoothAdapter.ERROR:
                    default:
                        LoggingHelper.d(TAG, "Received unhandled BluetoothAdapter.ACTION_STATE_CHANGED. state: %d", state);
                }
            }
        }
    };
    /**
     * A tap on an item fires RobotSelected with that item. The settings button opens customization
     * and dismisses directly, without going through the state machine, for a connected robot; for
     * any other robot it fires Refresh.
     */
    private RobotManagementItemView.TouchInterface onRobotViewTouch = new RobotManagementItemView.TouchInterface() {
        @Override
        public void onTouchEvent(RobotManagementItemView item) {
            _state.fire(_robotSelectedTrigger, item);
        }

        @Override
        public void onTouchSettingsButtonEvent(RobotManagementItemView item) {
            Robot ftueRobot = item.getRobot();

            if(ftueRobot.isConnected()) {
                handleConfigureRobot(ftueRobot);
                dismiss();
            } else {
                _state.fire(Trigger.Refresh);
            }
        }
    };

    private static final String RM_TOGGLE_FRAG = "RobotManagementToggleFragment";

    /**
     * Creates the fragment and shows it only when no instance is active, so repeated calls while
     * it is open do nothing.
     */
    public static void showRobotDiscoveryDialog(FragmentActivity ctx)
    {
        if (ctx == null) {
            LoggingHelper.e(TAG, "Activity is null.");
            return;
        }

        FragmentManager frgManager = ctx.getSupportFragmentManager();
        if (mInstance == null) {
            mInstance = new RobotManagementViewDialogFragment();
            mInstance.setStyle(DialogFragment.STYLE_NO_TITLE
                    , android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            mInstance.show(frgManager, RM_TOGGLE_FRAG);
        }
    }

    /**
     * Looks the robot up by UUID through the already created robot manager and opens the configure
     * dialog for its id. A missing manager or robot is logged and nothing is shown.
     */
    public static void showRobotCustomizationDialog(FragmentActivity ctx, String rbtUUID)
    {
        if (ctx == null) {
            LoggingHelper.e(TAG, "Activity is null.");
            return;
        }

        RobotManagerImpl impl = null;
        try {
            impl = (RobotManagerImpl) RobotManagerFactory.getInstance();
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }

        if (impl == null) {
            LoggingHelper.e(TAG, "No robot manager.");
            return;
        }

        Robot r = impl.getRobotByUUID(rbtUUID);
        if (r == null) {
            LoggingHelper.e(TAG, "Robot not found: " + rbtUUID);
            return;
        }

        FragmentManager frgManager = ctx.getSupportFragmentManager();
        RobotManagementConfigureRobotDialogFragment addRobotFrg =
                RobotManagementConfigureRobotDialogFragment.getInstance(r.getRobotId());
        addRobotFrg.setStyle(DialogFragment.STYLE_NO_TITLE
                , android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        addRobotFrg.show(frgManager, "RobotManagementConfigureRobotDialogFragment");
    }

    /**
     * Inflates the layout and applies the drawables from kImgIdTpls. View fields are not looked up
     * here; onStart does that through initialize.
     */
    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.dialogfragment_rm_view_,
                container,
                false);

        WWUtil.applyImages(_rootView, kImgIdTpls);

        return _rootView;
    }

    /**
     * Dismisses the dialog and stops scanning for robots.
     */
    @Override
    public void dismiss() {
        // Posts EventDialogClosed and stops scanning before the dialog goes away. Clearing
        // mInstance lets the next showRobotDiscoveryDialog create a new dialog.
        LoggingHelper.i(TAG, "dismiss dialog");
        WWEventBus.getInstance().post(new EventDialogClosed());

        if (_robotManager != null) {
            _robotManager.stopScan();
        }

        super.dismiss();
        WWUtil.unbindDrawables(_rootView);
        mInstance = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _systemBus = EventBusFactory.getSystemBus();
        _systemBus.register(this);

        WWConfiguration.initialize(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        preventBackKeystroke();
        try {
            if (_robotManager == null) {
                initialize(_rootView);
                _robotManager = (RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity());
                _state.fire(Trigger.ChromeOpened);
            }
        } catch (APIException e) {
            if (e.getErrorCode() == APIException.ErrorCode.BLUETOOTH_OFF) {
                _state.fire(Trigger.BluetoothIsOff);
            } else {
                _state.fire(Trigger.ChromeClosed);
            }
        }
    }

    @Override
    public void onDestroy() {
        LoggingHelper.d(TAG, "Lifecycle: onDestroy");
        super.onDestroy();
        WWUtil.unbindDrawables(getView());

        if (_systemBus != null) {
            _systemBus.unregister(this);
        }

        if (_robotManager != null) {
            _robotManager.stopScan();
        }

        mInstance = null;
    }

    /**
     * Looks up the views the state actions rely on and sets their fonts and localized texts.
     * setupCloseDialogButton must run before setFTUE, because setFTUE calls showDialogCloseButton.
     */
    private void initialize(View v) {
        _dialogMessage = (TextView) v.findViewById(R.id.rm_message);
        Helper.setTypeFace("fonts/bariol_regular.ttf", _dialogMessage, getActivity());

        TextView buttonText = (TextView) v.findViewById(R.id.refresh_text);
        Helper.setTypeFace("fonts/bariol_regular.ttf", buttonText, getActivity());
        LocaManager.getInstance().setViewText(getActivity(), buttonText, R.string.rm_view_dialog_refreshrobots);

        _emptyView = (RelativeLayout) v.findViewById(R.id.robot_view_empty);
        _robotFoundView = (RelativeLayout)v.findViewById(R.id.robot_found_view);
        _spinnerFrame = (ImageView) v.findViewById(R.id.spinning_wait);
        setSpinnerAnimation();

        _horizontalScroll = (HorizontalScrollView) v.findViewById(R.id.robot_views_scrollview);
        _refreshRobotsButtonFrame = (FrameLayout)v.findViewById(R.id.refresh_buttonframe);

        setupCloseDialogButton(v);
        setFTUE(v);
    }

    /**
     * The interpolator turns the animation into 16 equal steps per 1000 ms cycle. For example,
     * input 0.30 gives floor(4.8) = 4, which maps to 0.25, so progress holds at each sixteenth for
     * 62.5 ms.
     */
    private void setSpinnerAnimation() {
        Context context = getContext();
        if (context == null) {
            LoggingHelper.i(TAG, "setSpinnerAnimation aborted because activity has stopped.");
            return;
        }

        Animation spinnerAnimate =
                AnimationUtils.loadAnimation(context,
                        R.anim.waiting_spinner);
        spinnerAnimate.setInterpolator(
                new Interpolator() {
                    private final int frameCount = 16;

                    @Override
                    public float getInterpolation(float input) {
                        return (float) Math.floor(input * frameCount) / frameCount;
                    }
                });
        spinnerAnimate.setDuration(1000);
        _spinnerFrame.setAnimation(spinnerAnimate);
    }

    /**
     * The close button fires ChromeClosed. Start, Searching, Selection, NoRobotsFound and
     * ConfirmDisconnect handle it by going to or staying in Start; in other states it reaches the
     * unhandled-trigger logger.
     */
    private void setupCloseDialogButton(View rootView)
    {
        _closeFragmentDialog = (ImageView)rootView.findViewById(R.id.dialogfragment_rm_close);
        _closeFragmentDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _state.fire(Trigger.ChromeClosed);
            }
        });
    }

    /**
     * In FTUE mode it logs the event, uses the FTUE background, shows the step text and hides the
     * close button. Otherwise it uses the dark background and shows the close button.
     */
    private void setFTUE(View rootView)
    {
        RelativeLayout rvh = (RelativeLayout)rootView.findViewById(R.id.robot_views_holder);
        TextView ftueStep1 = (TextView)rootView.findViewById(R.id.ftue_step1);

        if (WWConfiguration.getInstance().getFirstTimeUserExperience()) {
            WWSignal.logEvent("CHROME_FTUE");
            rvh.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
            ftueStep1.setVisibility(View.VISIBLE);

            LocaManager.getInstance().setViewText(getActivity(), ftueStep1, R.string.ftue_step1);
            Helper.setTypeFace("fonts/bariol_regular.ttf", ftueStep1, getActivity());

            showDialogCloseButton(false);
        } else {
            rvh.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            ftueStep1.setVisibility(View.GONE);

            showDialogCloseButton(true);
        }
    }

    /**
     * Handles the connection to the auto-connect robot (if applicable)
     * @return true if auto-connecting (on first connection FTUE).
     */
    private boolean handleAutoConnecting()
    {
        boolean autoConnecting = false;
        AutoConnectManager autoConnectManager = AutoConnectManager.getInstance();

        if(autoConnectManager == null)
        {
            return autoConnecting;
        } else if(!autoConnectManager.isStopped()) {
            autoConnecting = (autoConnectManager.stop() == AutoConnectState.AutoConnecting);
        }

        return autoConnecting;
    }

    /**
     * Sets the message text on the dialog view.
     * @param txtId The string resource identifier.
     */
    public void setDialogText(int txtId) {
        LocaManager.getInstance().setViewText(getActivity(), _dialogMessage, txtId);
    }

    /**
     * Returns null for robots not shown in the current list.
     */
    private RobotManagementItemView getRobotViewForRobot(Robot r) {
        return _robotToViewMap.get(r);
    }


    /**
     * The Handler is created on first use, on the calling thread. Each call posts a new 5 s
     * callback and overwrites the field that onDetach uses to cancel it.
     */
    private void startSearchTimer()
    {
        if(_searchTimer == null) {
            _searchTimer = new Handler();
        }

        _robotSearchTimerCallback = new Runnable() {
            @Override
            public void run() {
                handleSearchComplete();
            }
        };
        _searchTimer.postDelayed(_robotSearchTimerCallback, kSEARCH_TIMEOUT_MS);
    }

    /**
     * Handles the completion of the search. If robots are found it shows them to
     * 'discovered robots' that user can connect to, if there are no robots the
     * no robots found screen is shown.
     */
    private void handleSearchComplete() {
        LoggingHelper.v(TAG, "handleSearchComplete()");

        List<Robot> rawConnectedRobots = _robotManager.getAllConnectedRobots();
        Set<Robot> connectedRobots = new HashSet<>(rawConnectedRobots);
        LoggingHelper.v(TAG, "Connected Robots: %d", rawConnectedRobots.size());
        if (connectedRobots.size() != rawConnectedRobots.size()) {
            LoggingHelper.e(TAG, "duplicate entries in getAllConnectedRobots()");
        }

        List<Robot> rawDiscRobots = _robotManager.getAllDiscoveredRobots();
        Set<Robot> discoveredRobots = new HashSet<>(rawDiscRobots);
        LoggingHelper.v(TAG, "Discovered Robots: %d", rawDiscRobots.size());
        if (discoveredRobots.size() != rawDiscRobots.size()) {
            LoggingHelper.e(TAG, "duplicate entries in getAllDiscoveredRobots()");
        }

        List<Robot> rawLostRobots = _robotManager.getAllLostRobots();
        Set<Robot> lostRobots = new HashSet<>(rawLostRobots);
        LoggingHelper.v(TAG, "Lost Robots: %d", rawLostRobots.size());
        if (lostRobots.size() != rawLostRobots.size()) {
            LoggingHelper.e(TAG, "duplicate entries in getAllLostRobots()");
        }

        // check for overlapping lists and log error when they overlap
        Set<Robot> intersection;
        intersection = new HashSet<>(connectedRobots);
        intersection.retainAll(discoveredRobots);
        if (intersection.size() > 0) {
            LoggingHelper.e(TAG,
                            "connected & discovered robot sets are not disjoint: c:%s d:%s",
                            Arrays.toString(WWUtil.robotNames(connectedRobots)),
                            Arrays.toString(WWUtil.robotNames(discoveredRobots)));
        }

        intersection = new HashSet<>(lostRobots);
        intersection.retainAll(discoveredRobots);
        if (intersection.size() > 0) {
            LoggingHelper.e(TAG,
                            "lost & discovered robot sets are not disjoint: l:%s, d:%s",
                            Arrays.toString(WWUtil.robotNames(lostRobots)),
                            Arrays.toString(WWUtil.robotNames(discoveredRobots)));
        }

        intersection = new HashSet<>(lostRobots);
        intersection.retainAll(connectedRobots);
        if (intersection.size() > 0) {
            LoggingHelper.e(TAG,
                            "lost & connected robot sets are not disjoint: l:%s, c:%s",
                            Arrays.toString(WWUtil.robotNames(lostRobots)),
                            Arrays.toString(WWUtil.robotNames(connectedRobots)));
        }

        // remove conflicts between the sets
        connectedRobots.removeAll(discoveredRobots);
        connectedRobots.removeAll(lostRobots);
        discoveredRobots.removeAll(lostRobots);

        List<Robot> foundRobots = new ArrayList<>();

        for (Robot r : connectedRobots) {
            if (r.getRobotType() != RobotType.CUE) {
                foundRobots.add(r);
            }
        }

        for (Robot r : discoveredRobots) {
            if (r.getRobotType() != RobotType.CUE) {
                foundRobots.add(r);
            }
        }

        // An empty result fires RobotsNotFound. Any non-empty list goes to Selection, or is
        // ignored if the state is already Selection, Connecting or Connected.
        if (foundRobots.size() > 0) {
            _state.fire(_robotsFoundTrigger, foundRobots);
        } else {
            _state.fire(Trigger.RobotsNotFound);
        }
    }

    /**
     * Shows a robotManagementView view that is highlighted as connected, this is
     * called when a robot is connected/found on launch.
     * @param rbtItm The RobotManagementItemView to show as connected.
     */
    private void showConnectedView(RobotManagementItemView rbtItm) {
        setDialogText(R.string.rm_view_dialog_message_connected);
        rbtItm.showConnected(true);
        _refreshRobotsButtonFrame.setVisibility(View.GONE);

        LinearLayout llm = (LinearLayout)_rootView.findViewById(R.id.robot_view_list);
        rbtItm.setActiveSettingsButton(false);
        // This removes the robotManagementView views that are not the connected view,
        // if the connectedView is not in the list it removes all.
        int connectedIndex = llm.indexOfChild(rbtItm);
        if(connectedIndex == -1) {
            llm.removeAllViews();
            llm.addView(rbtItm);
        } else {

            llm.removeViews(0, connectedIndex);
            llm.removeViews(1, llm.getChildCount() - 1);
        }
    }

    /**
     * Returns false as soon as any discovered robot has the same robot id, and true when none
     * does, including when the list is empty.
     */
    private boolean robotNoLongerAvailable(Robot checkRobot) {
        for (Robot robot : _robotManager.getAllDiscoveredRobots()) {
            if (robot.getRobotId() == checkRobot.getRobotId()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called to handle the connection artifacts (UI changes) when a physical robot becomes
     * connected to android device.
     * @param rbtItm The robotManagementView to display the connection on.
     */
    private void handleRobotConnect(RobotManagementItemView rbtItm) {
        RobotImpl ftueRobot = (RobotImpl)rbtItm.getRobot();
        boolean isFirstTimeUserExperience = WWConfiguration.getInstance().getFirstTimeUserExperience();
        UpdateManager.RobotUpdateOption updateType = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(ftueRobot);

        if(isFirstTimeUserExperience
                ||  updateType == UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL
                || updateType == UpdateManager.RobotUpdateOption.UPDATE_REQUIRED) {
            showFirmwareUpdateScreen(ftueRobot);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _state.fire(Trigger.ConnectedDelayComplete);
                }
            }, kDELAY_SHOW_DIALOG_MS);
        } else if(ftueRobot.isUnconfigured()){
            handleConfigureRobot(ftueRobot);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _state.fire(Trigger.ConnectedDelayComplete);
                }
            }, kDELAY_SHOW_DIALOG_MS);
        } else {
            handleConnectionComplete(rbtItm);
        }
    }

    /**
     * Fires ConnectedDelayComplete, which moves to Start and dismisses the dialog, before starting
     * the greeting animation. The activity check in playPersonalAnimationForRobot covers the
     * detached fragment.
     */
    private void handleConnectionComplete(final RobotManagementItemView rbtItm) {
        showConnectedView(rbtItm);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                _state.fire(Trigger.ConnectedDelayComplete);
                playPersonalAnimationForRobot((RobotImpl)rbtItm.getRobot());
            }
        }, kDELAY_CONNECT_MS);
    }

    /**
     * Casts to RobotImpl to get the UUID for showRobotCustomizationDialog.
     */
    private void handleConfigureRobot(Robot configureRobot) {
        showRobotCustomizationDialog(getActivity(), ((RobotImpl)configureRobot).getUUID());
    }

    /**
     * Opens the hardware update dialog for the robot. The scan is stopped through the factory's
     * manager before the dialog is shown.
     */
    private void showFirmwareUpdateScreen(Robot firmwareRobot) {
        FragmentManager frgManager = getActivity().getSupportFragmentManager();
        RobotManagementHardwareUpdateRobotDialogFragment frmUpdateFrg =
                new RobotManagementHardwareUpdateRobotDialogFragment(firmwareRobot);
        frmUpdateFrg.setStyle(DialogFragment.STYLE_NO_TITLE,
                              android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        try {
            // stopping scan prevents the scanner from repeatedly firing found robots.
            RobotManagerFactory.getRobotManager(getActivity()).stopScan();
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }

        frmUpdateFrg.show(frgManager, "RobotManagementHardwareUpdateRobotDialogFragment");
    }

    /**
     * Nothing is played when no greeting is defined for the robot's type and personality index, or
     * when the fragment no longer has an activity. Otherwise the animation is loaded from the
     * cache or from file and started on the robot.
     */
    private void playPersonalAnimationForRobot(RobotImpl connectedRobot) {
        String animName = WWConfiguration.animationNameForGreeting(connectedRobot.getRobotType(),
                connectedRobot.getPersonalityAnimationIndex());
        if (animName == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            LoggingHelper.i(TAG, "playPersonalAnimationForRobot aborted because activity has stopped.");
            return;
        }

        CommandSetSequence commandScript =
                ((AnimationCache)AnimationCache.getInstance())
                        .getAnimationFromCacheOrLoadFromFile(activity, animName);
        connectedRobot.startCommandSetSequence(commandScript);
    }

    /**
     * Compares the count of already connected robots with the per-model, per-SDK limit. For
     * example, with a limit of 3 and 3 connected, 3 < 3 is false, so the denial is logged and
     * reported with the device model, capacity and robot type.
     */
    private boolean newConnectionAllowed(Robot robot) {
        Integer maxRobotConnections = AndroidDeviceSupport
            .GetMaxRobotConnection(Build.MODEL, Integer.toString(Build.VERSION.SDK_INT));

        boolean allowed =
            _robotManager.getAllConnectedRobots().size() < maxRobotConnections.intValue();

        if (!allowed) {
            LoggingHelper.w(TAG,
                            "this device (%s) can't connect to more than %d robots.",
                            Build.MODEL,
                            maxRobotConnections);

            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("device_model",
                    Build.MODEL);
            eventMap.put("device_robot_capacity",
                    String.format("%d", maxRobotConnections));
            eventMap.put("robot_type",
                    (robot == null) ? "none" : robot.getRobotType().toString());

            WWSignal.logEvent("ROBOT_DENIED_CAPACITY", eventMap);
        }

        return allowed;
    }

    /**
     * Shows a pluralized toast with the device's user-facing name and limit, then fires
     * ErrorDialogDismissed. Because this runs inside FailedConnection's entry action, that nested
     * trigger moves straight on to Selection.
     */
    private void showNoNewConnectionsAllowed() {
        Activity activity = getActivity();
        Integer maxRobotConnections = AndroidDeviceSupport.GetMaxRobotConnection(Build.MODEL,
                                                                                 Integer.toString(Build.VERSION.SDK_INT));

        String maxRobotsExceeded = activity.getResources()
                .getString(R.string.new_robot_connection_not_allowed_single);
        maxRobotsExceeded = LocaManager.getInstance().formatPlr(
                                maxRobotConnections,
                                maxRobotsExceeded,
                                AndroidDeviceSupport.GetUserFacingName(Build.MODEL),
                                maxRobotConnections);
        Toast.makeText(activity, maxRobotsExceeded, Toast.LENGTH_LONG).show();

        _state.fire(Trigger.ErrorDialogDismissed);
    }

    /**
     * Show the deviceRestart request dialog, only called when bluetooth restarts aren't allowing
     * for connection to a robot.
     */
    private void showDeviceRestartDialog() {
        LoggingHelper.d(TAG, "showDeviceRestartDialog");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(LocaManager.getInstance().formatSng(
                getActivity(), R.string.rm_view_dialog_btle_error_title));
        alertDialogBuilder.setMessage(LocaManager.getInstance().formatSng(
                getActivity(), R.string.rm_view_dialog_device_restart_confirmation_text));
        alertDialogBuilder.setPositiveButton(LocaManager.getInstance().formatSng(
                getActivity(), R.string.dialog_yes), _errorOnClickDismissListener);
        alertDialogBuilder.setOnCancelListener(_errorCancelDismissListener);
        alertDialogBuilder.show();
    }

    /**
     * Progress dialog with no buttons. It stays up until hideBluetoothRestartingDialog runs on
     * BluetoothTurnedOn.
     */
    private void showBluetoothRestartingDialog() {
        AlertDialog.Builder btleBuilder = new AlertDialog.Builder(getActivity());
        btleBuilder.setMessage(LocaManager.getInstance().formatSng(
                getActivity(), R.string.rm_view_dialog_btle_restarting));

        _restartingBluetoothDilaog = btleBuilder.create();
        _restartingBluetoothDilaog.show();
    }

    private void hideBluetoothRestartingDialog() {
        if (_restartingBluetoothDilaog != null) {
            _restartingBluetoothDilaog.dismiss();
        }
    }

    /**
     * Show the BluetoothRestart dialog.
     */
    private void showBluetoothRestartDialog() {
        LoggingHelper.d(TAG, "showBluetoothRestartDialog");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            LoggingHelper.i(TAG, "showBluetoothRestartDialog aborted because activity has stopped.");
            return;
        }

        // Build the alert dialog and show it
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(LocaManager.getInstance().formatSng(
                activity, R.string.rm_view_dialog_btle_error_title));
        alertDialogBuilder.setMessage(LocaManager.getInstance().formatSng(
                activity, R.string.rm_view_dialog_btle_restart_confirmation_text));
        alertDialogBuilder.setPositiveButton(LocaManager.getInstance().formatSng(
                activity,
                R.string.dialog_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listenToBluetoothStateChange(true);
                        showBluetoothRestartingDialog();

                        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            BluetoothAdapter.getDefaultAdapter().disable();
                        } else {
                            BluetoothAdapter.getDefaultAdapter().enable();
                        }
                    }
                });
        alertDialogBuilder.setNegativeButton(LocaManager.getInstance().formatSng(
                activity, R.string.dialog_no),
                _errorOnClickDismissListener);
        alertDialogBuilder.setOnCancelListener(_errorCancelDismissListener);
        alertDialogBuilder.show();
    }

    private void showNotificationDialog() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        NotificationDialogFragment notificationDialogFragment
                = new NotificationDialogFragment(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _state.fire(Trigger.ErrorDialogAcknowledged);
            }
        });
        notificationDialogFragment.setOnCancelListener(_errorCancelDismissListener);
        notificationDialogFragment.show(fragmentManager, "RobotManagementItemFragment");
    }

    /**
     * true shows the confirmation on the stored robot's item and greys out the rest; false undoes
     * both. It reads _disconnectConfirmRobot, so confirmDisconnect must have set it first.
     */
    private void showDisconnectConfirmation(Boolean enabled) {
        if (enabled) {
            setDialogText(R.string.rm_view_dialog_message_confirmdisconnect);
            _refreshRobotsButtonFrame.setVisibility(View.GONE);
        }

        for (RobotManagementItemView v : _robotToViewMap.values()) {
            if (v.getRobot().getRobotId() == _disconnectConfirmRobot.getRobotId()) {
                v.showDisconnectConfirmation(enabled);
            } else {
                v.showGreyedOut(enabled);
            }
        }
    }

    /**
     * Sends a command set containing a single sound. If adding the sound throws, the error is
     * logged and nothing is sent to the robot.
     */
    private void playSound(Robot robot, String soundName, double soundVolume) {
        RobotCommandSet cs = RobotCommandSet.emptySet();
        try {
            cs.addCommandSound(new Speaker(soundName, soundVolume));
        } catch (APIException e) {
            LoggingHelper.w(TAG, "Could not play the sound %s on connect", soundName);
            e.printStackTrace();
            return;
        }

        robot.sendCommandSet(cs);
        LoggingHelper.v(TAG, "Start playing connect sound");
    }

    /**
     * Called when the robot manager has found robots and they can be connected to.
     */
    private void setRefreshButton(View r) {
        _refreshRobotsButtonFrame.setVisibility(View.VISIBLE);
        _refreshRobotsButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _state.fire(Trigger.Refresh);
            }
        });
    }

    // ------------------------------------------------------------------------------
    // Fragment Class
    // ------------------------------------------------------------------------------

    @Override
    public void onDetach() {

        if (_systemBus != null) {
            _systemBus.unregister(this);
        }

        if (_searchTimer != null) {
            _searchTimer.removeCallbacks(_robotSearchTimerCallback);
        }

        // This line cleans up the child fragment manager when this fragment is detached.
        cleanupHack();
        super.onDetach();
    }


    /**
     * HACK: clears the support library's child fragment manager of this fragment via reflection.
     * This should be called from onDetach() but will also work if called after a fragment is removed
     * or replaced.
     */
    private void cleanupHack() {
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Relies on setupCloseDialogButton having set _closeFragmentDialog.
     */
    private void showDialogCloseButton(boolean show) {
        _closeFragmentDialog.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The root view must be focusable in touch mode for its key listener to receive keys.
     * Returning true for KEYCODE_BACK consumes both the down and the up event.
     */
    private void preventBackKeystroke() {
        View v = getView();
        if (v != null) {
            v.setFocusableInTouchMode(true);
            v.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // consume the back key so it does not close the dialog
                    return (keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
        }
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread. Each connection event becomes a
     * typed trigger, and states that don't configure it send it to the unhandled-trigger logger.
     */
    public void onEventMainThread(RobotConnected rc) {
        _state.fire(_robotConnectedTrigger, rc);
    }

    public void onEventMainThread(RobotDisconnected rd) {
        _state.fire(_robotDisconnectedTrigger, rd);
    }

    public void onEventMainThread(RobotConnectionFailed rf) {
        _state.fire(_robotConnectionFailedTrigger, rf);
    }

    /**
     * Registers or unregisters the adapter state receiver on the activity. Unregistering a
     * receiver that is not registered throws IllegalArgumentException, which
     * handleBluetoothRestarted catches. With no activity, it logs and returns.
     */
    private void listenToBluetoothStateChange(boolean on) {
        Context context = getActivity();
        if (context == null) {
            LoggingHelper.e(TAG, "Activity is null");
            return;
        }

        if (on) {
            context.registerReceiver(mBluetoothStateChange, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            context.unregisterReceiver(mBluetoothStateChange);
        }
    }
}
