package com.w2.libraries.chrome.update;

import android.app.Activity;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Runs the robot's firmware update; its notification opens the main screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // DfuBaseService asks for this class when it builds the pending intent of its progress
        // notification.
        return BlocklyWebViewActivity.class;
    }
}
