/*
 * Drives the audio screen and AudioService together under Robolectric, with a fresh Host per test.
 * Each helper that acts on the screen (tapping a row, clicking a view, picking a row's context
 * menu entry) ends with advance, which moves the main looper clock and then has host.run deliver
 * every service intent the action started. Only after that do the asserts read the views or query
 * host.audioService directly. Tracks last TRACK_MILLIS, 3000 ms, so the time labels and the
 * end-of-track cases follow from that length.
 */
package nl.torrotec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio453068 activity;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the web server; later tests in the run reuse it.
        Host.startWeb();
        this.host = new Host();
        // openScreen runs setup and then host.run, so the service intents the launch starts are
        // handled before any test step.
        this.activity = this.host.openScreen().get();
    }

    private void tapRow(int position) {
        RecyclerView recycler = this.activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480 by 2000 makes the RecyclerView create view
        // holders; without a layout, findViewHolderForAdapterPosition returns null and the click
        // fails.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Twenty milliseconds of looper time let the posted click work run, and advance then
        // delivers the service starts it caused.
        this.advance(20);
    }

    private void click(int id) {
        this.activity.findViewById(id).performClick();
        this.advance(20);
    }

    /**
     * Picks the row's context menu entry with that title.
     */
    private void rowMenu(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their displayed title, so a renamed menu string makes rowMenu
            // throw.
            if (title.equals(item.getTitle().toString())) {
                this.activity.onContextItemSelected(item);
                this.advance(20);
                return;
            }
        }
        throw new AssertionError("No entry " + title);
    }

    private void advance(int millis) {
        // Runs every main looper task due within the next millis, so elapsed-time effects such as
        // time labels and track ends catch up; host.run then delivers the services those tasks
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        this.host.run();
    }

    private String text(int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // Each call takes the next started activity off the shadow's queue, so two shares must be
        // read in the order they were sent.
        return shadowOf(this.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysIt() {
        this.tapRow(0);
        assertEquals("Tone A", this.text(R.id.track_title));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, this.activity.findViewById(R.id.play).getVisibility());
        // After 1100 ms the current time shows 0:01 in whole seconds, and the total 0:03 comes
        // from TRACK_MILLIS of 3000; seek bar progress is in milliseconds, so 1100 / 1000 gives 1.
        this.advance(1100);
        assertEquals("0:01", this.text(R.id.time_current));
        assertEquals("0:03", this.text(R.id.time_total));
        assertEquals(1, ((SeekBar) this.activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        this.tapRow(1);
        this.advance(1000);
        this.click(R.id.pause);
        assertTrue(this.host.audioService.isPaused());
        // Six hundred milliseconds into the pause the current time label is found invisible, which
        // is the blink; after play it is visible again.
        this.advance(600);
        assertEquals(View.INVISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
        int position = this.host.audioService.getPosition();
        this.click(R.id.play);
        assertTrue(this.host.audioService.isPlaying());
        assertTrue(this.host.audioService.getPosition() >= position);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.time_current).getVisibility());
        // clickMenuItem runs no looper time or services, so the advance after it is needed before
        // the stop can be seen.
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        this.advance(20);
        assertTrue(this.host.audioService.isStopped());
        assertEquals("No track", this.text(R.id.track_title));
        assertEquals("0:00", this.text(R.id.time_current));
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingAnotherRowWhileATrackIsPausedPlaysThatRowFromItsStart() {
        this.tapRow(0);
        this.advance(1000);
        this.click(R.id.pause);
        this.tapRow(1);
        assertEquals("Tone B", this.host.audioService.getCurrentItem().title);
        assertTrue(this.host.audioService.isPlaying());
        // Row 0 had played 1000 ms, so a position under 1000 shows row 1 started from zero rather
        // than taking over the paused position.
        assertTrue(this.host.audioService.getPosition() < 1000);
    }

    @Test
    public void aRefreshKeepsThePlayingTrackCurrent() {
        this.tapRow(2);
        shadowOf(this.activity).clickMenuItem(R.id.refresh);
        this.advance(20);
        // The refresh rebuilds the playlist, yet the current index stays at the tapped row 2, so
        // next then plays row 3.
        assertEquals(2, Audio453068_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        this.click(R.id.next);
        assertEquals("Live stream", this.host.audioService.getCurrentItem().title);
    }

    /**
     * The order of play is drawn from a seeded source, so the list order is never drawn by chance.
     */
    @Test
    public void aListThatArrivesWithShuffleOnPlaysInAShuffledOrder() throws Exception {
        this.click(R.id.indicator_shuffle);
        // RANDOM is a static of Playlist, so the seed set here is the one the reopened screen's
        // shuffle draws from.
        Field random = Playlist.class.getDeclaredField("RANDOM");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(1);
        // Reopening with shuffle already on makes the loaded list arrive shuffled, which is the
        // case under test.
        this.activity = this.host.openScreen().get();
        this.tapRow(0);
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 1; i < this.host.audioService.getPlaylist().size(); i++) {
            this.click(R.id.next);
            played.add(this.host.audioService.getPlaylist().getCurrentIndex());
        }
        // With six tracks and row 0 played first, the five later indexes must be 1 to 5, each
        // once, yet not in list order.
        assertNotEquals(Arrays.asList(1, 2, 3, 4, 5), played);
        assertEquals(new TreeSet<Integer>(Arrays.asList(1, 2, 3, 4, 5)), new TreeSet<Integer>(played));
    }

    @Test
    public void nextAndPreviousPlayTheNeighboursOrOnlyMoveTheSelection() {
        this.tapRow(1);
        this.click(R.id.next);
        assertEquals("Web One", this.host.audioService.getCurrentItem().title);
        this.click(R.id.prev);
        assertEquals("Tone B", this.host.audioService.getCurrentItem().title);
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        // With the service's playlist removed, next cannot play anything; it only moves the
        // manager's current index from Tone B's row 1 to row 2.
        this.host.audioService.setPlaylist(null);
        this.click(R.id.next);
        assertTrue(this.host.audioService.isStopped());
        assertEquals(2, Audio453068_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        this.tapRow(0);
        SeekBar seekBar = this.activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 2000 ms would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        this.advance(20);
        assertEquals(2, this.host.audioService.getPosition() / 1000);
        assertEquals("0:02", this.text(R.id.time_current));
    }

    @Test
    public void rowMenuPlaysPausesAndStopsThatRow() {
        this.rowMenu(1, "Play");
        assertEquals("Tone B", this.host.audioService.getCurrentItem().title);
        // Pause on row 0, which is not the playing row, leaves row 1 playing.
        this.rowMenu(0, "Pause");
        assertTrue(this.host.audioService.isPlaying());
        this.rowMenu(1, "Pause");
        assertTrue(this.host.audioService.isPaused());
        this.rowMenu(1, "Stop");
        assertTrue(this.host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        // Shuffle once and repeat twice; the asserts below show that two repeat taps end on
        // ALL_TRACKS.
        this.click(R.id.indicator_shuffle);
        this.click(R.id.indicator_repeat);
        this.click(R.id.indicator_repeat);
        Audio453068 again = this.host.openScreen().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.host.audioService.getRepeatMode());
        shadowOf(again).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, this.host.audioService.getRepeatMode());
    }

    @Test
    public void shareSendsWhatPlaysOrTheRow() {
        this.tapRow(0);
        shadowOf(this.activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", this.sharedText());
        this.rowMenu(2, "Share");
        assertEquals("Listening to Web One http://localhost:8765/audio/web_one.wav", this.sharedText());
    }

    @Test
    public void theEndOfATrackPlaysTheNextByRepeatMode() {
        int last = this.host.audioService.getPlaylist().size() - 1;
        this.tapRow(last);
        // TRACK_MILLIS plus 100 ms passes the end of the track; with repeat off, the end of the
        // last track stops playback.
        this.advance(Host.TRACK_MILLIS + 100);
        assertTrue(this.host.audioService.isStopped());
        shadowOf(this.activity).clickMenuItem(R.id.repeat_mode_all);
        this.tapRow(last);
        this.advance(Host.TRACK_MILLIS + 100);
        assertEquals("Tone A", this.host.audioService.getCurrentItem().title);
        shadowOf(this.activity).clickMenuItem(R.id.repeat_mode_single);
        // Under single repeat, the end of Tone A plays Tone A again rather than moving on.
        this.advance(Host.TRACK_MILLIS + 100);
        assertEquals("Tone A", this.host.audioService.getCurrentItem().title);
        assertTrue(this.host.audioService.isPlaying());
    }

    @Test
    public void stateChangesAreBroadcast() {
        final List<String> states = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("nl.exampledev.apps.broadcast.STATE_CHANGED");
        // An intent filter accepts a broadcast only if every category of the intent is in the
        // filter, so DEFAULT is added to match these broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("nl.exampledev.apps.extra.STATE"));
            }
        }, filter);
        this.tapRow(0);
        this.click(R.id.pause);
        shadowOf(this.activity).clickMenuItem(R.id.stop);
        this.advance(20);
        // Tapping a row reports Preparing before Playing, and each later action adds exactly one
        // state.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
    }

    @Test
    public void playWithALoadIntentLoadsThePlaylistFirst() {
        this.host.audioService.setPlaylist(null);
        Intent play = new Intent("nl.exampledev.apps.audio.action.PLAY", null, this.activity, AudioService.class);
        play.putExtra("nl.exampledev.apps.extra.TRACK_INDEX", 1);
        play.putExtra("nl.exampledev.apps.extra.PLAYLIST_ID", Audio453068.class.getName());
        // The PendingIntent wraps the manager's load intent for the playlist file, for the service
        // to use because it holds no playlist.
        play.putExtra("nl.exampledev.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.activity, 1,
                Audio453068_PlaylistManager.createLoadIntent(this.activity, "Audio453068_playlist.json"), 0));
        this.activity.startService(play);
        this.advance(20);
        // A second advance runs the looper and the services once more, for steps the first round
        // left queued.
        this.advance(20);
        assertEquals(Audio453068.class.getName(), this.host.audioService.getPlaylist().id);
        assertEquals("Tone B", this.host.audioService.getCurrentItem().title);
        assertTrue(this.host.audioService.isPlaying());
    }

    @Test
    public void previousAndNextStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = this.host.audioService.getPlaylist();
        playlist.setCurrentIndex(0);
        // With repeat off, moving past either end returns false and the index stays.
        assertFalse(playlist.moveToPrevious());
        playlist.setCurrentIndex(playlist.size() - 1);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(playlist.size() - 1, playlist.getCurrentIndex());
        // ONE_TRACK still moves on for a MANUAL advance, from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }
}
