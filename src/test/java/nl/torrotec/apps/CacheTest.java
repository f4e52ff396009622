/*
 * Robolectric tests of the audio cache, run against the local web server on port 8765 that
 * Host.startWeb starts. Most tests act as a user would: they choose a row's context-menu entry
 * through rowMenu and call host.run() before checking the cache service, its files or the player.
 * settle repeats that call with short sleeps while deletions finish on a worker thread. Other
 * tests write cache files with AudioCacheMap, destroy and reopen the screen so the service reads
 * them, or drive FileDownloader on its own.
 */
package nl.torrotec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The tests treat row 2 as this track and row 5 as web_two.wav.
     */
    private static final String WEB_ONE = "http://localhost:8765/audio/web_one.wav";
    private Host host;
    private ActivityController<Audio453068> controller;

    @Before
    public void setUp() throws Exception {
        Host.startWeb();
        this.start();
    }

    /**
     * A new Host and a newly opened screen, used again after a destroy to act as an app restart.
     */
    private void start() {
        this.host = new Host();
        this.controller = this.host.openScreen();
    }

    /**
     * Builds the row's context menu the way the activity fills it and sends the entry whose title
     * matches exactly. A renamed entry makes the test fail with "No entry".
     */
    private void rowMenu(int position, String title) {
        Audio453068 activity = this.controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No entry " + title);
    }

    /**
     * Waits for the cache's file deletions, which run on a worker thread.
     */
    private void settle() throws InterruptedException {
        // Fifty rounds of 10 ms, about half a second, with host.run after each round so results
        // posted back are handled.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            this.host.run();
        }
    }

    /**
     * The path comes from the service, so it follows whatever file name the map records, such as
     * old_name.wav after a merge.
     */
    private File cachedFile(String uri) {
        return new File(this.host.cacheService.getFilePath(uri));
    }

    @Test
    public void aDownloadIsStoredAndKeptAcrossARestart() {
        this.rowMenu(2, "Download");
        this.host.run();
        assertTrue(this.host.cacheService.isCached(WEB_ONE));
        assertEquals(8072, this.cachedFile(WEB_ONE).length());
        // Destroying and reopening checks that the download state is read back, not only held in
        // memory.
        this.controller.pause().stop().destroy();
        this.host.run();
        this.start();
        assertTrue(this.host.cacheService.isCached(WEB_ONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, this.host.cacheService.getItem(WEB_ONE).state);
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenComplete() {
        this.rowMenu(2, "Download and play");
        this.host.run();
        assertTrue(this.host.audioService.isPlaying());
        assertEquals(WEB_ONE, this.host.audioService.getCurrentItem().uri);
        // Not streaming means playback comes from the cached file.
        assertFalse(this.host.audioService.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        this.rowMenu(2, "Download");
        // The download is cancelled before host.run, so it is still queued when the cancel
        // arrives.
        this.rowMenu(2, "Cancel download");
        this.host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, this.host.cacheService.getItem(WEB_ONE).state);
        assertFalse(this.cachedFile(WEB_ONE).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheSyncNoticesOneGoneBehindItsBack() throws Exception {
        String webTwo = "http://localhost:8765/audio/web_two.wav";
        this.rowMenu(2, "Download");
        // Two downloads are made so that one can be removed through the menu and the other deleted
        // straight from disk.
        this.rowMenu(5, "Download");
        this.host.run();
        this.rowMenu(2, "Delete download");
        this.settle();
        assertFalse(this.cachedFile(WEB_ONE).exists());
        assertFalse(this.host.cacheService.isCached(WEB_ONE));
        this.controller.pause().stop();
        // The file is deleted while the screen is stopped. After the restart and settle, the entry
        // must no longer count as cached.
        assertTrue(this.cachedFile(webTwo).delete());
        this.controller.restart();
        this.settle();
        assertFalse(this.host.cacheService.isCached(webTwo));
    }

    @Test
    public void downloadAndPlayOnADownloadedTrackPlaysItsFileAndEndsTheRequest() {
        this.rowMenu(2, "Download");
        this.host.run();
        this.rowMenu(2, "Download and play");
        this.host.run();
        assertTrue(this.host.audioService.isPlaying());
        assertFalse(this.host.audioService.isStreaming());
        // The service must have left the foreground once the request was served from the existing
        // file.
        assertTrue(shadowOf(this.host.cacheService).isForegroundStopped());
    }

    /**
     * Restarts with an older cache file that records Web One as downloaded to old_name.wav.
     */
    private File restartWithAnOlderCacheFile() throws Exception {
        // Writes audio_cache.dat recording Web One as downloaded under old_name.wav. It also
        // clears the service's shared preferences so that nothing saved by the first run carries
        // over.
        this.controller.pause().stop().destroy();
        this.host.run();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(WEB_ONE, "old_name.wav");
        old.setDownloaded(WEB_ONE, true);
        File oldFile = this.host.app.getFileStreamPath("audio_cache.dat");
        FileOutputStream out = new FileOutputStream(oldFile);
        old.writeTo(out);
        out.close();
        this.host.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();
        this.start();
        this.settle();
        return oldFile;
    }

    @Test
    public void aMergedDownloadPlaysFromTheFileTheCacheRecords() throws Exception {
        this.restartWithAnOlderCacheFile();
        // The merged entry keeps the old file name. The stub audio is copied there so that Play
        // finds a local file.
        File file = this.cachedFile(WEB_ONE);
        assertEquals("old_name.wav", file.getName());
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/web/web_one.wav").toPath(), file.toPath());
        this.rowMenu(2, "Play");
        this.host.run();
        assertTrue(this.host.audioService.isPlaying());
        assertFalse(this.host.audioService.isStreaming());
    }

    @Test
    public void anOlderCacheFileIsMergedOnceAndRemoved() throws Exception {
        File oldFile = this.restartWithAnOlderCacheFile();
        assertTrue(this.host.cacheService.isCached(WEB_ONE));
        assertFalse(oldFile.exists());
        // Loading the now removed file again must leave the entry cached, so a second merge
        // attempt does not undo the first.
        this.host.cacheService.loadForMerge("audio_cache.dat");
        this.host.run();
        assertTrue(this.host.cacheService.isCached(WEB_ONE));
    }

    @Test
    public void aServerErrorOrAnHtmlAnswerEndsInError() {
        String missing = "http://localhost:8765/audio/missing.wav";
        String page = "http://localhost:8765/audio/page.html";
        // Requested directly, without the menu. One address answers with a server error and the
        // other with an HTML page. Both must end in ERROR, and no file may be kept for the page.
        this.host.cacheService.downloadWithDefaults(missing);
        this.host.cacheService.downloadWithDefaults(page);
        this.host.run();
        assertEquals(CacheItem.CacheState.ERROR, this.host.cacheService.getItem(missing).state);
        assertEquals(CacheItem.CacheState.ERROR, this.host.cacheService.getItem(page).state);
        assertFalse(this.cachedFile(page).exists());
    }

    @Test
    public void downloadsThatCannotRunOrFailUnderAnotherCacheFileEndTheirRequest() {
        // With storage unmounted, the download is refused at once and the service leaves the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(this.host.cacheService.downloadWithDefaults(WEB_ONE));
        assertTrue(shadowOf(this.host.cacheService).isForegroundStopped());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> messages = new ArrayList<String>();
        // The filter needs CATEGORY_DEFAULT, because the error broadcasts carry that category.
        IntentFilter filter = new IntentFilter("nl.torrotec.apps.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("nl.torrotec.apps.extra.FILE") + " " + intent.getStringExtra("nl.torrotec.apps.extra.ERROR_MESSAGE"));
            }
        }, filter);
        String missing = "http://localhost:8765/audio/missing.wav";
        this.host.cacheService.downloadWithDefaults(missing);
        // Another cache file becomes current while the download runs.
        this.host.cacheService.switchFile("other_cache.dat");
        this.host.run();
        // The message starts with the address itself, so the expected text repeats it. The error
        // must still arrive after the switch to another cache file.
        assertTrue(messages.contains(missing + " " + missing + ": HTTP 404"));
        assertTrue(shadowOf(this.host.cacheService).isForegroundStopped());
    }

    @Test
    public void aDownloadAskedForBeforeTheScreenBindsIsKept() {
        this.controller.pause().stop().destroy();
        this.host.run();
        // A new Host is made without a screen, so the request is made before anything binds to the
        // service.
        this.host = new Host();
        this.host.cacheService.downloadWithDefaults(WEB_ONE);
        this.controller = this.host.openScreen();
        assertTrue(this.host.cacheService.isCached(WEB_ONE));
    }

    @Test
    public void savingAnotherCacheFileKeepsItsOwnEntries() throws Exception {
        // The other file already holds Web One as downloaded. Saving it through SAVE_CACHE must
        // keep that entry instead of replacing it with the current map's contents.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded(WEB_ONE, true);
        File file = this.host.app.getFileStreamPath("other_cache.dat");
        FileOutputStream out = new FileOutputStream(file);
        other.writeTo(out);
        out.close();
        Intent save = new Intent("nl.torrotec.apps.AudioCache.action.SAVE_CACHE", null, this.host.app, AudioCacheService.class);
        save.putExtra("nl.torrotec.apps.extra.FILENAME", "other_cache.dat");
        this.host.app.startService(save);
        this.host.run();
        assertTrue(AudioCacheMap.readFrom(new FileInputStream(file)).isCached(WEB_ONE));
    }

    @Test
    public void aRunningDownloadStopsOnCancel() throws Exception {
        // FileDownloader is driven alone through onStartCommand, with start ids 1 and 2.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        File target = new File(this.host.app.getCacheDir(), "stream.wav");
        Intent download = new Intent(this.host.app, FileDownloader.class);
        download.putExtra("nl.torrotec.apps.extra.FROM_URI", "http://localhost:8765/stream");
        download.putExtra("nl.torrotec.apps.extra.TO_PATH", target.getPath());
        download.putExtra("nl.torrotec.apps.extra.TIMESTAMP", System.currentTimeMillis());
        downloader.onStartCommand(download, 0, 1);
        File part = new File(target.getPath() + ".part");
        // Waits up to about five seconds for the .part file, which shows the download has started
        // writing.
        for (int i = 0; i < 500 && !part.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue(part.exists());
        // The cancel names the download by its source address. Afterwards neither the partial file
        // nor the target may exist.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra("nl.torrotec.apps.extra.FROM_URI", "http://localhost:8765/stream");
        downloader.onStartCommand(cancel, 0, 2);
        for (int i = 0; i < 500 && part.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(part.exists());
        assertFalse(target.exists());
    }

    @Test
    public void theMapNamesFilesByAddressAndReadsOnlyCacheFiles() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The name must keep the .wav extension, be the same for the same address, and change when
        // the query changes.
        String name = map.createFilename(WEB_ONE + "?x=1");
        assertTrue(name.endsWith(".wav"));
        assertEquals(name, map.createFilename(WEB_ONE + "?x=1"));
        assertFalse(name.equals(map.createFilename(WEB_ONE)));
        map.setFilename(WEB_ONE, name);
        // getFilePath accepts either the address or the recorded file name and gives the same path
        // for both.
        assertEquals(map.getFilePath(WEB_ONE), map.getFilePath(name));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename(WEB_ONE, "other.wav");
        other.setDownloaded(WEB_ONE, true);
        // Merging takes the other map's file name for an entry that map records as downloaded.
        map.merge(other);
        assertEquals("other.wav", map.getItem(WEB_ONE).fileName);
        try {
            // JSON that is not a cache file must make readFrom throw IOException.
            AudioCacheMap.readFrom(new ByteArrayInputStream("{\"a\": 1}".getBytes("UTF-8")));
            throw new AssertionError("read a file that is no cache file");
        } catch (IOException expected) {
            // The loader answers ERROR.
        }
    }
}
