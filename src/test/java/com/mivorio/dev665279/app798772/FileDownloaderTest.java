/*
 * Runs FileDownloader, an IntentService, against an AudioServer and checks the file it writes and
 * the broadcasts it sends. Each request names a source URL, a target path, a timestamp that comes
 * back on the result and a list of refused MIME types. handle() calls onHandleIntent on the test
 * thread and then drains the main looper, so every broadcast is in received before the assertions.
 * The cancel test goes through onStartCommand instead, so the download runs on the service's
 * worker thread while a second command cancels it. idleWorker then runs that worker's looper until
 * its queue is empty.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The service's extra names share this prefix, while its broadcast actions use the BROADCAST
     * prefix below.
     */
    private static final String EXTRA = "com.mivorio.dev665279.app798772.extra.";
    private static final String BROADCAST = "com.mivorio.dev665279.app798772.FileDownloader.broadcast.";

    private Application app;
    private AudioServer server;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This replaces the process-wide local broadcast manager before receivers are registered,
        // so services from earlier tests do not reach this test's list.
        LocalBus.reset();
        server = new AudioServer();
        // The tests read received as the broadcasts of these five actions, in arrival order.
        received = AudioServer.capture(app, BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * TIMESTAMP 5 must come back unchanged on DOWNLOADED. Refusing text/html is what makes the
     * /page request end in ERROR.
     */
    private Intent request(String url, String toPath) {
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "TIMESTAMP", 5L)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    /**
     * Each call builds a new service and calls onHandleIntent directly, so no worker thread is
     * involved; idle() then delivers the broadcasts it posted.
     */
    private void handle(Intent intent) {
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsIntoDirectoryWithProgressThenKeepsExistingFile() throws Exception {
        File dir = app.getFilesDir();
        String url = server.url("/music/song.mp3");
        // TO_PATH is a directory here, so the file takes its name from the URL's last segment:
        // song.mp3.
        handle(request(url, dir.getAbsolutePath()));

        File file = new File(dir, "song.mp3");
        assertArrayEquals(AudioServer.BODY, Files.readAllBytes(file.toPath()));
        // Progress is reported after each read, so it may come more than once.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"),
                new ArrayList<>(new LinkedHashSet<>(AudioServer.names(received))));
        // The last PROGRESS sits just before DOWNLOADED. Its byte count equals the total, 3000 for
        // both.
        Intent progress = received.get(received.size() - 2);
        assertEquals(3000L, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(3000L, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        Intent downloaded = received.get(received.size() - 1);
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(5L, downloaded.getLongExtra(EXTRA + "TIMESTAMP", 0));

        // Without overwrite the existing file counts as downloaded and nothing is fetched.
        received.clear();
        // With the server closed, any fetch would fail, so a lone DOWNLOADED shows that nothing
        // was requested.
        server.close();
        handle(request(url, file.getAbsolutePath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(Arrays.asList("DOWNLOADED"), AudioServer.names(received));
    }

    @Test
    public void reportsErrorForHtmlAndMissingParameters() {
        File file = new File(app.getFilesDir(), "page.mp3");
        handle(request(server.url("/page"), file.getAbsolutePath()));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), AudioServer.names(received));
        assertEquals("Unacceptable content-type.", received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A refused content type leaves no file behind at the target path.
        assertFalse(file.exists());

        received.clear();
        // A null TO_PATH is reported as a missing parameter before any DOWNLOADING broadcast.
        handle(request(server.url("/a.mp3"), null));
        assertEquals(Arrays.asList("ERROR"), AudioServer.names(received));
        assertEquals(app.getString(R.string.intnt_missing_parameter),
                received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File file = new File(app.getFilesDir(), "slow.mp3");
        String url = server.url("/slow.mp3");
        // Through onStartCommand the request is queued to the IntentService's worker thread.
        // awaitSlowRequest blocks until the server holds that request, so the download is running
        // when the cancel arrives.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(request(url, file.getAbsolutePath()), 0, 1);
        server.awaitSlowRequest();

        // The cancel names the same FROM_URI as the running download; it arrives as startId 2.
        downloader.onStartCommand(new Intent("com.mivorio.dev665279.app798772.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TIMESTAMP", 6L), 0, 2);
        // release lets the server send more, so the pending read returns and the downloader can
        // see the cancel.
        server.release();
        idleWorker(downloader);
        shadowOf(Looper.getMainLooper()).idle();
        // The download stopped at the next read, while the server still held back the rest.
        assertFalse(server.sentAll());

        List<String> names = AudioServer.names(received);
        assertTrue(names.toString(), names.contains("CANCELLED"));
        assertFalse(names.toString(), names.contains("DOWNLOADED") || names.contains("ERROR"));
        assertFalse(file.exists());
        // The service stopped itself once its queue was handled.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    /** Waits until the IntentService's worker thread has handled all it was given. */
    static void idleWorker(IntentService service) throws Exception {
        // mServiceLooper is IntentService's private worker looper. Idling its shadow runs every
        // queued intent on that looper before this returns.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(service)).idle();
    }
}
