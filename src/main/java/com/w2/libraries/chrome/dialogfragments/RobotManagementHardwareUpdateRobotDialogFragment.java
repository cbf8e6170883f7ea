/*
 * Shows whether a connected robot needs a firmware or resource update and runs that update, as a
 * full-screen dialog. onConfigureView inflates the layout and calls the setup steps in a fixed
 * order: initialize binds every view field that checkIfNeedsUpdate, setFTUE, setButtons and
 * adjustLayout then use. Update Now hands the robot to UpdateManager.updateRobotFirmware with this
 * fragment as callback, and the progress, completion and failure callbacks at the end redraw the
 * screen. On a Chromebook, Update Now opens an instruction panel instead of starting the update.
 * On a first run with internet, a video page is loaded that replaces the info texts once it has
 * fully loaded.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.update.UpdateManagerCallback;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.VideoWebChromeClient;
import com.w2.libraries.chrome.views.VideoWebViewClient;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;
import com.w2.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements UpdateManagerCallback so that the update started from the Update Now button reports
 * back through percentageUpdate, didCompleteFirmwareUpdate and didFailFirmwareUpdate below.
 */
public class RobotManagementHardwareUpdateRobotDialogFragment extends ChromeBaseDialogFragment implements UpdateManagerCallback {
	protected static final String LOG_TAG = RobotManagementHardwareUpdateRobotDialogFragment.class.getSimpleName();
	
	/**
	 * The 30-minute total splits into 30/6 = 5 minutes for firmware and 30*5/6 = 25 for resources,
	 * so a robot needing both is estimated at the full 30.
	 */
	private static final int TOTAL_TIME_MINS = 30;
	private static final int FIRMWARE_UPDATE_TIME_MINS = TOTAL_TIME_MINS/6;
	private static final int RESOURCE_UPDATE_TIME_MINS = TOTAL_TIME_MINS*5/6;

	// Android component
	private FrameLayout mVideoView;
	private ProgressBar mFTUEProgressBar;
	private FrameLayout mVideoFullscreenContainer;
	private WebView mVideoWebView;
	private VideoWebChromeClient mVideoWebChromeClient;
	private View mImageBorder;
	private ImageView mBadge;
	private ImageView mArrow;
	private ImageView mRobotImage;
	private LinearLayout mButtonsFrame;
	private LinearLayout mUpdatePanel;
	private LinearLayout mUpdateInfoPanel;
	private TextView mUpdateStatus;
	private TextView mRobotNameView;
	private TextView mUpdateMessageOne;
	private TextView mUpdateMessageTwo;
	private ProgressBar mProgressBar;
	private Button mBackBtn;
	private Button mUpdateLater;
	private Button mUpdateNowBtn;
	private ImageView mAppIconImage;
	private LinearLayout mChromebookUpdatePanel;
	private TextView mChromebookUpdateInstructions;
	/**
	 * Read from WWConfiguration in setFTUE and read again when Update Now is pressed; it picks the
	 * next dialog in onClickArrow.
	 */
	private boolean mIsfirstRun;
	/**
	 * True while the Chromebook instruction panel is shown, so the back button returns to the
	 * update panel instead of disconnecting.
	 */
	private boolean isInChromebookInstructionPage = false;
	/**
	 * Set by the WebView error handler; once true, onWebViewFinishLoading no longer swaps the info
	 * texts for the video.
	 */
	private boolean mVideoLoadError = false;

	// data
	private RobotImpl mRobot;
	/**
	 * Captured at construction; setRobotNameAndImage shows this name in preference to the robot's
	 * current name.
	 */
	private String mOriginalNameOfTheRobot = null;

	/**
	 * The framework rebuilds the dialog through this constructor, without a robot. Instances are
	 * made through the Robot constructor.
	 */
	public RobotManagementHardwareUpdateRobotDialogFragment() {
		this(null);
	}
	
	/**
	 * The robot must be a RobotImpl or the cast throws ClassCastException; null is allowed and
	 * makes onConfigureView remove the dialog.
	 */
	public RobotManagementHardwareUpdateRobotDialogFragment(Robot robot) {
		super();
		mRobot = (RobotImpl) robot;
		mOriginalNameOfTheRobot = (robot != null ? robot.getName() : "");
	}

