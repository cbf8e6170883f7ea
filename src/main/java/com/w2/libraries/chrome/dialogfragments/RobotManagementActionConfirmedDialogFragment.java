/*
 * Shows a confirmation screen for one robot after a configure or hardware-update dialog finishes
 * its action. A factory method records that parent dialog and the robot id. onConfigureView then
 * fills in the robot's name and image from the connected robots, wires the close and next buttons,
 * and applies the first-time-user styling. Both buttons dismiss the recorded parent and then this
 * dialog, and from onStart on the back key is swallowed, so the buttons are the user's way out.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.util.List;

public class RobotManagementActionConfirmedDialogFragment extends ChromeBaseDialogFragment
{
    private String LOG_TAG = "RobotManagementConfigureConfirmedDialogFragment";
    /**
     * Each factory method sets just one of these two parent dialogs; the buttons dismiss whichever
     * is non-null.
     */
    RobotManagementConfigureRobotDialogFragment mConfigureRobotDialogFragment;
    RobotManagementHardwareUpdateRobotDialogFragment mFirmwareUpdateDialogFragment;
    private ImageView mCloseButton;
    /**
     * Matched against getRobotId of each connected robot; stays 0 when the fragment is built
     * without a factory method.
     */
    private int mRobotId;

    /** BEGIN: factory methods */
    public static RobotManagementActionConfirmedDialogFragment getInstance(RobotManagementConfigureRobotDialogFragment rmConfigureRobotDialog, int robotId)
    {
        RobotManagementActionConfirmedDialogFragment fragment = new RobotManagementActionConfirmedDialogFragment();
        fragment.mConfigureRobotDialogFragment = rmConfigureRobotDialog;
        fragment.mRobotId = robotId;
        return fragment;
    }

    public static RobotManagementActionConfirmedDialogFragment getInstance(RobotManagementHardwareUpdateRobotDialogFragment rmUpdateRobotDialog, int robotId)
    {
        RobotManagementActionConfirmedDialogFragment fragment = new RobotManagementActionConfirmedDialogFragment();
        fragment.mFirmwareUpdateDialogFragment = rmUpdateRobotDialog;
        fragment.mRobotId = robotId;
        return fragment;
    }
    /** END: factory methods */

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialogfragment_rm_action_confirm, container);
        // setExitButtons must run before setFTUE, because setFTUE changes the visibility of
        // mCloseButton, which setExitButtons assigns.
        setRobotNameAndImage(view);
        setExitButtons(view);
        setFTUE(view);
        return view;
    }

    @Override
    public void onStart() {
        // Runs before super.onStart; getView is non-null here because onCreateView has already
        // returned the dialog's view.
        preventBackKeystroke();
        super.onStart();
    }

    private void setFTUE(View view){
        RelativeLayout mainPanel = (RelativeLayout) view.findViewById(R.id.configure_confirm_view_holder);
        // On the first-time run the close button is hidden, which leaves the next arrow as the
        // only button. The flag is then set to false, so later showings take the dark grey branch
        // with the close button visible.
        if (WWConfiguration.getInstance().getFirstTimeUserExperience()){
            mainPanel.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
            mCloseButton.setVisibility(View.GONE);
            WWConfiguration.getInstance().setFirstUserExperience(false, getActivity());
        }
        else {
            mainPanel.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    private void setExitButtons(View view) {
        // Initialise Close button and set listener
        mCloseButton = (ImageView) view.findViewById(R.id.configure_done_fragment_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingHelper.i(LOG_TAG, "Close button clicked, go to control fragment");
                // The parent is dismissed before this dialog. The next arrow below does the same
                // dismissals and differs only in its log message.
                if (mConfigureRobotDialogFragment!= null) mConfigureRobotDialogFragment.dismiss();
                if (mFirmwareUpdateDialogFragment!= null) mFirmwareUpdateDialogFragment.dismiss();
                RobotManagementActionConfirmedDialogFragment.this.dismiss();
            }
        });

        // Initialise Next Arrow button and set listener
        ImageView nextArrow = (ImageView) view.findViewById(R.id.configure_done_next_arrow);
        nextArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingHelper.i(LOG_TAG, "Next button clicked, go to Story page");
                if (mConfigureRobotDialogFragment!= null) mConfigureRobotDialogFragment.dismiss();
                if (mFirmwareUpdateDialogFragment!= null) mFirmwareUpdateDialogFragment.dismiss();
                RobotManagementActionConfirmedDialogFragment.this.dismiss();
            }
        });
    }

    private void setRobotNameAndImage(View view)
    {
        TextView mConfirmTextView = (TextView) view.findViewById(R.id.confirm_message);
        LocaManager.getInstance().setViewText(getActivity(), mConfirmTextView, R.string.configure_done);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mConfirmTextView, getActivity());

        ImageView mRobotImageView = (ImageView) view.findViewById(R.id.configure_robot_image);
        TextView mRobotNameTextView = (TextView) view.findViewById(R.id.configure_robot_name);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mRobotNameTextView, getActivity());

        List<Robot> allRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
        // With no connected robots, nothing is looked up or logged. With robots but no matching
        // id, an error is logged and the name and image keep their layout defaults.
        if(allRobots.size() > 0) {
            RobotImpl selectedRobot = null;
            for (Robot robot : allRobots) {
                if (robot.getRobotId() == mRobotId) {
                    selectedRobot = (RobotImpl) robot;
                    break;
                }
            }
            if (selectedRobot != null) {
                mRobotNameTextView.setText(selectedRobot.getName());
                Helper.setPeronalityColorToRobotImage(selectedRobot.getPersonalityColorIndex().toString(), selectedRobot.getRobotTypeInternal(), mRobotImageView, true);
            } else {
                LoggingHelper.e(LOG_TAG, "Cannot find robot in connected robots. Robot id: " + mRobotId);
            }
        }
    }

    // Disable the back button
    private void preventBackKeystroke() {
        // The root view must be focusable in touch mode to receive key events through its
        // OnKeyListener.
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Returning true consumes both the down and up events of BACK, which keeps the key
                // from going further while this view has focus; all other keys return false and
                // proceed as usual.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    return true;
                }
                else {return false;}
            }
        } );
    }
}
