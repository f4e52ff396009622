/*
 * Cancel requests are recorded in a per-address map of cancel times on the main thread before the
 * service queues them. The worker thread compares each download's start timestamp against that map
 * before connecting, after every buffer read and after the loop. Every outcome goes out through
 * broadcast, which copies the start intent's extras into an action named by BROADCAST_PREFIX plus
 * the event, so listeners can tell which download a report belongs to.
 */
package nl.torrotec.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address to a path at a time, writing to a .part file that is renamed when
 * complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts
 * that carry the start intent's extras. The CANCEL action is taken at once on the main thread: it
 * stops the running download of that address and any queued one started before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "nl.torrotec.apps.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "nl.torrotec.apps.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "nl.torrotec.apps.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "nl.torrotec.apps.extra.TIMESTAMP";
    private static final int BUFFER_SIZE = 16384;

    /**
     * The time of the last cancel of each address.
     */
    private final Map<String, Long> mCancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel without a timestamp uses the current time, which stops every download
                // of that address started up to now.
                this.mCancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still handed to the queue so the service lifecycle stays normal;
        // onHandleIntent discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = this.mCancelTimes.get(uri);
        // Equal times count as cancelled: a cancel at 2000 stops starts at 1500 or 2000 but not at
        // 2500.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra("nl.torrotec.apps.extra.TO_PATH");
        // A start without a timestamp gets 0, so any cancel ever recorded for its address stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (uri == null || path == null) {
            this.broadcastError(intent, "No address or path to download");
            return;
        }
        if (this.isCancelled(uri, timestamp)) {
            this.broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(path);
        // An existing target counts as already downloaded unless OVERWRITE is set; nothing is
        // fetched.
        if (target.exists() && !intent.getBooleanExtra("nl.torrotec.apps.extra.OVERWRITE", false)) {
            this.broadcast(intent, "DOWNLOADED");
            return;
        }
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("nl.torrotec.apps.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                this.broadcastError(intent, uri + ": HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("nl.torrotec.apps.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped before matching, so "audio/mpeg; charset=x" is checked as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    this.broadcastError(intent, uri + ": unacceptable type " + mimeType);
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is reported as TOTAL_BYTES as it
            // is.
            long total = connection.getContentLengthLong();
            this.broadcast(intent, "DOWNLOADING");
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes after a read, so the buffer just read is dropped rather than
                    // written.
                    if (this.isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast goes out per buffer, with the running byte count.
                    Intent progress = new Intent().putExtras(intent);
                    progress.putExtra("nl.torrotec.apps.extra.PROGRESS_BYTES", done);
                    progress.putExtra("nl.torrotec.apps.extra.TOTAL_BYTES", total);
                    this.broadcast(progress, "PROGRESS");
                }
            } finally {
                out.close();
                in.close();
            }
            // The check is repeated because the loop ends the same way on a break as at end of
            // stream; a cancel arriving after the last read also discards the complete file.
            if (this.isCancelled(uri, timestamp)) {
                part.delete();
                this.broadcast(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                this.broadcast(intent, "DOWNLOADED");
            } else {
                part.delete();
                this.broadcastError(intent, "Unable to write " + path);
            }
        } catch (IOException e) {
            // The .part file is removed on any I/O failure; the finally block still disconnects,
            // including on the early returns above.
            part.delete();
            this.broadcastError(intent, uri + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent intent, String message) {
        Intent error = new Intent().putExtras(intent);
        error.putExtra("nl.torrotec.apps.extra.ERROR_MESSAGE", message);
        this.broadcast(error, "ERROR");
    }

    private void broadcast(Intent extras, String event) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
