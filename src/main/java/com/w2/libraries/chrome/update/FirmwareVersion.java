package com.w2.libraries.chrome.update;

import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.logging.LoggingHelper;

public class FirmwareVersion {

    private final static String TAG = "FirmwareVersion";

    /**
     * Only the low 6 bits of major are compared, so majors 1 and 65 compare as equal.
     */
    private final static int kMajorVersionMask = 0x3f;

    private int mMajor;
    private int mMinor;
    private int mSubMinor;


    public FirmwareVersion(int major, int minor, int subMinor) {
        this.mMajor = major;
        this.mMinor = minor;
        this.mSubMinor = subMinor;
    }

    public static FirmwareVersion fromString(String version) {
        String[] tokens = version.split("\\.");
        try {
            int major = Integer.parseInt(tokens[0]);
            int minor = Integer.parseInt(tokens[1]);
            int subminor = Integer.parseInt(tokens[2]);
            return new FirmwareVersion(major, minor, subminor);
        } catch (Exception e) {
            WWSignal.onError("APIException", String.format("Illegal version string %s",version), e);
            LoggingHelper.w(TAG, "Illegal version string %s",version);
            // Callers get null on bad input and must check for it.
            return null;
        }
    }

    /**
     * Return whether this version number is later than other.
     * @param other The other version to compare.
     * @return true if this version is later, false if it is earlier.  If the versions are equal, return false.
     */
    public boolean laterVersionThan(FirmwareVersion other) {
        if ((this.mMajor & kMajorVersionMask) > (other.mMajor & kMajorVersionMask)) {
            return true;
        }
        if ((this.mMajor & kMajorVersionMask) < (other.mMajor & kMajorVersionMask)) {
            return false;
        }
        if (this.mMinor > other.mMinor) {
            return true;
        }
        if (this.mMinor < other.mMinor) {
            return false;
        }
        return this.mSubMinor > other.mSubMinor;
    }

    /**
     * Compares firmwareVersions. If this laterVersionThan fwVersion, returns 1
     * If fwVersionIsLater, returns -1
     * Throws NullPointerException if comparator is null
     *
     * @param comparator the version to compare against
     * @return 1 if this firmwareVersion is later
     *         0 if they are the same
     *         -1 if fwVersionIsLater
     */
    public int compareTo(FirmwareVersion comparator) {
        if(laterVersionThan(comparator)) {
            return 1;
        } else if (comparator.laterVersionThan(this)) {
            // Returns 0 when the versions are equal under the masked comparison even if toString
            // differs.
            return -1;
        } else
            return 0;
    }

    @Override
    public String toString() {
        // Prints the unmasked major.
        return String.format("%d.%d.%d", this.mMajor, this.mMinor, this.mSubMinor);
    }

}
