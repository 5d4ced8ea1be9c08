/*
 * Drives CreateJsView end to end inside a Robolectric app started by TestServer, feeding it
 * console messages as the page would and intercepting the page's requests through the WebView's
 * clients. Each test checks one path: console commands that create and drop textures, images
 * decoded from intercepted responses, and asset responses written to the disk cache and later
 * served from it. Cache maintenance is checked by seeding files with chosen sizes and access or
 * modification times, then waiting for the script URL that reports the cache size. Every test gets
 * a fresh server, activity, WebView, view and cache directory from setUp.
 */
package com.ralnevan.android.createjs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.Base64;

import jp.obtarel.shellappclient.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateJsTest {
    /**
     * One hour in milliseconds; tests age files by 48 hours and check access times against a
     * one-hour window.
     */
    private static final long HOUR = 3600_000L;
    /** The time cache_manifest.txt gives each file (2020-01-01). */
    private static final long LISTED = 1577836800_000L;
    /** The sample PNG's colour, RGB 15 65 C0 opaque, as an RGBA_4444 texel. */
    private static final short PNG_TEXEL = 0x16CF;

    private String endpoint;
    private WebView webView;
    private CreateJsView view;
    private File cache;

    @Before
    public void setUp() throws Exception {
        endpoint = TestServer.start();
        Activity activity = TestServer.startApp(null).get();
        webView = TestServer.webView(activity);
        view = TestServer.find(activity.getWindow().getDecorView(), CreateJsView.class);
        // Cache keys used by cached() and the assertions are paths relative to this directory,
        // mirroring the request path after the endpoint.
        cache = new File(activity.getExternalFilesDir(null), "cache");
    }

    /**
     * The chrome client must return true, meaning the "createjs," prefix was taken as commands; a
     * message with another prefix returns false, as checked after the sound commands.
     */
    private void send(String commands) {
        assertTrue(shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("createjs," + commands, "", 0, ConsoleMessage.MessageLevel.LOG)));
    }

    private WebResourceResponse request(String path) {
        // Returns null when the client does not intercept the URL, as for index.html or another
        // host.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, endpoint + "/" + path);
    }

    /** Reads the response in small parts, as the decoders meet data arriving over the network. */
    private byte[] fetch(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 100-byte reads make the decoder and cache writer handle many partial chunks rather than
        // one full buffer.
        byte[] part = new byte[100];
        try (InputStream in = request(path).getData()) {
            for (int n; (n = in.read(part, 0, part.length)) > 0; ) {
                out.write(part, 0, n);
            }
        }
        return out.toByteArray();
    }

    private File cached(String key, int size, long accessed, long modified) throws IOException {
        File file = new File(cache, key);
        file.getParentFile().mkdirs();
        // The file holds size zero bytes, so a response served from it can be told apart from the
        // server's real content.
        Files.write(file.toPath(), new byte[size]);
        // A null creation time leaves that attribute unchanged; only modified and accessed times
        // matter to the cache.
        Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class)
                .setTimes(FileTime.fromMillis(modified), FileTime.fromMillis(accessed), null);
        return file;
    }

    private void waitForPage(String script) throws InterruptedException {
        // Results come back as a script URL loaded into the WebView, so the test polls its last
        // loaded URL for the expected text.
        assertTrue(script, TestServer.waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(script)));
    }

    @Test
    public void consoleCommandsLoadAndPlaySounds() throws Exception {
        long now = System.currentTimeMillis();
        // The sound's path is seeded in the cache with current times before the load command names
        // its URL.
        cached("assets/sound/sample.ogg", 16, now, now);
        send("23,7," + endpoint + "/assets/sound/sample.ogg");
        waitForPage("cjsDispatch(7,0,0)");
        send("25,7,80,0,27,7,50,26,7,24,7");
        assertFalse(shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("game,1", "", 0, ConsoleMessage.MessageLevel.LOG)));
    }

    @Test
    public void canvasDataBecomesTextureUntilUnloaded() throws Exception {
        // The stub server's PNG is sent inline as base64, so no request is made for this texture.
        String png = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/server/www/assets/img/sample.png")));
        send("2,5,0," + png);
        assertTrue(TestServer.waitFor(() -> view.getTexture(5) != null));
        CreateJsTexture texture = view.getTexture(5);
        assertEquals(CreateJsTexture.Type.RGBA_4444, texture.type);
        assertEquals(16, texture.width);
        assertEquals(16, texture.height);
        // The first 16-bit texel must match the PNG's single colour converted to RGBA_4444.
        assertEquals(PNG_TEXEL, texture.buffer.getShort(0));
        send("5,5");
        assertNull(view.getTexture(5));
    }

    @Test
    public void fetchedImagesBecomeTexturesUntilReset() throws Exception {
        send("4,1,0," + endpoint + "/assets/img/sample.png");
        // Texture 1 was requested before its image was fetched and texture 2 after, so both orders
        // must yield a texture once the data has passed through.
        fetch("assets/img/sample.png");
        fetch("assets/img/sample.jpg");
        send("3,2,0," + endpoint + "/assets/img/sample.jpg");
        assertEquals(PNG_TEXEL, view.getTexture(1).buffer.getShort(0));
        CreateJsTexture jpeg = view.getTexture(2);
        assertEquals(CreateJsTexture.Type.RGBA_8888, jpeg.type);
        assertEquals(16, jpeg.width);
        assertEquals(16, jpeg.height);
        // Byte 3 is the first texel's alpha, which must be opaque.
        assertEquals((byte) 0xFF, jpeg.buffer.get(3));

        // A stream closed twice, as wrapping streams do, leaves the next image's decoder alone.
        InputStream first = request("assets/img/sample.png").getData();
        first.readAllBytes();
        first.close();
        InputStream second = request("assets/img/sample.png").getData();
        // The second close comes after another response for the same image was opened, and must
        // not disturb that one.
        first.close();
        second.readAllBytes();
        second.close();
        send("4,3,0," + endpoint + "/assets/img/sample.png");
        assertEquals(PNG_TEXEL, view.getTexture(3).buffer.getShort(0));
        // After this command both textures are gone.
        send("0,0");
        assertNull(view.getTexture(1));
        assertNull(view.getTexture(2));
    }

    @Test
    public void matchingAssetsAreCachedThenServedFromDisk() throws Exception {
        // A response closed before its end leaves nothing in the cache.
        request("assets/sound/sample.ogg").getData().close();
        assertFalse(new File(cache, "assets/sound/sample.ogg").exists());
        byte[] ogg = Files.readAllBytes(Paths.get("stubs/server/www/assets/sound/sample.ogg"));
        assertArrayEquals(ogg, fetch("assets/sound/sample.ogg"));
        Path file = new File(cache, "assets/sound/sample.ogg").toPath();
        assertArrayEquals(ogg, Files.readAllBytes(file));

        // Re-seeding with 3 bytes, a 48-hour-old access time and modification time LISTED makes a
        // disk hit visible: the response holds three zero bytes, the access time is renewed and
        // the modification time is kept.
        cached("assets/sound/sample.ogg", 3, System.currentTimeMillis() - 48 * HOUR, LISTED);
        WebResourceResponse response = request("assets/sound/sample.ogg");
        assertTrue(((FileTime) Files.getAttribute(file, "lastAccessTime")).toMillis() > System.currentTimeMillis() - HOUR);
        assertEquals(LISTED, Files.getLastModifiedTime(file).toMillis());
        assertEquals("audio/ogg", response.getMimeType());
        assertArrayEquals(new byte[3], response.getData().readAllBytes());

        assertNull(request("index.html"));
        // An asset path on a host other than the endpoint is not intercepted.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "http://localhost:1/assets/img/sample.png"));
    }

    @Test
    public void updateKeepsFilesTheManifestDoesNotRenew() throws Exception {
        long now = System.currentTimeMillis();
        // Each seeded file differs in key prefix or in whether its modification time is before or
        // after LISTED, and the assertions after the update show which of these are removed.
        File renewed = cached("assets/img/sample.png", 10, now, LISTED - 1000);
        File current = cached("assets/img/sample.jpg", 2048, now, LISTED + 1000);
        File unlisted = cached("assets/other.png", 1024, now, LISTED - 1000);
        File nonPersistent = cached("sp/atlas/raid_ui_0.png", 10, now, now);
        File script = cached("js/game.js", 10, now, now);
        send("22,1600000000," + endpoint + "/assets/cache_manifest.txt");
        // The size left is 2048 + 1024 = 3072 bytes from current and unlisted, reported as 3.
        waitForPage("cjsCacheSize=3;");
        assertFalse(renewed.exists());
        assertTrue(current.exists());
        assertTrue(unlisted.exists());
        assertFalse(nonPersistent.exists());
        assertFalse(script.exists());

        // A page whose last time is not after the manifest's drops the whole cache.
        send("22,1577836800," + endpoint + "/assets/cache_manifest.txt");
        // The whole cache is cleared, so even files that survived the first update disappear.
        assertTrue(TestServer.waitFor(() -> !current.exists() && !unlisted.exists()));
    }

    @Test
    public void cleanupDropsOldFilesThenLeastRecentlyUsedOverQuota() throws Exception {
        Field lastTime = CreateJsCache.class.getDeclaredField("mLastTime");
        lastTime.setAccessible(true);
        // Clearing the static last-cleanup time lets this cleanup run even if an earlier test ran
        // one within the hour.
        lastTime.setLong(null, 0L);
        long now = System.currentTimeMillis();
        File old = cached("a/old.png", 10, now - 48 * HOUR, now);
        File used = cached("a/used.png", 700 * 1024, now - HOUR, now);
        File recent = cached("a/recent.png", 700 * 1024, now, now);
        send("20,1,1");
        // old goes for its 48-hour-old access; used and recent total 1400 KB, and used, accessed
        // an hour earlier, is dropped, leaving recent's 700 KB.
        waitForPage("cjsCacheSize=700;");
        assertFalse(old.exists());
        assertFalse(used.exists());
        assertTrue(recent.exists());

        // Within an hour of that cleanup another is skipped; the update queued after it keeps the old file.
        File older = cached("a/older.png", 10, now - 48 * HOUR, now);
        send("20,1,1,22,1600000000," + endpoint + "/assets/cache_manifest.txt");
        // 701 rather than 700 shows the 10-byte older file is still counted after the skipped
        // cleanup and the update.
        waitForPage("cjsCacheSize=701;");
        assertTrue(older.exists());
    }
}
