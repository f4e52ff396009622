package nl.torrotec.apps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in shared preferences.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "nl.torrotec.apps.PodcastPreferences";
    private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
