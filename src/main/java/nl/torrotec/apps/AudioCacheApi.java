package nl.torrotec.apps;

import android.app.PendingIntent;

/**
 * What the download cache offers its clients. Keys are the tracks' web addresses.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    void setItemSize(String filename, int size);

    void setItemStatus(String filename, CacheItem.CacheState state);

    void setItemFlag(String filename, boolean flag);

    boolean downloadItem(String filename, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadWithDefaults(String filename);

    void cancelDownload(String filename);

    boolean deleteItem(String filename);

    void loadForMerge(String filename);

    void switchFile(String filename);

    CacheItem getItem(String filename);

    boolean hasItem(String filename);

    boolean isCached(String filename);

    String getFilePath(String filename);
}
