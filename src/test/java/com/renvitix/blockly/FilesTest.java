/*
 * Exercises the file and profile managers through the JavaScript interfaces the main screen
 * registers under JS_FILES and JS_PROFILES. Synchronous methods return values directly. Callback
 * methods answer by loading a javascript: URL that calls window[name] with one quoted string,
 * which the callback helper unwraps. Each test starts from wiped files and settings. Program files
 * are stored per profile: what one current profile saves, another does not see.
 */
package com.renvitix.blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.renvitix.blockly.utils.BlocklyFileManager;
import com.renvitix.blockly.utils.BlocklyFileManager.BlocklyFileType;
import com.renvitix.blockly.utils.BlocklyProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import standin.FirstStart;

/** Programs, profiles and puzzles, saved and loaded through the objects the main screen gives the page. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private ActivityController<BlocklyWebViewActivity> screen;
    private ShadowWebView page;
    private BlocklyFileManager files;
    private BlocklyProfileManager profiles;

    @Before
    public void mainScreen() throws Exception {
        FirstStart.forgetFilesAndSettings();
        screen = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        WebView web = screen.get().findViewById(R.id.blockly_web_view);
        page = shadowOf(web);
        files = (BlocklyFileManager) page.getJavascriptInterface(BlocklyWebViewActivity.JS_FILES);
        profiles = (BlocklyProfileManager) page.getJavascriptInterface(BlocklyWebViewActivity.JS_PROFILES);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
    }

    /** What the page's named function was called with. */
    private String callback(String name) throws Exception {
        // Idles the main looper first, so any URL load it has queued has run before the last URL
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = page.getLastLoadedUrl();
        String prefix = "javascript:window[\"" + name + "\"](\"";
        assertTrue(url, url.startsWith(prefix));
        // Strips the prefix and the two trailing characters, the closing quote and parenthesis,
        // then removes every backslash. For example, window["listed"]("[\"first.xml\"]") gives
        // ["first.xml"]. Backslashes that belong to the content are removed too.
        return url.substring(prefix.length(), url.length() - 2).replace("\\", "");
    }

    @Test
    public void filesByType() throws Exception {
        // Types are passed as their int values, the form in which the page passes them.
        int program = BlocklyFileType.PROGRAM.getValue();
        assertTrue(files.saveFileWithTypeAndContent("first.xml", program, "<xml>1</xml>"));
        assertEquals("<xml>1</xml>", files.loadFileByTypeSync(program, "first.xml"));
        files.loadFileWithTypeAndCallback("first.xml", program, "loaded");
        assertEquals("<xml>1</xml>", callback("loaded"));
        files.listFilesWithTypeAndCallback(program, "listed");
        assertEquals("[\"first.xml\"]", callback("listed"));
        // A missing file still triggers the callback, with an empty string, while the synchronous
        // load returns null.
        files.loadFileWithTypeAndCallback("missing.xml", program, "loaded");
        assertEquals("", callback("loaded"));
        assertTrue(files.saveFileWithTypeAndContent("lines.xml", program, "<xml>\n</xml>"));
        files.loadFileWithTypeAndCallback("lines.xml", program, "loaded");
        // The callback puts the content inside a quoted JavaScript string, so a raw line break
        // must not reach the URL. The saved file itself is not checked.
        assertFalse("a line break would end the page's string", callback("loaded").contains("\n"));
        assertTrue(files.deleteFileWithType("first.xml", program));
        assertNull(files.loadFileByTypeSync(program, "first.xml"));

        // Each of these types saves to and loads from its own storage under the same file name.
        for (BlocklyFileType type : new BlocklyFileType[] {BlocklyFileType.CHALLENGE, BlocklyFileType.SOLUTION, BlocklyFileType.HOPPER_LOGS}) {
            assertTrue(files.saveFileWithTypeAndContent("f.json", type.getValue(), "{}"));
            assertEquals("{}", files.loadFileByTypeSync(type.getValue(), "f.json"));
        }
        // These types load files bundled with the app, so nothing needs saving first.
        assertTrue(files.loadFileByTypeSync(BlocklyFileType.PRESET_PROGRAM.getValue(), "hello.xml").contains("<xml"));
        assertTrue(files.loadFileByTypeSync(BlocklyFileType.ANIMATION.getValue(), "dash_tired_blockly_wakeUp.json").contains("data"));
        assertTrue(files.loadFileSync("assets/challenges/puzzle1.json").contains("puzzle1"));

        // A name that climbs out of the type's directory is refused on save and gives null on
        // load.
        assertFalse(files.saveFileWithTypeAndContent("../../outside.xml", program, "<xml/>"));
        assertNull(files.loadFileByTypeSync(program, "../../outside.xml"));
        try {
            // An unknown type value throws rather than returning false, with a message that
            // contains "not supported".
            files.saveFileWithTypeAndContent("x", 12345, "{}");
            throw new AssertionError("an unknown type is refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("not supported"));
        }
    }

    @Test
    public void indexesAndTheBundledChallenges() throws Exception {
        // the first start copied the bundled challenges into app storage
        files.loadAllPuzzleIdsWithCallback("ids");
        // Only puzzle1 is bundled, so the id index lists just that one.
        assertEquals("[\"puzzle1\"]", callback("ids"));

        // The saved-program index starts as an empty array and afterwards reads back exactly the
        // array that was passed in.
        files.loadAllSavedProgramsWithCallback("programs");
        assertEquals("[]", callback("programs"));
        assertTrue(files.updateAllSavedPrograms("[{\"name\":\"first\"}]"));
        files.loadAllSavedProgramsWithCallback("programs");
        assertEquals("[{\"name\":\"first\"}]", callback("programs"));

        // The puzzle status index also starts empty before the first update.
        files.loadAllPuzzleStatusWithCallback("status");
        assertEquals("[]", callback("status"));
        assertTrue(files.updateAllSavedPuzzles("[{\"id\":\"puzzle1\",\"status\":1}]"));
        files.loadAllPuzzleStatusWithCallback("status");
        assertTrue(callback("status").contains("puzzle1"));
    }

    @Test
    public void aLaterVersionCopiesTheChallengesAgain() throws Exception {
        // The path of the copied puzzle comes from the PUZZLE type's manager. The file is deleted
        // and the screen closed to set up a fresh start.
        File copied = new File(files.getManagerForType(BlocklyFileType.PUZZLE).getPath(), "puzzle1.json");
        assertTrue(copied.delete());
        screen.pause().stop().destroy();

        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Raising versionCode in Robolectric's package record means the next start sees a higher
        // version code, and mainScreen builds the screen again.
        info.versionCode++;
        mainScreen();
        assertTrue(copied.exists());
    }

    @Test
    public void profilesKeepTheirOwnPrograms() throws Exception {
        // Two new profiles are created. A program saved while one is current is invisible from the
        // other and visible again on switching back.
        String ada = profiles.createNewProfile();
        String bob = profiles.createNewProfile();
        assertTrue(profiles.setCurrentProfile(ada));
        assertEquals(ada, profiles.currentProfile());
        files.saveFileWithTypeAndContent("mine.xml", BlocklyFileType.PROGRAM.getValue(), "<xml>ada</xml>");
        assertTrue(profiles.setCurrentProfile(bob));
        assertNull(files.loadFileByTypeSync(BlocklyFileType.PROGRAM.getValue(), "mine.xml"));
        assertTrue(profiles.setCurrentProfile(ada));
        assertEquals("<xml>ada</xml>", files.loadFileByTypeSync(BlocklyFileType.PROGRAM.getValue(), "mine.xml"));

        assertEquals(2, new JSONArray(profiles.allProfilesInfo()).length());
        // updateProfileWithDetails adds keys to the stored details, so name and age coexist.
        // resetProfileWithDetails replaces them, which drops age.
        assertTrue(profiles.updateProfileWithDetails(ada, "{\"name\":\"Ada\"}"));
        assertTrue(profiles.updateProfileWithDetails(ada, "{\"age\":9}"));
        JSONObject details = new JSONObject(profiles.profileDetails(ada));
        assertEquals("Ada", details.getString("name"));
        assertEquals(9, details.getInt("age"));
        assertTrue(profiles.resetProfileWithDetails(ada, "{\"name\":\"A\"}"));
        assertFalse(new JSONObject(profiles.profileDetails(ada)).has("age"));

        assertTrue(profiles.deleteProfile(bob));
        assertEquals(1, new JSONArray(profiles.allProfilesInfo()).length());
        // Selecting an unknown profile returns false and leaves the current profile as it was.
        assertFalse(profiles.setCurrentProfile("nobody"));
        assertEquals(ada, profiles.currentProfile());
    }
}
