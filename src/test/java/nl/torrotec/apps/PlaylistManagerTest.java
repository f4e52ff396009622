/*
 * Checks the load, expand, save and cancel paths of the two playlist manager services, mostly
 * through the local broadcasts they send. setUp registers one receiver for the five broadcast
 * kinds of both managers. It records each broadcast as the last segment of its action plus any
 * STATUS extra, so a test can assert the exact sequence. Screens are opened and closed through
 * Host, and closing clears the record; the playlist file in the app's files directory is read or
 * overwritten to force each load outcome. The cancel test instead drives manager instances
 * directly through onStartCommand and onHandleIntent.
 */
package nl.torrotec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The playlist file that the screen loads on start and the manager saves; file() resolves it
     * through getFileStreamPath in the app's files directory.
     */
    private static final String FILE = "Audio453068_playlist.json";
    private static final String PREFIX = "nl.exampledev.apps.Audio453068.PlaylistManager.";
    private Host host;
    /**
     * Each manager broadcast as "ACTION" or "ACTION STATUS".
     */
    private final List<String> reports = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Host.startWeb();
        this.host = new Host();
        IntentFilter filter = new IntentFilter();
        // Both managers' actions are registered for every event, so one list records the
        // broadcasts of either.
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
            filter.addAction("nl.torrotec.apps.Audio423112.PlaylistManager.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The two managers put STATUS under different extra keys, and the action's prefix
                // picks which key to read.
                String status = intent.getStringExtra(action.startsWith(PREFIX) ? "nl.exampledev.apps.PlaylistManager.extra.STATUS"
                        : "nl.torrotec.apps.PlaylistManager.extra.STATUS");
                // A PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; one without STATUS is recorded as the bare
                // name.
                PlaylistManagerTest.this.reports.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private ActivityController<Audio453068> start() {
        return this.host.openScreen();
    }

    /**
     * Leaving the screen saves the playlist file.
     */
    private void close(ActivityController<Audio453068> controller) {
        controller.pause().stop().destroy();
        // host.run delivers the services the teardown started, and the reports are cleared so the
        // next start's sequence is read alone.
        this.host.run();
        this.reports.clear();
    }

    private PlaylistStatus status() {
        return Audio453068_PlaylistManager.getStatus(this.host.app);
    }

    private File file() {
        return this.host.app.getFileStreamPath(FILE);
    }

    private void write(String text) throws IOException {
        FileOutputStream out = new FileOutputStream(this.file());
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * An EXPAND of the shipped arrays, for the manager with these action and extra prefixes.
     */
    private Intent expand(Class<?> manager, String prefix, String extra) {
        // The explicit component lets Host.run route the intent to that manager class.
        Intent expand = new Intent(prefix + "action.EXPAND", null, this.host.app, manager);
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio453068_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio453068_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio453068_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio453068_track_types);
        return expand;
    }

    @Test
    public void firstStartExpandsAndSavesSecondLoadsRefreshExpandsAgain() throws Exception {
        ActivityController<Audio453068> first = this.start();
        // With no file yet, the start reports not found, then an expand of the shipped arrays,
        // then the save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
        Playlist playlist = Audio453068_PlaylistManager.getCurrentPlaylist();
        // Six shipped tracks, the last one a web address; the folder comes from the shipped data.
        assertEquals(6, playlist.size());
        assertEquals("http://localhost:8765/audio/web_two.wav", playlist.getItemUri(5));
        assertEquals("Audio453068/playlist_853196_266178_453068", playlist.folder);
        assertEquals(PlaylistStatus.SAVED, this.status());

        this.close(first);
        Audio453068 activity = this.start().get();
        // A second start loads the saved file and then saves it again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), this.reports);
        assertEquals("Web Two", Audio453068_PlaylistManager.getCurrentPlaylist().getItem(5).title);

        this.reports.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // clickMenuItem runs no services, so the refresh work is still queued and the item shows
        // an action view until host.run finishes it.
        assertNotNull(refresh.getActionView());
        this.host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
        assertNull(refresh.getActionView());
    }

    @Test
    public void aStaleOrUnreadableFileIsExpandedAgain() throws Exception {
        this.close(this.start());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(this.file().toPath()), "UTF-8"));
        // Two days back, 2 times 86400000 ms, is old enough for the load to report STALE.
        json.put("savedTimeMillis", System.currentTimeMillis() - 2 * 86400000L);
        this.write(json.toString());
        ActivityController<Audio453068> controller = this.start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
        this.close(controller);

        // Text that is not a playlist makes the load report ERROR_LOADING before the expand.
        this.write("not a playlist");
        this.start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), this.reports);
    }

    @Test
    public void anExpandedListGoesToThePlayer() {
        Playlist.Builder builder = new Playlist.Builder(this.host.app);
        builder.id = "expanded";
        builder.folder = "Audio453068/playlist_853196_266178_453068";
        Audio453068_PlaylistManager.setCurrentPlaylist(builder.build());
        this.host.app.startService(this.expand(Audio453068_PlaylistManager.class, PREFIX, "nl.exampledev.apps.PlaylistManager.extra."));
        this.host.run();
        // Without a save request only PLAYLIST_EXPANDED is reported, and the very same Playlist
        // object reaches the audio service.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), this.reports);
        assertSame(Audio453068_PlaylistManager.getCurrentPlaylist(), this.host.audioService.getPlaylist());
    }

    @Test
    public void savingWithoutAPlaylistOrAFileNameFails() {
        // With no current playlist, the save fails with ERROR_SAVING even though a file name is
        // given.
        Audio453068_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(PREFIX + "action.SAVE", null, this.host.app, Audio453068_PlaylistManager.class);
        save.putExtra("nl.exampledev.apps.PlaylistManager.extra.FILENAME", FILE);
        this.host.app.startService(save);
        this.host.run();
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), this.reports);
    }

    @Test
    public void aCancelStopsLoadingAndExpanding() {
        // Built directly instead of through Host, so onHandleIntent runs on the test thread and
        // each call finishes before the next line.
        Audio453068_PlaylistManager manager = Robolectric.buildIntentService(Audio453068_PlaylistManager.class).create().get();
        // The CANCEL reaches onStartCommand before any handling, so the load and the expand
        // handled next both report a cancel.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent load = Audio453068_PlaylistManager.createLoadIntent(this.host.app, FILE);
        manager.onHandleIntent(load);
        Playlist.Builder builder = new Playlist.Builder(this.host.app);
        builder.id = "cancelled";
        Audio453068_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        expand.putExtra("nl.exampledev.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453068_track_files);
        manager.onHandleIntent(expand);
        Audio423112_PlaylistManager other = Robolectric.buildIntentService(Audio423112_PlaylistManager.class).create().get();
        other.onStartCommand(new Intent("nl.torrotec.apps.Audio423112.PlaylistManager.action.CANCEL"), 0, 1);
        Audio423112_PlaylistManager.setCurrentPlaylist(builder.build());
        // The second manager is cancelled the same way and reports under its own prefix.
        other.onHandleIntent(new Intent("nl.torrotec.apps.Audio423112.PlaylistManager.action.EXPAND"));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // reports are read.
        Host.idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING"), this.reports);
        // The cancel is also kept as the second manager's status.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio423112_PlaylistManager.getStatus(this.host.app));

        Playlist.Expander expander = new Playlist.Expander("id", "name");
        expander.addTracks(new String[]{"http://localhost:8765/playlist.m3u"}, new String[0], new String[0], new String[]{"playlist"});
        // An expander cancelled before build returns null from build.
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void theOtherManagerLoadsExpandsAndSavesUnderItsOwnPrefix() {
        Playlist.Builder builder = new Playlist.Builder(this.host.app);
        builder.id = "other";
        builder.folder = "Audio453068/playlist_853196_266178_453068";
        Audio423112_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = this.expand(Audio423112_PlaylistManager.class, "nl.torrotec.apps.Audio423112.PlaylistManager.",
                "nl.torrotec.apps.PlaylistManager.extra.");
        // FILENAME together with SAVE_AFTER_EXPANDING makes this expand also save to other.json,
        // which the load below reads back.
        expand.putExtra("nl.torrotec.apps.PlaylistManager.extra.FILENAME", "other.json");
        expand.putExtra("nl.torrotec.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.host.app.startService(expand);
        this.host.run();
        assertSame(Audio423112_PlaylistManager.getCurrentPlaylist(), this.host.audioService.getPlaylist());
        this.host.app.startService(Audio423112_PlaylistManager.createLoadIntent(this.host.app, "other.json"));
        this.host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), this.reports);
        assertEquals(6, Audio423112_PlaylistManager.getCurrentPlaylist().size());
        // Loading the file just saved reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio423112_PlaylistManager.getStatus(this.host.app));
    }
}