	@Override
	protected View onConfigureView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Restored by the framework, the dialog has no robot to show and is removed.
		if (mRobot == null) {
			// Committed allowing state loss so the removal can go through even if the activity's
			// state has already been saved; returning null leaves the dialog without a view.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return null;
		}

		View rootView = inflater.inflate(R.layout.dialogfragment_rm_hardwareupdate_robot_view, container);
		// initialize must run first, because every later step reads the view fields it binds.
		initialize(rootView);
		checkIfNeedsUpdate(rootView);
		setFTUE(rootView);
		setButtons();
		adjustLayout(rootView);
		return rootView;
	}

	private void adjustLayout(View rootView) {
		// The robot view's width is derived from the screen size minus the dialog's margins. For
		// example, on a 1920x1080 screen with vertical margins totalling 200 px and side margins
		// of 40 px, ContentHeight is 880. ContentWidth is then 1920 - 80 - 440 = 1400, and the
		// robot view gets 420 px.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float tempTotalHeight = getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_top) + (getResources().getDimensionPixelSize(R.dimen.fragment_rm_top_bottom_margin) * 2) + getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_bottom);
		float tempTotalWidth = getResources().getDimensionPixelSize(R.dimen.fragment_rm_right_left_margin) * 2;
		int ContentHeight = metrics.heightPixels - (int)tempTotalHeight;
		// ContentHeight/2 is integer division, so an odd height loses half a pixel before the
		// subtraction.
		double ContentWidth = (metrics.widthPixels - (int)tempTotalWidth) -(ContentHeight/2);
		
		LinearLayout robotView = (LinearLayout) rootView.findViewById(R.id.robot_view);
		// The robot view takes 30% of the derived content width and keeps its own height.
		LinearLayout.LayoutParams robotViewParams = new LinearLayout.LayoutParams((int)(ContentWidth * 0.3), LinearLayout.LayoutParams.WRAP_CONTENT);
		robotViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		robotViewParams.setMargins(getResources().getDimensionPixelSize(R.dimen.personality_info_robot_frame_left_margin), 0, 0, 0);
		robotView.setLayoutParams(robotViewParams);
		
	}
	
	/**
	 * Loads the video page into the WebView, with JavaScript and file access enabled. With no URL
	 * from LocaManager it returns before touching any view, so the text info panel stays visible.
	 */
	private void setVideo(){
		final String videoUrl = LocaManager.getInstance().getFTUEVideoUrl();
		if(videoUrl == null || videoUrl.isEmpty()){
			return;
		}
		WebSettings setting = mVideoWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setAllowFileAccess(true);
		setting.setLoadWithOverviewMode(true);
		// Progress 100 is taken as "fully loaded" and swaps the info panel for the video. Progress
		// can still reach 100 after a failed load, which is why onWebViewFinishLoading checks
		// mVideoLoadError.
		mVideoWebChromeClient = new VideoWebChromeClient(mVideoFullscreenContainer, mVideoView){
			@Override
			public void onProgressChanged(WebView view, int progress){
	           if(progress == 100){
	        	   onWebViewFinishLoading();
	           }
			}
		};
		mVideoWebView.setWebViewClient(new VideoWebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
				// Falls back to the text info, then sets the flag that stops any later completion
				// from showing the video.
				onWebViewLoadError();
				mVideoLoadError = true;
			}
		});
		mVideoWebView.setWebChromeClient(mVideoWebChromeClient);
		mVideoWebView.setFocusableInTouchMode(true);
		// The WebView consumes the back key, so back presses while it has focus neither go back in
		// the page nor reach the dialog.
		mVideoWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_BACK);				
			}

		});
		//Load the video url
		mVideoWebView.loadUrl(videoUrl);
	}
	
	/**
	 * Shows the update info panel, robot name and both messages, and hides the video frame.
	 */
	private void onWebViewLoadError(){
		mUpdateInfoPanel.setVisibility(View.VISIBLE);
		mVideoView.setVisibility(View.GONE);
		mRobotNameView.setVisibility(View.VISIBLE);
		mUpdateMessageOne.setVisibility(View.VISIBLE);
		mUpdateMessageTwo.setVisibility(View.VISIBLE);
	}
	
	/** Called when the WebView loads completely; shows the video in place of the update info. */
	private void onWebViewFinishLoading(){
		// Once a load error has been seen, the text info shown by onWebViewLoadError stays on
		// screen.
		if(mVideoLoadError){
			return;
		}
		mUpdateInfoPanel.setVisibility(View.GONE);
		mVideoView.setVisibility(View.VISIBLE);
		mRobotNameView.setVisibility(View.GONE);
		mUpdateMessageOne.setVisibility(View.GONE);
		mUpdateMessageTwo.setVisibility(View.GONE);
		// Logged only when the video actually replaces the text info.
		WWSignal.logEvent("CHROME_FTUE_VIDEO_LOADED");
	}
	
	/**
	 * Adds the firmware and resource estimates for whichever parts UpdateManager reports as
	 * needed. Firmware only gives 5; resources only give 25; both give 30; neither gives 0.
	 */
	private int getUpdateTimeEstimate(){
		int timeMins = 0;
		UpdateManager.RobotUpdateOption firmwareOption = UpdateManager.getInstance().getUpdateOptionForFirmware(mRobot);
		UpdateManager.RobotUpdateOption resourceOption = UpdateManager.getInstance().getUpdateOptionForResource(mRobot);
		boolean isFirmwareUpdateNeeded = firmwareOption != UpdateManager.RobotUpdateOption.UPDATE_NONE;
		timeMins += isFirmwareUpdateNeeded ? FIRMWARE_UPDATE_TIME_MINS : 0;
		boolean isResourceUpdateNeeded = resourceOption != UpdateManager.RobotUpdateOption.UPDATE_NONE;
		timeMins += isResourceUpdateNeeded ? RESOURCE_UPDATE_TIME_MINS : 0;
		return timeMins;
	}
	
	/**
	 * Binds the view fields and fills them with default texts and fonts. The status and first
	 * message start with the completion texts, which showUpdateNeededScreen replaces when an
	 * update is needed.
	 */
	private void initialize(View rootView){
		mUpdatePanel = (LinearLayout) rootView.findViewById(R.id.normal_update_panel);
		mUpdateStatus = (TextView) rootView.findViewById(R.id.update_status);
		LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_complete1);
		Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateStatus, getActivity());
		
		mRobotNameView = (TextView) rootView.findViewById(R.id.update_robot_name);
		LocaManager.getInstance().setViewText(getActivity(), mRobotNameView, R.string.configure_robot_name);
		Helper.setTypeFace("fonts/bariol_regular.ttf", mRobotNameView, getActivity());
		
		mUpdateMessageOne = (TextView) rootView.findViewById(R.id.update_message_one);
		LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_complete2);
		Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateMessageOne, getActivity());
		
		mUpdateMessageTwo = (TextView) rootView.findViewById(R.id.update_message_two);
		// The second message is the hardware_update_needed2 template filled with the minutes from
		// getUpdateTimeEstimate.
		String updateTimeStr = LocaManager.getInstance().formatSng(getActivity().getResources().getString(R.string.hardware_update_needed2), getUpdateTimeEstimate());
		mUpdateMessageTwo.setText(Html.fromHtml(updateTimeStr));
		Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateMessageTwo, getActivity());
		
		//Initialize Chromebook specific parameters
		if(Utils.IsChromebook(getContext()))
		{
			// On Chromebooks, this app's own icon and label are fetched through the PackageManager
			// for the instruction panel.
			PackageManager packageManager = getContext().getPackageManager();
			ApplicationInfo applicationInformation = null;
			Resources resources = null;
			
			// Obtain the application icon
			try 
			{
				applicationInformation = packageManager.getApplicationInfo(getContext().getPackageName(), 0);
				resources = packageManager.getResourcesForApplication(applicationInformation);
			} 
			catch (final PackageManager.NameNotFoundException e) { }
			
			// Temporarily raise the display density so that Android loads a hi-res version of the icon,
			// then restore the saved configuration
			Configuration config = resources.getConfiguration();
			// The copy lets the resources be put back to their current density after the icon has
			// been loaded at the raised one.
			Configuration savedConfig = new Configuration(config);
			Drawable hiResIcon;
			{
			     // force a high-res density
			     config.densityDpi = 320;
			     DisplayMetrics dm = resources.getDisplayMetrics();
			     resources.updateConfiguration(config,dm);

			     @SuppressWarnings("deprecation")
					Drawable icon = resources.getDrawable(applicationInformation.icon);
			     hiResIcon = icon;

			     // reset the pixel density
			     resources.updateConfiguration(savedConfig,dm);
			}
			//Set the application name
			String applicationName = "(unknown)";
		    // The label replaces the placeholder only when the application info was found.
		    if(applicationInformation != null)
		        applicationName = (String) packageManager.getApplicationLabel(applicationInformation);
			
			mChromebookUpdateInstructions = (TextView) rootView.findViewById(R.id.update_chromebook_instructions_text);
			// The application name is passed twice, filling two placeholders in the instruction
			// template.
			String chromebookUpdateInstructionStr = LocaManager.getInstance().formatSng(getActivity().getResources().getString(R.string.hardware_update_instructions_chromebook), applicationName,applicationName);
			mChromebookUpdateInstructions.setText(Html.fromHtml(chromebookUpdateInstructionStr));
			Helper.setTypeFace("fonts/bariol_regular.ttf", mChromebookUpdateInstructions, getActivity());
			
			mChromebookUpdatePanel = (LinearLayout) rootView.findViewById(R.id.chromebook_update_panel);

			// use hiResIcon
			mAppIconImage = (ImageView) rootView.findViewById(R.id.app_icon_image);
			mAppIconImage.setImageDrawable(hiResIcon);
		}
		
		mRobotImage = (ImageView) rootView.findViewById(R.id.update_selected_robot_image);
		mImageBorder = rootView.findViewById(R.id.update_selected_robot_border);
		mBadge = (ImageView) rootView.findViewById(R.id.update_selected_robot_badge);
		mArrow = (ImageView) rootView.findViewById(R.id.firmwareupdate_next);

		mUpdateLater = (Button) rootView.findViewById(R.id.update_later);
		LocaManager.getInstance().setViewText(getActivity(), mUpdateLater, R.string.hardware_update_back);
		Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateLater, getActivity());

		mUpdateNowBtn = (Button) rootView.findViewById(R.id.update_now);
		// On Chromebooks the button opens the update instructions rather than starting the update,
		// so its text differs.
		if(Utils.IsChromebook(getContext()))
			LocaManager.getInstance().setViewText(getActivity(), mUpdateNowBtn,  R.string.hardware_how_to_update);
		else
			LocaManager.getInstance().setViewText(getActivity(), mUpdateNowBtn,  R.string.hardware_update_now);
			
		
		Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateNowBtn, getActivity());

		mBackBtn = (Button) rootView.findViewById(R.id.back_button);
		
		mUpdateInfoPanel = (LinearLayout) rootView.findViewById(R.id.update_info_panel);
		mButtonsFrame = (LinearLayout) rootView.findViewById(R.id.buttons_frame);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.update_progress);
		// Stays hidden until Update Now starts an update.
		mProgressBar.setVisibility(View.GONE);
		mVideoView  = (FrameLayout)rootView.findViewById(R.id.ftue_video_frame);
		// Progress bar of the video layout; it replaces mProgressBar when the video is loaded.
		mFTUEProgressBar = (ProgressBar) rootView.findViewById(R.id.ftue_update_progress);
		mVideoFullscreenContainer = (FrameLayout)rootView.findViewById(R.id.video_fullscreen_frame);
		mVideoWebView = (WebView)rootView.findViewById(R.id.update_video_webview);
	}
	
	/**
	 * Posts EventDialogClosed before dismissing and then pauses the WebView so a playing video
	 * stops.
	 */
	@Override
	public void dismiss() {
		LoggingHelper.i(LOG_TAG, "video dismiss");
		WWEventBus.getInstance().post((new EventDialogClosed()));
		super.dismiss();
		if(mVideoWebView != null)
			mVideoWebView.onPause();
	}

	@Override
	public void onStart() {
		// Installed before super.onStart(); it reads getView(), which onConfigureView has provided
		// by this point.
		preventBackKeystroke();
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Leaving the screen cancels any update in progress for this robot; a resulting failure
		// callback is handled in didFailFirmwareUpdate.
		UpdateManager.getInstance().cancelUpdate(mRobot);
		super.onStop();
		if(mVideoWebView != null)
			mVideoWebView.onPause();
	}
	
	/**
	 * Chooses the needed or complete screen from UpdateManager's combined firmware/resource
	 * option; with no robot it only logs a warning.
	 */
	private void checkIfNeedsUpdate(View rootView){
		if(mRobot != null){
			if(UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot) != UpdateManager.RobotUpdateOption.UPDATE_NONE){
				showUpdateNeededScreen(rootView, mRobot);
			}else{
				showUpdateCompleteScreen(mRobot);
			}
		}else{ 
			LoggingHelper.w(LOG_TAG, "Robot is null, possibly disconnected.");
		}
	}
	
	/**
	 * Sets the title, messages, buttons and badge for a pending update. An optional update keeps
	 * Later and hides Back. A required update hides Later and stretches Update Now to full width.
	 * Any other option throws IllegalArgumentException.
	 */
	private void showUpdateNeededScreen(View rootView, RobotImpl robot){
		LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_needed_title);
    	mArrow.setVisibility(View.INVISIBLE);
    	
    	
		LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_needed);
		String updateTimeStr = LocaManager.getInstance().formatSng(getActivity().getResources().getString(R.string.hardware_update_needed2), getUpdateTimeEstimate());
		mUpdateMessageTwo.setText(Html.fromHtml(updateTimeStr));
    	
    	UpdateManager.RobotUpdateOption updateOption = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot);
    	// Looks up the Later button again and re-applies the font, after initialize already did
    	// so.
    	mUpdateLater = (Button) rootView.findViewById(R.id.update_later);
    	Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateLater, getActivity());
    	if(updateOption == UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL){
    		LocaManager.getInstance().setViewText(getActivity(), mUpdateLater, R.string.hardware_update_later);
    		mBadge.setImageResource(R.drawable.chrome_avatar_badge_ellipsis);
    		mBackBtn.setVisibility(View.GONE);
    		
    	}else if(updateOption == UpdateManager.RobotUpdateOption.UPDATE_REQUIRED){
    		mBadge.setImageResource(R.drawable.chrome_avatar_badge_exclaimation);
    		mUpdateLater.setVisibility(View.GONE);
    		mUpdateNowBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		
    	}else{
    		throw new IllegalArgumentException("show update screen while the robot doesn't need an update.");
    	}
    	
    	// Later gets a 10 px left margin; this happens even when the required branch has hidden
    	// it.
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		params.setMargins(10, 0, 0, 0);
    	mUpdateLater.setLayoutParams(params);
    	
		// A robot that is not in DFU and is unconfigured gets the question border and badge,
		// overriding the badge set above.
		if(!mRobot.isDFU() && mRobot.isUnconfigured())
		{
			Drawable d = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_question);
			mImageBorder.setBackground(d);
			mBadge.setImageResource(R.drawable.chrome_avatar_badge_question);
		}
		else
		{
			Drawable d = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_exclaimation);
			mImageBorder.setBackground(d);
		}
		
    	mButtonsFrame.setVisibility(View.VISIBLE);
    	this.setRobotNameAndImage(robot);
	}
	
	/**
	 * Shows the check border and connected badge and shows the next arrow. It hides the action
	 * buttons and the progress bar. It is used both when no update was needed and after a
	 * successful update.
	 */
	private void showUpdateCompleteScreen(RobotImpl robot){
		LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_complete1);
    	mArrow.setVisibility(View.VISIBLE);
		LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_complete2);
   		LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageTwo, R.string.hardware_update_complete3);

		Drawable d = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_check);
		mImageBorder.setBackground(d);
    	mBadge.setImageResource(R.drawable.chrome_badge_connected);
    	
    	mButtonsFrame.setVisibility(View.INVISIBLE);
    	mProgressBar.setVisibility(View.GONE);
    	this.setRobotNameAndImage(robot);
	}

	/**
	 * The name captured at construction wins over robot.getName(); the image is tinted from the
	 * robot's personality colour and type.
	 */
	private void setRobotNameAndImage(RobotImpl robot){
		String robotName = (mOriginalNameOfTheRobot != null ? mOriginalNameOfTheRobot : robot.getName());
    	RobotTypeInternal robotType = robot.getRobotTypeInternal();
		String personality = robot.getPersonalityColorIndex().toString();
		mRobotNameView.setText(robotName);
		Helper.setPeronalityColorToRobotImage(personality, robotType, mRobotImage, false);
	}
	
	/**
	 * On a first run the robot area gets the FTUE background and the step text is shown. Back is
	 * hidden there except on Chromebooks, where it is needed to leave the instruction panel.
	 */
	private void setFTUE(View rootView) {
		FrameLayout robotviewholder = (FrameLayout) rootView.findViewById(R.id.update_robot_view_holder);
		TextView ftue_text = (TextView) rootView.findViewById(R.id.ftue_step2);
		mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
		if (mIsfirstRun) {
			robotviewholder.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
			ftue_text.setVisibility(View.VISIBLE);
			LocaManager.getInstance().setViewText(getActivity(), ftue_text, R.string.ftue_step2);
			Helper.setTypeFace("fonts/bariol_regular.ttf", ftue_text, getActivity());
			if(!Utils.IsChromebook(getContext()))
				mBackBtn.setVisibility(View.GONE);
					
		} else {
			robotviewholder.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
			ftue_text.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when there is no robot or no greeting animation for its type and personality;
	 * otherwise it starts the cached or freshly loaded animation on the robot.
	 */
	private void playPersonalAnimationForRobot(RobotImpl robot) {
		if (null == robot)
			return;
		String animationName = WWConfiguration.animationNameForGreeting(robot.getRobotType(), robot.getPersonalityAnimationIndex());
		if (null == animationName)
			return;
		robot.startCommandSetSequence(AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(getActivity(), animationName));
	}
	
	/**
	 * On a first run or for an unconfigured robot, this opens the configure dialog and dismisses
	 * this one. Otherwise it opens the action-confirmed dialog with this fragment passed in, keeps
	 * this dialog, and plays the greeting. Both dialogs are shown under the same tag.
	 */
	private void onClickArrow(){
		if (mIsfirstRun || mRobot.isUnconfigured()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			RobotManagementConfigureRobotDialogFragment configureRobotDialogFragment = RobotManagementConfigureRobotDialogFragment.getInstance(mRobot.getRobotId());
			configureRobotDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			configureRobotDialogFragment.show(fm, "RobotManagementConfigureRobotDialogFragment");
			dismiss();
		}
		else {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			RobotManagementActionConfirmedDialogFragment dialogFragment = RobotManagementActionConfirmedDialogFragment.getInstance(this, mRobot.getRobotId());
			dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialogFragment.show(fm, "RobotManagementConfigureRobotDialogFragment");
			playPersonalAnimationForRobot(mRobot);
		}
	}

	/**
	 * Wires the arrow, back, later and update-now buttons; each handler reads mRobot and the view
	 * fields bound by initialize.
	 */
	private void setButtons() {
		 LoggingHelper.i(LOG_TAG, "in setExitButton");
		 mArrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					LoggingHelper.i(LOG_TAG, "Next button clicked");
					onClickArrow();
				}
			});
		  
		 mBackBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// On the Chromebook instruction page, back only swaps the panels and restores
					// the update-needed title.
					if(isInChromebookInstructionPage)
					{
						isInChromebookInstructionPage = false;
						mChromebookUpdatePanel.setVisibility(View.GONE);
						mUpdatePanel.setVisibility(View.VISIBLE);
						LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_needed_title);
					}
					else
					{
						WWSignal.logEvent("firmware_update_cancelled");
						RobotManagementHardwareUpdateRobotDialogFragment self = RobotManagementHardwareUpdateRobotDialogFragment.this;
						UpdateManager.RobotUpdateOption updateOption = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(self.mRobot);
						if(updateOption == UpdateManager.RobotUpdateOption.UPDATE_REQUIRED){
							// the back button should only show in this case
						}else{
							LoggingHelper.e(LOG_TAG, "Back button should not show when update is not required.");
						}
						// Outside the instruction page, back logs the cancellation and disconnects
						// the robot. It then closes this dialog and returns to robot discovery.
						self.mRobot.disconnect();
						self.dismiss();
						RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
					}
				}
			});
		  
		 mUpdateLater.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					UpdateManager.RobotUpdateOption updateOption = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot);
					if(updateOption == UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL){
						// the later button should only show in this case: can update but can dismiss, shouldn't show otherwise.
					}else{
						LoggingHelper.e(LOG_TAG, "Later button should not show when update is not optional.");
					}
					// Records the device and robot languages with the Later press, then continues
					// exactly as the next arrow would.
					Map<String, Object> signalParameter = new HashMap<>(1);
					signalParameter.put("device_lang", LocaleUtility.getCanonicalTextLanguage());
					signalParameter.put("robot_lang", mRobot.getRobotLocale());
					WWSignal.logEvent("LOCA_LATER_BUTTON", signalParameter);
					onClickArrow();
				}
			});
		  
		 mUpdateNowBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
				
				if(!Utils.IsChromebook(getContext()))
				{
					// The first-run flag is read again here, so a change since setFTUE is
					// honoured.
					mIsfirstRun = WWConfiguration
		    				.getInstance().getFirstTimeUserExperience();
					
					// The video is loaded only on a first run with an internet connection;
					// otherwise the dialog's own progress bar is used.
					if(mIsfirstRun && WWUtil.checkInternetConnection(getContext()))
					{
						setVideo();
						// From here on percentageUpdate drives the progress bar inside the video
						// layout.
						mProgressBar = mFTUEProgressBar;
					}
						
					LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_progress);
					
					mProgressBar.setVisibility(View.VISIBLE);
					mUpdateLater.setVisibility(View.GONE);
					mUpdateNowBtn.setVisibility(View.GONE);
					mBackBtn.setVisibility(View.GONE);
					// Starts the update with this fragment as callback, after hiding every button
					// so it cannot be started twice or left from the dialog.
					UpdateManager.getInstance().updateRobotFirmware(mRobot, RobotManagementHardwareUpdateRobotDialogFragment.this);
				}
				else
				{
					isInChromebookInstructionPage = true;
					LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_instructions_title);
					mChromebookUpdatePanel.setVisibility(View.VISIBLE);
					mUpdatePanel.setVisibility(View.GONE);
				}
				
				}
			});
		 
	}
	
	@Override
	public void percentageUpdate(Robot robot, int percentage, UpdateManager.UpdateInfo updateInfo) {
		// The reported percentage goes straight to whichever bar mProgressBar currently refers to.
		mProgressBar.setProgress(percentage);
	}

	@Override
	public void didCompleteFirmwareUpdate(Robot robot) {
		// Switches to the complete screen and leaves any full-screen video view.
		showUpdateCompleteScreen(mRobot);
		if(mVideoWebChromeClient != null )
			mVideoWebChromeClient.onHideCustomView();
	}

	@Override
	public void didFailFirmwareUpdate(Robot robot) {
		// Stops the video and disconnects the robot. The error alert needs an attached activity,
		// so it is shown only while the fragment is still added.
		if(mVideoWebChromeClient != null )
			mVideoWebChromeClient.onHideCustomView();
		if(mVideoWebView != null)
			mVideoWebView.onPause();
		robot.disconnect();
		// A dialog that was left, which cancels the update, has no screen for the alert.
		if (isAdded()) {
			showUpdateErrorDialog();
		}
	}
	
	/**
	 * Shows a localized alert with one OK button. Pressing it closes the alert and this dialog,
	 * then opens robot discovery.
	 */
	private void showUpdateErrorDialog() {
		final AlertDialog updateErrorDialog = new AlertDialog.Builder(getActivity()).create();
	
		String title = LocaManager.getInstance().formatSng(getResources().getString(R.string.update_fail_title));
		String message = LocaManager.getInstance().formatSng(getResources().getString(R.string.update_fail_message));
		String messageBtn1 = LocaManager.getInstance().formatSng(getResources().getString(R.string.dialog_ok));
		updateErrorDialog.setTitle(title);
		updateErrorDialog.setMessage(message);
		updateErrorDialog.setIcon(R.drawable.chrome_badge_problem);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) 
            {
        		updateErrorDialog.dismiss();
        		
        		RobotManagementHardwareUpdateRobotDialogFragment.this.dismiss();
        		RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            }
        };
		updateErrorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, messageBtn1, listener);
		updateErrorDialog.show();
	}

	/**
	 * The root view consumes the back key, so the dialog cannot be left with back while its view
	 * has focus.
	 */
	private void preventBackKeystroke() {
		getView().setFocusableInTouchMode(true);
		getView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_BACK);
				
			}
		});
	}
	
}
