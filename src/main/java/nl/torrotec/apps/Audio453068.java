package nl.torrotec.apps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio453068
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ClassNamesSource, AudioListAdapter.ItemClickListener {
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: this one shows the collected
     * track fields, the next one is the progress dialog that stays up while a lookup runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Playlist file name given to the PlaylistManager for load, save and expand, and to
     * createLoadIntent in the download-and-play path.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio453068_playlist.json";
    /**
     * The cache service switches to this file right after merging the entries it loads from
     * "audio_cache.dat".
     */
    private static final String CACHE_FILE_NAME = "Audio453068_cache.dat";
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen asks the same helper in isAdEnabled.
     */
    private static AndromoActivity.AdHelper sAdHelper = new AndromoActivity.AdHelper();
    /**
     * Background color last applied to the controls bar; only set when applyToolbarColors gets a
     * value other than -1.
     */
    private int mControlsColor;
    /**
     * Text last given to setTrackTitle. Saved as "StatusText", and compared with the no_track
     * string to decide whether the title may be overwritten.
     */
    private String mStatusText;
    /**
     * Null until mPlayerConnection connects and again after onDestroy; almost every control checks
     * it before sending a command.
     */
    private AudioService mPlayerService;
    private AudioServiceReceiver mAudioReceiver;
    /**
     * True from the cache connection's callback until onStop or a disconnect; onStart binds again
     * only when false.
     */
    private boolean mCacheBound;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Started anew on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its children and onSaveInstanceState reads
     * its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll offset of the track info text; 0 opens a new dialog at the top, a saved
     * value is restored after recreation.
     */
    int mTrackInfoScrollY;
    /**
     * The track info fields below are copied into the dialog by onPrepareDialog, where an empty or
     * null value hides that section.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info lookup is running. Saved as the "GettingTrackInfo" parcelable so a recreated
     * screen reopens the progress dialog and starts the lookup again.
     */
    AudioItem mPendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask mPendingTask;
    /**
     * URL of the last live stream whose lookup returned no Shoutcast info; the same URL then skips
     * the network task. Volatile so a write from a task callback is seen by other threads.
     */
    volatile String mLastBadHtml;
    /**
     * True when the track arrays must be expanded through the PlaylistManager; loading, saving in
     * onStop and reloading in onRestart all depend on it.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true and no auto-play index is pending, the next service connection or
     * refreshPlaylistView plays track 0, then clears it.
     */
    private boolean mNeedsReload;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh action item; null before the options menu exists or when the refresh item was
     * removed.
     */
    private MenuItem mRefreshMenuItem;
    /**
     * Means the refresh spinner should start as soon as the menu item exists; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean mRefreshing;
    /**
     * Whether the refresh action stays in the options menu; saved as "NeedRefreshAction".
     */
    private boolean mNeedRefresh;
    /**
     * True while the track info dialog is meant to be on screen; both ways of closing it set it
     * back to false.
     */
    boolean mShowingTrackInfo;
    /**
     * The list shown by the adapter. It can be a different object from the service's list, so
     * isSameAs is used to tell whether the service plays it.
     */
    private Playlist mPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi mPendingCallback;
    private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
    private TextView mTimeTotalView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Starts at -1 and is replaced in onCreate by AppUtils.getAppLabelId; the value is passed to
     * AppUtils.getAppLabel for the share fallback text.
     */
    int mThemeColor = -1;
    /**
     * Sound request parked while permission dialogs are open: the type is the context menu group
     * (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request code. -1 means
     * nothing is parked.
     */
    private int mPendingType = -1;
    private int mPendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Made once in showToast and reused; each call replaces its text and shows it again.
     */
    private Toast mToast = null;
    /**
     * Replaced by applyThemeColors during onCreate; the accent tints the transport buttons, title
     * and times.
     */
    private int mAccentColor = -536870913;
    /**
     * Tint for shuffle and repeat when their mode is off; derived from the accent in
     * applyThemeColors.
     */
    private int mInactiveColor = -536870913;
    /**
     * True once the player connection delivered the service.
     */
    private boolean mServiceBound = false;
    /**
     * True from bindService until onStop; together with mServiceBound it keeps onStart and
     * playTrackAt from binding a second time.
     */
    private boolean mBindRequested = false;
    /**
     * These flags gate the context menu entries and the actions that handle them; all start as
     * true.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareInMenu = true;
    /**
     * Phase of the blinking time label; flipped on each tick of mBlinkTask.
     */
    private boolean mBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables update views and dialogs
     * there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int mDisplayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; played once when both list
     * and service are ready, then reset to -1.
     */
    private int mAutoPlayIndex = -1;
    /**
     * Handles the player service binding: adopts or hands over the playlist, runs any pending
     * auto-play and refreshes the controls.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes through the binder's serviceRef; the null checks further down
            // cover a get() that returns null.
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            Audio453068.this.mPlayerService = (AudioService)serviceBinder.serviceRef.get();
            Audio453068.this.mServiceBound = true;
            Audio453068.this.updatePlayerUi();
            // A service already paused on this list shows the blinking time as soon as the screen
            // connects.
            if (Audio453068.this.mPlayerService != null && Audio453068.this.isPlayingPlaylist() && Audio453068.this.mPlayerService.getState() == AudioService.PlaybackState.Paused) {
                Audio453068.this.startBlinking();
            }
            // Both a list and a service are needed before the two lists can be matched up.
            if (Audio453068.this.mPlaylist != null && Audio453068.this.mPlayerService != null) {
                Playlist playlist = Audio453068.this.mPlayerService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // The service already holds an equal list, so its instance replaces ours; both
                    // then share one object with the service's current index and state.
                    if (Audio453068.this.mPlaylist.isSameAs(playlist)) {
                        Audio453068.this.mPlaylist = playlist;
                        // Every command path in this screen sets playerType to 0 and turns
                        // auto-resume off before playing.
                        Audio453068.this.mPlayerService.playerType = 0;
                        Audio453068.this.mPlayerService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio453068.this.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets ours.
                    Audio453068.this.mPlayerService.setPlaylist(Audio453068.this.mPlaylist);
                    Audio453068.this.mPlayerService.playerType = 0;
                    Audio453068.this.mPlayerService.setAutoResume(false);
                }
                // A pending auto-play index wins over a reload; both flags are cleared so
                // refreshPlaylistView does not start playback a second time.
                if (Audio453068.this.mAutoPlayIndex >= 0) {
                    Audio453068.this.playTrackAt(Audio453068.this.mAutoPlayIndex);
                    Audio453068.this.mAutoPlayIndex = -1;
                    Audio453068.this.mNeedsReload = false;
                } else if (Audio453068.this.mNeedsReload) {
                    Audio453068.this.playTrackAt(0);
                    Audio453068.this.mNeedsReload = false;
                }
            }
            // Runs even without a list so the shuffle and repeat icons show the stored modes.
            Audio453068.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio453068.this.mServiceBound = false;
        }
    };
    /**
     * Handles the cache service binding and starts a sync of cache entries against storage.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            Audio453068.this.mCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            Audio453068.this.mCacheBound = true;
            // Order matters: entries from the older shared file are merged first, then the service
            // switches to this screen's own file, and only then does the sync task read it.
            Audio453068.this.mCacheService.loadForMerge("audio_cache.dat");
            Audio453068.this.mCacheService.switchFile(Audio453068.CACHE_FILE_NAME);
            // A new task is made on each connection because an AsyncTask can be executed only
            // once.
            Audio453068.this.mCacheSyncTask = new CacheSyncTask();
            Audio453068.this.mCacheSyncTask.activity = Audio453068.this;
            Audio453068.this.mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio453068.this.mCacheBound = false;
            // The pending callback belongs to the lost connection, so it is dropped with it.
            Audio453068.this.mPendingCallback = null;
        }
    };
    // Toggles the current time label to make it blink while paused
    private BlinkTask mBlinkTask = new BlinkTask(new Runnable(){

        @Override
        public final void run() {
            if (Audio453068.this.mTimeCurrentView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
                Audio453068.this.mTimeCurrentView.setVisibility(Audio453068.this.mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio453068.this.mBlinkVisible = !Audio453068.this.mBlinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label once a second; it posts itself again only while the
     * service is playing, so a pause or stop ends the loop. updatePlayerUi starts it.
     */
    private Runnable mProgressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio453068.this.mPlayerService == null) {
                return;
            }
            SeekBar seekBar = Audio453068.this.mSeekBar;
            if (seekBar == null) {
                return;
            }
            // -1 means the service has no position yet, and the label then shows "0:00".
            int position = Audio453068.this.mPlayerService.getPosition();
            if (position != -1) {
                Audio453068.this.mSeekBar.setProgress(position);
                Audio453068.this.setCurrentTimeText(TimeFormat.format(position));
            } else {
                Audio453068.this.mSeekBar.setProgress(position);
                Audio453068.this.setCurrentTimeText("0:00");
            }
            if (Audio453068.this.mPlayerService.isPlaying()) {
                Audio453068.this.mSeekBar.postDelayed(Audio453068.this.mProgressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a web URL item adds a space and its URI. Without a title the URI
     * alone is used, with neither the text is empty; the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present; present parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                // Web URL items get the link after the title so the shared text carries it.
                text = audioItem.isWebUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The string resource formats the text into its "listening to" sentence.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis
     * through; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("nl.exampledev.apps.Audio453068.PlaylistManager.action.LOAD", null, this, Audio453068_PlaylistManager.class);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener, so it must tell them apart by the which argument; the back
     * key goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Fills the track info fields from the item and the optional Shoutcast statistics
    private void prepareTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String details;
        // ShoutcastInfo.empty() is compared by identity as a marker for no data and treated like
        // null.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title from the stream goes under the item title, separated by a blank line;
            // without one the item title stands alone.
            this.mTrackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate.
            details = new StringBuilder()
                    .append(this.getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
                    .toString();
        } else {
            this.mTrackInfoTitle = audioItem.title;
            details = "";
        }
        this.mTrackInfoShoutcast = details;
        // Artist, album and year are cleared on both paths, so those sections stay hidden in the
        // dialog for these lookups.
        this.mTrackInfoArtist = "";
        this.mTrackInfoAlbum = "";
        this.mTrackInfoYear = "";
        this.mTrackInfoDescription = audioItem.description;
    }

    /**
     * Called from lookup callbacks; posting to mHandler moves the dialog work to the main thread.
     * Clearing the pending task and item first stops a cancel or a saved state from starting the
     * lookup again.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.mPendingTask = null;
        this.mPendingItem = null;
        if (this.mHandler != null) {
            this.mHandler.post(new Runnable(){

                @Override
                public final void run() {
                    // Removing the progress dialog lets the next lookup create a fresh one.
                    Audio453068.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio453068.this.prepareTrackInfo(audioItem, shoutcastInfo);
                    Audio453068.this.mTrackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog only fills the view while this
                    // flag is true.
                    Audio453068.this.mShowingTrackInfo = true;
                    Audio453068.this.showDialog(DIALOG_TRACK_INFO);
                    Audio453068.this.isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Empties the track-info fields before a lookup's result fills them.
     */
    void clearTrackInfo() {
        this.mTrackInfoTitle = "";
        this.mTrackInfoArtist = "";
        this.mTrackInfoAlbum = "";
        this.mTrackInfoYear = "";
        this.mTrackInfoShoutcast = "";
        this.mTrackInfoDescription = "";
    }

    /**
     * A new track-info dialog opens at the top.
     */
    void prepareTrackInfo() {
        this.mTrackInfoScrollY = 0;
    }

    /**
     * Shows the fields again in a track-info dialog that is already open.
     */
    void refreshTrackInfo() {
        // Without this check a closed dialog would be reopened.
        if (this.mShowingTrackInfo) {
            this.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and tints it with the accent; any other value gets the icon and inactive tint and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.mInactiveColor;
                    break;
                case SHUFFLE:
                    color = this.mAccentColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our list and to the service's list, stores it under "PLAYLIST_MODE" in
     * the audio preferences that getShuffleMode reads, and shows message when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.mPlaylist != null) {
            this.mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the list right away.
                this.mPlaylist.shuffle();
            }
        }
        Playlist playlist = this.mPlayerService != null ? this.mPlayerService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it is a different object from ours, so one
            // shared list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.mPlaylist != null ? !playlist.isIdentical(this.mPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF uses the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * accent, ALL_TRACKS the repeat icon with the accent; any other value falls back to the
     * inactive icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.mInactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.mAccentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.mAccentColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through setRepeatMode, our list through its field; the mode is then
     * stored under "REPEAT_MODE". A null message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.mPlayerService != null) {
            this.mPlayerService.setRepeatMode(repeatMode);
        }
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pause shows only while playing and while the service plays this list. The hidden button uses
     * GONE, so the other one takes its place.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service shows pause only when its list is ours; for any other list play stays
        // visible.
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            if (showPause) {
                this.mPlayButton.setVisibility(View.GONE);
            } else {
                this.mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            if (showPause) {
                this.mPauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL and for the URL whose last lookup gave no info.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.mLastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service returns.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.mCacheService != null && fileName != null && fileName.length() > 0 && new File(this.mCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Parks the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog
     * comes first or the permission is requested at once with the type as request code;
     * onRequestPermissionsResult then maps that code back to a sound type. With it, the sound is
     * applied now and the parked request cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        this.mPendingType = type;
        this.mPendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any answer other than positive drops the parked request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type is the request code, so the result callback
                                // knows which sound to set.
                                ActivityCompat.requestPermissions(Audio453068.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio453068.this.mPendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio453068.this.mPendingType = -1;
                                Audio453068.this.mPendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio453068.this.mPendingType = -1;
                        Audio453068.this.mPendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system permission prompt is shown directly.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Context menu groups 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
        // types.
        switch (type) {
            case 1:
                this.applySoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.applySoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.applySoundFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on the granted path; the other paths clear it once their dialog or result
        // has been handled.
        this.mPendingType = -1;
        this.mPendingItemIndex = -1;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.mToast == null) {
                this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.mToast != null) {
                this.mToast.setText(message);
                this.mToast.show();
            }
        }
    }

    // Hands the given playlist to the player service, keeping the current track when the service plays an equal list
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a playlist nothing happens; a service with no list simply receives
        // the new one.
        if (this.mPlayerService != null && playlist != null) {
            Playlist servicePlaylist = this.mPlayerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The index is carried over only when the service's list is equal to the new one
                // but not to ours; a service list equal to neither keeps the service untouched.
                if (!servicePlaylist.isSameAs(this.mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item, then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.mPlayerService.getCurrentItem())) {
                        AudioItem currentItem = this.mPlayerService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                playlist.playerState = this.mPlayerService.getState();
            }
            this.mPlayerService.setPlaylist(playlist);
            this.mPlayerService.playerType = 0;
        }
    }

    /**
     * Parks the request and asks before opening the system screen for the write settings
     * permission; that screen returns to onActivityResult with code 50, which retries the parked
     * request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.mPendingType = type;
        this.mPendingItemIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" URI opens this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:" + Audio453068.this.getPackageName()));
                        Audio453068.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio453068.this.mPendingType = -1;
                        Audio453068.this.mPendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio453068.this.mPendingType = -1;
                Audio453068.this.mPendingItemIndex = -1;
            }
        });
    }

    /**
     * The view is looked up once and kept; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (this.mTimeTotalView == null) {
            this.mTimeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.mTimeTotalView != null) {
            this.mTimeTotalView.setText(text);
        }
    }

    /**
     * A color of -1 derives the accent from the text color of the toolbar theme; if that theme
     * attribute is absent the accent keeps its previous value. The inactive color is derived from
     * the accent through the same theme, or equals the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.mAccentColor = color;
            }
        } else {
            this.mAccentColor = color;
        }
        // Starts equal to the accent so it has a value even without the toolbar theme.
        this.mInactiveColor = this.mAccentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.mInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), this.mAccentColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.mAccentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.mAccentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode icons start with the inactive tint; updateModeIndicators later gives the
        // active mode the accent.
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.mInactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.mAccentColor);
        }
    }

    /**
     * position is the playlist position and soundType the sound type (1, 2 or 4). The checks run
     * in this order: storage mounted, playlist present, valid item, not a live stream, and for
     * ringtones a phone radio. The first failure shows a toast and stops.
     */
    private void applySoundFromTrack(int position, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.mPlaylist != null) {
                // An index out of range gives null and the item error toast.
                AudioItem audioItem = this.mPlaylist.isValidIndex(position) ? this.mPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs a phone radio; notification and alarm sounds are
                    // still allowed on other devices.
                    if (!this.isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work and reports back with RINGTONE_SET or ERROR
                    // broadcasts, which SetRingtoneReceiver receives.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("nl.exampledev.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("nl.exampledev.apps.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
                    intent.putExtra("nl.exampledev.apps.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.mTimeCurrentView == null) {
            this.mTimeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.mTimeCurrentView != null) {
            this.mTimeCurrentView.setText(text);
        }
    }

    /**
     * Moves our list's cursor even when nothing can be played. Playback starts only when the
     * adapter has a row at index and the service is bound; the list goes to the service and a play
     * command with TRACK_INDEX follows.
     */
    private void playTrackAt(int index) {
        if (this.mPlaylist != null) {
            this.mPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.mRecyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.mPlayerService != null) {
            this.mPlayerService.setPlaylist(this.mPlaylist);
            this.mPlayerService.playerType = 0;
            this.mPlayerService.setAutoResume(false);
            Intent intent = new Intent(this.mPlayerService.getPlayAction(), null, this, this.mPlayerService.getClass());
            intent.putExtra("nl.exampledev.apps.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlayerUi look it up again and rewrite the
            // title for the new track.
            this.mTrackTitleView = null;
            // Not yet bound: bind with the same intent and let the connection callback refresh the
            // controls.
            if (!this.mServiceBound) {
                this.mBindRequested = true;
                this.bindService(intent, this.mPlayerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Records the text even when the view is missing, so it can be saved and compared later.
     */
    private void setTrackTitle(String title) {
        this.mStatusText = title;
        if (this.mTrackTitleView == null) {
            this.mTrackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.mTrackTitleView != null) {
            this.mTrackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; every call in this class passes ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return this.getString(nameRes);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a fresh playlist carrying folder, source, stored modes and this class's
     * name as id, then asks it to expand the tracks from the resource arrays and save the result;
     * the refresh spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("nl.exampledev.apps.Audio453068.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio453068_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio453068/playlist_853196_266178_453068";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        // The empty playlist is set through the manager's static setter before startService is
        // called.
        Audio453068_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453068_track_files);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453068_track_titles);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453068_track_descriptions);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453068_track_types);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in mPlaylist; restores the scroll position
     * saved by savePlaylistState, then settles a pending auto-play or reload.
     */
    private void refreshPlaylistView() {
        if (this.mRecyclerView == null) {
            return;
        }
        if (this.mRecyclerView.getAdapter() == null) {
            this.mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, this.mPlaylist, R.layout.audio_list_row_audio453068));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.mPlaylist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // "listIndex" is read from this activity's own preferences, where savePlaylistState
            // wrote it.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.mLayoutManager != null) {
                this.mLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.mPlaylist != null && this.mPlayerService != null) {
            if (this.mAutoPlayIndex >= 0) {
                boolean same = this.mPlaylist.isSameAs(this.mPlayerService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list; a service
                // playing anything, or paused on this list, is left alone.
                if (this.mPlayerService.isStopped() || this.mPlayerService.isPaused() && !same) {
                    this.playTrackAt(this.mAutoPlayIndex);
                }
                // The index is used up even when nothing was played.
                this.mAutoPlayIndex = -1;
            } else {
                if (!this.mNeedsReload) {
                    return;
                }
                boolean same = this.mPlaylist.isSameAs(this.mPlayerService.getPlaylist());
                if (this.mPlayerService.isStopped() || this.mPlayerService.isPaused() && !same) {
                    this.playTrackAt(0);
                }
            }
            // Reached after an auto-play attempt or a reload attempt, so neither runs twice.
            this.mNeedsReload = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is tied to this activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("nl.exampledev.apps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name and turns it back into the enum, OFF when unset; the fallbacks to the
     * list or the service are used only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.mPlaylist != null) {
                return this.mPlaylist.repeatMode;
            }
            if (this.mPlayerService != null) {
                return this.mPlayerService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under "PLAYLIST_MODE", with SEQUENTIAL when unset.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.mPlaylist != null) {
                return this.mPlaylist.shuffleMode;
            }
            if (this.mPlayerService != null) {
                return this.mPlayerService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 for none becoming 0, plus the list's player
     * state and current index in this activity's preferences.
     */
    private void savePlaylistState() {
        if (this.mLayoutManager != null) {
            int listIndex = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.mPlaylist != null) {
                        editor.putString("playerState", this.mPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the bar to 0 and the label to "0:00".
     */
    private void resetProgress() {
        if (this.mSeekBar == null) {
            this.mSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.mSeekBar != null) {
            this.mSeekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.mBlinkTask != null) {
            this.mBlinkTask.start();
        }
    }

    /**
     * Most controls use this to decide whether the service is playing this screen's list; false
     * when either side is missing.
     */
    private boolean isPlayingPlaylist() {
        return this.mPlayerService != null && this.mPlaylist != null && this.mPlaylist.isSameAs(this.mPlayerService.getPlaylist());
    }

    /**
     * Before API 23 the write settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * getPhoneType() returns PHONE_TYPE_NONE on devices without a phone radio. A null manager
     * counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item available the spinner is set as its action view; otherwise the flag asks
     * onCreateOptionsMenu to start it later.
     */
    private void startRefreshAnimation() {
        if (this.mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(this.mRefreshMenuItem, R.layout.refresh_progress);
            this.mRefreshing = false;
        } else {
            this.mRefreshing = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon.
     */
    private void stopRefreshAnimation() {
        if (this.mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(this.mRefreshMenuItem, (View) null);
        }
        this.mRefreshing = false;
    }

    /**
     * Tints both mode icons from the stored modes.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Looks the seek bar up again on each call. When the service plays this list the bar is
     * enabled and, once the track is prepared, gets duration, position, times and title and starts
     * the per-second updater; otherwise every control returns to its idle "no track" state.
     */
    private void updatePlayerUi() {
        this.mSeekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.mSeekBar != null) {
            if (this.mPlayerService != null && this.isPlayingPlaylist()) {
                this.mSeekBar.setEnabled(true);
                if (this.mPlayerService.isPrepared()) {
                    this.mSeekBar.setMax(this.mPlayerService.getDuration());
                    // The title is rewritten only when the view was not fetched yet, no text was
                    // set, or it still shows the placeholder, so a broadcast text or error message
                    // stays.
                    if (this.mTrackTitleView == null || this.mStatusText == null || this.mStatusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.mPlayerService.getNowPlayingText());
                    }
                    int position = this.mPlayerService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.mSeekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.mSeekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.mPlayerService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.mPlayerService.isPlaying()) {
                        // Starts the one-second updater loop while playing.
                        this.mSeekBar.postDelayed(this.mProgressUpdater, 1000L);
                    }
                } else {
                    this.mSeekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call.
                this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // the label follows the drag either way.
                        if (fromUser && Audio453068.this.mPlayerService != null) {
                            if (Audio453068.this.isPlayingPlaylist()) {
                                Audio453068.this.mPlayerService.seekTo(progress);
                            }
                            Audio453068.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.mPlayerService.isPlaying());
                return;
            }
            this.mSeekBar.setEnabled(false);
            this.mSeekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // Redraws rows so none is still marked as playing.
            RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gives the manager mPlaylist through its static setter, then asks it to save to the playlist
     * file; it answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("nl.exampledev.apps.Audio453068.PlaylistManager.action.SAVE", null, this, Audio453068_PlaylistManager.class);
        intent.putExtra("nl.exampledev.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio453068_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
        this.startService(intent);
    }

    /**
     * The label is left visible, so a stop during the hidden phase does not keep it hidden.
     */
    private void stopBlinking() {
        if (this.mBlinkTask != null && this.mTimeCurrentView != null) {
            this.mBlinkTask.stop();
            this.mTimeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls background unchanged. accentColor is passed on,
     * where -1 means derive the accent from the theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.mControlsColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.mControlsColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    /**
     * Each entry's group id is its action and its item id is the row position;
     * onContextItemSelected reads both. Groups: 6 track info, 1 to 3 sounds, 4 share, 11 to 13
     * download actions, 14 play, 16 pause, 17 stop, 18 rewind, 19 delete download.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.mPlaylist != null && this.mPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.mPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // applySoundFromTrack.
            if (this.mRingtoneEnabled && this.isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.mNotificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.mAlarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.mShareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download entries appear only for downloadable items that are not live streams.
            boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
            if (downloadable) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            if (downloadable) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public final String[] getActivityClassNames() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio453068_activity_title);
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio453068.getEventName();
        this.getString(R.string.Audio453068_activity_title);
    }

    @Override
    protected final boolean isAdEnabled() {
        // Asks the shared static helper with the key "none".
        return sAdHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 comes back from the write settings screen. The permission is read again instead of
     * relying on resultCode; granted retries the parked request, refused drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both parts of the parked request must be set for a retry.
                if (this.mPendingType != -1 && this.mPendingItemIndex != -1) {
                    this.setSoundWithPermission(this.mPendingType, this.mPendingItemIndex);
                }
            } else {
                this.mPendingType = -1;
                this.mPendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands our list to the service and starts it at our current index, or 0 without
            // a list; nothing happens before the service is bound.
            if (this.mPlayerService != null) {
                this.mPlayerService.setPlaylist(this.mPlaylist);
                this.mPlayerService.playerType = 0;
                Intent intent = new Intent(this.mPlayerService.getPlayAction(), null, this, this.mPlayerService.getClass());
                intent.putExtra("nl.exampledev.apps.extra.TRACK_INDEX", this.mPlaylist != null ? this.mPlaylist.getCurrentIndex() : 0);
                intent.putExtra("nl.exampledev.apps.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio453068.getEventName();
                this.getString(R.string.Audio453068_activity_title);
            }
        } else if (id == R.id.pause) {
            if (this.mPlayerService != null) {
                this.startService(new Intent(this.mPlayerService.getPauseAction(), null, this, this.mPlayerService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.mPlayerService != null) {
                this.startService(new Intent(this.mPlayerService.getStopAction(), null, this, this.mPlayerService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous track; otherwise only our
            // list's cursor moves and the rows redraw, and nothing starts playing.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.mPlayerService.getPreviousAction(), null, this, this.mPlayerService.getClass()));
                return;
            }
            if (this.mPlaylist != null) {
                this.mPlaylist.moveToPrevious();
                RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous: the service moves when it plays this list, otherwise only
            // the cursor moves.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.mPlayerService.getNextAction(), null, this, this.mPlayerService.getClass()));
                return;
            }
            if (this.mPlaylist != null) {
                this.mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and shows a toast for the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu; -1 belongs to other
        // menus and goes to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuItemGroup = menuItem.getGroupId();
        // Group 6, track info, is handled after the switch. Items whose checks fail break out and
        // still return true, so they count as handled.
        if (menuItemGroup != 6) {
            switch (menuItemGroup) {
                case 1:
                    if (this.mRingtoneEnabled) {
                        // The write settings permission comes first because it may need the system
                        // settings screen; setSoundWithPermission then checks storage access.
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    break;
                case 2:
                    if (this.mNotificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if (this.mAlarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;
                case 4:
                    if (this.mShareEnabled) {
                        Intent intent = null;
                        if (this.mPlaylist != null) {
                            AudioItem audioItem = this.mPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                // With no text, the app label fills the listening_to string.
                                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppLabel(this, this.mThemeColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    if (this.mPlaylist != null) {
                        AudioItem audioItem = this.mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds a play command for this track that the cache service fires
                            // once the download ends. It carries index, player type, playlist id,
                            // the manager's action prefix, title, and a pending load intent for
                            // the playlist file.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.mPlaylist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("nl.exampledev.apps.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("nl.exampledev.apps.extra.TRACK_INDEX", position);
                            playIntent.putExtra("nl.exampledev.apps.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("nl.exampledev.apps.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("nl.exampledev.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio453068_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("nl.exampledev.apps.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio453068_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // one does not replace another that differs only in extras.
                            playIntent.putExtra("nl.exampledev.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the same URI, autoplay flag
                            // and pending play command.
                            if (this.mCacheService != null) {
                                this.mCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("nl.exampledev.apps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("nl.exampledev.apps.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("nl.exampledev.apps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("nl.exampledev.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio453068.getEventName();
                            this.getString(R.string.Audio453068_activity_title);
                        }
                    }
                    break;
                // Plain download without autoplay, by direct call or by starting the cache
                // service.
                case 12:
                    if (this.mPlaylist != null) {
                        AudioItem audioItem = this.mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.mCacheService != null) {
                                this.mCacheService.downloadWithDefaults(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("nl.exampledev.apps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("nl.exampledev.apps.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("nl.exampledev.apps.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; otherwise the selection is just
                    // consumed.
                    if (this.mPlaylist != null && this.mCacheService != null) {
                        AudioItem audioItem = this.mPlaylist.getItem(position);
                        if (audioItem != null) {
                            this.mCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Group 15 plays the row too, like 14.
                case 14:
                case 15:
                    this.playTrackAt(position);
                    Audio453068.getEventName();
                    this.getString(R.string.Audio453068_activity_title);
                    return true;
                case 16:
                    // Pause and stop act only on the current row of a list the service is playing.
                    if (this.mPlayerService != null && this.mPlaylist != null && this.mPlaylist.isSameAs(this.mPlayerService.getPlaylist()) && this.mPlaylist.isCurrent(position)) {
                        this.mPlayerService.playerType = 0;
                        this.mPlayerService.setAutoResume(false);
                        this.startService(new Intent(this.mPlayerService.getPauseAction(), null, this, this.mPlayerService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (this.mPlayerService != null && this.mPlaylist != null && this.mPlaylist.isSameAs(this.mPlayerService.getPlaylist()) && this.mPlaylist.isCurrent(position)) {
                        this.mPlayerService.playerType = 0;
                        this.mPlayerService.setAutoResume(false);
                        this.startService(new Intent(this.mPlayerService.getStopAction(), null, this, this.mPlayerService.getClass()));
                        return true;
                    }
                    break;
                // Rewinding the current row seeks the service to 0; for the current row and any
                // other one the cache entry's size is set to 0 through setItemSize. The rows
                // redraw only when something changed.
                case 18:
                    if (this.mPlayerService != null && this.mPlaylist != null) {
                        boolean changed = false;
                        if (this.mPlaylist.isSameAs(this.mPlayerService.getPlaylist()) && this.mPlaylist.isCurrent(position)) {
                            this.mPlayerService.playerType = 0;
                            this.mPlayerService.setAutoResume(false);
                            this.mPlayerService.seekTo(0);
                            if (this.mCacheService != null) {
                                this.mCacheService.setItemSize(this.mPlaylist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (this.mCacheService != null) {
                            this.mCacheService.setItemSize(this.mPlaylist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached download by direct call, or by starting the cache service
                    // with a DELETE intent.
                    if (this.mPlaylist != null) {
                        AudioItem audioItem = this.mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (this.mCacheService != null) {
                                this.mCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("nl.exampledev.apps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("nl.exampledev.apps.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else if (this.mPlaylist != null) {
            AudioItem audioItem = this.mPlaylist.getItem(position);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                this.mPendingItem = audioItem;
                this.showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setupActionBar(R.string.Audio453068_activity_title);
        // The controls bar is a ViewStub inflated here; it is hidden if inflation gives no view.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Controls are wired here, after the stub has inflated them.
        if (this.mPlayButton == null) {
            this.mPlayButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.mPlayButton != null) {
            this.mPlayButton.setOnClickListener(this);
        }
        if (this.mPauseButton == null) {
            this.mPauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.mPauseButton != null) {
            this.mPauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is required: its setup is not guarded by a null check.
        this.mRecyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        // Filled only once, so a later call keeps the first value.
        if (this.mThemeColor == -1) {
            this.mThemeColor = AppUtils.getAppLabelId(this);
        }
        boolean restoringTrackInfo;
        // Whether a track info dialog was showing, or its lookup still pending, before recreation.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.mShowingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            this.mLastBadHtml = bundle.getString("LastBad7Html");
            this.mPendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.mPendingItem != null) {
                restoringTrackInfo = true;
            }
            this.mTrackInfoTitle = bundle.getString("TrackInfoTitle");
            this.mTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.mTrackInfoArtist = bundle.getString("TrackInfoArtist");
            this.mTrackInfoYear = bundle.getString("TrackInfoYear");
            this.mTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.mTrackInfoDescription = bundle.getString("TrackInfoDescription");
            this.mTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects.
            this.mStatusText = bundle.getString("StatusText");
            if (this.mStatusText != null) {
                this.setTrackTitle(this.mStatusText);
            }
            this.mRefreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.mNeedRefresh = bundle.getBoolean("NeedRefreshAction");
            this.mPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of -1 or absent means no auto-play.
            this.mAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.mNeedsReload = false;
        // If the manager is not already loading: expandable track sets are loaded from the saved
        // file, others are built straight from the resource arrays and shown.
        if (!Audio453068_PlaylistManager.isLoading(this)) {
            this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio453068_track_types, R.array.Audio453068_track_files);
            if (this.mPlaylistExpandable) {
                this.mNeedRefresh = true;
                // 86400000 ms is 24 hours; a restored track info dialog passes 0 instead.
                this.loadPlaylist(!this.mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio453068/playlist_853196_266178_453068";
                // addTracks pairs the four arrays by index into playlist items.
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio453068_track_files, R.array.Audio453068_track_titles, R.array.Audio453068_track_descriptions, R.array.Audio453068_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.id = this.getClass().getName();
                this.mPlaylist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will deliver the list. On a fresh start
            // the flags are computed here, and the spinner shows if the manager is expanding.
            if (bundle == null) {
                this.mNeedRefresh = this.mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio453068_track_types, R.array.Audio453068_track_files);
            }
            if (Audio453068_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name, used to read the display rotation.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.mDisplayRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }

    /**
     * Creates each dialog once per id until removeDialog; onPrepareDialog fills it before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                this.mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and back clear the flag, so refreshTrackInfo and a recreated
                        // screen do not reopen the dialog.
                        Audio453068.this.mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio453068.this.mShowingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup and drops the progress dialog so the next
                        // request builds a new one.
                        if (Audio453068.this.mPendingTask != null) {
                            Audio453068.this.mPendingTask.cancel(true);
                            Audio453068.this.mPendingTask = null;
                            Audio453068.this.mPendingItem = null;
                            Audio453068.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays as an always-visible icon when enabled in the menu; refresh stays only while
     * mNeedRefresh is set, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.mShareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.mNeedRefresh) {
            this.mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (this.mRefreshing) {
                this.startRefreshAnimation();
            }
        } else {
            this.mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class builds the rest of the menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The running lookup is cancelled so its callback does not post dialogs for this screen.
     */
    @Override
    protected void onDestroy() {
        if (this.mPendingTask != null) {
            this.mPendingTask.cancel(true);
            this.mPendingTask = null;
        }
        this.mPendingItem = null;
        this.mPlayerService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here go to super; the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first, because expanding replaces the list and
            // refreshPlaylistView scrolls back to it.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                Audio453068.getEventName();
                this.getString(R.string.Audio453068_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.mPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // When the service has a prepared track its now-playing text is shared, unless it is
            // the placeholder, plus a web item's URI; otherwise our current item's text is built.
            // An empty result falls back to the app label.
            case R.id.share: {
                String text = "";
                if (this.mPlayerService != null && this.mPlayerService.isPrepared()) {
                    String nowPlaying = this.mPlayerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.mPlayerService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.mPlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppLabel(this, this.mThemeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent whatever list the service is playing.
            case R.id.stop:
                if (this.mPlayerService != null) {
                    this.startService(new Intent(this.mPlayerService.getStopAction(), null, this, this.mPlayerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.mRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Artist, album, year, statistics and description each hide heading, line and text
        // together (GONE) when the value is empty.
        if (id == DIALOG_TRACK_INFO) {
            // Filled only while the dialog is meant to show and its view exists.
            if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
                TextView titleView = (TextView)this.mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    titleView.setText(this.mTrackInfoTitle != null && this.mTrackInfoTitle.length() > 0 ? this.mTrackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.mTrackInfoView.findViewById(R.id.artist_text);
                if (this.mTrackInfoArtist != null && this.mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.mTrackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.mTrackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.mTrackInfoView.findViewById(R.id.album_text);
                if (this.mTrackInfoAlbum != null && this.mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.mTrackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.mTrackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.mTrackInfoView.findViewById(R.id.year_text);
                if (this.mTrackInfoYear != null && this.mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.mTrackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (this.mTrackInfoShoutcast != null && this.mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.mTrackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.mTrackInfoView.findViewById(R.id.description_text);
                if (this.mTrackInfoDescription != null && this.mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.mTrackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Posted so the restored offset is applied after the new text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)this.mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio453068.this.mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup: live streams use ShoutcastTask unless their URL failed before,
            // asset items read the file through AssetTrackInfoTask, and others go through
            // HtmlTask. Each ends in showTrackInfo.
            final AudioItem pendingItem = this.mPendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(pendingItem.uri)) {
                        this.mPendingItem = pendingItem;
                        MetadataTask.MetadataTaskCallback callback = new MetadataTask.MetadataTaskCallback(){

                            @Override
                            public final void onTaskFinished(String url, ShoutcastInfo shoutcastInfo) {
                                // A lookup with no data remembers the URL so the next request
                                // shows the item's own fields without going to the network.
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                    Audio453068.this.mLastBadHtml = url;
                                    Audio453068.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                } else {
                                    Audio453068.this.showTrackInfo(pendingItem, shoutcastInfo);
                                }
                            }
                        };
                        ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
                        this.mPendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // The URL failed before, so the item's own fields are shown right away.
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.mPendingItem = pendingItem;
                AssetTrackInfoTask.AssetTaskCallback assetTaskCallback = new AssetTrackInfoTask.AssetTaskCallback(){

                    @Override
                    public final void onTaskFinished(boolean ok, ShoutcastInfo shoutcastInfo) {
                        // A failed or empty result still opens the dialog with the item's own
                        // fields.
                        Audio453068.this.showTrackInfo(pendingItem, ok && shoutcastInfo != null ? shoutcastInfo : ShoutcastInfo.empty());
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(assetTaskCallback);
                    this.mPendingTask = assetTask;
                    try {
                        String fileName = pendingItem.uri;
                        // A dialog restored before the playlist has loaded takes the folder every
                        // playlist of this screen is given.
                        String folder = this.mPlaylist != null ? this.mPlaylist.folder : "Audio453068/playlist_853196_266178_453068";
                        // Example: folder "Audio453068/playlist_853196_266178_453068" and uri
                        // "a.mp3" give "Audio453068/playlist_853196_266178_453068/a.mp3"; a null
                        // or empty folder uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException iOException) {
                        // On failure the dialog still opens, posted, with the item's own fields.
                        iOException.printStackTrace();
                        this.mPendingTask = null;
                        this.mPendingItem = null;
                        if (this.mHandler != null) {
                            this.mHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio453068.this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlTask htmlTask = new HtmlTask(assetTaskCallback);
                this.mPendingTask = htmlTask;
                htmlTask.execute(new String[]{pendingItem.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed, posted because this runs while it is being prepared.
            if (this.mHandler != null) {
                this.mHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio453068.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default, so any other mode leaves the off entry checked.
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission and apply the parked
     * row when granted; a denial does nothing. The parked request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySoundFromTrack(this.mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySoundFromTrack(this.mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applySoundFromTrack(this.mPendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.mPendingType = -1;
        this.mPendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. EXPANDED status triggers another expand, SAVED status
        // reloads with a one-day max age, and any other status does nothing.
        if (this.mPlaylistExpandable) {
            AdBanner.refresh();
            PlaylistStatus playlistManagerStatus = Audio453068_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistManagerStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change.
        this.mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A pending lookup is saved so onCreate restores it and the progress dialog's prepare step
        // runs it again.
        if (this.mPendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.mPendingItem);
        }
        bundle.putString("LastBad7Html", this.mLastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.mShowingTrackInfo);
        // The scroll offset is read from the open dialog so the text returns to the same spot.
        if (this.mShowingTrackInfo && this.mTrackInfoView != null) {
            View scrollView = this.mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.mTrackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.mTrackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.mTrackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.mTrackInfoArtist);
        bundle.putString("TrackInfoYear", this.mTrackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.mTrackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.mTrackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.mRefreshing);
        bundle.putBoolean("NeedRefreshAction", this.mNeedRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.mPlaylistExpandable);
        bundle.putString("StatusText", this.mStatusText);
    }

    /**
     * Binds both services, registers the three local receivers that are not registered yet, and
     * refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.mPlayerType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is connected or already requested, so one connection is made at a
        // time.
        if (!(this.mServiceBound || this.mBindRequested)) {
            this.mBindRequested = true;
            // The START action and player type 0 travel with the bind intent.
            Intent intent = new Intent("nl.exampledev.apps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("nl.exampledev.apps.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.mCacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.mAudioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("nl.exampledev.apps.broadcast.STATE_CHANGED");
            intentFilter.addAction("nl.exampledev.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("nl.exampledev.apps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("nl.exampledev.apps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("nl.exampledev.apps.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.mAudioReceiver = new AudioServiceReceiver();
            if (this.mAudioReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mAudioReceiver, intentFilter);
            }
        }
        if (this.mRingtoneReceiver == null) {
            // Results of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("nl.exampledev.apps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("nl.exampledev.apps.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.mRingtoneReceiver = new SetRingtoneReceiver();
            if (this.mRingtoneReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mRingtoneReceiver, intentFilter);
            }
        }
        if (this.mPlaylistReceiver == null) {
            // PlaylistManager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter intentFilter = new IntentFilter("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.mPlaylistReceiver = new PlaylistManagerReceiver();
            if (this.mPlaylistReceiver != null) {
                this.mBroadcastManager.registerReceiver(this.mPlaylistReceiver, intentFilter);
            }
        }
        // Shows the current state at once instead of waiting for the first broadcast.
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * sync, unbinds both services, unregisters the receivers, drops cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.mPlaylistExpandable && !Audio453068_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.mCacheSyncTask != null) {
            this.mCacheSyncTask.cancel(true);
            this.mCacheSyncTask = null;
        }
        // A bind that was requested but not yet connected is unbound as well, and both flags are
        // reset for the next onStart.
        if (this.mServiceBound || this.mBindRequested) {
            this.unbindService(this.mPlayerConnection);
            this.mServiceBound = false;
            this.mBindRequested = false;
        }
        if (this.mCacheBound) {
            this.unbindService(this.mCacheConnection);
            this.mCacheBound = false;
        }
        if (this.mAudioReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mAudioReceiver);
            this.mAudioReceiver = null;
        }
        if (this.mRingtoneReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mRingtoneReceiver);
            this.mRingtoneReceiver = null;
        }
        if (this.mPlaylistReceiver != null) {
            this.mBroadcastManager.unregisterReceiver(this.mPlaylistReceiver);
            this.mPlaylistReceiver = null;
        }
        // These views are looked up again on next use; updatePlayerUi rewrites the title because
        // the title view is null.
        this.mTrackTitleView = null;
        this.mSeekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"nl.exampledev.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "nl.exampledev.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, reconcile it with the service and redraw; NOT_LOADED starts an
     * expand; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced: the service keeps its list when it is
                // missing or plays a list other than the old one.
                if (Audio453068.this.mPlayerService == null || Audio453068.this.mPlayerService.getPlaylist() != null && !Audio453068.this.mPlayerService.getPlaylist().isSameAs(Audio453068.this.mPlaylist)) {
                    updateService = false;
                }
                // The modes are read before mPlaylist is replaced, so the fallback used without
                // preferences still comes from the old list.
                Playlist.RepeatMode repeatMode = Audio453068.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio453068.this.getShuffleMode();
                Playlist playlist = Audio453068_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio453068.this.mPlaylist = playlist;
                    Audio453068.this.mPlaylist.repeatMode = repeatMode;
                    Audio453068.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio453068.this.syncServicePlaylist(Audio453068.this.mPlaylist);
                    Audio453068.this.refreshPlaylistView();
                    Audio453068.this.updateModeIndicators();
                    // The loaded list is saved back to the playlist file.
                    Audio453068.this.savePlaylistFile();
                    if (updateService) {
                        Audio453068.this.mPlayerService.setPlaylist(Audio453068.this.mPlaylist);
                        Audio453068.this.mPlayerService.playerType = 0;
                    }
                    Audio453068.this.updatePlayerUi();
                    // A service paused on the new list starts the time label blinking.
                    if (Audio453068.this.mPlayerService != null && Audio453068.this.isPlayingPlaylist() && Audio453068.this.mPlayerService.getState() == AudioService.PlaybackState.Paused) {
                        Audio453068.this.startBlinking();
                    }
                }
                return;
            }
            if ("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built by expanding the resource
                // arrays.
                Audio453068.this.expandPlaylist();
                return;
            }
            if ("nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio453068.this.mPlayerService == null || Audio453068.this.mPlayerService.getPlaylist() != null && !Audio453068.this.mPlayerService.getPlaylist().isSameAs(Audio453068.this.mPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio453068.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio453068.this.getShuffleMode();
                Playlist playlist = Audio453068_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio453068.this.mPlaylist = playlist;
                    Audio453068.this.mPlaylist.repeatMode = repeatMode;
                    Audio453068.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio453068.this.syncServicePlaylist(Audio453068.this.mPlaylist);
                    Audio453068.this.refreshPlaylistView();
                    Audio453068.this.updateModeIndicators();
                    if (updateService) {
                        Audio453068.this.mPlayerService.setPlaylist(Audio453068.this.mPlaylist);
                        Audio453068.this.mPlayerService.playerType = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio453068.this.stopRefreshAnimation();
                return;
            }
            // Of the error statuses only ERROR_EXPANDING has an effect here: it stops the refresh
            // spinner.
            if (!"nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "nl.exampledev.apps.Audio453068.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("nl.exampledev.apps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio453068.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts; every broadcast is ignored while the service
     * plays a list other than this screen's.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio453068.this.isPlayingPlaylist()) {
                return;
            }
            if ("nl.exampledev.apps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("nl.exampledev.apps.extra.STATE");
                intent.getIntExtra("nl.exampledev.apps.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets progress before the track
                    // starts.
                    case Preparing:
                        if (Audio453068.this.mPlayerService != null) {
                            Audio453068.this.setTrackTitle(Audio453068.this.mPlayerService.getNowPlayingText());
                        }
                        Audio453068.this.updatePlayPauseButtons(true);
                        Audio453068.this.stopBlinking();
                        if (Audio453068.this.mSeekBar != null) {
                            Audio453068.this.mSeekBar.setProgress(0);
                        }
                        Audio453068.this.setCurrentTimeText("0:00");
                        break;
                    // Stop resets progress and blanks the title, unless it shows the no-track
                    // placeholder.
                    case Stopped:
                        Audio453068.this.resetProgress();
                        Audio453068.this.updatePlayPauseButtons(false);
                        Audio453068.this.stopBlinking();
                        if (Audio453068.this.mStatusText != null && !Audio453068.this.mStatusText.equals(Audio453068.this.getString(R.string.no_track))) {
                            Audio453068.this.setTrackTitle("");
                        }
                        break;
                    // Playing reloads duration and position through updatePlayerUi and restarts
                    // the progress updater.
                    case Playing:
                        Audio453068.this.updatePlayerUi();
                        Audio453068.this.updatePlayPauseButtons(true);
                        Audio453068.this.stopBlinking();
                        break;
                    // Paused makes the time label blink.
                    case Paused:
                        Audio453068.this.updatePlayPauseButtons(false);
                        Audio453068.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row shows its current state.
                RecyclerView.Adapter adapter = Audio453068.this.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("nl.exampledev.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio453068.this.mSeekBar != null) {
                    // Position in the same units as the bar's progress, with 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra("nl.exampledev.apps.extra.SEEK_POSITION", 0);
                    Audio453068.this.mSeekBar.setProgress(position);
                    Audio453068.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("nl.exampledev.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("nl.exampledev.apps.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A stopped service blanks any other text
                // unless the title already shows the placeholder.
                if (text != null && text.length() != 0) {
                    if (Audio453068.this.mPlayerService != null && Audio453068.this.mPlayerService.getState() == AudioService.PlaybackState.Stopped && Audio453068.this.mStatusText != null && !Audio453068.this.mStatusText.equals(Audio453068.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio453068.this.getString(R.string.no_track);
                }
                Audio453068.this.setTrackTitle(text);
                return;
            }
            // An error message replaces the title text.
            if (!"nl.exampledev.apps.broadcast.TRACK_CHANGED".equals(action) && "nl.exampledev.apps.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("nl.exampledev.apps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio453068.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache entries with the files on storage and the player state
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background work reads the activity's
         * list and services through it.
         */
        Audio453068 activity;

        /**
         * Runs off the main thread. For each row with a cache entry it checks cached files against
         * storage; with a player service it also restarts queued downloads and updates playing
         * states. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.mCacheService != null) {
                // Storage readability and the download policy are read once for the whole pass.
                boolean storageReadable = CachePolicy.isStorageReadable();
                boolean downloadQueued = CachePolicy.canDownloadQueued();
                if (this.activity.mPlayerService != null) {
                    boolean playingThisList = this.activity.mPlaylist.isSameAs(this.activity.mPlayerService.getPlaylist());
                    // For another list an empty item stands in, so no row counts as current.
                    AudioItem currentItem = playingThisList ? this.activity.mPlayerService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.mPlaylist.size();
                    changed = false;
                    // Cancellation is checked on each row so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.mCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.mCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only when storage is readable and the
                                    // file exists; otherwise it is cleared.
                                    if (!(storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.mCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.mCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the state read before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when the policy allows, only for
                                // downloadable items that are not live streams.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.mCacheService.downloadWithDefaults(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.mPlayerService.isPlaying()) {
                                    if (this.activity.mPlayerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.mPlayerService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.mCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached files are checked against storage.
                    int size = this.activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.mCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.mCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.mCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.mCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows redraw only when the pass was not cancelled and
         * changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
