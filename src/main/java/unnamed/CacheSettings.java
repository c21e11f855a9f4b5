package unnamed;

/**
 * Whether downloaded tracks may be kept and queued downloads started: both need mounted external
 * storage, where the cache lives.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isAutoCacheEnabled() {
        return StorageUtils.isReady();
    }

    public static boolean isQueuedDownloadEnabled() {
        return isAutoCacheEnabled();
    }
}
