package unnamed;

import android.app.PendingIntent;

import com.mivorio.dev665279.app798772.CacheItem;

/**
 * What the download cache offers its clients. Items are keyed by the uri they were (or will be)
 * downloaded from.
 */
public interface CacheController {
    /**
     * Told each time an item's status is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSize(String fromUri, int size);

    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean set);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    void loadAndMerge(String fileName);

    void switchCache(String fileName);

    CacheItem getCacheItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isAvailable(String fromUri);

    String getFilePath(String fromUri);

    String getItemKey(String fromUri);

    String getCacheDirectory();
}
