package com.w2.api.engine.robots;

import android.content.Context;

import com.w2.api.engine.constants.BatteryChargeMode;
import com.w2.api.engine.constants.BatteryLevel;
import com.w2.api.engine.constants.RobotAvatar;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.constants.ShellColor;
import com.w2.api.engine.events.gesture.GestureEvent;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.operators.RobotSensorHistory;
import com.w2.api.engine.robots.connection.RobotConnectionState;

/**
 * The Robot represents a physical robot. It contains name, state, history, etc. information for that specific Robot
 * <p>
 * The Robot also has a history that allows sensor data of the Robot to be retrieved.
 * <p>
 * The Robot can be interacted with through commands listed in the 'components.commands' package. Commands are
 * packaged in a RobotCommandSet that is sent to the Robot.
 * 
 * @see RobotCommandSet
 * @see com.w2.api.engine.components.commands
 */

public abstract class Robot {

    /**
     * Cancels any command set sequences that are queued to be played on the robot
     */
    public abstract void cancelCommandSetSequence();

    /**
     * Connects to the Robot
     * 
     * @param context the Context used for the connection
     */
    public abstract void connect(Context context);

    /**
     * Disconnects from the Robot
     */
    public abstract void disconnect();

    /**
     * Prompt the robot to change color to the configured personality color.
     */
    public abstract void executePersonalityColor();

    /**
     * Gets the {@link RobotAvatar} representing the currently active avatar on the robot.
     * @return Active avatar on the robot.
     * @see RobotAvatar
     */
    public abstract RobotAvatar getActiveAvatar();

    /**
     * Returns the status of the ADV button on the robot.
     * @return return value of the ADV button status, true if pressed else false.
     */
    public abstract boolean getAdvButtonPressed();

    /**
     * Get the charge mode of the Robot
     * 
     * @return The BatteryChargeMode of the Robot
     */
    public abstract BatteryChargeMode getBatteryChargeMode();

    /**
     * Get the BatteryLevel of the Robot.
     * @return The BatteryLevel of the Robot
     */
    public abstract BatteryLevel getBatteryLevel();

    /**
     * Gets the {@link CommandSetSequence} that contains commands that are currently queued to replay on the
     * robot.
     * @return The CommandSetSequence queued to replay on the robot.
     */
    public abstract CommandSetSequence getCommandSetSequence();

    /**
     * Gets the name of the Robot firmware version.
     * @return the Robots firmware version name
     */
    public abstract String getFirmwareVersion();

    /**
     * Gets the sensor history of the robot.
     * @return The RobotSensorHistory object of the Robot
     */
    public abstract RobotSensorHistory getHistory();

    /**
     * Get the name of a Robot.
     * @return Robot's name
     */
    public abstract String getName();

    /**
     * Gets the maximum recording duration for one clip.
     * @return the max recording time in seconds
     */
    public abstract int getRecordingMaxDuration();

    /**
     * Gets the current battery voltage in mV (millivolt).
     * @return the battery voltage in mV (millivolt)
     */
    public abstract int getRobotBatteryVoltage();

    /**
     * Get the firmware resource version
     * @return return value of the firmware resource version
     */
    public abstract int getRobotFirmwareResourceVersion();

    /**
     * Returns whether the robot has a backup firmware image.
     * @return whether the robot contains the backup firmware image
     */
    public abstract boolean getRobotHasBackupFWImage();

    /**
     * Returns whether the robot has crash dumps.
     * @return whether the robot has any crash dumps
     */
    public abstract boolean getRobotHasCrashDumps();

    /**
     * Get the robot identifier
     * @return return value of the robot identifier
     */
    public abstract int getRobotId();

    /**
     * Get the robot locale string
     * @return return value of the robot locale string
     */
    public abstract String getRobotLocale();

    /**
     * Get the robot locale identifier
     * @return return value of the robot locale identifier
     */
    public abstract int getRobotLocaleID();

    /**
     * Gets the type of the robot.
     * @return The Robot type
     */
    public abstract RobotType getRobotType();

    /**
     * Returns the firmware update status of the robot.
     * @return the firmware update status
     */
    public abstract int getRobotUpdateStatus();

    /**
     * Returns the status of the robot's WIFI interface.
     * @return The current status for the WIFI connection
     */
    public abstract int getRobotWifiStatus();

    /**
     * Gets the ShellColor of the Robot.
     * @return ShellColor of the Robot.
     */
    public abstract ShellColor getShellColor();

    /**
     * Get the current state of the Robot
     * @return The current Robot state
     */
    public abstract RobotConnectionState getState();

    /**
     * Unique identifier of the Robot. It can be used to determine if the most recently scanned device is the same
     * device as a previously seen device.
     * 
     * @see #isSameRobot(Robot)
     * @return the unique identifier for this Robot
     */
    public abstract String getUniqueId();

    /**
     * Checks whether this Robot is currently connected
     * @return Whether the Robot is connected
     */
    public abstract boolean isConnected();

    /**
     * Compare this object to another Robot to see if they refer to the same Robot
     * 
     * @param otherRobot Another object, which should be an instance of a Robot
     * @return whether this object refers to the same Robot as the other object passed to the method
     */
    public abstract boolean isSameRobot(Robot otherRobot);

    /**
     * Gets whether the Robot is unconfigured
     * @return whether the Robot is unconfigured
     */
    public abstract boolean isUnconfigured();

    /**
     * Prompt the robot to perform a reboot.
     */
    public abstract void reboot();

    /**
     * Resets the Robots state data.
     */
    public abstract void resetState();

    /**
     * Send a command set to the robot
     * 
     * @param commandSet the commands to send
     */
    public abstract void sendCommandSet(RobotCommandSet commandSet);

    /**
     * Set a command sequence to be played on a robot
     * 
     * @param cmdSequence the sequence to play
     */
    public abstract void startCommandSetSequence(CommandSetSequence cmdSequence);

    /**
     * Subscribe to a robot gesture event
     * 
     * @param event the gesture event
     */
    public abstract void subscribeEvent(GestureEvent event);

    /**
     * Unsubscribe to ALL robot gesture events
     */
    public abstract void unsubscribeAllEvents();

    /**
     * Unsubscribe to a robot gesture event that has previously been subscribed to
     * 
     * @param event the gesture event
     */
    public abstract void unsubscribeEvent(final GestureEvent event);

    /**
     * Get whether the robot's {@code uniqueID} should be used in addition to its name for differing Robots with the same
     * local names
     * @return Whether the robot's {@code uniqueID} should be used in addition to its name for differing Robots with the
     *         same local names
     */
    public abstract boolean useUniqueId();
}
