/*
 * Holds a three-part version plus a free-form value string, read from and written to a JSON object
 * with the same four keys. isGreaterThan compares only the three numeric parts, treating a null
 * part as 0. parseJsonObject requires all four keys, while toJsonObject writes whatever the fields
 * hold.
 */
package com.renvitix.blockly.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a version
 *                     
 */
public class Version {

    /*
     * Static Fields
     */
    private static final String kVersionValue = "value";
    private static final String kVersionMajor = "major";
    private static final String kVersionMinor = "minor";
    private static final String kVersionSubMinor = "subminor";

    /*
     * Instance Fields
     */    
    private String _versionValue;
    /**
     * Stored as strings; isGreaterThan parses them with Integer.parseInt, so a non-numeric part
     * makes it throw NumberFormatException.
     */
    private String _majorVersion;
    private String _minorVersion;
    private String _subminorVersion;

    /**
     * Determine whether the current object is greater than the version object passed
     */
    public boolean isGreaterThan(Version secondVersion) {
        // Compares major, then minor, then subminor, and returns true only for strictly greater;
        // secondVersion must be non-null. Example: 1.3.0 against 1.2.9 is true at minor, 1.2.3
        // against 1.2.3 is false, and a missing subminor counts as 0, so 1.2 equals 1.2.0. The
        // value string is ignored.
        boolean returnValue = false;
        int major1 = 0;
        int minor1 = 0;
        int subminor1 = 0;
        if (this._majorVersion != null) {
            major1 = Integer.parseInt(this._majorVersion);
        }
        if (this._minorVersion != null) {
            minor1 = Integer.parseInt(this._minorVersion);
        }
        if (this._subminorVersion != null) {
            subminor1 = Integer.parseInt(this._subminorVersion);
        }
        int major2 = 0;
        int minor2 = 0;
        int subminor2 = 0;
        if (secondVersion._majorVersion != null) {
            major2 = Integer.parseInt(secondVersion._majorVersion);
        }
        if (secondVersion._minorVersion != null) {
            minor2 = Integer.parseInt(secondVersion._minorVersion);
        }
        if (secondVersion._subminorVersion != null) {
            subminor2 = Integer.parseInt(secondVersion._subminorVersion);
        }
        if (major1 > major2) {
            returnValue = true;
        } else if (major1 >= major2) {
            if (minor1 > minor2) {
                returnValue = true;
            } else if (minor1 >= minor2) {
                if (subminor1 > subminor2) {
                    returnValue = true;
                }
            }
        }
        return returnValue;
    }
    
    /*
     * Accessors
     */
    public String getMajorVersion() { return _majorVersion; }
    public void setMajorVersion(String aValue) { _majorVersion = aValue; }

    public String getMinorVersion() { return _minorVersion; }
    public void setMinorVersion(String aValue) { _minorVersion = aValue; }

    public String getSubminorVersion() { return _subminorVersion; }
    public void setSubminorVersion(String aValue) { _subminorVersion = aValue; }

    public String getVersionValue() { return _versionValue; }
    public void setVersionValue(String aValue) { _versionValue = aValue; }
    
    /**
     * Return a Version object from the given JSONObject
     * 
     * @param jsonObject
     *     json object representing a Version.
     * @return A new Version object, or null if the given object was null.
     * @throws JSONException
     *     if the input string couldn't be parsed.
     */
    public static Version parseJsonObject(JSONObject jsonObject) throws JSONException{
        if (jsonObject == null) {
            return null;
        }
        
        Version version = new Version();
        // getString throws JSONException for a missing key, so all four keys are required.
        version._majorVersion = jsonObject.getString(kVersionMajor);
        version._minorVersion = jsonObject.getString(kVersionMinor);
        version._subminorVersion = jsonObject.getString(kVersionSubMinor);
        version._versionValue = jsonObject.getString(kVersionValue);
        
        return version;
    }

    /**
     * transform the object to a JSONObject.
     *
     * @return Json object representing this version.
     * @throws JSONException
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject output = new JSONObject();
        // A null field is dropped by put, so the output may lack keys that parseJsonObject
        // requires.
        output.put(kVersionValue, this._versionValue);
        output.put(kVersionMajor, this._majorVersion);
        output.put(kVersionMinor, this._minorVersion);
        output.put(kVersionSubMinor, this._subminorVersion);

        return output;
    }
}
