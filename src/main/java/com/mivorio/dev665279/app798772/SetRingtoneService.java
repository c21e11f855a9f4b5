/*
 * Makes an app track the default ringtone, notification or alarm sound, working on one intent at a
 * time on the IntentService worker thread. It reads the track, the asset folder and the sound type
 * from the intent's extras and picks the matching public directory. It then creates a MediaStore
 * audio row, copies the track's bytes into it and sets that row as the default for the type. Last,
 * it sends a local broadcast with the track: PREFIX + "RINGTONE_SET" on success, or PREFIX +
 * "ERROR" when an IOException occurred.
 */
package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies the asset or
 * downloaded file to shared storage, registers it with MediaStore and makes it the default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Puts the package and class name in front of every extra key and broadcast action, so senders
     * and receivers must build them with the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev665279.app798772.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Any type other than alarm or notification, TYPE_ALL included, is saved under the
            // ringtones directory.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The stored file keeps the track's own file name, e.g. a uri ending in
            // "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // At most one of the three flags is true, the one matching type; for TYPE_ALL all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Shared storage is written through MediaStore from Android 10 on, by path before.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Writing by path needs the public directory to exist first.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            // Assets are opened by folder + "/" + uri; other tracks are read from the file path in
            // their uri. The input is opened before the insert, so a missing source throws before
            // a MediaStore row is created.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : new FileInputStream(Uri.parse(item.uri).getPath());
            // The row is inserted before any byte is written: its uri is the write target from
            // Android 10 on, and it is what becomes the default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            try {
                // From Android 10 the bytes go through the content resolver; before that they go
                // to the path registered in DATA.
                OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after the copy has finished and both streams are closed, so the default
            // never points at a row still being written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the track, so a receiver can tell which row the result is about.
        result.putExtra(PREFIX + "AUDIO_ITEM", item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
