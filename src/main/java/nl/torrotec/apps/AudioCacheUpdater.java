/*
 * Marks a finished download in a named cache file on an IntentService worker, one start at a time.
 * The map comes from the registry when one is registered under the file name, else from the file,
 * else a new empty map; it is then changed and written back over the file.
 */
package nl.torrotec.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: the file's map, as
 * registered or as read from the file, marks KEY downloaded at PATH and is written back. Started
 * in the foreground; answers SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "nl.torrotec.apps.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("nl.torrotec.apps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("nl.torrotec.apps.extra.KEY");
        String path = intent.getStringExtra("nl.torrotec.apps.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFrom(this.openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // No file yet starts an empty map; a file that is not a cache file throws, so
                    // the result is ERROR and the file is left untouched.
                    map = new AudioCacheMap(null);
                }
            }
            // setFilename comes first: it may delete the file the key named before, on a
            // background task, and report that to the map's delete listener if it has one.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A status listener on a registered map hears DOWNLOADED only if the state changed.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = this.openFileOutput(filename, MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("nl.torrotec.apps.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the start intent are copied, so receivers get the file name, key and path
        // back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        this.stopForeground(true);
        super.onDestroy();
    }
}
