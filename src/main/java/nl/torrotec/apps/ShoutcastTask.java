/*
 * Takes a stream address and fetches that server's statistics page as its background work. It then
 * hands the result, together with the address it was given, to the callback, so the caller can
 * tell which stream the statistics belong to.
 */
package nl.torrotec.apps;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a stream's server for its statistics page, /7.html.
 */
public class ShoutcastTask extends MetadataTask<String> {
    private final MetadataTaskCallback mCallback;
    private String mUrl;

    public ShoutcastTask(MetadataTaskCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first address is used. It is kept in a field so that onPostExecute can report
        // it.
        this.mUrl = urls[0];
        try {
            return fetchInfo(new URL(new URL(this.mUrl), "/7.html").toString());
        } catch (MalformedURLException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        this.mCallback.onTaskFinished(this.mUrl, shoutcastInfo);
    }
}
