/*
 * Draws one robot as a selectable avatar in a robot management list, along with its name, battery,
 * status ring, badge and settings button. The constructor reads the robot's update option once.
 * setRobotIconType() then picks the initial ring and badge from the robot's type, connection, DFU,
 * configuration and update state. The hosting code then drives visual states through
 * showConnectingAnimation, showConnected, showDisconnectConfirmation and showGreyedOut. These
 * share the ring, badge and image views, so later calls override earlier ones. Taps and long
 * presses on the image, and clicks on the settings button, are forwarded to a TouchInterface.
 */
package com.w2.libraries.chrome.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ResizeAnimation;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.update.UpdateManager.RobotUpdateOption;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

public class RobotManagementItemView extends FrameLayout
{

    private static final String TAG = RobotManagementItemView.class.getSimpleName();

    /**
     * A tap and a long press on the robot image both call onTouchEvent. Only the settings button
     * calls onTouchSettingsButtonEvent.
     */
    public interface TouchInterface
    {
        void onTouchEvent(RobotManagementItemView item);
        void onTouchSettingsButtonEvent(RobotManagementItemView item);
    }

    /**
     * Time for one full 360-degree turn of the connecting circle, which repeats without end.
     */
    private static final int ANIMATION_DURATION_MS = 2000;

    private RobotImpl _robot;
    private Context _context;

    private ImageView _connectingCircle;

    private ImageView _disconnectingCircle;
    private ImageView _disconnectingCross;

    private ImageView _robotImage;
    private ImageView _ok;
    private View _selectedRing;
    private TextView _robotName;
    private BatteryImageView _battery;
    private Button _settingsButton;
    private ImageView _settingsIcon;
    /**
     * The update option is fixed at construction and never refreshed. Both the initial badge
     * choice and the ring hiding in showConnectingAnimation read this snapshot.
     */
    private RobotUpdateOption _updateOption = RobotUpdateOption.UPDATE_NONE;

    private TouchInterface _onTouchListener;

    /**
     * The context must be an Activity, because initialize() casts it for the typeface call. The
     * robot must be a RobotImpl.
     */
    public RobotManagementItemView(Context context, Robot robot)
    {
        super(context);
        this._context = context;
        this._robot = (RobotImpl) robot;

        _updateOption = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(_robot);

        initView();
    }

    public void setOnTouchListener(TouchInterface onTouchListener)
    {
        this._onTouchListener = onTouchListener;
    }


    public void setActiveSettingsButton(boolean active)
    {
        // INVISIBLE, unlike GONE, keeps the button's layout space, so the row does not shift when
        // settings toggle. The name turns white when active and uses the themed colour otherwise.
        int visibility = active ? View.VISIBLE : View.INVISIBLE;
        _settingsButton.setVisibility(visibility);
        _settingsIcon.setVisibility(visibility);

        int color = active ? Color.WHITE : getResources().getColor(R.color.discovery_dialog_robot_name_color);
        _robotName.setTextColor(color);
    }

