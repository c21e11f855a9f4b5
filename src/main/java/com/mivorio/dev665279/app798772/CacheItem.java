package com.mivorio.dev665279.app798772;

/**
 * One entry of the download cache. The item's file lives in the cache directory under fileName;
 * cached is set once the file was downloaded completely.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean cached;
    public String fileName = "";
    public int size;

    /**
     * A fresh item with no file, status NONE and size 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
