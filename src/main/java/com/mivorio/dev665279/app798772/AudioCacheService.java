/*
 * Runs as an Android service that owns the current AudioCacheMap of downloaded audio items, queues
 * downloads through the FileDownloader service, and writes, reads and patches cache files through
 * the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Callers use it through a
 * bound LocalBinder with CacheController methods, or through start intents handled in
 * onStartCommand. Results from the worker services come back as local broadcasts to the four
 * receivers registered in onCreate, which update the map and re-broadcast AudioCache events. Maps
 * travel by cache file name through the static cacheMaps registry. activeDownloads and
 * pendingDownloads track the downloads this service started, keep it in the foreground while any
 * run, and save the cache when the last one ends if lastChangeTime is newer than lastSaveTime.
 */
package com.mivorio.dev665279.app798772;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheController;
import unnamed.FileDeleteTask;
import unnamed.LocalBinder;
import unnamed.StorageUtils;

/**
 * Implements CacheController mostly by delegating to the map held in cache. selectCache,
 * switchCache and the loader receiver replace that map, so each delegating call acts on whichever
 * map is current at that moment.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Name of the cache file that the current map belongs to, or empty before any selection.
     * Download and cancel intents carry it, and FileDownloaderReceiver compares it with the
     * returned name to decide whether a result belongs to the current map.
     */
    private String currentFileName = "";
    /**
     * A load waiting for a running save to end. When it is non-empty, each saver outcome (SAVED,
     * CANCELLED or ERROR) starts loading it and clears it; startLoading also clears it when it
     * starts that same name.
     */
    private String pendingLoadFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Uris whose download this service queued or saw start. The set is created on first add and
     * reset to null whenever a removal leaves it empty, and isPending treats null as holding
     * nothing.
     */
    private                Set<String>                 pendingDownloads;
    /**
     * Optional listener that gets every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheController.StatusListener statusListener;

    private NotificationManager           notificationManager;
    private NotificationCompat.Builder    notificationBuilder;
    /**
     * Name of the save in flight, or empty. startSaving will not start a second save for this
     * name, and the saver receiver ignores broadcasts for any other name.
     */
    private String        savingFileName;
    /**
     * Name of the load in flight, or empty. startLoading skips a name that is already loading, and
     * the loader receiver uses it to filter CANCELLED, FILE_NOT_FOUND and ERROR broadcasts.
     */
    private String        loadingFileName;

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Number of started downloads that hold the foreground notification. It is raised in
     * startForegroundNotification and lowered as each counted download ends. Each decrement clamps
     * it at 0, and when it reaches 0 the service saves if changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Set on every status change and after a load; a save is needed while it is greater than
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from savingStartTime when a SAVED broadcast matches. Example: a change at 1000, a save
     * started at 1500, and another change at 1700 while saving. SAVED sets lastSaveTime to 1500,
     * and because 1700 > 1500 the cache still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Time at which the running save was started. It becomes lastSaveTime only when that save
     * reports SAVED.
     */
    private long savingStartTime;

    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast whose message
     * names the path. Every map made current is given this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.cache_delete_error, toPath));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener is already set when this
     * initial map is built. Its status listener is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Stamps lastChangeTime so the next saveIfChanged writes the map. It then broadcasts
     * STATUS_CHANGE with the status enum name and the uri, and finally forwards the change to
     * statusListener.
     */
    private CacheController.StatusListener cacheStatusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev665279.app798772.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev665279.app798772.extra.FILE", fromUri));
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Every call raises activeDownloads by one, and the DOWNLOADED, CANCELLED and ERROR handlers
     * lower it again. download() calls this only when it queues a download.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        // Reuses one notification id, so each call replaces the shown notification rather than
        // adding another. PROGRESS updates later post to the same id.
        startForeground(R.id.CACHE_NOTIFICATION, notification);
    }

    /**
     * Process-wide registry of maps keyed by cache file name, created lazily as a
     * ConcurrentHashMap. startSaving puts a map here before starting the saver with only its name.
     * selectCache and the merge path of the loader receiver look maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores null or empty names. A null map removes the entry for that name instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Stores a "notfound_" + name flag in the private "AudioCacheService" preferences, which
     * loadAndMerge checks before loading. apply() writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaving(String fileName, AudioCacheMap map) {
        // Skips a save for the name already being saved. Example: while "a" is saving,
        // startSaving("a") does nothing, but startSaving("b") starts and makes savingFileName "b".
        // After that, the receiver ignores the SAVED broadcast for "a".
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because the intent carries only the
            // file name.
            putCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName);
            savingFileName = fileName;
            // The timestamp is taken before the saver starts, so changes made during the save
            // count as newer than it.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When nothing is registered under the name, a new empty map becomes current, is registered
     * under that name, and is filled by starting the loader. When the loader reports LOADED for
     * the current name, this runs again with add true and finds the registered map. When a map is
     * registered and add is true and it differs from the current one, the current map's items are
     * merged into it before it takes over.
     */
    private void selectCache(String fileName, boolean add) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // The outgoing map is not saved here. switchCache saves it before calling this with
            // add false.
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            startLoading(fileName);
        } else {
            // Listeners are moved onto the chosen map so its deletes and status changes reach this
            // service.
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (add && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set last, so every step above still saw the previous name as current.
        currentFileName = fileName;
    }

    /**
     * Called when the last counted download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates, then reused. Values set by
     * earlier calls stay on the builder until overwritten, which is why download() resets the
     * content text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.cache_notification_title))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which onStartCommand may take from an intent and
     * which need not equal currentFileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Creates the set on first use. Adding a uri that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores null or empty names and a name that is already loading. loadingFileName is cleared
     * again by the loader receiver on LOADED for the current name, on CANCELLED, and on a
     * non-merge FILE_NOT_FOUND or ERROR.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName);
                loadingFileName = fileName;
                this.startService(intent);
                // Clearing the deferred name keeps the saver receiver from starting this load a
                // second time.
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        // Does nothing while cache is null, which is the case after onDestroy.
        if (cache != null) {
            cache.setItemSize(fromUri, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(fromUri, status);
        }
    }

    /**
     * Sent from the DOWNLOADED handler of FileDownloaderReceiver and from the SAVED handler of
     * AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String originalUri, String storedPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", originalUri)
                .putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", storedPath));
    }

    @Override
    public final void setItemFlag(String fromUri, boolean set) {
        if (cache != null) {
            cache.setItemFlag(fromUri, set);
        }
    }

    /**
     * Returns true when the uri is already pending, when its file is already on disk (the item is
     * set to READY and ALREADY_IN_CACHE is broadcast), or when a new download is queued. It
     * returns false for a null cache, a null or empty uri, or storage that is not ready. Example:
     * an item is available but its file is gone. The exists check fails and the code falls through
     * to queue a fresh download.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so calling again for a uri whose download is still running does not raise
        // activeDownloads or start another downloader.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String existingPath;
            // With overwrite set, the on-disk shortcut is skipped and the file is downloaded
            // again.
            if (!overwrite && cache.isAvailable(fromUri)) {
                existingPath = cache.getFilePath(fromUri);
                File file = new File(existingPath);
                if (file.exists()) {
                    cache.setItemStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }
            if (StorageUtils.isReady()) {
                // The status is set to QUEUED before the downloader starts, so cancelDownload can
                // already see the item as cancellable.
                cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getCacheDirectory());
                // mkdirs returns false when the directory already exists; its result is not
                // checked.
                dir.mkdirs();
                // The new path is stored in the map and then read back for the intent, so the map
                // and the downloader use the same path.
                String filePath = cache.createFilePath(fromUri);
                cache.setItemPath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev665279.app798772.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", autoplay);
                // The current cache name travels with the download, so its result can be matched
                // to this map even if another cache becomes current in the meantime.
                intent.putExtra("com.mivorio.dev665279.app798772.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev665279.app798772.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev665279.app798772.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev665279.app798772.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                // Raises activeDownloads and enters the foreground before the downloader starts.
                // The uri is then marked pending so later results for it are counted down.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    final void broadcastDeleted(String originalUri, String storedPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", originalUri)
                .putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", storedPath));
    }

    /**
     * Generic error broadcast with an empty FILE extra. It is used when no message or name is
     * attached.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FILE", ""));
    }

    @Override
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (notFound || fileName.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev665279.app798772.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Error broadcast carrying both a message and the uri it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.ERROR_MESSAGE", message)
                .putExtra("com.mivorio.dev665279.app798772.extra.FILE", fromUri));
    }

    @Override
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * True only when the set exists, the uri is not null and the set holds it.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getItemStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev665279.app798772.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev665279.app798772.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev665279.app798772.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the item is available. When the file exists, FileDeleteTask reports
     * the outcome later: on success the flag is cleared, the status is set to READY and DELETED is
     * broadcast; otherwise an ERROR message naming the path is broadcast. A file that is already
     * gone only has its flag and status reset, with no broadcast.
     */
    @Override
    public final boolean deleteCache(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isReady()) {
                if (cache.isAvailable(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    // An available item with an empty path still returns true, without any change.
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The listener reads the cache field when the result arrives, so it
                            // updates the map that is current at that time.
                            new FileDeleteTask(new FileDeleteTask.Listener() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setItemFlag(fromUri, false);
                                        cache.setItemStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.cache_delete_error, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already missing, so only the map is reset.
                            cache.setItemFlag(fromUri, false);
                            cache.setItemStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * True when the current cache holds an item for the uri.
     */
    public final boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        // False when there is no current map.
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isAvailable(String fromUri) {
        // False when there is no current map.
        if (cache != null) {
            return cache.isAvailable(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        // Empty string when there is no current map.
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getItemKey(String fromUri) {
        // Empty string when there is no current map.
        if (cache != null) {
            return cache.getItemKey(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName));
    }

    /**
     * Used for cancelled saves and for cancelled loads.
     */
    final void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName));
    }

    /**
     * Sent by download() when the file already exists and overwrite is off.
     */
    private void broadcastAlreadyInCache(String originalUri, String storedPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", originalUri)
                .putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", storedPath));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This low-importance channel is
        // hidden on the lock screen, shows no badge, and has lights and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.cache_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced with a fresh one before listeners are
        // attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so broadcasts left over from an earlier instance
                // do not match.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, for the same reason.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev665279.app798772.AudioCache.action.START")) {
            // Nothing to do except start
        } else if (action.equals("com.mivorio.dev665279.app798772.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
            // With no name in the intent and no current name, fileName stays empty and startSaving
            // ignores it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev665279.app798772.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals("com.mivorio.dev665279.app798772.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev665279.app798772.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach listeners as broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev665279.app798772.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each action has its own check. An event is applied to the current map when the download
         * was tagged with the current cache name (sameCache), or when the current map already
         * reports the uri downloaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.AUDIO_CACHE_FILENAME");
            boolean sameCache = filename != null && filename.equals(currentFileName);

            if ("com.mivorio.dev665279.app798772.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.isDownloaded(fromUri)) {
                        String storedPath = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding is harmless for a uri that download() already added, because
                        // the set keeps one copy.
                        addPending(fromUri);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", storedPath));
                    }
                }
            }

            if ("com.mivorio.dev665279.app798772.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.isDownloaded(fromUri)) {
                        String storedPath = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.TO_PATH");
                        // Flag first, then status, so listeners that react to DOWNLOADED see the
                        // flag already set.
                        cache.setItemFlag(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled PendingIntent is skipped silently.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before the uri is removed, because the removal below would make
                        // isPending false.
                        boolean pending = sameCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, storedPath);
                        // Only downloads counted by this service lower activeDownloads. At 0 the
                        // map is saved if changed, and stopForeground(true) removes the
                        // notification.
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater, started as a foreground service. The downloader's extras
                    // are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel with the request,
                    // and then the name, key and path are set explicitly. Both this block and the
                    // one above run when the names differ but the current map reports the uri
                    // downloaded.
                    if (!sameCache) {
                        String storedPath = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.TO_PATH");
                        // record the download in the cache file it belongs to
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && storedPath != null && !storedPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev665279.app798772.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev665279.app798772.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev665279.app798772.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev665279.app798772.extra.PATH", storedPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.isDownloaded(fromUri)) {
                        long bytesReceived = intent.getLongExtra("com.mivorio.dev665279.app798772.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev665279.app798772.extra.TOTAL_BYTES", 0);
                        String storedPath = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.TO_PATH");
                        // Shows only the file name, taken after the last '/' or, if there is none,
                        // after the last '\\'. Example: "/data/cache/song.mp3" gives "song.mp3".
                        String name = "";
                        if (storedPath != null) {
                            name = storedPath;
                            int slash = name.lastIndexOf('/');
                            if (slash < 0) {
                                slash = name.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = name.substring(slash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)bytesTotal, (int)bytesReceived, false)
                                .build();
                        // Posting under the foreground id replaces the existing download
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.CACHE_NOTIFICATION, notification);
                    }
                }
            }

            if ("com.mivorio.dev665279.app798772.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameCache || cache.isDownloaded(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A download counted here ends here, also when another cache is current now.
                    if (sameCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item ERROR and broadcasts the downloader's message when one is
                    // given, or a generic error otherwise.
                    if (sameCache || cache.isDownloaded(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.mivorio.dev665279.app798772.extra.FILE", message));
                        } else {
                            broadcastError();
                        }
                    }
                    // A download counted here ends here, also when another cache is current now.
                    if (sameCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on broadcasts for the name in savingFileName. Only SAVED moves lastSaveTime.
         * All three outcomes clear savingFileName and then start any deferred load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the saver ran are newer than this and stay unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.mivorio.dev665279.app798772.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", filename));
                    savingFileName = "";
                    // A load deferred until the save ended starts now and is then cleared.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles two kinds of load. A merge load (MERGE_AND_DELETE) folds another cache file into
         * the current map. A plain load installs the loaded map when its name is still current.
         * Cancel, not-found and error results are filtered against loadingFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean loaded = false;
                        // Merging the current name into itself is skipped; the loaded map is taken
                        // from cacheMaps under the file's name.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                loaded = true;
                                // merge the current cache into the loaded map and make it the current one
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                // The current items are merged into the loaded map, which becomes
                                // current and is registered under the current name.
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                AudioCacheService.putCacheMap(currentFileName, cache);
                                // The merged file lives in the app's private files directory. It
                                // is deleted, flagged not found so loadAndMerge skips it, and its
                                // registry entry is dropped.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // do nothing
                                        }
                                    }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (loaded) {
                            // The merged map has not been saved yet, so it is marked changed
                            // before LOADED is broadcast.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load applies only when its name is still current. selectCache
                        // with add true merges in anything added while loading.
                        if (filename.equals(currentFileName)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            // Stamps the load as a change, then broadcasts LOADED and ends the
                            // in-flight load.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is flagged so later loadAndMerge calls skip it.
                // For the current load it becomes an error broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads produce no broadcast. Only the current non-merge load
                // reports an error and clears loadingFileName.
                if (!merge && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results for downloads recorded into another cache file by AudioCacheUpdater.
         * SAVED autoplays when asked and broadcasts DOWNLOADED in every case. SAVED, CANCELLED and
         * ERROR each end a counted download when the key is still pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev665279.app798772.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // For a key this service counted, the pending entry is removed and the counter
                    // lowered. At zero the map is saved if changed and the foreground is left.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only ends a counted download; no broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A failed update likewise only ends a counted download, without an error
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
