package standin;

import android.app.Activity;

import com.renvitix.blockly.utils.BlocklyFileManager;
import com.renvitix.blockly.utils.BlocklyProfileManager;
import com.renvitix.blockly.utils.BlocklyUserPreferences;
import com.w2.libraries.chrome.utils.WWConfiguration;

import java.lang.reflect.Field;

/** Robolectric gives each test new storage, while the app keeps its file manager and settings in statics. */
public final class FirstStart {

    private FirstStart() {
    }

    /** What the splash screen sets up before the main screen: the configuration, past the first run. */
    public static void afterSplash(Activity activity) {
        WWConfiguration.initialize(activity);
        WWConfiguration.getInstance().setFirstUserExperience(false, activity);
    }

    /** The next screen starts as on a first start. */
    public static void forgetFilesAndSettings() {
        try {
            // Each of these classes must declare a static field named "instance". A missing field
            // fails the test through the AssertionError below.
            for (Class<?> kept : new Class<?>[] {BlocklyFileManager.class, BlocklyUserPreferences.class, BlocklyProfileManager.class}) {
                Field instance = kept.getDeclaredField("instance");
                instance.setAccessible(true);
                // A null target is used because the field is static. Clearing it makes the app
                // build the object again on this test's storage.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
