/*
 * Displays one robot's name, firmware version and serial number, with a button that opens a
 * full-screen configuration dialog for that robot. Every constructor inflates the layout and
 * localizes the labels through initialize(). setRobot() fills the fields through
 * refreshViewForRobot() and moves this view's subscription from the old robot's event bus to the
 * new one. Attach and detach add and remove that same subscription. A RobotPersonalityUpdated
 * event for the shown robot redraws the fields while the view is registered.
 */
package com.w2.libraries.chrome.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementConfigureRobotDialogFragment;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;

import de.greenrobot.event.EventBus;

/**
 * Shows the robot's name, firmware version and serial number, with a button that opens the robot configuration dialog
 */
public class PersonalizeRobotView extends FrameLayout
{
    private OnRobotSelectedListener onRobotSelectedListener;
    private ImageView titleImageView;
    private RobotImpl robot;

    private TextView nameTextView;
    private TextView firmwareVersionTextView;
    private TextView serialNumberTextView;

    private TextView personalizeRobotTextView;

    private TextView robotNameLabel;
    private TextView robotFirmwareLabel;
    private TextView robotSerialNumberLabel;

    private View.OnClickListener onPersonaliseButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Taps do nothing until the current robot is connected. When it is, the dialog is
            // created for that robot's id and shown on the hosting activity's support fragment
            // manager.
            if (!robot.isConnected()) return;

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            RobotManagementConfigureRobotDialogFragment dialogFragment = RobotManagementConfigureRobotDialogFragment.getInstance(robot.getRobotId());

            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialogFragment.show(fragmentManager, "RobotManagementConfigureRobotDialogFragment");
        }
    };

    public PersonalizeRobotView(Context context)
    {
        super(context);
        initialize();
    }

    public PersonalizeRobotView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public PersonalizeRobotView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PersonalizeRobotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A robot set before attachment is subscribed here. A robot set after attachment is
        // subscribed by setRobot() instead. The isRegistered check in setSubscriptionState keeps
        // the second call harmless.
        setSubscriptionState(this.robot, true);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregistering before the superclass detach means no personality event reaches a view
        // that has left the window.
        this.setSubscriptionState(this.robot, false);
        super.onDetachedFromWindow();
    }

    public Robot getRobot()
    {
        return this.robot;
    }

    public void setRobot(Robot robot)
    {
        setSubscriptionState(this.robot, false);        // Unsubscribe from previous subscription
        // Any Robot passed in must be a RobotImpl, or this cast throws ClassCastException. The old
        // robot is unsubscribed first because each robot id has its own bus, so the old bus cannot
        // be reached once the field is overwritten.
        this.robot = (RobotImpl) robot;
        refreshViewForRobot();
        setSubscriptionState(this.robot, true);         // Subscribe to new robot
    }

    public void setOnRobotSelectedListener(OnRobotSelectedListener onRobotSelectedListener)
    {
        this.onRobotSelectedListener = onRobotSelectedListener;
    }

    // Called by the robot's event bus on the main thread
    public void onEventMainThread(RobotPersonalityUpdated robotPersonalityUpdated)
    {
        // The event carries its own robot. Only an event for the robot currently shown triggers a
        // redraw, so an event for any other robot is ignored.
        if (robotPersonalityUpdated.getRobot().isSameRobot(this.robot))
            refreshViewForRobot();
    }

    private void setSubscriptionState(Robot robot, boolean subscribed)
    {
        // A null robot has no bus, so the call is a no-op. This covers the first setRobot() call
        // and attach or detach before any robot is set.
        if (robot == null) return;

        EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());

        // Checking isRegistered makes both directions idempotent. Repeated subscribe calls from
        // onAttachedToWindow and setRobot do not register twice, and unsubscribing an unregistered
        // view is skipped.
        if (subscribed && !eventBus.isRegistered(this))
            eventBus.register(this);
        else if (!subscribed && eventBus.isRegistered(this))
            eventBus.unregister(this);
    }

    private void initialize()
    {
        // Inflating with this view as root adds the layout's children to this FrameLayout, which
        // lets findViewById below find them.
        inflate(getContext(), R.layout.personalize_robot_view, this);

        this.titleImageView = (ImageView) findViewById(R.id.about_robot_image);
        this.nameTextView = (TextView) findViewById(R.id.about_robot_name);
        this.firmwareVersionTextView = (TextView) findViewById(R.id.about_firmware_version);
        this.serialNumberTextView = (TextView) findViewById(R.id.about_serial_number);

        this.personalizeRobotTextView = (TextView) findViewById(R.id.personalize_robot_button_text);
        // Only the static labels and the button text are set here. The robot-specific values wait
        // for refreshViewForRobot(), because no robot exists yet during construction.
        LocaManager.getInstance().setViewText(getActivity(), this.personalizeRobotTextView, R.string.personalize_your_robot);

        this.robotNameLabel = (TextView) findViewById(R.id.about_robot_name_label);
        LocaManager.getInstance().setViewText(getActivity(), this.robotNameLabel, R.string.robot_name);

        this.robotFirmwareLabel = (TextView) findViewById(R.id.about_firmware_version_label);
        LocaManager.getInstance().setViewText(getActivity(), this.robotFirmwareLabel, R.string.firmware_version);

        this.robotSerialNumberLabel = (TextView) findViewById(R.id.about_serial_number_label);
        LocaManager.getInstance().setViewText(getActivity(), this.robotSerialNumberLabel, R.string.serial_number);

        this.personalizeRobotTextView.setOnClickListener(this.onPersonaliseButtonClickListener);

        Helper.setTypeFace("fonts/bariol_regular.ttf", this.personalizeRobotTextView, getActivity());
    }

    private FragmentActivity getActivity()
    {
        // The view must be created with a FragmentActivity context. Both the dialog and the
        // localization and typeface calls depend on this cast.
        return (FragmentActivity) getContext();
    }

    private void refreshViewForRobot()
    {
        // A robot must be set before this runs. All three values and the typefaces are applied
        // again on every refresh.
        this.nameTextView.setText(this.robot.getName());
        Helper.setTypeFace("fonts/bariol_regular.ttf", this.nameTextView, getActivity());

        this.firmwareVersionTextView.setText(this.robot.getFirmwareVersion());
        Helper.setTypeFace("fonts/bariol_regular.ttf", this.firmwareVersionTextView, getActivity());

        this.serialNumberTextView.setText(this.robot.getSerialNumber());
        Helper.setTypeFace("fonts/bariol_regular.ttf", this.serialNumberTextView, getActivity());

        Helper.setTypeFace("fonts/bariol_regular.ttf", this.robotNameLabel, getActivity());
        Helper.setTypeFace("fonts/bariol_regular.ttf", this.robotFirmwareLabel, getActivity());
        Helper.setTypeFace("fonts/bariol_regular.ttf", this.robotSerialNumberLabel, getActivity());

        // The personality colour index is passed as a string, with the internal robot type, to
        // tint the title image.
        Helper.setPeronalityColorToRobotImage(this.robot.getPersonalityColorIndex().toString(), this.robot.getRobotTypeInternal(), this.titleImageView, true);
    }

    public interface OnRobotSelectedListener
    {
        public void onSelected(Robot robot);
    }
}
