package com.w2.libraries.chrome.views;

import android.webkit.WebViewClient;

/**
 * Keeps the pages of the update video inside its web-view.
 */
public class VideoWebViewClient extends WebViewClient
{
}
