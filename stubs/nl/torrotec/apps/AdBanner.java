package nl.torrotec.apps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: it shows no ad. The ad layout is emptied and hidden, so
 * the screen keeps its room for the playlist and the controls.
 */
public class AdBanner {
    public static void load(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
