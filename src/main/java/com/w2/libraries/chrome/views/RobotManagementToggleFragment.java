package com.w2.libraries.chrome.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.ChromeDialogShow;
import com.w2.libraries.chrome.events.PrivacyDialogShow;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * This fragment offers a toggle-button to open the Dialogfragment to discover/add one or more robots
 * <p/>
 * The toggle-buttons indicates the connection-state and the personality-color of the robot.
 * <p/>
 */
public class RobotManagementToggleFragment extends Fragment
{
    /**
     * Tag for log output from this fragment.
     */
    private static String LOG_TAG = RobotManagementToggleFragment.class.getSimpleName();

    private RelativeLayout _mRootView;
    /**
     * Starts empty so the unsubscribe loop in updateToggleView has nothing to release before the
     * first refresh.
     */
    private List<Robot> _shownRobots = Collections.emptyList();
    private Handler _dialogDelayHandler;

    /**
     * Every toggle, including the plus button, opens the same robot discovery dialog.
     */
    private View.OnClickListener toggleOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Bound to the main looper, so the delayed hide in showDialogMessage runs on the UI
        // thread. Keeping one handler lets a new message cancel the hide of an earlier one.
        _dialogDelayHandler = new Handler(getActivity().getMainLooper());
        // Paired with the unregister in onDestroy; the onEventMainThread handlers below only fire
        // while registered.
        WWEventBus.getInstance().register(this);
        try {
            ((RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity())).subscribe(this);
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Connects, disconnects and personality changes all rebuild the whole toggle row.
     */
    public void onEventMainThread(RobotConnected event)
    {
        updateToggleView();
    }

    public void onEventMainThread(RobotDisconnected event)
    {
        updateToggleView();
    }

    public void onEventMainThread(RobotPersonalityUpdated event)
    {
        updateToggleView();
    }

    public void onEventMainThread(ChromeDialogShow event)
    {
        showDialogMessage(event.getText(), event.getRobotType(), event.getDurationMillis());
    }

    public void onEventMainThread(PrivacyDialogShow event)
    {
        showPrivacyContent(event);
    }

    @Override
    public void onDestroy()
    {
        // Unregisters from both buses before the root view is dropped. Any later call to
        // updateToggleView still releases robot subscriptions, then returns early on the null
        // view.
        WWEventBus.getInstance().unregister(this);
        try {
            ((RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity())).unsubscribe(this);
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }
        super.onDestroy();
        WWUtil.unbindDrawables(_mRootView);
        _mRootView = null;
        updateToggleView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_rm_toggle, container, false);

        // Builds the row as soon as the view exists, because calls made before this returned at
        // the null-view check.
        updateToggleView();

        return _mRootView;
    }

    /**
     * Set the subcription-state of a robot and the current instance of the {@link RobotManagementToggleFragment}
     * @param robot to subscribe for / unsubscribe from
     * @param enabled value indicating, whether this fragment should subscribe or not to the internal event bus
     *                of {@link com.w2.impl.engine.events.EventBusFactoryInternal} for the robot.
     */
    private void setSubscriptionState(final Robot robot, boolean enabled) {
        // Null robots are ignored, so callers may pass list entries unchecked.
        if (robot == null){
            return;
        }

        EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());

