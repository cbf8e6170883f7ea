/*
 * Runs named JavaScript functions in a WebView from any thread by sending the work to the main
 * looper through one Handler. The WebView is held weakly, so once it is collected, calls do
 * nothing. callJsFunction quotes and escapes each argument as a JS string, builds a call to
 * window[functionId], then runs it with evaluateJavascript or loadUrl depending on the SDK level.
 */
package com.renvitix.blockly.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class JsHandler {

    /**
     * Weak, so this object does not keep the WebView alive; every use must handle a cleared
     * reference.
     */
    private WeakReference<WebView> webViewRef;
    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread.
     */
    private Handler handler;

    public JsHandler(WebView webView) {
        webViewRef = new WeakReference<>(webView);
        handler = new Handler(Looper.getMainLooper());
    }

    @Nullable
    public WebView getWebView() {
        return webViewRef.get();
    }

    @NonNull
    public Handler getHandler() {
        return handler;
    }

    public void post(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // On the main thread the runnable runs at once, so callers cannot rely on it being
        // deferred.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(runnable);
        } else {
            runnable.run();
        }

    }

    public void postDelayed(Runnable runnable, long delay) {
        if (runnable == null) {
            return;
        }

        // A zero or negative delay falls through to post, which may run the runnable immediately.
        if (delay > 0) {
            handler.postDelayed(runnable, delay);
        } else {
            post(runnable);
        }
    }

    public void callJsFunction(final String functionId, @Nullable final String... args) {
        if (TextUtils.isEmpty(functionId)) {
            return;
        }

        // Re-enters itself on the main thread with the same captured arguments.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callJsFunction(functionId, args);
                }
            });

        } else {
            final WebView webView = webViewRef.get();
            if (webView == null) {
                return;
            }
            // Example: "onRun" with args "a","b" gives javascript:window["onRun"]("a", "b"); with
            // no args, window["onRun"]().
            final String jsFunctionCall = String.format("javascript:window[\"%s\"](%s)", functionId, formatArguments(args));

            // evaluateJavascript is only available from KitKat on; older versions load the script as URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(jsFunctionCall, null);
            } else {
                webView.loadUrl(jsFunctionCall);
            }
        }
    }

    private String formatArguments(String... args) {
        final StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (String arg : args) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append("\"");
                sb.append(escapeArgs(arg));
                sb.append("\"");
            }
        }
        return sb.toString();
    }

    private String escapeArgs(String input) {
        if (input == null) {
            return null;
        }

        // The zero-width lookahead puts a backslash before each character in the bracket class, so
        // a quote inside an argument cannot end the JS string.
        final String result = input.replaceAll("(?=[]\\[`~!@#$%^&*()_+[\\\\]\\\\\\\\;\\',./{}|:\\\"<>?])", "\\\\");
        // Raw line breaks become \r and \n escapes because a JS string literal cannot span lines.
        return result.replace("\r", "\\r").replace("\n", "\\n");
    }
}
