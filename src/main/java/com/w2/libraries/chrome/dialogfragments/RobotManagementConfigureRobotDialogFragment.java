/*
 * Shows a dialog for configuring one connected robot: its name, personality color, greeting
 * animation and volume. onConfigureView inflates the layout, picks the robot named by the id
 * argument (or the first connected robot when no id was given), wires the controls, and registers
 * on that robot's internal event bus. Color, animation and volume changes go to the robot right
 * away. The volume indicator is filled in when the reply to a "CFG GET VOL" shell command arrives
 * as a ShellCommandExecuted event. The name is written only when the close or next button runs
 * setRobotName, and dismiss posts the closing events, clears cached greeting animations and
 * unregisters from the bus.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.events.ShellCommandExecuted;
import com.w2.api.engine.events.ShellCommandFailed;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.FirstTimeUserExperienceComplete;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.AnimationSelectionView;
import com.w2.libraries.chrome.views.BatteryImageView;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This dialog fragment lets the user configure a connected Robot.
 * <p/>
 * The user can interact with the following views :
 * <p/>
 * 1. set the robot name, max is 10 characters; an empty name is flagged as an error
 * 2. set the personality color
 * 3. set the greeting animation
 * 4. set the robot volume
 */
public class RobotManagementConfigureRobotDialogFragment extends ChromeBaseDialogFragment {
    private static String LOG_TAG = RobotManagementConfigureRobotDialogFragment.class.getSimpleName();
    /**
     * Bundle key for the robot id. getInstance stores it, and setupRobotNameEditTextAndImage reads
     * it with -1 as the default, which means "use the first connected robot".
     */
    private static final String ARG_ROBOT_ID = "ARG_ROBOT_ID";

    /**
     * Passed to RobotPersonalityColorIndex.valueOf, so it must match a constant name exactly; used
     * only when the robot reports the NONE color.
     */
    private static final String DEFAULT_CONFIGURATION_COLOR = "YELLOW";
    /**
     * Cached volume on the robot's 0..100 scale. Every path that sets it uses a VOLUME_CUTOFFS
     * entry or a reply clamped to 0..100, so volumeValueToIndex never returns -1 for it.
     */
    private int mRobotVolume = ROBOT_MAX_VOLUME;//Default at launch, not to be confused with the system volume

    // the indexes in this are the 'cutoffs' between volume levels
    private static final int[] VOLUME_CUTOFFS = {0, 25, 50, 75, 100};
    /**
     * Upper clamp for volume replies, fallback when a reply can't be parsed, and the value the
     * indicator shows until the robot answers.
     */
    private static final int ROBOT_MAX_VOLUME = 100;

    /**
     * The event handlers compare incoming commands to this text, ignoring case, to pick out the
     * reply to the volume query sent in setupVolumeControls.
     */
    private static final String ROBOT_CMD_GET_VOL = "CFG GET VOL";
    private static final String ROBOT_VOLUME_INDICATOR_SOUND = "ROBOT_04";

    /**
     * Counted in user-perceived characters from BreakIterator, not in chars, so a character built
     * from several code units counts once.
     */
    private static final int _ROBOT_NAME_MAX_CHARACTER_LENGTH = 10;
    private static final int _ROBOT_NAME_MAX_BYTE_LENGTH = 16;

    /**
     * Parent of the color round buttons. Only children with a tag are treated as buttons, and each
     * tag is passed to RobotPersonalityColorIndex.valueOf.
     */
    private LinearLayout mColorsParentFrame;
    /**
     * Read by switchColorAsSelectedOrUnSelected to repaint the robot image. setRobotName writes a
     * name only while this is non-null, which happens once a robot is resolved or a color is
     * clicked.
     */
    private String mSelectedColorName;
    private EditText mRobotNameView;
    /**
     * Fallback used when the typed name normalizes to empty. It is the robot's own normalized
     * name, or the robot type's string when that name is empty.
     */
    private String mRobotDefaultName;