        // The isRegistered checks make a repeated call with the same state do nothing.
        if (enabled && !eventBus.isRegistered(this)){
            eventBus.register(this);
        } else if (!enabled && eventBus.isRegistered(this)){
            eventBus.unregister(this);
        }
    }

    /**
     * This function finds all connected robots and will create/destroy UI elements in a linear layout according to this information
     */
    private void updateToggleView()
    {
        // First, unsubscribe from the internal event buses of all robots shown so far.
        for (Robot robot : _shownRobots) {
            // Runs before the null-view check, so robots shown so far are always released. Only
            // robots still connected are subscribed again further down.
            setSubscriptionState(robot, false);
        }
        if (_mRootView == null) {
            return;
        }

        LinearLayout toggleLayout = (LinearLayout) _mRootView.findViewById(R.id.chrome_toggle_button);

        // Find all connected robots and refresh the list containing references to them
        _shownRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

        // The row is rebuilt from scratch on every call; no views are reused.
        toggleLayout.removeAllViews();

        // Needed, so we have a surrow around the robot when rotating it (almost like a virtual disk)
        toggleLayout.setClipChildren(false);

        // One pixel size for both width and height of every button.
        final int robotSize = this.getResources().getDimensionPixelSize(R.dimen.fragment_toggle_button_size);

        // if there are no robots, load and display the "plus" button; else create buttons for each robot
        if (_shownRobots == null || _shownRobots.size() == 0) {
            // A null robot gives an image view with no personality image, which then receives the
            // plus drawable.
            ImageView robotImageView = createRobotImageViewWithRobot(null);
            robotImageView.setOnClickListener(toggleOnClickListener);
            WWApplication.getPicasso().load(R.drawable.chrome_overall_button_plus).into(robotImageView);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(robotSize, robotSize);
            toggleLayout.addView(robotImageView, lp);
        } else {
            for (int i = 0; i < _shownRobots.size(); i++) {

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(robotSize, robotSize);
                // Every connected robot must be a RobotImpl, or this cast throws
                // ClassCastException.
                ImageView robotImageView = createRobotImageViewWithRobot((RobotImpl) _shownRobots.get(i));
                robotImageView.setOnClickListener(toggleOnClickListener);

                // adjust the margins, if it is not the first view, we have multiple robots
                if (i > 0) {
                    // Each button after the first overlaps the previous one by half its width. At
                    // a 100 px size, two buttons span 150 px instead of 200 px.
                    lp.setMargins((int) (-robotSize * 0.5), 0, 0, 0);
                } else {
                    lp.setMargins(0, 0, 0, 0);
                }
                robotImageView.setLayoutParams(lp);

                toggleLayout.addView(robotImageView);
                // Subscribed only after its view is added, so subscriptions always match the
                // robots on screen.
                setSubscriptionState(_shownRobots.get(i), true);
            }
        }
    }

    /**
     * Creates a new image view, which will be able to display the robot icon. It needs to be added by the caller.
     *
     * @param robot the robot to show, or null for an image view without robot image
     * @return A reference to the newly created ImageView.
     */
    private ImageView createRobotImageViewWithRobot(RobotImpl robot)
    {
        ImageView newImageView = new ImageView(getActivity());
        newImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (robot != null) { // otherwise this is probably the "+" button - which should simply be displayed & not wired.
            RobotTypeInternal robotTypeInternal = robot.getRobotTypeInternal();

            Helper.setPeronalityColorToRobotImage(robot.getPersonalityColorIndex()
                            .toString(),
                    robotTypeInternal,
                    newImageView,
                    true);
        }

        return newImageView;
    }

    private void showPrivacyContent(PrivacyDialogShow event)
    {
        // Without a connection, the policy URL is put in an alert message instead of opening a
        // browser.
        if (!WWUtil.checkInternetConnection(getContext())) {
            String title = getResources().getString(R.string.no_internet_title);
            title = LocaManager.getInstance().formatSng(title);

            String message = getResources().getString(R.string.no_internet_msg);
            message = LocaManager.getInstance().formatSng(message, PrivacyDialogShow.GetPrivacyPolicyURL());

            String ok = getResources().getString(R.string.dialog_ok);
            ok = LocaManager.getInstance().formatSng(ok);

            // Any failure while building or showing the alert is logged and not rethrown.
            try {
                // getActivity() might be null here
                if (getActivity() != null) {
                    // open generic alert box to show
                    AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
                    adBuilder.setTitle(title)
                            .setMessage(message)
                            .setNeutralButton(ok, null)
                            .show();
                }
            } catch (Exception ex) {
                LoggingHelper.logException(ex);
            }
        } else {
            // open external browser to show
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PrivacyDialogShow.GetPrivacyPolicyURL()));
            startActivity(intent);
        }
    }

    private void showDialogMessage(String message, RobotType robotType, long showTimeMs)
    {
        // Requires the view from onCreateView. Before it, or after onDestroy, _mRootView is null
        // and this throws.
        TextView dialogText = (TextView) _mRootView.findViewById(R.id.chrome_dialog_text);
        LocaManager.getInstance().setViewText(getActivity(), dialogText, R.string.connect_prompt);

        ImageView robotView = (ImageView) _mRootView.findViewById(R.id.chrome_dialog_robot);

        // DOT gets the dot icon and every other type the dash icon. A null robotType throws here.
        switch (robotType) {
            case DOT:
                robotView.setImageResource(R.drawable.dot_icon);
                break;
            default:
                robotView.setImageResource(R.drawable.dash_icon);
                break;
        }

        // Pulsing animation to grab attention
        ScaleAnimation pulseAnimation = new ScaleAnimation(0.25f, 1f, 0.25f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(500);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        robotView.startAnimation(pulseAnimation);

        final FrameLayout dialogLayout = (FrameLayout) _mRootView.findViewById(R.id.chrome_dialog);
        // A null token clears every pending callback, so a new message restarts the full display
        // time.
        _dialogDelayHandler.removeCallbacksAndMessages(null);

        dialogLayout.setVisibility(View.VISIBLE);

        _dialogDelayHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                dialogLayout.setVisibility(View.INVISIBLE);
            }
        }, showTimeMs);
    }
}
