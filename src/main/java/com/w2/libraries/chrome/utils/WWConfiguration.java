/*
 * Maps a robot type and greeting choice to an animation asset path using fixed greeting tables,
 * holds a static application name, and provides a singleton that stores the last update-check time
 * and the first-run flag in the default SharedPreferences. initialize must run once with an
 * Activity before getInstance returns anything but null, while the static members work without it.
 */
package com.w2.libraries.chrome.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.libraries.chrome.R;
import com.w2.logging.LoggingHelper;

import java.util.Arrays;

/**
 * Application-specific configuration information.
 */

public class WWConfiguration {

    /**
     * Set by the first initialize call only, and later calls keep that instance.
     */
    private static WWConfiguration instance;

    private static final int kInvalidResourceVersion = -1;

    private static final String kLastResourceVersion = "UPDATE_LAST_RESOURCE_VERSION";

    private SharedPreferences mPreferences;

    /**
     * Filled with a bare animation name, so "dash_happy_greeting1" becomes
     * "animations/dash_happy_greeting1.json".
     */
    private static final String ANIMATION_NAME_FORMAT_STRING = "animations/%s.json";

    private static final int[] GREETING_ANIMATION_IMAGES = {
            R.drawable.chrome_customize_personality_anim_1_hi,
            R.drawable.chrome_customize_personality_anim_2_wee,
            R.drawable.chrome_customize_personality_anim_3_woohoo,
            R.drawable.chrome_customize_personality_anim_7_quiet
    };

    /**
     * Read by the same position as the DOT table below; both hold four names in the order of
     * GREETING_ANIMATION_IMAGES.
     */
    private static final String[] GREETING_ANIMATION_NAMES_DASH = {
            "dash_happy_greeting1",
            "dash_happy_greeting2",
            "dash_happy_greeting3",
            "dash_dot_happy_quietMode_boot"
    };

    private static final String[] GREETING_ANIMATION_NAMES_DOT = {
            "dot_happy_spark_behavior_greeting",
            "dot_happy_spark_behavior_laughing",
            "dot_happy_spark_behavior_celebration",
            "dash_dot_happy_quietMode_boot"
    };

    public static void initialize(Activity act) {
        if (instance == null) {
            instance = new WWConfiguration(act);
        }
    }

    private static String applicationName;

    /**
     * The name is static and independent of the preferences instance; it stays null until
     * setApplicationName runs, and synchronized access makes a set on one thread visible to gets
     * on others.
     */
    public synchronized static String getApplicationName() {
        return applicationName;
    }

    public synchronized static void setApplicationName(String name) {
        applicationName = name;
    }

    public static int[] getGreetingAnimationImages(){
        // Returns a new copy so callers cannot alter the shared table.
        return Arrays.copyOfRange(GREETING_ANIMATION_IMAGES, 0, GREETING_ANIMATION_IMAGES.length);
    }

    public static RobotPersonalityAnimationIndex[] getGreetingAnimationValues(){
        // Builds a new array on each call, in the same order as the image table, so entry k here
        // pairs with image k.
        return new RobotPersonalityAnimationIndex[]{
                RobotPersonalityAnimationIndex.ANIMATION_1,
                RobotPersonalityAnimationIndex.ANIMATION_2,
                RobotPersonalityAnimationIndex.ANIMATION_3,
                RobotPersonalityAnimationIndex.ANIMATION_QUIET
        };
    }

    public static String animationNameForGreeting(RobotType type,
                                                  RobotPersonalityAnimationIndex index){
        String name = null;
        int i;
        switch (index){
            case ANIMATION_1:
            case ANIMATION_2:
            case ANIMATION_3:
            case ANIMATION_QUIET:
                // The table position is the enum's declaration position minus one, so reordering
                // RobotPersonalityAnimationIndex changes which asset each greeting plays.
                i = index.ordinal() - 1;
                break;
            default:
                LoggingHelper.e(LOG_TAG, "unhandled animation index: " + index);
                // Unknown indexes are logged and fall back to the first greeting.
                i = 0;
                break;
        }
        if(i >= 0) {
            // Only DOT reads the DOT table, and every other type reads the DASH table; for
            // example, DOT at position 0 gives
            // "animations/dot_happy_spark_behavior_greeting.json".
            name = String.format(ANIMATION_NAME_FORMAT_STRING, ((type == RobotType.DOT)
                    ? GREETING_ANIMATION_NAMES_DOT
                    : GREETING_ANIMATION_NAMES_DASH
            )[i]);
        }
        return name;
    }

    private static final String LAST_UPDATE_CHECK_TIME = "UPDATE_CHECK_TIME";

    private static final String LOG_TAG = "WWConfiguration";

    public static WWConfiguration getInstance(){
        return instance;
    }

    private WWConfiguration() {
        // Just here to make it private
    }

    private WWConfiguration(Activity act) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(act);
    }

    public long getLastUpdateCheckTimeMS(){
        // Yields 0 when no check has ever been recorded.
        return mPreferences.getLong(LAST_UPDATE_CHECK_TIME, 0L);
    }

    public void setLastUpdateCheckTimeMS(long lastUpdateCheckTime){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(LAST_UPDATE_CHECK_TIME, lastUpdateCheckTime);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new value.
        editor.apply();
    }

    private static final String LAST_ROBOT_UPDATE_VERSION_MAJOR = "UPDATE_VERSION_MAJOR";
    private static final String LAST_ROBOT_UPDATE_VERSION_MINOR = "UPDATE_VERSION_MINOR";
    private static final String LAST_ROBOT_UPDATE_VERSION_SUBMINOR = "UPDATE_VERSION_SUBMINOR";

    private static String KEY_FIRST_TIME_USER_EXPERIENCE = "first_time_user_experience";

    public void setFirstUserExperience(boolean value, Context ctx) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(KEY_FIRST_TIME_USER_EXPERIENCE, value);
        editor.apply();

    }

    public boolean getFirstTimeUserExperience() {
        // Defaults to true, so a fresh install reports first-time use until false is stored.
        return mPreferences.getBoolean(KEY_FIRST_TIME_USER_EXPERIENCE, true);
    }

}
