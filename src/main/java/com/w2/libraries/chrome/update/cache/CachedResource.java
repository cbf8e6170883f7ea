package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

import java.io.File;

/**
 * Represents a resource update that is present on the FirmwareResourceCache.
 */

public class CachedResource {
    /**
     * All three are fixed at construction, so a newer cached version needs a new instance.
     */
    private final FirmwareResourceVersionInfo versionInfo;
    private final String resource;
    private final File baseDir;

    public CachedResource(FirmwareResourceVersionInfo versionInfo, String resource, File baseDir) {
        this.versionInfo = versionInfo;
        this.resource = resource;
        this.baseDir = baseDir;
    }

    /**
     * @return The version information for this cached resource
     */
    public FirmwareResourceVersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * @return The JSON text of the resource update operations
     */
    public String getResource() {
        return resource;
    }

    /**
     * @return The folder the operations' files are found in
     */
    public File getBaseDir() {
        return baseDir;
    }
}
