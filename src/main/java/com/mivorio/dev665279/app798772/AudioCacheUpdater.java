package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished after its cache was switched away: the item KEY of the cache
 * AUDIO_CACHE_FILENAME becomes downloaded at PATH and that cache file is saved. The map registered
 * under the name is used when there is one, so the service sees the item when it switches back;
 * otherwise the file is read, or a new map started when there is no file yet. The answer, SAVED
 * or ERROR, carries all extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.CACHE_UPDATER_NOTIFICATION);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.PATH");
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.load(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            action = "com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            action = "com.mivorio.dev665279.app798772.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
