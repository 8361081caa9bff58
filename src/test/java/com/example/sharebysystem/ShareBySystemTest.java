/*
 * Tests each shared method by calling it the way the engine would, then reading the chooser that
 * the Activity started. Every test gets a fresh temporary root and a loopback HTTP server that
 * returns the request path as the body. The helper shared() takes the chooser and checks success,
 * and error() checks that nothing was started. Because getNextStartedActivity consumes the intent,
 * each check sees only its own call.
 */
package com.example.sharebysystem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareBySystemTest {

    /**
     * Gives each test an empty root, so files and downloads from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private UZWebView webView;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity, tmp.getRoot());
        // Port 0 lets the system pick a free port; url() reads it back when it builds addresses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes();
            // The body is the path itself, so a downloaded file can be checked by content:
            // "/b.jpg" yields the bytes "/b.jpg". Any path starting with /missing gets 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A new module is made for each call, and the "jsmethod_" prefix maps the short name onto the
     * public method.
     */
    private UZModuleContext call(String method, String params) throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject(params), webView);
        ShareBySystem.class.getMethod("jsmethod_" + method, UZModuleContext.class)
                .invoke(new ShareBySystem(webView), context);
        return context;
    }

    /**
     * The content is the relative path, and missing parent folders such as widget/ are created
     * first.
     */
    private File file(String path) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(path.getBytes());
        }
        return f;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The intent inside the chooser that was started, after checking the call succeeded. */
    private Intent shared(UZModuleContext context) {
        assertNull(context.err);
        assertTrue(context.ret.optBoolean("state"));
        // Consumes the started intent, so a later error() check in the same test sees nothing left
        // over.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private JSONObject error(String method, String params) throws Exception {
        UZModuleContext context = call(method, params);
        assertNull(context.ret);
        // Asserts that a failed call starts no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return context.err;
    }

    @Test
    public void sharesText() throws Exception {
        UZModuleContext context = call("openShareText", "{\"text\":\"hello\",\"title\":\"Share it\"}");
        // peek leaves the intent in place for shared() to take afterwards.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        assertEquals("Share it", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent intent = shared(context);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesLocalAndDownloadedImages() throws Exception {
        File local = file("widget/a.png");
        // Snapshots live threads so that only threads started by the call are awaited below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Intent intent = shared(call("openShareImge", "{\"paths\":[{\"path\":\"widget://a.png\"},"
                + "{\"path\":\"" + url("b.jpg") + "\",\"filename\":\"pic\"}]}"));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 5 s for each new thread named "pool-", so the download is finished
            // before the saved file is read.
            if (!before.contains(t) && t.getName().startsWith("pool-")) {
                t.join(5000);
                assertFalse("download thread left running", t.isAlive());
            }
        }
        // The name comes from "pic" plus the ".jpg" of the URL, placed under cache/ShareSystem.
        File saved = new File(tmp.getRoot(), "cache/ShareSystem/pic.jpg");
        assertEquals("/b.jpg", new String(Files.readAllBytes(saved.toPath())));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals("image/*", intent.getType());
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Uris keep the order of paths: the local widget file first, then the downloaded one.
        assertEquals(Arrays.asList(Uri.fromFile(local), Uri.fromFile(saved)), uris);
    }

    @Test
    public void sharesAudio() throws Exception {
        File f = file("fs/s.mp3");
        Intent intent = shared(call("openShareAudio", "{\"path\":\"fs://s.mp3\"}"));
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("audio/*", intent.getType());
        assertEquals(Uri.fromFile(f), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        JSONObject err = error("openShareAudio", "{\"path\":\"" + url("missing.mp3") + "\"}");
        assertEquals("文件不存在", err.getString("msg"));
        assertEquals(url("missing.mp3"), err.getString("errPath"));
        // The folder has to exist for list() to give a length; zero entries shows the 404 download
        // left no file behind.
        assertEquals(0, new File(tmp.getRoot(), "cache/ShareSystem").list().length);
    }

    @Test
    public void sharesVideo() throws Exception {
        File f = file("cache/v.mp4");
        Intent intent = shared(call("openShareVideo", "{\"path\":\"cache://v.mp4\"}"));
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals(Uri.fromFile(f), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void badPathsReachTheErrorCallback() throws Exception {
        file("fs/s.mp3");
        // A path of one space gets the same empty-params message as a missing one.
        assertEquals("参数为空", error("openShareVideo", "{\"path\":\" \"}").getString("msg"));
        assertEquals("参数为空", error("openShareImge", "{}").getString("msg"));
        // An entry with a null path gets its own message, distinct from a missing array.
        assertEquals("path 参数为空", error("openShareImge", "{\"paths\":[{\"path\":null}]}").getString("msg"));
        // An unknown scheme is rejected, and the bad path comes back in errPath.
        JSONObject err = error("openShareAudio", "{\"path\":\"ftp://s.mp3\"}");
        assertEquals("地址上传错误", err.getString("msg"));
        assertEquals("ftp://s.mp3", err.getString("errPath"));
        assertEquals("文件不存在", error("openShareAudio", "{\"path\":\"fs://none.mp3\"}").getString("msg"));
        // An mp3 passed to the video method fails on its type even though the file exists.
        assertEquals("上传文件类型错误，请检查参数", error("openShareVideo", "{\"path\":\"fs://s.mp3\"}").getString("msg"));
    }

    @Test
    public void filenameCannotLeaveTheCacheFolder() throws Exception {
        Intent intent = shared(call("openShareImge", "{\"paths\":[{\"path\":\"" + url("b.jpg")
                + "\",\"filename\":\"../../evil\"}]}"));
        assertFalse(new File(tmp.getRoot(), "evil.jpg").exists());
        // The call still succeeds, but with "../../evil" as filename nothing is saved above the
        // root and no Uri is shared.
        assertTrue(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());
    }
}
