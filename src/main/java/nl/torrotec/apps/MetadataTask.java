package nl.torrotec.apps;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a track's statistics off the main thread.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    /**
     * A page longer than this is no statistics page; only its start is read.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    public interface MetadataTaskCallback {
        void onTaskFinished(String url, ShoutcastInfo shoutcastInfo);
    }

    /**
     * Fetches a page and parses it as a 7.html page; empty() when that fails.
     */
    static ShoutcastInfo fetchInfo(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }
                InputStream in = connection.getInputStream();
                byte[] page = new byte[MAX_PAGE_BYTES];
                int length = 0;
                int count;
                try {
                    while (length < page.length && (count = in.read(page, length, page.length - length)) != -1) {
                        length += count;
                    }
                } finally {
                    in.close();
                }
                return ShoutcastInfo.parse(new String(page, 0, length, "ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return ShoutcastInfo.empty();
        }
    }
}
