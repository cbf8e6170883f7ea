/*
 * Converts a map from robot type to lists of robot IDs to and from a JSON object keyed by the
 * CHROME_* strings. toJson walks the entries and writes each recognized type as a JSON array of
 * IDs. fromJson reads every key back into a LinkedList of ints and keeps only keys that map to a
 * known type. The two private switch helpers are the only translation between enum and string, so
 * a type missing from them is dropped on both write and read.
 */
package com.w2.libraries.chrome.utils.sharedRobots;

import com.w2.api.engine.constants.RobotType;
import com.w2.logging.LoggingHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed map that is a drop-in replacement for HashMap&lt;RobotType, List&lt;Integer&gt;&gt;.
 * Entries are serialized as a map between string and array of integers. The available values
 * keys are defined as follows:
 * <ul>
 * <li>CHROME_DASH</li>
 * <li>CHROME_DOT</li>
 * <li>CHROME_CUE</li>
 * </ul>
 * Robots are represented by their unique ID.
 */
public class RecentRobots extends HashMap<RobotType, List<Integer>> {
  private static final String TAG = "RecentRobots";
  /**
   * These strings are the JSON keys; renaming one makes previously saved entries unrecognized, and
   * fromJson would then skip them.
   */
  private static final String kChromeRobotTypeDash = "CHROME_DASH";
  private static final String kChromeRobotTypeDot = "CHROME_DOT";
  private static final String kChromeRobotTypeCue = "CHROME_CUE";

  /**
   * Any unmatched string yields UNKNOWN instead of an exception, which fromJson uses as its signal
   * to skip the key.
   */
  private static RobotType robotTypeFromString(final String robotTypeString) {
    switch (robotTypeString) {
      case kChromeRobotTypeDash:
        return RobotType.DASH;
      case kChromeRobotTypeDot:
        return RobotType.DOT;
      case kChromeRobotTypeCue:
        return RobotType.CUE;
      default:
        LoggingHelper.e(TAG, "Received unrecognized robotTypeString: %s", robotTypeString);
        return RobotType.UNKNOWN;
    }
  }

  /**
   * Every type other than DASH, DOT and CUE, such as UNKNOWN, yields null, which toJson uses to
   * leave the entry out.
   */
  private static String strFromRobotType(RobotType type) {
    switch (type) {
      case DASH:
        return kChromeRobotTypeDash;
      case DOT:
        return kChromeRobotTypeDot;
      case CUE:
        return kChromeRobotTypeCue;
      default:
        LoggingHelper.e(TAG, "Received unhandled RobotType: %s", type.name());
        return null;
    }
  }


  public JSONObject toJson() {
    JSONObject recentRobotDict = new JSONObject();
    try {
      for (Map.Entry<RobotType, List<Integer>> mapEntry : this.entrySet()) {
        String key = strFromRobotType(mapEntry.getKey());
        if (key != null) {
          // The IDs keep list order, e.g. a DASH list of 3 then 7 becomes "CHROME_DASH": [3, 7].
          JSONArray val = new JSONArray(mapEntry.getValue().toArray());
          recentRobotDict.put(key, val);
        }
      }
    } catch (JSONException e) {
      // The failure is logged rather than thrown, so callers always get a JSONObject back.
      LoggingHelper.e(e, TAG, "Failed to serialize RecentRobots. Returning empty map.");
    }
    return recentRobotDict;
  }

  /**
   * A value that is not an array, or an element that is not an int, throws JSONException to the
   * caller.
   */
  public static RecentRobots fromJson(JSONObject json) throws JSONException {
    RecentRobots map = new RecentRobots();
    Iterator<String> iter = json.keys();
    while (iter.hasNext()) {
      String key = iter.next();
      // The array is read before the key is checked, so a non-array value throws even under an
      // unrecognized key.
      JSONArray array = json.getJSONArray(key);

      List<Integer> list = new LinkedList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(array.getInt(i));
      }

      RobotType type = robotTypeFromString(key);
      if (type == RobotType.UNKNOWN) {
        continue;
      }

      map.put(type, list);
    }
    return map;
  }
}
