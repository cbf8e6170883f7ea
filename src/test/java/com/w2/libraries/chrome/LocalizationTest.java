/*
 * Checks the translated texts that LocaManager serves and the download of text bundles from a
 * local ContentServer. appStarts() resets the LocaManager singleton through reflection and
 * initializes it again, so each call acts like a fresh app start reading whatever the cache holds.
 * server() starts the content server and points the LocalizationUrl preference at it. Downloads
 * are observed through the etag that CacheManager stores for each bundle name, and through the
 * server's request log and its count of not-modified answers. The @After method stops any server a
 * test started.
 */
package com.w2.libraries.chrome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renvitix.blockly.BlocklyWebViewInterface;
import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.renvitix.blockly.utils.BlocklyFileManager;
import com.loopj.android.http.AsyncHttpClient;
import com.renvitix.sharedService.CacheManager;
import com.renvitix.sharedService.DownloadManager;
import com.w2.libraries.chrome.localization.LocaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.FirstStart;
import standin.Robots;
import standin.content.ContentServer;

/** The screens' texts in the device's language, and the text bundle download. */
@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    /**
     * Kept in a field so stopServer can stop it after the test; it stays null in tests that never
     * call server(), since each test gets a new instance.
     */
    private ContentServer server;

    /** LocaManager starts again, as it does when the app starts. */
    private static LocaManager appStarts() throws Exception {
        // Clearing the static sInstance makes init build a new LocaManager instead of keeping the
        // one from an earlier start.
        Field instance = LocaManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // CacheManager is set up first, before LocaManager.init runs.
        CacheManager.getInstance().init(RuntimeEnvironment.getApplication());
        LocaManager.init(RuntimeEnvironment.getApplication());
        return LocaManager.getInstance();
    }

    private ContentServer server() throws Exception {
        server = new ContentServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LocalizationUrl", server.address().replaceAll("/$", "")).commit();
        return server;
    }

    @After
    public void stopServer() {
        // Tests that never called server() leave the field null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchDeviceShowsFrenchTexts() throws Exception {
        LocaManager loca = appStarts();
        // The fr qualifier sets the device locale, so currentLang comes out as fr.
        assertEquals("fr", LocaManager.currentLang);
        assertEquals("La batterie de Scout est faible", loca.formatSng("%s has a low battery", "Scout"));
        // formatPlr picks the plural form from its first argument, 2 here, and then fills %1$s and
        // %2$d.
        assertEquals("Scout peut se connecter à 2 robots à la fois.",
                loca.formatPlr(2, "%1$s can connect to %2$d robot at a time.", "Scout", 2));

        FirstStart.forgetFilesAndSettings();
        BlocklyWebViewActivity main = Robolectric.buildActivity(BlocklyWebViewActivity.class).setup().get();
        // The page's JavaScript bridge is taken from the web view's shadow and called the way the
        // page would call it.
        BlocklyWebViewInterface bridge = (BlocklyWebViewInterface) shadowOf((WebView) main.findViewById(
                com.renvitix.blockly.R.id.blockly_web_view)).getJavascriptInterface(BlocklyWebViewActivity.JS_BLOCKLY);
        // Asking to run a program for a DASH brings up the chrome dialog; after the main looper
        // idles, its text must be the French one.
        bridge.executeProgram("[\"DASH\"]");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecte un robot", ((TextView) main.findViewById(R.id.chrome_dialog_text)).getText().toString());
    }

    @Test
    @Config(qualifiers = "ja")
    public void unknownLanguageFallsBackToEnglish() throws Exception {
        LocaManager loca = appStarts();
        // Japanese falls back to en, so the English source strings come back with only the
        // arguments filled in.
        assertEquals("en", LocaManager.currentLang);
        assertEquals("Scout has a low battery", loca.formatSng("%s has a low battery", "Scout"));
        assertEquals("Scout can connect to 1 robot at a time.",
                loca.formatPlr(1, "%1$s can connect to %2$d robot at a time.", "Scout", 1));
    }

    @Test
    public void downloadedTextsAreUsedFromTheNextStart() throws Exception {
        Map<String, byte[]> bundle = new HashMap<>();
        // A minimal English .po file with a plural header and one entry that replaces "Connect to
        // a robot".
        bundle.put("chrome_android_en.po", ("#. language=en\n\"Plural-Forms: nplurals=2; plural=n != 1;\\n\"\n\n"
                + "msgid \"Connect to a robot\"\nmsgstr \"Connect your robot now\"\n").getBytes(StandardCharsets.UTF_8));
        // The bundle is held under the name chrome_android and version 1.5.0.
        server().holdBundle("chrome_android", "1.5.0", bundle);

        appStarts();
        // The stored etag marks the download as finished.
        Robots.waitFor("the bundle", () -> CacheManager.getInstance().getVal("chrome_android", "localization", "etag") != null);
        // The start that downloaded the bundle still returns the source text, because a downloaded
        // bundle is applied only from the next start.
        assertEquals("Connect to a robot", LocaManager.getInstance().formatSng("Connect to a robot"));

        assertEquals("Connect your robot now", appStarts().formatSng("Connect to a robot"));
        // That second start asks again with the stored etag, and the server answers not modified
        // exactly once.
        Robots.waitFor("the 304", () -> server.notModified == 1);
        // A third start still uses the cached texts after the not-modified answer.
        assertEquals("Connect your robot now", appStarts().formatSng("Connect to a robot"));
    }

    @Test
    public void aFailedDownloadKeepsTheBundledTexts() throws Exception {
        server().failWith = 500;
        appStarts();
        Robots.waitFor("the request", () -> !server.requests.isEmpty());
        // Gives the failed response time to be handled before the test checks that nothing was
        // stored.
        Thread.sleep(200);
        assertEquals(null, CacheManager.getInstance().getVal("chrome_android", "localization", "etag"));
        // With no etag stored, the next start keeps the texts shipped with the app.
        assertEquals("Connect to a robot", appStarts().formatSng("Connect to a robot"));
    }

    @Test
    public void thePagesBundleLandsInItsOwnFolder() throws Exception {
        Map<String, byte[]> bundle = new HashMap<>();
        bundle.put("blockly_en.po", "msgid \"Run\"\nmsgstr \"Run\"\n".getBytes(StandardCharsets.UTF_8));
        Application app = RuntimeEnvironment.getApplication();
        // The blockly bundle is requested under the app's own versionName, so the server must hold
        // it under that version.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        server().holdBundle("blockly", version, bundle);
        FirstStart.forgetFilesAndSettings();
        // Building the screen starts the page bundle's download; no appStarts call is needed here.
        Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        BlocklyFileManager files = BlocklyFileManager.getInstance(null, null);
        File folder = new File(files.getManagerForType(BlocklyFileManager.BlocklyFileType.LOCALIZATION).getPath());
        Robots.waitFor("the page's bundle", () -> new File(folder, "blockly_en.po").exists());
        assertNotNull(CacheManager.getInstance().getVal("blockly", "localization", "etag"));
        // The request path is the bundle name, then the version, then po_zip_bundle.
        assertTrue(server.requests.contains("/blockly/" + version + "/po_zip_bundle"));
    }

    @Test
    public void twoBundlesAskedForAtOnceEachSendTheirOwnETag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        server().holdBundle("blockly", version, Collections.singletonMap("blockly_en.po", "msgid \"Run\"\n".getBytes(StandardCharsets.UTF_8)));
        server.holdBundle("chrome_android", "1.5.0", Collections.singletonMap("chrome_android_en.po", "msgid \"OK\"\n".getBytes(StandardCharsets.UTF_8)));
        FirstStart.forgetFilesAndSettings();
        // This first round downloads both bundles, so each has its own etag before the second
        // round.
        appStarts();
        Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
        Robots.waitFor("both bundles", () -> CacheManager.getInstance().getVal("blockly", "localization", "etag") != null
                && CacheManager.getInstance().getVal("chrome_android", "localization", "etag") != null);

        // the next start asks for both before either request goes out: the client's threads wait
        Field field = DownloadManager.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        // The original pool is kept so the finally block can put it back for later tests.
        ExecutorService pool = client.getThreadPool();
        LinkedBlockingQueue<Runnable> waiting = new LinkedBlockingQueue<>();
        // A single thread with an unbounded queue: while that thread is busy, each further request
        // waits in the queue, where the test can count it.
        ThreadPoolExecutor held = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, waiting);
        CountDownLatch release = new CountDownLatch(1);
        // This first task blocks the only thread until the latch is released.
        held.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        client.setThreadPool(held);
        try {
            appStarts();
            Robolectric.buildActivity(BlocklyWebViewActivity.class).setup();
            // Two queued tasks mean both bundle requests were made before either one ran.
            Robots.waitFor("both requests", () -> waiting.size() == 2);
            release.countDown();
            // Three completed tasks are the blocking task plus the two requests.
            Robots.waitFor("both answers", () -> held.getCompletedTaskCount() == 3);
        } finally {
            client.setThreadPool(pool);
        }
        // Two not-modified answers mean each request carried an etag that matched its own bundle.
        assertEquals(2, server.notModified);
    }
}