    //The robot given by id in the arguments, or the first connected robot if no id was given
    private RobotImpl mRobot;
    /**
     * Set together with mRobot and used to choose the robot image for a color; it stays null when
     * no robot was found.
     */
    private RobotTypeInternal mRobotType; //this is the type of the Robot that we'll be looking for, internal class
    private ImageView mRobotImage;
    private ImageView mCloseButton;
    private View mRootView;
    /**
     * Set in setFTUE. It decides the signal parameters, whether the next button opens the
     * confirmation dialog, and which event dismiss posts.
     */
    private boolean mIsfirstRun;

    /**
     * The next button swaps between these two edit box backgrounds, using the red one when the
     * trimmed name is empty.
     */
    private static int _EDITBOX_DEFAULT_DRAWABLE_ID = R.drawable.rounded_corners_editbox;
    private static int _EDITBOX_ERROR_DRAWABLE_ID = R.drawable.rounded_corners_editbox_red;

    private ImageView mVolumeLevel;
    private AnimationSelectionView greetingsSelectionView;

    /**
     * Runs the disconnection guard first, so a disconnected robot closes the dialog before any
     * call reaches mRobot. Otherwise it logs the choice, stores the animation on the robot and
     * plays it there.
     */
    private AnimationSelectionView.OnSelectedListener onAnimationSelectedListener = new AnimationSelectionView.OnSelectedListener() {
        @Override
        public void onSelected(AnimationSelectionView view, int index) {
            if (checkRobotFailCustomization()) {
                return;
            }
            // index is a position in WWConfiguration's greeting values array, the same array
            // dismiss walks when it clears cached animations.
            RobotPersonalityAnimationIndex animationIndex = WWConfiguration.getGreetingAnimationValues()[index];

            Map<String, Object> signalParams = new HashMap<>(3);
            signalParams.put("is_ftue", mIsfirstRun);
            signalParams.put("anim", animationIndex.ordinal());
            WWSignal.logEvent("CHROME_CONFIG_ANIM", signalParams);

            mRobot.setPersonalityAnimation(animationIndex);
            playAnimation(animationIndex);
        }
    };


    // Instantiate a ConfigureRobotDialogFragment, caller must supply specific robot ID.
    public static RobotManagementConfigureRobotDialogFragment getInstance(int robotId) {
        // The id travels in the arguments bundle. If no connected robot has this id, mRobot stays
        // null and the robot-dependent setup steps are skipped.
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_ROBOT_ID, robotId);

