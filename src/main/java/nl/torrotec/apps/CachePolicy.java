package nl.torrotec.apps;

import android.os.Environment;

/**
 * When the download cache, which lives on external storage, can be used.
 */
public class CachePolicy {
    /**
     * Files can be written.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads may restart only where their files can be written.
     */
    public static boolean canDownloadQueued() {
        return isAvailable();
    }
}
