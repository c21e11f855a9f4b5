/*
 * Loads a saved cache map from internal storage on the IntentService worker thread and reports the
 * outcome by local broadcast. onHandleIntent first checks that the file exists, then reads and
 * parses it through load and registers the map with AudioCacheService.putCacheMap under the same
 * file name. One of three actions is then sent, carrying the file name and merge flag unchanged so
 * that a receiver can match the answer to its request.
 */
package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's internal storage, registers the map under that name
 * (AudioCacheService.putCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME
 * and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.MERGE_AND_DELETE", false);
        String action;
        // A missing file is answered with FILE_NOT_FOUND; no map is created or registered.
        if (!getFileStreamPath(fileName).exists()) {
            action = "com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only when both reading and parsing succeed; on an
                // IOException or JSONException nothing is put and ERROR is sent.
                AudioCacheService.putCacheMap(fileName, load(this, fileName));
                action = "com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.mivorio.dev665279.app798772.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev665279.app798772.extra.FILENAME", fileName)
                .putExtra("com.mivorio.dev665279.app798772.extra.MERGE_AND_DELETE", merge));
    }

    /**
     * Reads a file written by AudioCacheSaver.save into a new map.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Chunks of up to 8192 bytes are collected until read returns -1, and decoding waits
            // until the end, so a multi-byte UTF-8 character split across two chunks still decodes
            // correctly.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            // Closed in finally so the stream is released also when reading or fromJson throws.
            in.close();
        }
    }
}
