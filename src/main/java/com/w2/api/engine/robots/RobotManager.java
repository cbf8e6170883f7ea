package com.w2.api.engine.robots;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The RobotManager is a means of accessing the available Robots.
 * <p>
 * The RobotManager can be used to get a Robot, get all the Robots, start and stop scans for Robots.
 * 
 * @see Robot
 */

public abstract class RobotManager {

    /**
     * Clears the discovered, lost, known and connected Robot lists
     */
    public abstract void clearRobotLists();

    /**
     * Gets all the Robots that are connected.
     * @return a list of Connected Robots
     */
    public abstract List<Robot> getAllConnectedRobots();

    /**
     * Gets a list of Robots that have been discovered.
     * @return the discovered list of Robots
     */
    public abstract List<Robot> getAllDiscoveredRobots();

    /**
     * Gets a list of {@link com.w2.api.engine.robots.Robot} objects that are known to the RobotManager.
     * @return List of Robot objects
     */
    public abstract List<Robot> getAllKnownRobots();

    /**
     * Gets a list of robots that have been previously discovered but were lost.
     * @return lost robots list
     */
    public abstract List<Robot> getAllLostRobots();

    /**
     * Gets the Robot located at the index provided
     * @param index Desired index of the Robot to retrieve
     * @return Robot at {@code index}
     */
    public abstract Robot getRobot(int index);

    /**
     * Gets the Robot based upon its name
     * 
     * @param name name of the Robot to retrieve
     * @return Robot associated with a certain name
     */
    public abstract Robot getRobot(final String name);

    /**
     * Get Robot with specified UUID.
     * @param uuid the UUID for the Robot object you wish to retrieve
     * @return the Robot with that UUID
     */
    public abstract Robot getRobotByUUID(final String uuid);

    /**
     * Checks if there currently is a scan being conducted
     * 
     * @return whether a scan for robots is occurring
     */
    public abstract boolean isScanning();

    /**
     * Sets up a RobotManager to repeatedly scan.
     * 
     * You can stop this process by using the stopScan() method
     * 
     * @param scanDuration the duration of each scan
     * @param durationUnits time unit of scanDuration parameter
     */
    public abstract void startPeriodicScan(int scanDuration, TimeUnit durationUnits);

    /**
     * This begins the process of scanning for the available Robots.
     */
    public abstract void startScan();

    /**
     * Stops the scan that is in process
     */
    public abstract void stopScan();
}