    private void initView()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(_context);
        View loadingView = layoutInflater.inflate(R.layout.view_rm_item, this);
        initialize(loadingView);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (_robot != null)
        {
            // The cache key is the greeting animation path for this robot's type and personality
            // animation index. It is dropped when the item leaves the window.
            String animationDirectory = WWConfiguration.animationNameForGreeting(_robot.getRobotType(), _robot.getPersonalityAnimationIndex());
            AnimationCache.getInstance().removeAnimationWithPath(animationDirectory);
        }
        super.onDetachedFromWindow();
    }

    private void initialize(View view)
    {
        _connectingCircle = (ImageView) view.findViewById(R.id.connecting_circle);
        _disconnectingCircle = (ImageView) view.findViewById(R.id.disconnecting_circle);
        _disconnectingCross = (ImageView) view.findViewById(R.id.disconnecting_cross);
        _robotImage = (ImageView) view.findViewById(R.id.robot_icon);
        _ok = (ImageView) view.findViewById(R.id.avatar_badge);
        _selectedRing = (View) view.findViewById(R.id.avatar_border);
        _robotName = (TextView) view.findViewById(R.id.selected_item_name);
        _robotName.setText(_robot.getName());
        _settingsButton = (Button) view.findViewById(R.id.selected_item_settings_button);
        _settingsIcon = (ImageView) view.findViewById(R.id.selected_item_settings_icon);

        Helper.setTypeFace("fonts/bariol_regular.ttf", _robotName, (Activity)_context);

        _battery = (BatteryImageView) view.findViewById(R.id.rm_item_battery);
        _battery.customizeForRobot(_robot);

        setRobotIconType();

        _robotImage.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (_onTouchListener != null)
                {
                    _onTouchListener.onTouchEvent(RobotManagementItemView.this);
                }
                // Returning true consumes the long press, so the click listener below does not
                // also fire for the same gesture.
                return true;
            }
        });

        _robotImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_onTouchListener != null)
                {
                    _onTouchListener.onTouchEvent(RobotManagementItemView.this);
                }
            }
        });

        _settingsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The signal is logged on every settings click, even when no listener is set.
                WWSignal.logEvent("CHROME_SETTINGS_BTN");
                if (_onTouchListener != null)
                {
                    _onTouchListener.onTouchSettingsButtonEvent(RobotManagementItemView.this);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void setRobotIconType()
    {
        RobotTypeInternal robotTypeInternal = _robot.getRobotTypeInternal();
        RobotPersonalityColorIndex ringColor = _robot.getPersonalityColorIndex();
        Helper.setRobotImageAndColor(robotTypeInternal, ringColor, _robotImage, true);

        // The branches are checked in priority order, and only the first match applies. For
        // example, a connected robot with an optional update shows the connected UI, not the
        // ellipsis badge. A configured, up-to-date, disconnected robot matches no branch and gets
        // no ring or badge.
        if (robotTypeInternal == RobotTypeInternal.UNKNOWN)
        {
            LoggingHelper.i(TAG, "Case UNKNOWN");
            showNonUpdatedUI(ringColor, robotTypeInternal, RobotUpdateOption.UPDATE_REQUIRED);
        }
        else if (_robot.isConnected())
        {
            showConnected(true);
        }
        else if (_robot.isDFU())
        {
            showNonUpdatedUI(ringColor, robotTypeInternal, RobotUpdateOption.UPDATE_REQUIRED);
        }
        else if (_robot.isUnconfigured())
        {
            showNonConfiguredUI(robotTypeInternal);
        }
        else if (_updateOption != RobotUpdateOption.UPDATE_NONE)
        {
            showNonUpdatedUI(ringColor, robotTypeInternal, _updateOption);
        }
    }

    @SuppressWarnings("deprecation")
    private void showNonUpdatedUI(RobotPersonalityColorIndex ringColor, RobotTypeInternal robotTypeInternal, RobotUpdateOption updateOption)
    {
        _selectedRing.setBackground(getResources().getDrawable(R.drawable.chrome_avatar_border_exclaimation));
        _selectedRing.setVisibility(View.VISIBLE);
        // Only REQUIRED and OPTIONAL pick a badge image. Any other value leaves the previous image
        // but still shows the badge.
        if (updateOption == RobotUpdateOption.UPDATE_REQUIRED)
        {
            _ok.setImageResource(R.drawable.chrome_avatar_badge_exclaimation);
        }
        else if (updateOption == RobotUpdateOption.UPDATE_OPTIONAL)
        {
            _ok.setImageResource(R.drawable.chrome_avatar_badge_ellipsis);
        }
        _ok.setVisibility(View.VISIBLE);
        Helper.setRobotImageAndColor(robotTypeInternal, ringColor, _robotImage, true);
    }

    @SuppressWarnings("deprecation")
    private void showNonConfiguredUI(RobotTypeInternal robotTypeInternal)
    {
        // The question-mark ring and badge mark a robot that has not been configured. The robot
        // image keeps what setRobotIconType already set.
        _selectedRing.setBackground(getResources().getDrawable(R.drawable.chrome_avatar_border_question));
        _selectedRing.setVisibility(View.VISIBLE);
        _ok.setImageResource(R.drawable.chrome_avatar_badge_question);
        _ok.setVisibility(View.VISIBLE);
    }

    public Robot getRobot()
    {
        return _robot;
    }

    public void showConnectingAnimation(Boolean isShowing)
    {
        LoggingHelper.d(TAG, "showConnectionAnimation(%s)", (isShowing) ? "true" : "false");

        // Robots that show an update or unknown badge have their ring and badge hidden while the
        // spinner runs, and shown again when it stops. This check uses the public RobotType enum
        // rather than RobotTypeInternal.
        if (_updateOption != RobotUpdateOption.UPDATE_NONE || _robot.getRobotType() == RobotType.UNKNOWN)
        {
            _selectedRing.setVisibility((isShowing) ? View.GONE : View.VISIBLE);
            _ok.setVisibility((isShowing) ? View.GONE : View.VISIBLE);
        }

        animateRobotImageSize(isShowing);

        _connectingCircle.setVisibility((isShowing) ? View.VISIBLE : View.GONE);

        if (isShowing)
        {
            int diameter = getResources().getDimensionPixelSize(R.dimen.fragment_rm_ring_frame_size);
            // The pivot is the centre of the ring frame. For example, a 120 px frame rotates about
            // (60, 60) in the circle's own coordinates.
            float pivotX = diameter / 2f;
            float pivotY = diameter / 2f;
            RotateAnimation rotateAnim = new RotateAnimation(0, 360, pivotX, pivotY);
            rotateAnim.setInterpolator(new LinearInterpolator());
            rotateAnim.setRepeatCount(Animation.INFINITE);
            rotateAnim.setDuration(ANIMATION_DURATION_MS);
            // setLayerType exists from API 11. Below that level the rotation runs without a
            // hardware layer.
            if(android.os.Build.VERSION.SDK_INT >= 11)
            {
                _connectingCircle.setLayerType(ImageView.LAYER_TYPE_HARDWARE, null);
            }
            _connectingCircle.startAnimation(rotateAnim);
        }
        else
        {
            _connectingCircle.clearAnimation();
        }
    }

    public void showConnected(Boolean isShowing)
    {
        LoggingHelper.d(TAG, "showConnected(%s)", (isShowing) ? "true" : "false");
        // The badge, the ring and the settings button all follow this one flag, so showing
        // connected also enables the settings button.
        _ok.setVisibility((isShowing) ? View.VISIBLE : View.GONE);
        _selectedRing.setVisibility((isShowing) ? View.VISIBLE : View.GONE);
        setActiveSettingsButton(isShowing);
    }

    public void showDisconnectConfirmation(Boolean isShowing)
    {
        LoggingHelper.d(TAG, "showDisconnectConfirmation(%s)", (isShowing) ? "true" : "false");
        // Confirmation is the inverse of the connected look. The badge, ring and settings hide
        // while the cross and circle show, and the image is resized.
        showConnected(!isShowing);
        animateRobotImageSize(isShowing);
        _disconnectingCircle.setVisibility((isShowing) ? View.VISIBLE : View.GONE);
        _disconnectingCross.setVisibility((isShowing) ? View.VISIBLE : View.GONE);
    }

    public void showGreyedOut(Boolean isShowing)
    {
        LoggingHelper.d(TAG, "showGreyedOut(%s)", (isShowing) ? "true" : "false");

        PorterDuffColorFilter filter = null;

        if (isShowing)
        {
            // MULTIPLY with grey 123 scales each colour channel to about 48 percent. For example,
            // white 255 becomes 123. A null filter on the false path removes any earlier tint.
            filter = new PorterDuffColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
        }

        // grey out images
        _connectingCircle.setColorFilter(filter);
        _disconnectingCircle.setColorFilter(filter);
        _robotImage.setColorFilter(filter);
        // The robot image, ring and settings button must have background drawables. Otherwise
        // these getBackground() calls throw a NullPointerException.
        _robotImage.getBackground().setColorFilter(filter);
        _ok.setColorFilter(filter);
        _selectedRing.getBackground().setColorFilter(filter);
        _settingsButton.getBackground().setColorFilter(filter);
        _settingsIcon.setColorFilter(filter);

        // A greyed-out item also cannot open settings, and clearing the grey enables the button
        // again.
        _settingsButton.setEnabled((!isShowing) ? true : false);
    }

    /**
     * Scale the robot image up or down for animation transitions
     */
    private void animateRobotImageSize(boolean large)
    {
        LoggingHelper.d(TAG, "animateRobotImageSize(%s)", (large) ? "true" : "false");

        ResizeAnimation imageAnimation;

        // Both branches pass the same two sizes, the ring frame size and the smallest animation
        // size, in swapped order. Flipping the flag therefore reverses the transition.
        int frameSize = getResources().getDimensionPixelSize(R.dimen.fragment_rm_ring_frame_size);
        int robotImageSmallSize = getResources().getDimensionPixelSize(R.dimen.view_rm_robot_animation_smallest_size);

        if (large)
        {
            imageAnimation = new ResizeAnimation(_robotImage, frameSize * 1f, frameSize * 1f, robotImageSmallSize * 1f, robotImageSmallSize * 1f);
        }
        else
        {
            imageAnimation = new ResizeAnimation(_robotImage, robotImageSmallSize * 1f, robotImageSmallSize * 1f, frameSize * 1f, frameSize * 1f);
        }

        _robotImage.startAnimation(imageAnimation);
    }
}
