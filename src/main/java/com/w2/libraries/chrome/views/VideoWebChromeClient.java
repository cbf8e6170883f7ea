/*
 * Shows a WebView's full-screen video view by swapping two containers. On show, the supplied view
 * goes into the full-screen container and the normal content is hidden; on hide, that is reversed
 * and the view is removed. The single mCustomView field allows only one full-screen view at a
 * time, and both callbacks check it to decide whether there is anything to do.
 */
package com.w2.libraries.chrome.views;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Facilitates playing embedded videos in full screen in a web-view
 */
public class VideoWebChromeClient extends WebChromeClient
{
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private FrameLayout mFullscreenContainer = null;
    private FrameLayout mContentView = null;

    private View mCustomView = null;

    public VideoWebChromeClient(FrameLayout fullscreenContainer, FrameLayout contentView)
    {
        mFullscreenContainer = fullscreenContainer;
        mContentView = contentView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            // A second request while a view is already shown is refused by telling the WebView it
            // is hidden.
            callback.onCustomViewHidden();
            return;
        }

        mCustomView = view;
        mFullscreenContainer.addView(view);
        mContentView.setVisibility(View.GONE);
        mFullscreenContainer.setVisibility(View.VISIBLE);
        mCustomViewCallback = callback;
        mFullscreenContainer.bringToFront();
    }

    @Override
    public void onHideCustomView()
    {
        super.onHideCustomView();
        // Nothing to undo when no full-screen view is shown.
        if (mCustomView == null) {
            return;
        }

        mContentView.setVisibility(View.VISIBLE);
        mFullscreenContainer.setVisibility(View.GONE);
        mCustomView.setVisibility(View.GONE);

        mFullscreenContainer.removeView(mCustomView);
        mCustomViewCallback.onCustomViewHidden();

        mCustomView = null;

        try {
            mCustomViewCallback.onCustomViewHidden();
        } catch (Exception ignored) {
        }
    }
}
