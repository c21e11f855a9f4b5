/*
 * An IntentService downloads one URL per queued intent to a file or a directory and reports each
 * stage through local broadcasts: DOWNLOADING, then PROGRESS updates, then DOWNLOADED, ERROR or
 * CANCELLED. Each broadcast copies the request intent's extras, so receivers can match it to their
 * request. onHandleIntent runs requests one after another on the worker thread. onStartCommand
 * runs before a request is queued and can therefore cancel the download in progress. The cancel
 * flags are shared between the two threads, which is why those fields are volatile.
 */
package com.mivorio.dev665279.app798772;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import unnamed.HttpDownloader;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcaster;
    /**
     * The URI and timestamp of the request being handled; onStartCommand reads them to decide
     * whether a CANCEL targets it.
     */
    private volatile String fromUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;
    /**
     * Listener of the current download, which onStartCommand and onDestroy reach to stop progress
     * reporting.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }
    /**
     * Returns the target file on success or when it already exists and overwrite is false; returns
     * null on null input or on an IOException, which is broadcast as ERROR. The
     * IllegalArgumentException for a missing file name is not caught here.
     */
    private File downloadFile(String spec, String filePath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        if ((spec == null) || (filePath == null)) {
            return null;
        }
        File file = new File(filePath);
        // A directory target gets a file name guessed from the URL, so "dir" plus a URL ending in
        // a.pdf becomes dir/a.pdf.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.intnt_missing_file_name));
            } else {
                file = new File(file, filename);
            }
        }

        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio awake during long transfers; because it is not
        // reference counted, a single release in finally frees it.
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }
            String toPath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", spec);
            intent.putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", toPath);
            broadcaster.sendBroadcast(intent);

            // The field is set before the transfer starts, so a cancel that arrives during it can
            // flag this listener.
            progressListener = new DownloadProgressListener(spec, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // 30000 and 60000 are passed as the two timeouts to HttpDownloader.openConnection, in
            // milliseconds by the usual URLConnection convention.
            HttpURLConnection connection = HttpDownloader.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Content types are checked only when a list is given; a match aborts as an
                // IOException, so it ends as an ERROR broadcast.
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, file, listener);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage(), originalIntent);
        } finally {
            // The lock is released only if it is still held, which also covers the case where it
            // was never acquired.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }
    /**
     * The extras of the request are copied first, so FROM_URI and ERROR_MESSAGE overwrite any keys
     * of the same name.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev665279.app798772.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Flags the running listener as well, so it stops sending progress broadcasts when the
        // service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was done in onStartCommand; it only passes the queue here.
        if ("com.mivorio.dev665279.app798772.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Saved in the volatile fields so that a CANCEL arriving later can compare itself against
        // this request.
        fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.mivorio.dev665279.app798772.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev665279.app798772.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev665279.app798772.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.intnt_missing_parameter), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled request reports CANCELLED
            // even when a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                Intent intentDownloaded = new Intent();
                intentDownloaded.setAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.DOWNLOADED");
                intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentDownloaded.putExtras(intent.getExtras());
                }
                intentDownloaded.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri);
                intentDownloaded.putExtra("com.mivorio.dev665279.app798772.extra.TO_PATH", file.getAbsolutePath());
                broadcaster.sendBroadcast(intentDownloaded);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a CANCEL reach a
        // download that is still running on the worker thread.
        if ((intent != null)) {
            String action = intent.getAction();
            if ((action != null)
                    && (action.equals("com.mivorio.dev665279.app798772.FileDownloader.action.CANCEL"))) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app798772.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev665279.app798772.extra.TIMESTAMP", 0);
                // A cancel request older than the running download is ignored
                boolean timestampsMatch = (timestamp == 0) || (requestTimestamp == 0) || (timestamp >= requestTimestamp);
                // A CANCEL without FROM_URI stops whatever is running, and an empty FROM_URI never
                // matches. Example: if the running request has timestamp 1000, a cancel stamped
                // 900 is ignored, while 1000, 1200 or 0 cancels it.
                if ((fromUri == null) || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent is still queued, CANCEL included; onHandleIntent skips the CANCEL ones.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives callbacks from HttpDownloader during one transfer and turns each progress report
     * into a PROGRESS broadcast.
     */
    final class DownloadProgressListener implements HttpDownloader.Callback {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total size, but at least 2 MiB: a 100 MB file gives 5 MB, while
            // a 10 MB file gives 0.5 MB and is raised to 2 MiB.
            return Math.max((int) (0.05 * this.totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final boolean updateProgress(long progressBytes) {
            if (!cancelled) {
                Intent intentProgress = new Intent();
                intentProgress.setAction("com.mivorio.dev665279.app798772.FileDownloader.broadcast.PROGRESS");
                intentProgress.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intentProgress.putExtras(originalIntent.getExtras());
                }
                intentProgress.putExtra("com.mivorio.dev665279.app798772.extra.FROM_URI", fromUri);
                intentProgress.putExtra("com.mivorio.dev665279.app798772.extra.PROGRESS_BYTES", progressBytes);
                intentProgress.putExtra("com.mivorio.dev665279.app798772.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(intentProgress);
            }
            // The cancel flag goes back to HttpDownloader after each update, whether or not a
            // broadcast was sent.
            return cancelled;
        }
    }
}
