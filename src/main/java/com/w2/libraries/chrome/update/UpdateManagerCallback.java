package com.w2.libraries.chrome.update;

import com.w2.api.engine.robots.Robot;

/**
 * Receives progress and the final outcome of a robot's firmware update.
 */
public interface UpdateManagerCallback {

    /**
     * Callback on percentage update of the firmware update.
     */
    void percentageUpdate(Robot robot, int percentage, UpdateManager.UpdateInfo updateInfo);

    /**
     * Callback on update complete.
     */
    void didCompleteFirmwareUpdate(Robot robot);

    /**
     * Callback on update failure.
     */
    void didFailFirmwareUpdate(Robot robot);
}
