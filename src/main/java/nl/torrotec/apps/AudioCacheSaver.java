/*
 * Saves one registered cache map to the app's private storage from an IntentService worker and
 * announces the outcome as a local broadcast. Each start first promotes the service to the
 * foreground, then IntentService queues the intent for onHandleIntent, and onDestroy removes the
 * notification once the queue is empty.
 */
package nl.torrotec.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's private files. Started in
 * the foreground; answers SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "nl.torrotec.apps.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super so the notification is up before the intent is queued;
        // AudioCacheUpdater uses it as well.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A service started with startForegroundService must show its notification at once.
     */
    static void startInForeground(android.app.Service service) {
        // Both services post under this one id and the audio_cache channel, so they share a single
        // notification.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        // Without a registered map nothing is written and the file keeps its old content.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                // MODE_PRIVATE replaces the file's content; the stream is closed even when writing
                // fails.
                OutputStream out = this.openFileOutput(filename, MODE_PRIVATE);
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Receivers tell the outcome by the action's suffix and the file by FILENAME.
        Intent reply = new Intent("nl.torrotec.apps.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        this.stopForeground(true);
        super.onDestroy();
    }
}
