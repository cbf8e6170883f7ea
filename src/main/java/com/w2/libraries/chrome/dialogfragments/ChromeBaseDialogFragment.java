package com.w2.libraries.chrome.dialogfragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.events.ChromeClosed;
import com.w2.libraries.chrome.events.ChromeOpened;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.signal.WWApplication;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;

/**
 * Base for on-screen chrome dialogs: keeps a shared open set so ChromeOpened is posted only when
 * the first dialog starts and ChromeClosed only when the last one leaves.
 */
abstract public class ChromeBaseDialogFragment extends DialogFragment
{

    private static final String TAG = "ChromeBaseDialogFragment";
    /**
     * Static and unsynchronized, so it is touched only from lifecycle callbacks; it holds each
     * open dialog until it is removed on close.
     */
    private static ArrayList<ChromeBaseDialogFragment> _sChromeDialogsCurrentlyOpen = new ArrayList<ChromeBaseDialogFragment>();

    private DialogInterface.OnDismissListener _onDismissListener;
    private DialogInterface.OnCancelListener _onCancelListener;
    private TextView _versionLabelTextView = null;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        this._onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        this._onCancelListener = onCancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(_onCancelListener != null)
        {
            _onCancelListener.onCancel(dialog);
        }
        sendChromeClosedMessage();
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if(_onDismissListener != null)
        {
            _onDismissListener.onDismiss(dialog);
        }
        sendChromeClosedMessage();
        super.onDismiss(dialog);
    }

    @Override
    public void onStop() {
        // Stopping always dismisses, so a chrome dialog never survives its host going to the
        // background; state loss is allowed because onStop can come after state is saved.
        dismissAllowingStateLoss();
        sendChromeClosedMessage();
        super.onStop();
    }

    /**
     * Notifies subscribers that on-screen chrome is closed, if no other chrome menus are open.
     */
    private void sendChromeClosedMessage() {
        // Cancel, dismiss and stop can all run for one dialog; removal from the set makes the
        // later calls no-ops, so ChromeClosed is posted once.
        if (_sChromeDialogsCurrentlyOpen.contains(this)) {
            _sChromeDialogsCurrentlyOpen.remove(this);
            if (_sChromeDialogsCurrentlyOpen.size() == 0) {
                WWEventBus.getInstance().post(new ChromeClosed());
                LoggingHelper.i(TAG, "Chrome is closed");
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs again after each restart; the contains check keeps a dialog from being
        // counted twice.
        if(!_sChromeDialogsCurrentlyOpen.contains(this)) {
            _sChromeDialogsCurrentlyOpen.add(this);
            if (_sChromeDialogsCurrentlyOpen.size() == 1) {
                WWEventBus.getInstance().post(new ChromeOpened());
            }
            LoggingHelper.i(TAG, "Chrome is opened");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = onConfigureView(inflater, container, savedInstanceState);

        // The window starts not focusable so showing it does not take focus before the copied
        // system UI flags apply; focus is given back in onShow.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Copies the activity's system UI visibility onto the dialog so bars hidden by the
        // activity stay hidden.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                // The dialog may be gone by the time the show callback runs.
                if(getDialog() == null)
                {
                    return;
                }

                getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                WindowManager wm = (WindowManager) getActivity().getSystemService(android.content.Context.WINDOW_SERVICE);
                // Cleared flags take effect only after the window layout is pushed again through
                // the WindowManager.
                wm.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
            }
        });

        // Allow to create view without implementing onConfigureView() for inheriting subclasses,
        // but still add version label
        if (ret == null) {
            ret = super.onCreateView(inflater, container, savedInstanceState);
        }
        // Cast fails if the returned view is not a ViewGroup; a null view is passed through and
        // skipped.
        _addVersionLabelIfNeeded((ViewGroup) ret);

        return ret;
    }

    /**
     * Adds a version label to the given view group, once.
     *
     */
    private void _addVersionLabelIfNeeded(ViewGroup parent)
    {
        // onCreateView can run again for the same fragment, and the field guards against a second
        // label.
        if (parent == null || _versionLabelTextView != null)
        {
            // Do not add version label twice
            return;
        }
        _versionLabelTextView = new TextView(getActivity());
        _versionLabelTextView.setText(String.format("v%s (%s)  ",
                WWApplication.getAppVersionString(getActivity()),
                WWApplication.getAppBuildString(getActivity())));
        _versionLabelTextView.setTextColor(Color.WHITE);
        _versionLabelTextView.setTextSize(10);
        ViewGroup.LayoutParams layoutParams = _versionLabelTextView.getLayoutParams();
        // A fresh TextView has no layout params, so params are built to fit the parent's layout
        // type and put the label at bottom right.
        if (layoutParams == null)
        {
            if (parent instanceof FrameLayout) {
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams = frameLayoutParams;
            }
            else if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams = relativeLayoutParams;
            }
            else {
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            _versionLabelTextView.setLayoutParams(layoutParams);
        }
        _versionLabelTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        parent.addView(_versionLabelTextView);
    }

    /**
     * Where derived views do their view setup and configuration.
     *
     * @param inflater -The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container -If non-null, this is the parent view that the fragment's UI will be attached to. The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState -If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return The view for the fragment's UI, or null.
     */
    protected abstract View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
