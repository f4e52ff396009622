/*
 * Looks up statistics for the first address passed to execute in the background and hands the
 * result to the callback on the main thread.
 */
package nl.torrotec.apps;

/**
 * Fetches the given page and reads it as a statistics page.
 */
public class HtmlTask extends MetadataTask<String> {
    private final AssetTrackInfoTask.AssetTaskCallback mCallback;

    public HtmlTask(AssetTrackInfoTask.AssetTaskCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        return fetchInfo(urls[0]);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo shoutcastInfo) {
        // Success means the result is not the shared empty() instance.
        this.mCallback.onTaskFinished(shoutcastInfo != ShoutcastInfo.empty(), shoutcastInfo);
    }
}
