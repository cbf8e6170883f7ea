/*
 * Static helpers for the robot-management screens: they bind drawables to views by id, release a
 * view tree's drawables, collect robot names, test for a connected network and read a whole asset
 * as UTF-8 text.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.w2.api.engine.robots.Robot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * View and asset helpers of the robot-management screens.
 */
public final class WWUtil {

    private WWUtil() {
    }

    /**
     * Each pair is {view id, drawable id}: an ImageView shows the drawable, any other view gets it
     * as its background. Ids missing from the layout are skipped.
     */
    public static void applyImages(View root, int[][] viewDrawablePairs) {
        // Index 0 of each pair is the view id looked up under root, and index 1 is the drawable
        // resource.
        for (int[] pair : viewDrawablePairs) {
            View view = root.findViewById(pair[0]);
            // A missing id gives null, which fails the instanceof check and then the null test, so
            // that pair is skipped.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(pair[1]);
            } else if (view != null) {
                view.setBackgroundResource(pair[1]);
            }
        }
    }

    /** Releases the drawables of a view tree, so that its bitmaps can be collected. */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback unlinks the drawable from the view, so a drawable kept
            // elsewhere does not pin the view.
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recurses depth-first, so every descendant is released too.
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    public static String[] robotNames(Collection<Robot> robots) {
        String[] names = new String[robots.size()];
        int i = 0;
        for (Robot robot : robots) {
            names[i++] = robot.getName();
        }
        return names;
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String loadJsonStringFromAssets(Context context, String assetsFilePath) throws IOException {
        try (InputStream in = context.getAssets().open(assetsFilePath)) {
            // available() is taken as the asset's full size; the loop reads until the buffer is
            // full or the stream ends, and only the bytes actually read are decoded.
            byte[] buffer = new byte[in.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        }
    }
}
