package com.mivorio.dev665279.app798772;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.CacheController;

/**
 * The download cache in memory: cache items keyed by the uri they come from, in the order they
 * were added. Past its capacity the oldest item is dropped and its file deleted. The files live in
 * one directory on external storage, and items keep only the file's name. The methods are
 * synchronized because AudioCacheSaver and AudioCacheUpdater work on a map from their own thread.
 */
public class AudioCacheMap {
    /**
     * Told about each file the map deletes itself, with the uri of its item.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A sentinel that stands for no map; it is never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue().fileName);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes the named file of the cache directory if it exists and tells deleteListener the
     * outcome. A missing file is not reported.
     */
    private void deleteFile(String fromUri, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            File file = new File(getCacheDirectory(), fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(fromUri, file.getAbsolutePath(), success);
                }
            }
        }
    }

    /**
     * The setters add an item for an unknown uri.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Adds the other map's items for the uris this map does not hold yet; items already here stay
     * as they are.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setItemSize(String fromUri, int size) {
        obtainItem(fromUri).size = size;
    }

    public synchronized void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        obtainItem(fromUri).size = size;
        setItemStatus(fromUri, status);
    }

    /**
     * statusListener is told on every call, also when the status stays the same.
     */
    public synchronized void setItemStatus(String fromUri, CacheItem.Status status) {
        obtainItem(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setItemFlag(String fromUri, boolean set) {
        obtainItem(fromUri).cached = set;
    }

    /**
     * The item keeps the file name of path. When it had another file, that file is deleted.
     */
    public synchronized void setItemPath(String fromUri, String path) {
        CacheItem item = obtainItem(fromUri);
        String fileName = new File(path).getName();
        if (!fileName.equals(item.fileName)) {
            deleteFile(fromUri, item.fileName);
        }
        item.fileName = fileName;
    }

    /**
     * A path in the cache directory where no file is yet: the uri's key, a time stamp and the
     * extension of the uri. So a download again does not land on the old file.
     */
    public String createFilePath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        long stamp = System.currentTimeMillis();
        File file;
        do {
            file = new File(getCacheDirectory(), getItemKey(fromUri) + "_" + stamp++
                    + (extension.length() > 0 ? "." + extension : ""));
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * The absolute path of the uri's file, or "" when its item has no file. A string that is no
     * key of the map is taken as the name of a file in the cache directory, so the name kept in a
     * CacheItem gives its path too.
     */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        String fileName = item != null ? item.fileName : fromUri;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev665279.app798772/cache/audio").getAbsolutePath();
    }

    /**
     * True when the uri's item has a file name; the file itself may be gone.
     */
    public synchronized boolean isAvailable(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.fileName.length() > 0;
    }

    /**
     * True when the uri's item is flagged as completely downloaded.
     */
    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized CacheItem.Status getItemStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The item itself, or CacheItem.empty() for an unknown uri.
     */
    public synchronized CacheItem getCacheItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The key that names the uri's files: the same uri always gives the same key, "" for null.
     */
    public String getItemKey(String fromUri) {
        return fromUri != null ? Integer.toHexString(fromUri.hashCode()) : "";
    }

    /**
     * The cache-file format, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater:
     * {"items":[{"uri":..., "file":..., "status":"DOWNLOADED", "cached":true, "size":0}, ...]},
     * oldest item first.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("file", item.fileName)
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("size", item.size));
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Reads what toJson wrote into a new map with the service's default capacity and no listeners.
     */
    public static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("file");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.cached = object.getBoolean("cached");
            item.size = object.getInt("size");
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }
}
