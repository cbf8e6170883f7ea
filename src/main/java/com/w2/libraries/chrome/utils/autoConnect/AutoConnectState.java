package com.w2.libraries.chrome.utils.autoConnect;

/**
 * The states of auto-connect.
 */
public enum AutoConnectState {
    Start,
    AutoSearching,
    AutoConnecting
}
