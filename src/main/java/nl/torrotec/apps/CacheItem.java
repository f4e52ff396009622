package nl.torrotec.apps;

/**
 * One entry of the download cache: the track's file name in the cache folder, whether the file
 * is complete, and what the track is doing.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int size;

    public static CacheItem empty() {
        return EMPTY;
    }
}
