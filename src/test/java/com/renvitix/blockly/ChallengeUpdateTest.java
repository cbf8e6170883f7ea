/*
 * Checks the daily puzzle update, from the broadcast receiver through the ChallengeUpdater intent
 * service, against a local ContentServer. The server holds two puzzles at 1.0.0 and a mission map
 * at 2.0.0. The ChallengesUpdateUrl preference points at the server, and a fresh current profile
 * records puzzle1 at 1.0.0, so only puzzle2 and the map are newer. The alarm is simulated by
 * calling onReceive directly, and the service it started is run by hand, because Robolectric only
 * records started services.
 */
package com.renvitix.blockly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.renvitix.blockly.utils.BlocklyFileManager;
import com.renvitix.blockly.utils.BlocklyFileManager.BlocklyFileType;
import com.renvitix.blockly.utils.BlocklyProfileManager;
import com.renvitix.blockly.utils.BlocklyUserPreferences;
import com.renvitix.blockly.utils.ChallengeUpdateBroadcastReceiver;
import com.renvitix.blockly.utils.ChallengeUpdater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.FirstStart;
import standin.Robots;
import standin.content.ContentServer;

/** New puzzles come from the content server when the daily alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeUpdateTest {

    private ContentServer server;
    private BlocklyFileManager files;
    private String profile;

    /**
     * Splits "a.b.c" into major, minor and subminor strings and keeps the whole string as value.
     * For example, "2.0.0" gives "2", "0" and "0". A value with fewer than two dots throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject version(String value) throws Exception {
        String[] parts = value.split("\\.");
        return new JSONObject().put("major", parts[0]).put("minor", parts[1]).put("subminor", parts[2]).put("value", value);
    }

    /**
     * Uses the app's bundled puzzle1.json as the body and replaces only id and version, so each
     * served puzzle otherwise has the bundled puzzle's content.
     */
    private static JSONObject puzzle(String id, String version) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("src/main/assets/js/assets/challenges/puzzle1.json").toPath())))
                .put("id", id).put("version", version(version));
    }

    @Before
    public void appWithServer() throws Exception {
        // Files and settings are wiped before the activity is built, so the on-disk mission map
        // starts at the 1.0.0 that the error test expects.
        FirstStart.forgetFilesAndSettings();
        server = new ContentServer();
        server.hold("puzzle1.json", puzzle("puzzle1", "1.0.0"));
        server.hold("puzzle2.json", puzzle("puzzle2", "1.0.0"));
        server.hold(ContentServer.MISSION_MAP, new JSONObject().put("version", version("2.0.0")));
        Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        // The preference is set after the screen's setup and before any alarm fires, so the
        // service reads the local server's address.
        BlocklyUserPreferences.getInstance().setStringValue("ChallengesUpdateUrl", server.puzzlesAddress());
        files = BlocklyFileManager.getInstance(null, null);
        profile = BlocklyProfileManager.getInstance().createNewProfile();
        BlocklyProfileManager.getInstance().setCurrentProfile(profile);
        // Marks puzzle1 as already held at 1.0.0, matching the server's copy, so the update has no
        // reason to download it again.
        files.updateAllSavedPuzzles("[{\"id\":\"puzzle1\",\"status\":1,\"version\":" + version("1.0.0") + "}]");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void alarmFires() {
        Application app = RuntimeEnvironment.getApplication();
        new ChallengeUpdateBroadcastReceiver().onReceive(app, new Intent());
        // The receiver only starts the service. The intent is taken from Robolectric's
        // started-service queue, checked to name ChallengeUpdater, and run synchronously with
        // handleIntent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChallengeUpdater.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ChallengeUpdater.class, started).create().handleIntent();
    }

    private String challenge(String name) {
        return files.loadFileWithType(name, BlocklyFileType.PUZZLE);
    }

    @Test
    public void newerPuzzlesAreFetched() throws Exception {
        alarmFires();
        // The test waits separately for the puzzle file and for the profile's puzzlesTotal, each
        // under its own label.
        Robots.waitFor("the new puzzle", () -> challenge("puzzle2.json") != null);
        Robots.waitFor("the puzzle count", () -> BlocklyProfileManager.getInstance().profileDetails(profile).contains("puzzlesTotal"));

        assertTrue(challenge(ContentServer.MISSION_MAP).contains("2.0.0"));
        // The request log shows that puzzle1, unchanged at 1.0.0, was not fetched.
        assertFalse(server.requests.contains("/files/puzzle1.json.zip"));
        // A total of 2 counts puzzle1, already held, plus the newly fetched puzzle2.
        assertEquals(2, new JSONObject(BlocklyProfileManager.getInstance().profileDetails(profile)).getInt("puzzlesTotal"));
    }

    @Test
    public void aServerErrorChangesNothing() throws Exception {
        // From here on, every request is answered with HTTP 500.
        server.failWith = 500;
        alarmFires();
        Robots.waitFor("the request", () -> !server.requests.isEmpty());
        // The fixed 200 ms sleep after the first request gives any write that might follow it time
        // to happen before the absence checks.
        Thread.sleep(200);
        assertEquals(null, challenge("puzzle2.json"));
        assertTrue(challenge(ContentServer.MISSION_MAP).contains("1.0.0"));
    }
}
