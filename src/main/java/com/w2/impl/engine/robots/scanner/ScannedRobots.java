/*
 * Keeps a set of device address strings and persists it as a JSON array in the file
 * .recentlyScannedRobots through FileManager. toJson and fromJson convert between the set and a
 * JSONArray, and the two static methods read and write the file. Both static methods are
 * synchronized on the class, so a load and a save never overlap. A load that fails to parse yields
 * an empty set instead of an error.
 */
package com.w2.impl.engine.robots.scanner;

import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class ScannedRobots extends HashSet<String> {
    private static final String TAG = "ScannedRobots";

    public JSONArray toJson() {
        JSONArray previousSeenRobotsArray = new JSONArray();

        Iterator<String> iterator = this.iterator();
        while (iterator.hasNext()) {
            String nextRobot = iterator.next();

            // Null entries are left out of the array.
            if (nextRobot != null) {
                previousSeenRobotsArray.put(nextRobot);
            }


        }

        return previousSeenRobotsArray;
    }

    public static ScannedRobots fromJson(JSONArray storedSeenRobots) throws JSONException {
        ScannedRobots scannedRobots = new ScannedRobots();

        for (int i = 0; i < storedSeenRobots.length(); i++) {
            // Each element is converted to its string form, so JSON values that are not strings
            // are stored as text.
            String robot = storedSeenRobots.get(i).toString();
            scannedRobots.add(robot);
        }

        return scannedRobots;
    }

    private static final String kRECENT_ROBOTS_SCANNED_FILE_NAME = ".recentlyScannedRobots";
    /**
     * Created on the first save and reused by later saves; each load creates its own FileManager.
     */
    private static FileManager kFileManager;

    public static synchronized ScannedRobots loadScannedRobots() {
        ScannedRobots scannedRobots = null;

        try {
            FileManager robotFileManager = new FileManager();
            String recentRobots = robotFileManager.loadFileAsString(kRECENT_ROBOTS_SCANNED_FILE_NAME, "");
            // Text that is not a JSON array throws JSONException, which is caught below.
            JSONArray storedSeenRobots = new JSONArray(recentRobots);

            scannedRobots = ScannedRobots.fromJson(storedSeenRobots);
        } catch (JSONException jsonError) {
            LoggingHelper.logException(jsonError);
        }

        // A parse failure leaves null here, and it is replaced by an empty set so callers never
        // get null.
        if (scannedRobots == null) {
            scannedRobots = new ScannedRobots();
        }

        return scannedRobots;
    }

    public static synchronized void saveScannedRobots(ScannedRobots scannedRobots) {
        try {
            if (kFileManager == null) {
                kFileManager = new FileManager();
            }
            String serializedScannedRobots = scannedRobots.toJson().toString();

            // The whole set is rewritten on each call; an IOException is logged and the call
            // returns normally.
            kFileManager.saveContentToFile(kRECENT_ROBOTS_SCANNED_FILE_NAME, "", serializedScannedRobots);
        } catch (IOException io) {
            LoggingHelper.logException(io);
        }
    }
}
