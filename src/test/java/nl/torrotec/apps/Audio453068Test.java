/*
 * Starts the local web server and a fresh Host before the test. The test then checks the audio
 * screen's first state: the title, at least five list rows, and the idle player's track label and
 * time label.
 */
package nl.torrotec.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio453068Test {
    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.startWeb();
        this.host = new Host();
    }

    @Test
    public void opensTheAudioScreen() {
        Audio453068 activity = this.host.openScreen().get();
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The check is a minimum rather than an exact count, so adding more rows does not break
        // it.
        assertTrue(recycler.getAdapter().getItemCount() >= 5);
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // "0:00" is what TimeFormat.format returns for 0 ms: no hours, so the m:ss form is used.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
    }
}
