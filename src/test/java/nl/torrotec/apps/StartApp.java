/*
 * A runnable start of the app rather than a check. It opens the audio screen and prints the action
 * bar title, every playlist row, the current track and its times. It then draws the decor view
 * into a bitmap and writes it as a PNG. Native graphics mode makes the drawing produce real
 * pixels, and the qualifiers fix the screen at 360 by 640 dp at xhdpi, which is 720 by 1280 pixels
 * at a density of 2.
 */
package nl.torrotec.apps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start: opens the audio screen with the stand-in web running, prints what it
 * shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        Host.startWeb();
        Host host = new Host();
        Audio453068 activity = host.openScreen().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // Rows are read from the adapter by index from 0 but printed from 1, so the first row
        // shows as "Row 1".
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("Track: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view after the screen has opened and been laid out. A zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        try {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen: target/screen.png");
    }

    private static String text(Audio453068 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
