/*
 * Holds the library's version string as a single public constant.
 */
package com.w2.libraries.chrome.utils;

/**
Version Number
**/
public class wwVersion {
    public static final String version = "1.5.0";
}
