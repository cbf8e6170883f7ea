/*
 * Builds the eye-ring lighting command: either one of three named built-in animations or a 12-LED
 * on/off bitmap, together with a brightness clamped to 0..1. toJson gets the animation code from
 * animationFile through getEyeAnimationIndex and adds the bitmap only when no named animation
 * matches. parseJson reads a bitmap and a brightness but does not touch animationFile. An instance
 * already set to a named animation therefore still serializes that animation after parsing.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Preconditions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EyeRing implements RobotCommand {
    private static final String ANIMATION = "animation";
    private static final String BRIGHTNESS = "brightness";
    public static final String EYEANIM_FULL_BLINK_FILE = "full_blink";
    public static final String EYEANIM_SWIRL_FILE = "swirl";
    public static final String EYEANIM_WINK_FILE = "wink";
    /**
     * Size of every bitmap this class creates and the bound of the loops in toJson and getLedMap.
     */
    private static final int LED_COUNT = 12;
    private static final String LED_INDEX = "index";
    private static final String TAG = "EyeRing";
    private double brightness;
    private boolean[] ledBitmap;
    private String animationFile;

    /**
     * The integer value, not the ordinal, is the code sent under "animation"; 65535 means the
     * receiver uses the bitmap sent under "index".
     */
    private enum EyeAnimationIndex {
        EYE_ANIM_SWIRL(0),
        EYE_ANIM_FULl_BLINK(1),
        EYE_ANIM_WINK(2),
        EYE_ANIM_BITMAP(65535);

        private final int value;

        public int getValue() {
            return this.value;
        }

        private EyeAnimationIndex(int value) {
            this.value = value;
        }
    }

    public EyeRing() {
        this(0.0d, new boolean[LED_COUNT]);
    }

    /**
     * The array is stored by reference, so later setLedValue calls write into the caller's array,
     * and the caller's own changes show up in this command.
     */
    public EyeRing(double brightness, boolean[] leds) {
        setBrightness(brightness);
        this.ledBitmap = leds;
    }

    /**
     * Brightness is not set here and keeps the field default of 0.0.
     */
    public EyeRing(boolean[] leds) {
        this.ledBitmap = leds;
    }

    /**
     * The LED bitmap starts with all LEDs off. Serializing with an unknown animation name sends
     * that bitmap.
     */
    public EyeRing(String animation) {
        this.animationFile = animation;
        this.ledBitmap = new boolean[LED_COUNT];
    }

    public String getAnimationFile() {
        return this.animationFile;
    }

    public void setAnimationFile(String animationFile) {
        this.animationFile = animationFile;
    }

    public double getBrightness() {
        return this.brightness;
    }

    public void setBrightness(double brightness) {
        // Clamped to 0..1, so 1.4 becomes 1.0 and -0.5 becomes 0.0.
        this.brightness = Math.max(0.0d, Math.min(1.0d, brightness));
    }

    public void setLedValue(int index, boolean enabled) {
        // The bound comes from LED_COUNT, not from the length of the stored array.
        Preconditions.checkArgument(index >= 0 && index < getLedCount(), "setting LED value that is out of bounds!");
        this.ledBitmap[index] = enabled;
    }

    public boolean getLedValue(int index) {
        Preconditions.checkArgument(index >= 0 && index < getLedCount(), "getting LED value that is out of bounds!");
        return this.ledBitmap[index];
    }

    public void setAllLeds(boolean value) {
        Arrays.fill(this.ledBitmap, value);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        EyeAnimationIndex eyeAnimation = getEyeAnimationIndex();
        json.put("animation", eyeAnimation.value);
        json.put("brightness", this.brightness);
        // Only the bitmap code carries LED states; a named animation sends just its code and the
        // brightness.
        if (eyeAnimation == EyeAnimationIndex.EYE_ANIM_BITMAP) {
            JSONArray leds = new JSONArray();
            for (int led = 0; led < getLedCount(); led++) {
                leds.put(getLedValue(led));
            }
            json.put("index", leds);
        }
        return json;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // Nothing changes unless "index" is present; in that case a missing brightness defaults to
        // full 1.0, unlike the 0.0 that the constructors leave.
        if (json != null && json.has("index")) {
            boolean[] leds = getLedMap(json.get("index"));
            double brightness = 1.0d;
            if (json.has("brightness")) {
                brightness = json.getDouble("brightness");
            }
            setBrightness(brightness);
            this.ledBitmap = leds;
        }
    }

    private static boolean[] getLedMap(Object object) throws JSONException {
        if (object == null) {
            return null;
        }
        // The map starts all-off, so any LED the input does not name stays off, and input that is
        // neither an array nor an object yields an all-off map.
        boolean[] ledArray = new boolean[getLedCount()];
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object;
            // In array form, element i sets LED i.
            for (int i = 0; i < array.length(); i++) {
                ledArray[i] = array.getBoolean(i);
            }
        } else if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;
            JSONArray names = json.names();
            // An empty object has no names; all LEDs stay off
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    // This read sits outside the try, so a non-boolean value throws JSONException
                    // out of parseJson, while a bad key is only logged.
                    boolean value = json.getBoolean(key);
                    try {
                        int index = Integer.parseInt(key);
                        // Index 12 wraps to 0, so both 0-based and 1-to-12 numbering reach every
                        // LED; {"12": true} turns on LED 0.
                        if (index == LED_COUNT) {
                            index = 0;
                        }
                        // Other out-of-range numbers, such as -1 or 13, are logged and skipped.
                        if (index < 0 || index >= LED_COUNT) {
                            LoggingHelper.e(TAG, "invalid eyering index: " + index);
                        } else {
                            ledArray[index] = value;
                        }
                    } catch (Exception e) {
                        LoggingHelper.e(TAG, "bad eyering index value in json: " + key);
                    }
                }
            }
        }
        return ledArray;
    }

    private EyeAnimationIndex getEyeAnimationIndex() {
        // Names are matched exactly and case-sensitively against the three constants; null or any
        // other string falls back to the bitmap code.
        EyeAnimationIndex eyeAnimationIndex = EyeAnimationIndex.EYE_ANIM_BITMAP;
        if (this.animationFile != null) {
            if (this.animationFile.equals(EYEANIM_FULL_BLINK_FILE)) {
                return EyeAnimationIndex.EYE_ANIM_FULl_BLINK;
            }
            if (this.animationFile.equals(EYEANIM_SWIRL_FILE)) {
                return EyeAnimationIndex.EYE_ANIM_SWIRL;
            }
            if (this.animationFile.equals(EYEANIM_WINK_FILE)) {
                return EyeAnimationIndex.EYE_ANIM_WINK;
            }
            return eyeAnimationIndex;
        }
        return eyeAnimationIndex;
    }

    private static int getLedCount() {
        return LED_COUNT;
    }
}
