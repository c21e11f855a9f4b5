package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCacheMap) to that file of
 * the app's internal storage and answers SAVED, CANCELLED (no map registered) or ERROR, each with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, R.id.CACHE_SAVER_NOTIFICATION);
    }

    /**
     * From Android O on the cache services are started with startForegroundService, so they must
     * go to the foreground.
     */
    static void startForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.cache_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        if (map == null) {
            action = "com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                save(this, fileName, map);
                action = "com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.mivorio.dev665279.app798772.AudioCacheSaver.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName));
    }

    /**
     * Replaces the file with the map in the format of AudioCacheMap.toJson.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        String json = map.toJson();
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
