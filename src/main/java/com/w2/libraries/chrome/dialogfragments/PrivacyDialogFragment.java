/*
 * Shows a full-screen, translucent dialog that displays a privacy page from bundled HTML assets in
 * a WebView. The static helper creates the fragment, stores the caller's dismiss listener on it
 * and shows it. onConfigureView then builds the layout, wires the close button and picks the asset
 * URL from the localization state. The close button notifies the listener before dismissing.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.AppCompatibility;

public class PrivacyDialogFragment extends ChromeBaseDialogFragment {

    public static final String DIALOG_TAG = "PrivacyDialog";
    /**
     * Base asset path without suffix or extension; onConfigureView appends a locale part and the
     * html extension to form the full URL.
     */
    private static final String URL_PRIVACY_BASE = "file:///android_asset/html/Privacy";
    private static final String HTML_EXTENSION = "html";


    private ImageButton mCloseButton;
    private WebView mWebView;

    private OnPrivacyDialogInterface onDismissListener;

    /**
     * Show the Privacy dialog fragment as part of the given FragmentActivity.
     *
     * @param activity FragmentActivity to attach this dialog fragment to
     * @param dismissListener notified when the dialog is closed via the close button
     */
    public static void showFromActivity(FragmentActivity activity, OnPrivacyDialogInterface dismissListener) {
        // Get the fragment manager
        FragmentManager fm = activity.getSupportFragmentManager();

        // Instantiate a new instance of PrivacyDialogFragment
        PrivacyDialogFragment dialogFragment = new PrivacyDialogFragment();
        // Assigned before show so the close button's click handler can read it once the view
        // exists.
        dialogFragment.onDismissListener = dismissListener;

        // Show (add) the dialog fragment to the specified activity's fragment manager
        dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialogFragment.show(fm, DIALOG_TAG);
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialogfragment_privacy, container, false);

        mCloseButton = (ImageButton) rootView.findViewById(R.id.close_button_image);
        mCloseButton.setOnClickListener(closeButtonOnClickListener);

        mWebView = (WebView) rootView.findViewById(R.id.privacy_webView);
        mWebView.getSettings().setJavaScriptEnabled(false);
        // Colour 0 is fully transparent ARGB, so the translucent theme shows through behind the
        // page.
        mWebView.setBackgroundColor(0);

        String url;
        if(AppCompatibility.getInstance().getAppIsLocalized()){
            // When localized, LocaManager derives the file name from the base path, and ".html" is
            // appended to it.
            url = String.format("%s.%s", LocaManager.getInstance().getCurrentLocaFileName(URL_PRIVACY_BASE),HTML_EXTENSION);
        }else{
            url = String.format("%s_en_US.%s",URL_PRIVACY_BASE,HTML_EXTENSION);
        }

        mWebView.loadUrl(url);

        return rootView;
    }

    private View.OnClickListener closeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is optional; with null the dialog still dismisses, just without
            // notification.
            if (onDismissListener != null) {
                onDismissListener.onDismissed();
            }
            dismiss();
        }
    };

    /**
     * In this code the callback is invoked only from the close button click.
     */
    public interface OnPrivacyDialogInterface {
        void onDismissed();
    }

}
