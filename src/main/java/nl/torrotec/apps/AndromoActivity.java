package nl.torrotec.apps;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content layout and the title, colours the controls after
 * the toolbar once the subclass has built its views, and refreshes the ads while they are on.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an ad network is configured; "none" means no ads.
     */
    public static class AdHelper {
        public boolean isEnabled(Context context, String network) {
            return network != null && network.length() > 0 && !"none".equals(network);
        }
    }

    protected abstract void applyToolbarColors(int backgroundColor, int accentColor);

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    public void refreshAds() {
        AdBanner.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentLayout();
        this.setTitle(this.getActivityTitle());
    }

    /**
     * Runs after the subclass's onCreate, when its controls exist. -1 as the accent lets the
     * subclass derive it from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.applyToolbarColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isAdEnabled()) {
            this.refreshAds();
        }
    }

    boolean createOptionsMenu(MenuInflater menuInflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    void setupActionBar(int titleRes) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(titleRes);
        }
    }
}
