/*
 * Robolectric tests of the "Track info" row entry and of the lookups behind it. Asking for track
 * info first shows a progress dialog while a worker thread looks the track up. lookedUp then polls
 * until a later dialog replaces it, and that dialog's title, statistics, description and artist
 * texts are compared. Rows 1, 2 and 3 are an asset, a web file and the live stream, and each takes
 * a different lookup. The last test calls the fetch and parse helpers directly and checks that
 * every failure gives the one shared empty ShoutcastInfo.
 */
package nl.torrotec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Kept so that a test can recreate the activity, as when the screen turns.
     */
    private ActivityController<Audio453068> controller;
    private Audio453068 activity;

    @Before
    public void setUp() throws Exception {
        Host.startWeb();
        Host host = new Host();
        this.controller = host.openScreen();
        this.activity = this.controller.get();
    }

    /**
     * Asks for the row's track info and waits for the lookup, which runs on a worker thread.
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        this.askForTrackInfo(position);
        return lookedUp();
    }

    private void askForTrackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(this.activity);
        this.activity.onCreateItemContextMenu(menu, position);
        // findItem looks up by item id, so this relies on the Track info entry carrying the row's
        // position as its id. The title check fails the test if it does not.
        MenuItem item = menu.findItem(position);
        assertEquals("Track info", item.getTitle().toString());
        this.activity.onContextItemSelected(item);
    }

    private static Dialog lookedUp() throws InterruptedException {
        // Waits up to 500 tries of 10 ms, about five seconds, and idles the main looper on each
        // try so that what the worker posts gets delivered. On timeout it still returns the
        // progress dialog, and the caller's assertions then fail.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden or gone view counts as "", so a section the dialog leaves out compares equal to
        // "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aStreamShowsItsServersStatistics() throws Exception {
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        try {
            // Reading one byte waits for the response, which the server sends only after counting
            // this connection. The statistics therefore show exactly one listener from one
            // address.
            listener.read();
            Dialog dialog = this.trackInfo(3);
            assertEquals("Live stream\n\nWeb One", text(dialog, R.id.title_text));
            // The maximum of 32 is the server's fixed limit. 64 kbps means a WAV byte rate of
            // 8000, since 8000 * 8 / 1000 = 64.
            assertEquals("Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 64 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream", text(dialog, R.id.description_text));
            assertEquals("", text(dialog, R.id.artist_text));
        } finally {
            // Closing makes the server's next write fail, which ends its stream loop and lowers
            // its listener count.
            listener.close();
        }
    }

    @Test
    public void anAssetShowsWhatItsFileHolds() throws Exception {
        Dialog dialog = this.trackInfo(1);
        assertEquals("Tone B\n\nTone B", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
    }

    @Test
    public void anAssetLookupGoesOnWhenTheScreenTurnsBeforeItsPlaylistHasLoaded() throws Exception {
        this.askForTrackInfo(1);
        // Recreating before the lookup ends checks that the lookup's result reaches the new
        // activity rather than only the destroyed one.
        Audio453068 turned = this.controller.recreate().get();
        // Android shows the saved progress dialog again on the new screen; Robolectric leaves
        // that to the test.
        turned.showDialog(3);
        Dialog dialog = lookedUp();
        assertEquals("Tone B\n\nTone B", text(dialog, R.id.title_text));
    }

    @Test
    public void aWebTrackWithoutStatisticsShowsTitleAndDescription() throws Exception {
        Dialog dialog = this.trackInfo(2);
        assertEquals("Web One", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("An audio file on the web", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A web track whose address is the endless stream: the lookup reads for two seconds.
        this.activity.mPendingItem = new AudioItem("http://localhost:8765/stream", AudioItem.TrackType.URL, "Slow", "");
        // Setting the pending item and showing dialog 3 stands in for the menu choice, so the
        // lookup runs for this unlisted address.
        this.activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.idle();
        // Waits past the two-second read. If a result dialog had been shown, it would now be the
        // latest one, and the next check would fail.
        Thread.sleep(2500);
        Host.idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void lookupsThatFailGiveNoStatistics() throws Exception {
        // Nothing listens on port 1, so the connection fails. The second address gives no
        // statistics page.
        assertSame(ShoutcastInfo.empty(), MetadataTask.fetchInfo("http://localhost:1/7.html"));
        assertSame(ShoutcastInfo.empty(), MetadataTask.fetchInfo("http://localhost:8765/audio/page.html"));
        // The third field is not a number, so the whole page is rejected rather than read in part.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("<body>1,1,x,4,5,6,Song</body>"));
        // The second field is the stream status, here 0. Everything after the sixth comma is the
        // song title, so its own comma stays part of it.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>2,0,3,4,5,128,A, B</body></html>");
        assertEquals(0, info.streamStatus);
        assertEquals("A, B", info.getSongTitle());
        // A stream that does not begin as a WAVE file gives the empty info instead of an
        // exception.
        assertSame(ShoutcastInfo.empty(), AssetTrackInfoTask.readWave(new DataInputStream(new ByteArrayInputStream("ID3 not a wave".getBytes("UTF-8")))));
    }
}
