package nl.torrotec.apps;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by track address, each naming its file in the cache folder. A
 * status change is reported to the status listener; the file a new download replaces is deleted
 * and reported to the delete listener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String sender, String path, boolean deleted);
    }

    /**
     * The shared empty map, never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the other map's entries; where both have a key, a downloaded entry of the other map
     * wins.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = this.items.get(entry.getKey());
            if (mine == null || entry.getValue().cached && !mine.cached) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void setSize(String key, int size) {
        this.obtain(key).size = size;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = this.obtain(key);
        if (item.state != state) {
            item.state = state;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        this.obtain(key).cached = downloaded;
    }

    public boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.cached;
    }

    public boolean hasItem(String key) {
        return key != null && this.items.containsKey(key);
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache folder: the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * The path of a key's file, or of a file name in the cache folder when the argument is no
     * key.
     */
    public String getFilePath(String keyOrFileName) {
        CacheItem item = keyOrFileName != null ? this.items.get(keyOrFileName) : null;
        String fileName = item != null ? item.fileName : keyOrFileName;
        return new File(this.getDirectory(), fileName != null ? fileName : "").getPath();
    }

    /**
     * The file name a track's download gets: a digest of its address, keeping its extension.
     */
    public String createFilename(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String extension = dot > name.lastIndexOf('/') && dot >= 0 ? name.substring(dot) : "";
        try {
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                digest.append(String.format("%02x", b));
            }
            return digest + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A different file that the entry named before is deleted.
     */
    public void setFilename(String key, String fileName) {
        CacheItem item = this.obtain(key);
        final String oldPath = item.fileName.length() > 0 && !item.fileName.equals(fileName) ? this.getFilePath(key) : null;
        item.fileName = fileName;
        if (oldPath != null && new File(oldPath).exists()) {
            final DeleteListener listener = this.deleteListener;
            final String sender = key;
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    if (listener != null) {
                        listener.onFileDeleted(sender, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Writes the entries as JSON.
     */
    void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("size", item.size));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads entries written by writeTo; text that is not a cache file throws IOException.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(Playlist.readText(in));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.size = entry.optInt("size");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file", e);
        }
        return map;
    }
}
