/*
 * Drives AudioCacheService through its start-command intents against a local AudioServer and
 * captures every local cache broadcast in received. Robolectric only records the services the
 * cache starts, so runNext takes the next recorded intent, builds that IntentService and invokes
 * its protected onHandleIntent by reflection. It then idles the main looper so broadcasts land
 * before the asserts. The tests cover downloading with a progress notification, a failed then
 * successful delete, save and load round trips, switching cache files and merging an old one,
 * cancelling, and a download that finishes after its cache was switched away.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev665279.app798772.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by the app's actions and extras; cache actions and broadcasts add
     * AudioCache.action. or AudioCache.broadcast. to it.
     */
    private static final String P = "com.mivorio.dev665279.app798772.";
    private static final String EXTRA = P + "extra.";
    private static final String CACHE = P + "AudioCache.broadcast.";

    private Application app;
    private AudioServer server;
    private List<Intent> received;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalBus.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs on the calling thread; results posted to the main looper
        // still need idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new AudioServer();
        // Registered before the service starts, so its first broadcasts are captured too.
        received = AudioServer.capture(app, CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
                CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED");
        // Kept as a live instance so the tests can call its methods directly as well as send it
        // commands.
        service = Robolectric.buildService(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private void command(String action, String extra, String value) {
        // Sends one string extra, named EXTRA plus extra, straight to onStartCommand.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 2);
    }

    /** Runs the next service the cache started, which must be of the given class, on this thread. */
    private Intent runNext(Class<? extends IntentService> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService started = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected, so it is looked up on the concrete class and opened by
        // reflection.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Delivers whatever the handled intent posted to the main looper before the caller
        // asserts.
        idle();
        return intent;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(EXTRA + name);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The STATUS extras of STATUS_CHANGE broadcasts, in arrival order.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        received.stream().filter(i -> i.getAction().endsWith("STATUS_CHANGE"))
                .forEach(i -> statuses.add(extra(i, "STATUS")));
        return statuses;
    }

    private Intent last(String name) {
        // reduce keeps the later element, so this yields the most recent broadcast with the
        // action, or null.
        return received.stream().filter(i -> i.getAction().equals(CACHE + name)).reduce((a, b) -> b).orElse(null);
    }

    private String download(String url) throws Exception {
        command("DOWNLOAD", "FROM_URI", url);
        runNext(FileDownloader.class);
        return service.getFilePath(url);
    }

    @Test
    public void downloadsWithProgressNotificationThenReportsAlreadyInCache() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // Snapshots the cache notification at each PROGRESS broadcast, so the last entry shows the
        // final progress.
        AudioServer.listen(app, i -> shown.add(shadowOf(manager).getNotification(R.id.CACHE_NOTIFICATION)),
                P + "FileDownloader.broadcast.PROGRESS");
        String url = server.url("/song.mp3");
        String path = download(url);

        // AudioServer.BODY is 3000 bytes, and all of them must arrive.
        assertEquals(3000, new File(path).length());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(path, extra(last("DOWNLOADING"), "TO_PATH"));
        assertEquals(path, extra(last("DOWNLOADED"), "TO_PATH"));
        Notification progress = shown.get(shown.size() - 1);
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Progress equal to max: the notification shows 3000 of 3000 bytes.
        assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(service.isDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file: no download, and no download notification stays up.
        command("DOWNLOAD", "FROM_URI", url);
        idle();
        assertEquals(path, extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
        assertEquals(Status.READY, service.getCacheItem(url).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteReportsFailureThenDeletesTheFile() throws Exception {
        String url = server.url("/song.mp3");
        File file = new File(download(url));
        // A directory that is not empty cannot be deleted.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        command("DELETE", "FROM_URI", url);
        idle();
        // The failed delete reports the path in the cache_delete_error message and leaves the item
        // downloaded.
        assertEquals(app.getString(R.string.cache_delete_error, file.getPath()),
                extra(last("ERROR"), "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(url));

        // Emptying the directory lets the second delete succeed.
        assertTrue(new File(file, "inside").delete());
        command("DELETE", "FROM_URI", url);
        idle();
        assertEquals(file.getPath(), extra(last("DELETED"), "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(Status.READY, service.getCacheItem(url).status);
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheSavedItems() throws Exception {
        String uri = "http://localhost/kept.mp3";
        // A new file name starts a loader, which runNext runs before any item is set.
        service.switchCache("roundtrip.dat");
        runNext(AudioCacheLoader.class);
        service.setItemSizeAndStatus(uri, 7, Status.DOWNLOADED);
        service.setItemFlag(uri, true);
        // An empty FILENAME saves under the current cache file, as the SAVED broadcast naming
        // roundtrip.dat shows.
        command("SAVE_CACHE", "FILENAME", "");
        runNext(AudioCacheSaver.class);
        assertEquals("roundtrip.dat", extra(last("SAVED"), "FILENAME"));

        // The in-memory item is changed so the load can be seen to bring back the saved values.
        service.setItemSizeAndStatus(uri, 99, Status.PLAYING);
        service.setItemFlag(uri, false);
        command("LOAD_CACHE", "FILENAME", "roundtrip.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("roundtrip.dat", extra(last("LOADED"), "FILENAME"));
        CacheItem item = service.getCacheItem(uri);
        assertEquals(7, item.size);
        assertEquals(Status.DOWNLOADED, item.status);
        assertTrue(item.cached);
    }

    @Test
    public void switchCacheKeepsMapsApartAndLoadAndMergeTakesInAnOldFile() throws Exception {
        String mine = "http://localhost/mine.mp3";
        String old = "http://localhost/old.mp3";
        // Saved straight to old.dat so there is a separate file to merge later.
        AudioCacheMap oldMap = new AudioCacheMap(8, null);
        oldMap.setItemStatus(old, Status.DOWNLOADED);
        AudioCacheSaver.save(app, "old.dat", oldMap);

        service.switchCache("main.dat");
        runNext(AudioCacheLoader.class);
        service.setItemStatus(mine, Status.DOWNLOADED);
        // Leaving main.dat starts a saver for it and then a loader for other.dat, which the next
        // two runNext calls take in that order.
        service.switchCache("other.dat");
        assertEquals("main.dat", extra(runNext(AudioCacheSaver.class), "FILENAME"));
        runNext(AudioCacheLoader.class);
        assertFalse(service.hasItem(mine));
        // Back to a registered map: other.dat is saved, nothing is loaded.
        service.switchCache("main.dat");
        assertEquals("other.dat", extra(runNext(AudioCacheSaver.class), "FILENAME"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(service.hasItem(mine));

        service.loadAndMerge("old.dat");
        // The loader is asked to merge and then delete the file, which the asserts that follow
        // check.
        assertTrue(runNext(AudioCacheLoader.class).getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        assertEquals("old.dat", extra(last("LOADED"), "FILENAME"));
        assertTrue(service.hasItem(mine) && service.hasItem(old));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // The merged file is not taken in again.
        service.loadAndMerge("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        String url = server.url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", url);
        // onStartCommand hands the request to the downloader's worker instead of this thread, so
        // the download can be cancelled while the slow response is held.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the server has sent its first 1000 bytes and is holding back.
        server.awaitSlowRequest();
        idle();
        assertEquals(Status.DOWNLOADING, service.getCacheItem(url).status);

        service.cancelDownload(url);
        // Cancelling started another FileDownloader intent, which goes to the same instance.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the held response go on, so the worker is not left blocked.
        server.release();
        FileDownloaderTest.idleWorker(downloader);
        idle();
        assertEquals(Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(service.isDownloaded(url));
        // The partial file is removed too.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForASwitchedAwayCacheIsRecordedByTheUpdater() throws Exception {
        String url = server.url("/song.mp3");
        service.switchCache("first.dat");
        runNext(AudioCacheLoader.class);
        command("DOWNLOAD", "FROM_URI", url);
        // Taken before the switch, so it is run after first.dat stopped being the current cache.
        Intent request = shadowOf(app).getNextStartedService();
        service.switchCache("second.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);

        // The download runs only now, while second.dat is current.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        // The finished download stays out of the current map; an AudioCacheUpdater intent carrying
        // first.dat and the path is started instead.
        assertFalse(service.hasItem(url));
        Intent update = runNext(AudioCacheUpdater.class);
        assertEquals("first.dat", extra(update, "AUDIO_CACHE_FILENAME"));
        String path = extra(update, "PATH");
        assertEquals(path, extra(last("DOWNLOADED"), "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reading first.dat from disk shows that the updater recorded the download there.
        assertTrue(AudioCacheLoader.load(app, "first.dat").isDownloaded(url));

        // This switch also starts a saver for second.dat, which is run just below, after the
        // asserts.
        service.switchCache("first.dat");
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));

        // A download that fails after the switch ends its notification too: the server answers
        // with an HTML page, which the download refuses.
        runNext(AudioCacheSaver.class);
        String page = server.url("/page");
        command("DOWNLOAD", "FROM_URI", page);
        request = shadowOf(app).getNextStartedService();
        service.switchCache("second.dat");
        runNext(AudioCacheSaver.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        // The refused download leaves no pending entry for the page URL.
        assertFalse(service.isPending(page));
    }
}
