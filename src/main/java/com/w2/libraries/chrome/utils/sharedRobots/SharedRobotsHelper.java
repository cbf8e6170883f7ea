package com.w2.libraries.chrome.utils.sharedRobots;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides functions to save and load information about the most recently connected robots
 * of each type Dot, Dash and Cue.
 */
public class SharedRobotsHelper {

    private static final String TAG = "SharedRobotsHelper";

    private static final String kRECENT_ROBOTS_FILE_NAME = ".recentlyConnectedRobotsV2";
    private static FileManager kFileManager;

    /**
     * Groups robots by type in iteration order, so several robots of one type share a single ID
     * list.
     */
    private static void saveConnectedRobotsWithList(List<Robot> robotList) {
        RecentRobots map = new RecentRobots();
        for (Robot r : robotList) {
            List<Integer> l = map.get(r.getRobotType());
            if (l == null) {
                l = new LinkedList<>();
            }
            l.add(r.getRobotId());
            map.put(r.getRobotType(), l);
        }

        saveRecentRobots(map);
    }

    /**
     * Updates the saved information about the recently connected robots on the local file system.
     * Any robots previously saved for the type of the given robot are discarded.
     *
     * @param robot          the robot that shall be saved as the most recent of its type
     * @param shouldCleanAll if true the robot is saved as the only one of its type,
     *                       otherwise no robot of its type remains saved
     */
    public static void saveConnctedRobotInfo(Robot robot, boolean shouldCleanAll) {

        // Stays null if the stored file cannot be parsed. The update then starts from an empty map
        // and overwrites whatever was saved.
        RecentRobots recentRobots = null;

        try {
            final JSONObject json = new FileManager().loadFileAsJson(kRECENT_ROBOTS_FILE_NAME, "");
            recentRobots = RecentRobots.fromJson(json);
        } catch (JSONException e) {
            WWSignal.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }

        if (recentRobots == null) {
            recentRobots = new RecentRobots();
        }

        RobotType type = robot.getRobotType();

        // The stored entry for this type is always dropped, whatever shouldCleanAll says.
        if (recentRobots.containsKey(type)) {
            recentRobots.remove(type);
        }

        List<Integer> r = new LinkedList<>();
        r.add(robot.getRobotId());

        // Only when shouldCleanAll is true is the robot written back, as the sole entry of its
        // type. When false, its type is simply left out.
        if (shouldCleanAll) {
            recentRobots.put(type, r);
        }

        saveRecentRobots(recentRobots);
    }

    /**
     * This function retrieves the saved infromation about the most recently connected robots
     * of each type Dot, Dash and Cue.
     *
     * @return a map that maps the robotType to a list of the saved robot IDs
     */
    public static synchronized RecentRobots getSavedRobots() {
        RecentRobots map = null;
        try {
            // The file is read with a new FileManager each call, while saving reuses the cached
            // kFileManager.
            final JSONObject json = new FileManager().loadFileAsJson(kRECENT_ROBOTS_FILE_NAME, "");
            map = RecentRobots.fromJson(json);
        } catch (JSONException e) {
            WWSignal.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }

        // An unreadable file yields an empty map, so callers never receive null.
        if (map == null) {
            map = new RecentRobots();
        }

        return map;
    }

    /**
     * This function saves a given Map of recent robots from their robotType to a list of their IDs.
     *
     * @param map the map that shall be saved
     */
    private static synchronized void saveRecentRobots(RecentRobots map) {
        try {
            // Created lazily on the first save and then reused for every later save.
            if (kFileManager == null) {
                kFileManager = new FileManager();
            }

            // Write failures are reported and logged but not rethrown, so callers cannot tell
            // whether the save succeeded.
            kFileManager.saveContentToFile(kRECENT_ROBOTS_FILE_NAME, "", map.toJson().toString());
        } catch (IOException e) {
            WWSignal.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }

    }
}
