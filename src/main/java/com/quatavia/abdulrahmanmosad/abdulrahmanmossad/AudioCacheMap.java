package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by URI, kept in least recently used order. Past its capacity the least
 * recently used item is dropped and its file deleted, and the delete listener is told.
 *
 * A map is saved to and loaded from a JSON array with one object per item (key, path,
 * downloaded, status, priority), least recently used first.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of an item dropped past the capacity was deleted.
     */
    public interface DeleteListener {

        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** A placeholder map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    /**
     * Puts the items of other into this map, replacing items under the same keys.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Returns the folder downloads are saved to, on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Returns a path in the cache folder named after the last path segment of the URI.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name != null ? name : Integer.toHexString(key.hashCode()))
                .getAbsolutePath();
    }

    /**
     * Writes the items to file.
     */
    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("priority", item.priority));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by {@link #save}, with the service's default capacity and no listeners.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException                   when it can't be read
     */
    public static AudioCacheMap load(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.obtain(object.getString("key"));
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.priority = object.getInt("priority");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
