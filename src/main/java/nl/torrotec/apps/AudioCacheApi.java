package nl.torrotec.apps;

/**
 * What the download cache offers its clients. Keys are the tracks' web addresses.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
