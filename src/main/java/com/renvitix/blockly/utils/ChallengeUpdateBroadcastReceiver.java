/*
 * Handles every broadcast it receives by starting the ChallengeUpdater service, which downloads
 * newer puzzle archives, and then logs the trigger. The received intent's contents are never read.
 */
package com.renvitix.blockly.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.w2.logging.LoggingHelper;

/**
 * ChallengeUpdateBroadcastReceiver starts the ChallengeUpdater service when the challenge update alarm fires.
 */

public class ChallengeUpdateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ChallengeUpdateBroadcastReceiver";

    public ChallengeUpdateBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent updater = new Intent(context, ChallengeUpdater.class);
        context.startService(updater);

        LoggingHelper.i(TAG, "Triggered the alarm for updating challenges.");
    }
}
