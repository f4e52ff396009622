package nl.torrotec.apps;

/**
 * Owner of the callback through which a playlist's metadata lookup reports.
 */
public interface MetadataTask2 {

    interface PlaylistCallback {
        void onError(String html, int errorCode);

        void onResult(ShoutcastInfo shoutcastInfo);
    }
}
