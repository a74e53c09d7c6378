/*
 * Runs ResumableDownloadManager against a local HttpServer and checks what reaches the game
 * through UnityDownloadListener, whose UnitySendMessage calls land as log lines under the tag
 * "Unity". Each test launches, pauses, resumes or deletes a download. It then drives the main
 * looper with awaitEnd until a finish, error or pause message for its URL appears, since the
 * task's listener callbacks are delivered there. The /slow/ path, held by the release latch, keeps
 * a download half done so that pause and delete act on a running task.
 */
package com.org.sanguoqy02.Download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.org.sanguoqy02.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloadManagerTest {
    /**
     * Filled in setUp from a fixed seed, so every test serves and compares the same 65536 bytes.
     */
    private static final byte[] DATA = new byte[65536];
    /**
     * Holds a /slow/ response after its first half. A test counts it down to let the rest go, and
     * tearDown does too so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read by the test thread, hence volatile; keeps the last
     * Range header seen.
     */
    private volatile String lastRange;
    private HttpServer server;
    private String base;
    private ResumableDownloadManager manager;
    private UnityDownloadListener listener = new UnityDownloadListener("Downloader");

    /**
     * Serves DATA under /files/ and /slow/, honouring Range; without a Range, /slow/ sends the first
     * half and waits for release before the rest. Anything else is 404.
     */
    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(DATA);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (!path.startsWith("/files/") && !path.startsWith("/slow/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = 0;
            if (range != null) {
                lastRange = range;
                // Takes the number between "bytes=" and the trailing '-': "bytes=32768-" gives
                // 32768, so only open-ended ranges like the ones the task sends are understood.
                from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            // The declared length is what remains from the start offset: 65536 for a full request,
            // 32768 for bytes=32768-.
            exchange.sendResponseHeaders(range != null ? 206 : 200, DATA.length - from);
            OutputStream body = exchange.getResponseBody();
            try {
                // Without Range, /slow/ sends 32768 bytes and flushes so the client can store
                // them, then waits up to ten seconds. Setting from to the half makes the next
                // write send the other 32768, matching the declared length.
                if (range == null && path.startsWith("/slow/")) {
                    body.write(DATA, 0, DATA.length / 2);
                    body.flush();
                    release.await(10, TimeUnit.SECONDS);
                    from = DATA.length / 2;
                }
                body.write(DATA, from, DATA.length - from);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Creates and resumes MainActivity so that MainActivity.mActivity is set before the
        // manager is fetched.
        Robolectric.buildActivity(MainActivity.class).setup();
        manager = ResumableDownloadManager.getInstance();
    }

    @After
    public void tearDown() {
        release.countDown();
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadsWholeFileAndTellsTheGame() throws Exception {
        String url = base + "/files/whole.bin";
        assertTrue(manager.launchNewDownloadTask(url, listener));
        awaitEnd(url);
        File file = new File(manager.getDownloadDir(), "whole.bin");
        List<String> events = unityMessages();
        assertEquals("Downloader.onStart(" + url + ")", events.get(0));
        // Percent reaches 100 only when done equals total: 65536 * 100 / 65536.
        assertTrue(events.contains("Downloader.onProgressUpdate(" + url + "|100)"));
        assertEquals("Downloader.onFinish(" + url + "|" + file.getPath() + ")", events.get(events.size() - 1));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pausedDownloadResumesWithRangeAndRefusesSecondLaunch() throws Exception {
        String url = base + "/slow/part.bin";
        File file = new File(manager.getDownloadDir(), "part.bin");
        assertTrue(manager.launchNewDownloadTask(url, listener));
        // A second launch for a URL whose task is still running is refused.
        assertFalse(manager.launchNewDownloadTask(url, listener));
        awaitHalf(file);
        // The pause arrives while the server is held, so the task sits in read. After release the
        // next chunk arrives, and the test expects it to be dropped, leaving exactly the half on
        // disk.
        assertTrue(manager.pauseDownloadTask(url));
        release.countDown();
        awaitEnd(url);
        assertEquals("Downloader.onPause(" + url + ")", last());
        assertEquals(DATA.length / 2, manager.queryDownloadedLength(url));

        assertTrue(manager.resumeDownloadTask(url, listener));
        awaitEnd(url);
        assertTrue(last().startsWith("Downloader.onFinish(" + url + "|"));
        // The resumed request must ask for the rest from the stored half, bytes=32768-, and the
        // 206 body must be appended to give the whole DATA.
        assertEquals("bytes=" + DATA.length / 2 + "-", lastRange);
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deletingARunningDownloadStopsItsTask() throws Exception {
        String url = base + "/slow/gone.bin";
        File file = new File(manager.getDownloadDir(), "gone.bin");
        assertTrue(manager.launchNewDownloadTask(url, listener));
        awaitHalf(file);
        // Deleting a running URL is expected to stop its task, so its end is heard as a pause, and
        // to remove the partial file.
        assertTrue(manager.deleteDownloadTask(url));
        release.countDown();
        awaitEnd(url);
        assertEquals("Downloader.onPause(" + url + ")", last());
        assertFalse(file.exists());
    }

    @Test
    public void refusedRequestEndsInErrorAndFreesTheUrl() throws Exception {
        // /missing/ is outside both served paths, so the server answers 404.
        String url = base + "/missing/none.bin";
        assertTrue(manager.launchNewDownloadTask(url, listener));
        awaitEnd(url);
        assertEquals("Downloader.onError(" + url + "|404)", last());
        // After an error the URL is free again. The second task is awaited so that it does not end
        // during a later test.
        assertTrue(manager.launchNewDownloadTask(url, listener));
        awaitEnd(url);
    }

    @Test
    public void deletesTheUrlsFileAndOnlyFilesOfTheFolder() throws Exception {
        String dir = manager.getDownloadDir();
        File file = new File(dir, "old.apk");
        File folder = new File(dir, "keep");
        assertTrue(file.createNewFile() && folder.mkdir());
        // Expected to delete old.apk, the name taken from the URL's last segment, even though no
        // task ever ran for it.
        assertTrue(manager.deleteDownloadTask(base + "/files/old.apk"));
        assertFalse(file.exists());

        assertTrue(file.createNewFile());
        // Expected to remove the plain files of the download folder while the subfolder stays.
        manager.DeleteExistApk();
        assertFalse(file.exists());
        assertTrue(folder.isDirectory());
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        // Each entry reads object.method(message), as UnityPlayer.UnitySendMessage logs it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String last() {
        List<String> messages = unityMessages();
        // Fails with an index error when nothing has been sent yet.
        return messages.get(messages.size() - 1);
    }

    /** Waits until the first half of a /slow/ file is on disk. */
    private static void awaitHalf(File file) throws InterruptedException {
        // Polls at most 100 times 50 ms, five seconds, and never fails on its own; the later
        // assertions do.
        for (int i = 0; i < 100 && file.length() < DATA.length / 2; i++) {
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the game has heard the end of a download of url. */
    private void awaitEnd(String url) throws Exception {
        // Counts the ends heard so far, so that an earlier pause or error for the same URL is not
        // taken for this one.
        int ends = count(url);
        // At most 200 rounds of 50 ms, ten seconds.
        for (int i = 0; i < 200 && count(url) == ends; i++) {
            // Runs what the task posted to the main looper, where AsyncTask delivers
            // onProgressUpdate and onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("no end heard for " + url, count(url) > ends);
    }

    private static int count(String url) {
        int ends = 0;
        for (String message : unityMessages()) {
            // Only onFinish, onError and onPause count as ends, and only in messages that name
            // url.
            if (message.matches("Downloader\\.on(Finish|Error|Pause)\\(.*") && message.contains(url)) {
                ends++;
            }
        }
        return ends;
    }
}