        RobotManagementConfigureRobotDialogFragment fragment = new RobotManagementConfigureRobotDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The setup order matters. initialize assigns mRobotImage and setupColorsControl assigns
     * mColorsParentFrame before setupRobotNameEditTextAndImage paints into both. That method
     * resolves mRobot before the battery and volume setup use it. setExitButtons assigns
     * mCloseButton before setFTUE changes its visibility.
     */
    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.dialogfragment_rm_configure_robot_view, container);
        // Keeps the soft keyboard hidden when the dialog opens, even though the name field is
        // filled in.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initialize();
        setupColorsControl();
        setupRobotNameEditTextAndImage();
        setupBatteryImage();
        setupVolumeControls();
        setExitButtons();
        setFTUE(mRootView);

        //create and add the greetings selection view. 
        greetingsSelectionView = new AnimationSelectionView(getActivity(), WWConfiguration.getGreetingAnimationImages(), onAnimationSelectedListener);

        LinearLayout personalityLayout = (LinearLayout) mRootView.findViewById(R.id.personality_settings_layout);
        personalityLayout.addView(greetingsSelectionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(
                R.dimen.chrome_greetins_selections_height)));

        // Registration happens only with a resolved robot, and it is what delivers the volume
        // reply to the onEventMainThread handlers. The isRegistered check avoids a second
        // registration if the view is configured again; dismiss unregisters.
        if(mRobot != null) {
            // The selection view is seeded with the robot's current animation ordinal minus one.
            greetingsSelectionView.setCurrentSelection(mRobot.getPersonalityAnimationIndex().ordinal()-1);
            EventBus robotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(mRobot.getRobotId());

            if(!robotEventBus.isRegistered(this)) {
                robotEventBus.register(this);
            }
        }

        adjustLayout();

        return mRootView;
    }

    @Override
    public void onStart() {
        // Runs before super.onStart, when getView() already returns the inflated root it attaches
        // the key listener to.
        preventBackKeystroke();
        super.onStart();//let's call the super at the very end
    }

    private void adjustLayout() {
        //in order to calculate the size we substract the margins from the height to
        //see how much space we can afford between the top and the bottom, then we
        //substract the margins and half of that height from the width; the robot image
        //frame gets 30% of the remaining width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float totalHeightMarginOffsets = getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_top)
                + 2 * getResources().getDimensionPixelSize(R.dimen.fragment_rm_top_bottom_margin)
                + getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_bottom);
        float totalWidthMarginOffset = 2 * getResources().getDimensionPixelSize(R.dimen.fragment_rm_right_left_margin);

        // Example: a height of 1080 px with 180 px of vertical margins gives (1080 - 180) / 2 =
        // 450.
        int minDisplaySpace = ((int) (displayMetrics.heightPixels - totalHeightMarginOffsets)) / 2;

        //now we know how much space we can have width - walk this 'running track'
        float freeWidthSpaceOnTheRight = displayMetrics.widthPixels - totalWidthMarginOffset - minDisplaySpace;

        // Continuing the example: a width of 1920 px with 2 × 40 px side margins leaves 1920 - 80
        // - 450 = 1390, and 0.3 × 1390 gives a 417 px square frame.
        int realRobotImageLayoutSpaceX = (int) (0.3 * freeWidthSpaceOnTheRight);

        //resize the robot Image frame to
        PercentRelativeLayout robotImage = ((PercentRelativeLayout) mRootView.findViewById(R.id.configure_selected_robot_main_frame));
        LinearLayout.LayoutParams robotImageParams = new LinearLayout.LayoutParams(realRobotImageLayoutSpaceX, realRobotImageLayoutSpaceX);
        robotImageParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        robotImageParams.setMargins(getResources().getDimensionPixelSize(R.dimen.personality_info_robot_frame_left_margin), 0, 0, 0);
        robotImage.setLayoutParams(robotImageParams);

    }

    //Robot name is checked for null values and validity once it has been normalized.
    private String validateRobotNameOnEdit(String newRobotNameValue) {

        // A null input is logged and becomes the empty string, so callers always get a non-null
        // result.
        if(newRobotNameValue == null) {
            LoggingHelper.e(LOG_TAG,"string should never be null!");
            return "";
        }

        boolean isNameValid = true;

        try {
            // The encoded string is not kept. The call serves only as a check, which fails through
            // UnsupportedEncodingException and then turns the result into the empty string.
            URLEncoder.encode(newRobotNameValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            isNameValid = false;
            LoggingHelper.e(LOG_TAG,"error encoding robot name to utf-8");
        }
        // With a robot, the name goes through its hardware normalization; without one it is
        // returned unchanged.
        String normalizedString = !isNameValid ? "" : (mRobot != null ? mRobot.getNormalizedRobotNameForHardware(newRobotNameValue) : newRobotNameValue);
        return normalizedString;
    }

    /**
     * Combines validation, trimming and a fallback. For example, if validation yields "   ",
     * trimming leaves "" and defaultName is returned; a null proposal skips straight to
     * defaultName.
     */
    private String normalizeRobotName(String proposedName, String defaultName) {
        if (proposedName == null) {
            String error = "proposed name should NEVER be null!!!";
            LoggingHelper.e(LOG_TAG, error);
            return defaultName;
        }
        String normalizedName = validateRobotNameOnEdit(proposedName);

        normalizedName = normalizedName.trim();
        if(TextUtils.isEmpty(normalizedName)){
            normalizedName = defaultName;
        }

        LoggingHelper.i(LOG_TAG, "proposed name: (" + proposedName + "), normalized name: (" + normalizedName + ")" );

        return normalizedName;
    }

    //initialize the name field and robot ImageView based on the robot being configured
    private void setupRobotNameEditTextAndImage() {
        List<Robot> connectedRobotList = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

        mRobotNameView = ((EditText) mRootView.findViewById(R.id.configure_name));
        // The Done action only logs a signal. Returning false leaves the event unconsumed, so the
        // editor's default Done handling still runs.
        mRobotNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Map<String,Object> signalParams = new HashMap<>(3);
                    signalParams.put("is_ftue", mIsfirstRun);
                    WWSignal.logEvent("CHROME_CONFIG_NAME", signalParams);
                }
                return false;
            }
        });
        mRobotNameView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Truncates to the character limit, then validates. If the result differs from the
            // input, it writes the text back. setText fires this watcher again with the corrected
            // text, and the recursion ends on the first pass that leaves the text unchanged.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkRobotFailCustomization()) {
                    return;
                }

                String text = s.toString();
                final String originalText = text;

                // length was changed, check string validity
                // get list of characters
                final int selectionStart = mRobotNameView.getSelectionStart();
                final int selectionEnd = mRobotNameView.getSelectionEnd();

                BreakIterator boundary = BreakIterator.getCharacterInstance();
                boundary.setText(text);

                int chars = 0;
                for(int end = boundary.next(); end != BreakIterator.DONE; end = boundary.next()) {
                    chars++;

                    // Example: typing an 11th letter into "ABCDEFGHIJ" reaches 10 at the boundary
                    // after "J", so the text is cut back to "ABCDEFGHIJ". With exactly 10
                    // characters the substring is the whole string and nothing changes.
                    if(chars >= _ROBOT_NAME_MAX_CHARACTER_LENGTH) {
                        int start2 = boundary.first();
                        String shortenedString = text.substring(start2, end);
                        text = shortenedString;
                        break;
                    }
                }

                text = validateRobotNameOnEdit(text);

                if(!text.equals(originalText)) {
                    mRobotNameView.setText(text);

                    // fix the cursor position or selection when adding/removing invalid text
                    if(selectionEnd > mRobotNameView.length()) {
                        mRobotNameView.setSelection(mRobotNameView.length());
                    } else {
                        mRobotNameView.setSelection(selectionStart, selectionEnd);
                    }
                }
            }
        });
        //Default name & color

        Robot connectedRobot = null;
        // -1 is the "no id" default and selects the first entry of the connected list.
        int robotId = getArguments().getInt(ARG_ROBOT_ID, -1);

        if (connectedRobotList != null) {
            if (robotId != -1) {
                for(Robot r : connectedRobotList){
                    if(r.getRobotId() == robotId){
                        connectedRobot = r;
                        break;
                    }
                }
            } else {
                connectedRobot = connectedRobotList.get(0);
            }
        }

        if (connectedRobot != null) {
            mRobot = (RobotImpl) connectedRobot; //cast down to the internal Robot class to acess specific methods
            mRobotType = mRobot.getRobotTypeInternal();

            //set the robot name to be displayed in the edit box
            mRobotDefaultName = normalizeRobotName(mRobot.getName(), mRobotType.toString());

            //set the color initially selected in the color carousel

            RobotPersonalityColorIndex currentColor = mRobot.getPersonalityColorIndex();
            if(currentColor==RobotPersonalityColorIndex.NONE){ //that should not happen, in case it did, still acceptable
                currentColor = RobotPersonalityColorIndex.valueOf(DEFAULT_CONFIGURATION_COLOR);
            }
            // Now always an actual color name, which both the image painting and the button
            // highlighting rely on.
            mSelectedColorName = currentColor.toString();

            //set the EditText name field default text
            mRobotNameView.setText(mRobotDefaultName);

            // set the cursor to the end of the text
            mRobotNameView.setSelection(mRobotNameView.length());

            Helper.setTypeFace("fonts/bariol_regular.ttf", mRobotNameView, getActivity());

            //set the Image View corresponding to the selected color
            Helper.setPeronalityColorToRobotImage(mSelectedColorName, mRobotType, mRobotImage, false);
            // Writing the resolved color back means a robot that reported NONE ends up with the
            // default color on the robot as well.
            mRobot.setPersonalityColor(currentColor);
            // set the round button selection for exactly the same color as the one selected to be displayed
            // which means 'reflect accurately the state of the personality'
            resetAllColors(mColorsParentFrame);
            // Unselects every button, then highlights only the one matching the robot's color.
            setSelectedColorActive(mSelectedColorName, mColorsParentFrame);
        }
    }

    private void setupBatteryImage() {
        BatteryImageView batteryView = (BatteryImageView) mRootView.findViewById(R.id.rm_configure_battery);
        // mRobot may be null here when no robot was resolved.
        batteryView.customizeForRobot(mRobot);
    }

    private void hideSoftKeyboard() {
        // Uses the name field's window token; dismiss calls this before the dialog is torn down.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRobotNameView.getWindowToken(), 0);
    }

    /**
     * Highlights the first tagged button whose tag matches the name, ignoring case, and stops
     * there. If nothing matches, every button stays unselected.
     */
    private void setSelectedColorActive(String selectedColorName, LinearLayout colorsParentFrame) {
        for (int i = 0; i < colorsParentFrame.getChildCount(); i++) {
            String tagName;
            tagName = (String) mColorsParentFrame.getChildAt(i).getTag();
            if (tagName != null) {
                if (tagName.equalsIgnoreCase(selectedColorName)) {
                    //automatically switch the border background to 'on'
                    switchColorAsSelectedOrUnSelected((ViewGroup) mColorsParentFrame.getChildAt(i), true);
                    break;
                }
            }
        }
    }

    private void setupColorsControl() {
        mColorsParentFrame = (LinearLayout) mRootView.findViewById(R.id.personality_colors_parentframe);
        // Untagged children get no click listener and are skipped by every color loop.
        for (int i = 0; i < mColorsParentFrame.getChildCount(); i++) {
            if (mColorsParentFrame.getChildAt(i).getTag() != null) {
                setOnClickListenerOnThisChild(mColorsParentFrame.getChildAt(i), mColorsParentFrame);
            }
        }
    }

    private void setOnClickListenerOnThisChild(View colorRoundbutton, final LinearLayout colorsParentFrame) {
        colorRoundbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the guard trips, the dialog is already dismissed and the discovery dialog
                // shown, so nothing below runs.
                if (checkRobotFailCustomization()){
                    return;
                }
                mSelectedColorName = (String) v.getTag();// tags are determined in the layout xml, and match RobotPersonalityColorIndex names
                LoggingHelper.i(LOG_TAG, "User click on %s", mSelectedColorName);
                resetAllColors(colorsParentFrame);
                switchColorAsSelectedOrUnSelected((ViewGroup) v, true);

                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name, so tags must match constant names exactly, although tag matching elsewhere
                // ignores case.
                RobotPersonalityColorIndex colorIndex = RobotPersonalityColorIndex.valueOf(mSelectedColorName);
                // The color is applied to the robot immediately, not deferred until close.
                mRobot.setPersonalityColor(colorIndex);

                Map<String, Object> signalParams = new HashMap<>(3);
                signalParams.put("is_ftue", mIsfirstRun);
                signalParams.put("color", colorIndex.ordinal());
                WWSignal.logEvent("CHROME_CONFIG_COLOR", signalParams);
            }
        });
    }

    private void setupVolumeControls() {
        setupVolumeButton(R.id.btn_vol_dn, -1);
        setupVolumeButton(R.id.btn_vol_up, 1);
        mVolumeLevel = (ImageView) mRootView.findViewById(R.id.img_vol_level);
        // The indicator starts at full without sending anything (send is false) until the robot's
        // reply corrects it.
        setRobotVolumeInUI(ROBOT_MAX_VOLUME, false);

        if (mRobot != null) {
            //this will set the volume indicators correctly
            mRobot.sendShellCommand(ROBOT_CMD_GET_VOL);
        }
    }

    private void setupVolumeButton(int buttonId, final int direction) {
        // direction is -1 for the down button and +1 for the up button.
        ImageView vol_dn = (ImageView)mRootView.findViewById(buttonId);
        vol_dn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChangeVol(direction);
            }
        });
    }

    /**
     * Returns the index of the first cutoff at or above vol, so values between cutoffs round up.
     * For example 60 gives 3 (75), 0 gives 0, 100 gives 4, and 101 logs an error and returns -1.
     */
    private static int volumeValueToIndex(int vol) {
        for( int i = 0; i < VOLUME_CUTOFFS.length; i++) {
            if(vol <= VOLUME_CUTOFFS[i]) {
                return i;
            }
        }

        LoggingHelper.e(LOG_TAG, "volume out of range: " + vol );
        return -1;
    }

    /**
     * Moves one cutoff up or down from the current index. For example, a reported 60 maps to index
     * 3; up sends 100 and down sends 50.
     */
    private void onClickChangeVol(final int direction) {
        int step = direction > 0 ? 1 : -1;
        int currIndex = volumeValueToIndex( mRobotVolume );

        // don't overflow the array limits
        if( currIndex == VOLUME_CUTOFFS.length - 1 && step > 0 ||
                currIndex == 0 && step < 0 ) {
            step = 0;
        }

        int newIndex = currIndex + step;

        setRobotVolumeInUI( VOLUME_CUTOFFS[newIndex], true );
    }

    /**
     * Updates the cache and the indicator. When send is true it also sends "CFG SET VOL <value>",
     * for example "CFG SET VOL 75", followed by a fixed PLAY command, each with a 1.0 second
     * argument.
     */
    private void setRobotVolumeInUI(int vol, boolean send) {
        mRobotVolume = vol;
        expressVolumeInUI();

        if(send) {
            String command = "CFG SET VOL " + mRobotVolume;
            mRobot.sendShellCommand( command, 1.0 /*sec*/);

            mRobot.sendShellCommand("PLAY SYSTROBOT_04WA", 1.0);
        }
    }

    private void expressVolumeInUI() {
        int index = volumeValueToIndex( mRobotVolume );
        final int[] VOLUME_BARS_DRAWABLES = new int[] {
                R.drawable.volume_0,
                R.drawable.volume_1,
                R.drawable.volume_2,
                R.drawable.volume_3,
                R.drawable.volume_4,
        };

        // One drawable per cutoff. An index outside the table is logged and shown as the lowest
        // level.
        if(index < 0 || index >= VOLUME_BARS_DRAWABLES.length) {
            LoggingHelper.e(LOG_TAG, "volume index out of range: " + index);
            index = 0;
        }

        mVolumeLevel.setImageResource(VOLUME_BARS_DRAWABLES[index]);
    }

    /**
     * Only the volume query's reply is handled. Unparseable text becomes 100, and out-of-range
     * values are clamped. For example "80" shows the 100 bar, "-5" shows 0, and "abc" shows full.
     * send is false so the reply isn't echoed back as a set command.
     */
    public void onEventMainThread(ShellCommandExecuted event){
        if(!event.getCommand().equalsIgnoreCase(ROBOT_CMD_GET_VOL)){
            return;
        }

        // update the volume indicator with the level reported by the robot
        int vol = ROBOT_MAX_VOLUME;//default to full volume in case of parse error

        try {
            vol = Integer.parseInt(event.getResult());
        } catch( NumberFormatException nfe ) {
            LoggingHelper.e(LOG_TAG, "invalid volume from robot: " + event.getResult());
        }

        if (vol < 0) {
            LoggingHelper.e(LOG_TAG, "underflow volume from robot: " + event.getResult());
            vol = 0;
        } else if (vol > ROBOT_MAX_VOLUME) {
            LoggingHelper.e(LOG_TAG, "overflow volume from robot: " + event.getResult());
            vol = ROBOT_MAX_VOLUME;
        }

        setRobotVolumeInUI(vol, false);
    }

    /**
     * A failed query is only logged, so the indicator keeps showing full volume.
     */
    public void onEventMainThread(ShellCommandFailed event) {
        if (!event.getCommand().equalsIgnoreCase(ROBOT_CMD_GET_VOL)) {
            return;
        }

        LoggingHelper.e(LOG_TAG, "failed to fetch volume");
    }

    /**
     * Initialize the main layout's view by setting the robot image view and translation strings
     */
    private void initialize() {
        // Assigned first because the name setup and the color handlers paint the robot image into
        // this view.
        mRobotImage = (ImageView) mRootView.findViewById(R.id.configure_selected_robot_image);

        TextView personalityFavoriteColorTitle = (TextView) mRootView.findViewById(R.id.personality_favoritecolor);
        LocaManager.getInstance().setViewText(getActivity(), personalityFavoriteColorTitle, R.string.configure_connection_greeting);
        Helper.setTypeFace("fonts/bariol_regular.ttf", personalityFavoriteColorTitle, getActivity());

        TextView personalityTitle = (TextView) mRootView.findViewById(R.id.personality_title);
        personalityTitle.setTextColor(getActivity().getResources().getColor(R.color.blue));
        LocaManager.getInstance().setViewText(getActivity(), personalityTitle, R.string.configure_title);
        Helper.setTypeFace("fonts/bariol_regular.ttf", personalityTitle, getActivity());

        TextView robotName = (TextView) mRootView.findViewById(R.id.configure_robotName);
        LocaManager.getInstance().setViewText(getActivity(), robotName, R.string.configure_robot_name);

    }

    /**
     * Applies the unselected border to every tagged button; the click handler then reselects the
     * clicked one.
     */
    private void resetAllColors(LinearLayout colorsParentFrame) {
        for (int i = 0; i < colorsParentFrame.getChildCount(); i++) {
            if(colorsParentFrame.getChildAt(i).getTag() !=  null) {
                switchColorAsSelectedOrUnSelected((ViewGroup) colorsParentFrame.getChildAt(i), false);
            }
        }
    }

    /**
     * Finds the child tagged "color_border" inside one button and swaps its background. Selecting
     * also repaints the robot image from mSelectedColorName, so callers must set that name before
     * passing true, and mRobotType must be set for the log line.
     */
    private void  switchColorAsSelectedOrUnSelected(ViewGroup parentFrame, boolean isPickedColor) {
        for (int i = 0; i < parentFrame.getChildCount(); i++) {
            String tagName = null;
            tagName = (String) parentFrame.getChildAt(i).getTag();
            if (tagName != null) {
                if (tagName.equalsIgnoreCase("color_border")) {
                    View view = parentFrame.getChildAt(i);
                    if(isPickedColor){
                        //add the drawable color that has a white border
                        view.setBackground(getResources().getDrawable(R.drawable.personality_color_border_selected));
                        LoggingHelper.v(LOG_TAG,"Color %s, Type: %s", mSelectedColorName, mRobotType.toString());
                        Helper.setPeronalityColorToRobotImage(mSelectedColorName, mRobotType, mRobotImage, false);
                    }else{
                        view.setBackground(getResources().getDrawable(R.drawable.personality_color_border_unselected));
                    }
                }
            }
        }
    }

    private boolean checkRobotFailCustomization() {
        // Returns true only for a known robot that has disconnected. With no robot, it returns
        // false and the handler continues.
        if (mRobot != null && !mRobot.isConnected()) {
            LoggingHelper.w(LOG_TAG, "Failed customization due to robot disconnection");
            dismiss();
            RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            return true;
        }
        return false;
    }
    // handle the close and next buttons
    private void setExitButtons() {
        mCloseButton = (ImageView)mRootView.findViewById(R.id.configure_fragment_close);
        // Close saves the name and dismisses without the disconnection guard or the empty-name
        // check; setRobotName falls back to the default name instead.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingHelper.i(LOG_TAG, "Close button clicked, configure the robot and go to control fragment");
                setRobotName();
                //dismiss parent
                dismiss();
            }
        });

        ImageView nextCheck = (ImageView) mRootView.findViewById(R.id.configure_next_arrow);
        nextCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkRobotFailCustomization()){
                    return;
                }

                LoggingHelper.i(LOG_TAG, "Next button clicked, configure the robot and go to confirm configuration dialog");
                //Check if there is a robotName displayed
                //if trimmed it's empty, we flag the edit box and hide the check mark
                boolean isNullOrEmptyName = TextUtils.isEmpty(mRobotNameView.getText().toString().trim());

                // An empty trimmed name shows the red edit box and hides the check mark; a valid
                // name restores both.
                int editBoxResourceId = isNullOrEmptyName ? _EDITBOX_ERROR_DRAWABLE_ID : _EDITBOX_DEFAULT_DRAWABLE_ID;
                int editBoxCheckMarkVisibility = isNullOrEmptyName ? View.INVISIBLE : View.VISIBLE;

                mRootView.findViewById(R.id.checkmark_image).setVisibility(editBoxCheckMarkVisibility);
                Drawable editBoxBackground = getResources().getDrawable(editBoxResourceId);
                mRobotNameView.setBackground(editBoxBackground);

                // During the first-run flow a valid name opens the confirmation dialog with this
                // fragment passed in, and this dialog stays open. Otherwise the dialog simply
                // closes.
                if (isNullOrEmptyName == false) {
                    setRobotName();
                    if (mIsfirstRun) {
                        //show the action confirmation popup
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        RobotManagementActionConfirmedDialogFragment dialog = RobotManagementActionConfirmedDialogFragment.getInstance(RobotManagementConfigureRobotDialogFragment.this, mRobot.getRobotId());
                        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                        dialog.show(fragmentManager, "RobotManagementConfigureRobotDialogFragment");
                    } else {
                        dismiss();
                    }
                }
            }
        });
    }

    /**
     * Writes the normalized name, with the default as the fallback, to the robot. An
     * IllegalStateException from setName closes the dialog.
     */
    private void setRobotName() {
        //Here we set the robot Name that the user has typed in the EditText
        //We will also call the hardware in order to update the robot name there
        String robotName = mRobotNameView.getText().toString();

        // normalize the name, falling back to the default name if it ends up empty
        robotName = normalizeRobotName(robotName, mRobotDefaultName);

        if (mSelectedColorName != null) {
            try {
                mRobot.setName(robotName);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                dismiss();
            }
        }
    }

    /**
     * Hides the keyboard before super.dismiss while the name field's window token is still
     * available. It then posts either the first-run completion or the closed event, and clears
     * cached greeting animations.
     */
    @Override
    public void dismiss() {
        hideSoftKeyboard();

        super.dismiss();

        if (mIsfirstRun) {
            //jump to next part of the FTUE
            WWEventBus.getInstance().post(new FirstTimeUserExperienceComplete());
        }
        else {
            //just close
            WWEventBus.getInstance().post(new EventDialogClosed());
        }


        //clean up the animations from the cache once we are done here to avoid memory being blocked by selections that were never played.
        RobotPersonalityAnimationIndex[] animationValues = WWConfiguration.getGreetingAnimationValues();
        // Both robot types are cleared regardless of which robot was configured, covering every
        // animation that playAnimation may have cached.
        for(RobotType type : new RobotType[] {RobotType.DASH, RobotType.DOT} ) {
            for(int i = 0; i < animationValues.length; i++) {
                //note, meant to deliberately hit this even if the selection is the same as the one on the robot, just in case.
                String aniName = WWConfiguration.animationNameForGreeting(type, animationValues[i]);
                AnimationCache.getInstance().removeAnimationWithPath(aniName);
            }
        }

        if (mRobot != null) {
            EventBus robotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(mRobot.getRobotId());
            if (robotEventBus.isRegistered(this)) {
                robotEventBus.unregister(this);
            }
            // Posted after unregistering, on the robot's internal bus, so listeners there see the
            // final color, animation and name.
            robotEventBus.post(new RobotPersonalityUpdated(mRobot));
        }
    }


    /**
     * Must run after setExitButtons, since it changes mCloseButton's visibility; during the
     * first-run flow the close button is removed and only the next button remains.
     */
    private void setFTUE(View rootView) {
        FrameLayout configFragmentParentFrame = (FrameLayout) rootView.findViewById(R.id.configure_robot_view_holder);

        TextView titleTextView = (TextView) rootView.findViewById(R.id.personality_title);

        Helper.setTypeFace("fonts/bariol_regular.ttf", titleTextView, getActivity());

        // Read here, after the controls are built, so listeners wired earlier read mIsfirstRun
        // only when they fire.
        mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();

        if (mIsfirstRun) {
            configFragmentParentFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
            mCloseButton.setVisibility(View.GONE);

            titleTextView.setTextColor(getActivity().getResources().getColor(R.color.fragment_firstrun_text_color));
            LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.ftue_step3);
        } else {
            configFragmentParentFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null animation name means nothing is played. Otherwise the animation is loaded through
     * AnimationCache, filling the cache that dismiss empties.
     */
    private void playAnimation(RobotPersonalityAnimationIndex index){
        String animation = WWConfiguration.animationNameForGreeting(mRobot.getRobotType(), index);
        if (animation == null ) {
            return;
        }

        mRobot.startCommandSetSequence(AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(getActivity(), animation));
    }

    private void preventBackKeystroke() {
        //hit back button, hopefully nothing will happen - basically consume the keystroke

        getView().setFocusableInTouchMode(true);

        // Returns true only for KEYCODE_BACK, marking it consumed for both key down and key up;
        // other keys return false and pass on. The view must be focusable in touch mode to receive
        // key events at all.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });


    }
}
