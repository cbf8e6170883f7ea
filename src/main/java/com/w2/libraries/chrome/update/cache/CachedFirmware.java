package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

/**
 * Represents a firmware update that is present on the FirmwareResourceCache.
 */

public class CachedFirmware {
    /**
     * Holds a cached firmware image together with its version information and file path.
     */
    private final FirmwareResourceVersionInfo versionInfo;
    private final byte[] firmware;
    private final String firmwarePath;

    public CachedFirmware(FirmwareResourceVersionInfo versionInfo, byte[] firmware, String firmwarePath) {
        this.versionInfo = versionInfo;
        this.firmware = firmware;
        this.firmwarePath = firmwarePath;
    }

    /**
     * @return The version information for this cached firmware
     */
    public FirmwareResourceVersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     *
     * @return The raw binary code for the firmware the file represents
     */
    public byte[] getFirmware() {
        // Returns the stored array itself, not a copy, so a caller that changes it changes it for
        // every other user of this object.
        return firmware;
    }

    /**
     * @return The file path of the raw binary file
     */
    public String getFirmwarePath() {
        return firmwarePath;
    }
}
