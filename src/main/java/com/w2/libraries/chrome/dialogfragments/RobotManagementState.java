package com.w2.libraries.chrome.dialogfragments;

/**
 * The states of the robot discovery dialog.
 */
public enum RobotManagementState {
    Start,
    BluetoothOff,
    Searching,
    NoRobotsFound,
    Selection,
    Connecting,
    Connected,
    FailedConnection,
    ConfirmDisconnect,
    Disconnecting
}
