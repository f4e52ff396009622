/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static helpers can read progress from any
 * ContextWrapper without a service instance. Outcomes go out as local broadcasts: loaded, not
 * loaded, expanded, saved or error. The loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE read, so they need a prior LOAD or setCurrentPlaylist. CANCEL is caught in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps.
 */
package nl.torrotec.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453068_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name below, and returned by getActionPrefix so
     * receivers can build matching filter actions. The extra keys are separate literals and are
     * not built from it.
     */
    private static final String ACTION_PREFIX = "nl.exampledev.apps.Audio453068.PlaylistManager.";

    /**
     * This preference file holds only the last status, stored under STATUS_PREF_KEY as an enum
     * name.
     */
    private static final String PREFS_NAME = "nl.example.apps.Audio453068.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Package-private so other classes can read the filename from the broadcasts that carry it.
     */
    static final String EXTRA_FILENAME_KEY = "nl.exampledev.apps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID_KEY = "nl.exampledev.apps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS_KEY = "nl.exampledev.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID_KEY = "nl.exampledev.apps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID_KEY = "nl.exampledev.apps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "nl.exampledev.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "nl.exampledev.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS_KEY = "nl.exampledev.apps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "nl.exampledev.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Replaced by each load and each save. onStartCommand and onDestroy read it on the main thread
     * while the worker thread uses it, so it is volatile.
     */
    private volatile Playlist.Loader loader;
    private volatile boolean cancelled;
    private volatile Playlist.Expander expander;
    /**
     * Static, so it outlives each service instance within the process and is reachable from
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept equal to the persisted value by setStatus. broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio453068_PlaylistManager() {
        super("Audio453068_PlaylistManager");
    }

    /**
     * Returns a playlist only when reading succeeded and the file is fresh enough. Otherwise it
     * returns null and sets NOT_FOUND, STALE or ERROR_LOADING. A cancelled read sets no status, so
     * the caller still sees LOADING and must test cancellation itself.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        PlaylistStatus retrievalStatus = null;
        Playlist playlist = null;

        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                final long startTime = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for NOT_FOUND to be reported.
                this.loader.readFromFile(this, filename);
                // Continue only if the load action wasn't cancelled
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // The age is measured from when loading started. Example with the one-day
                    // default: a file saved two days earlier gives 172800000 > 86400000, so it is
                    // STALE. A save time later than the start gives a negative diff, which also
                    // counts as stale. A maxAge of 0 skips the check.
                    final long timeDiff = startTime - this.loader.savedTimeMillis;
                    if (maxAgeMillisecs > 0L && (timeDiff < 0L || timeDiff > maxAgeMillisecs)) {
                        retrievalStatus = PlaylistStatus.STALE;
                    }
                    else {
                        // The service is told of the new playlist before returning. The caller
                        // then stores it as current and broadcasts it.
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.hasFailed()) {
                    // A failure reported by the loader without an exception is treated like an I/O
                    // error.
                    retrievalStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (final FileNotFoundException e) {
                retrievalStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException e) {
                e.printStackTrace();
                retrievalStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (retrievalStatus != null) {
                this.setStatus(retrievalStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads only the persisted value, so it works from any context. It returns UNKNOWN when
     * nothing has been stored yet. A stored name that matches no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends whatever this.status holds at the time of the call, so callers set the status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS_KEY, this.status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME_KEY, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in this class goes through it, and onCreate
        // precedes any intent handling.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not cut off. Otherwise a loader
        // that is still reading or writing is flagged cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
                this.loader.state = Playlist.Loader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Passes a max age of 0, which turns off the staleness check. A LOAD intent without that extra
     * falls back to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio453068_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME_KEY, filename);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
        return loadPlaylistIntent;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio453068_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio453068_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, so callers waiting on a load also wait out an
        // expansion.
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService handles queued intents one at a time on a single worker thread, so load,
     * expand and save never overlap each other.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 86400000); // Default to one day

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the null test because a cancelled load also returns null.
                    // Without this, it would be sent as NOT_LOADED with LOADING as its status.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that asks for the current
                            // playlist gets this one.
                            Audio453068_PlaylistManager.currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        final Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
                        playlistLoadedIntent.putExtra(EXTRA_STATUS_KEY, this.status.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from string-array resources, keeping the current
                // playlist's id, name and metadata.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Do the expansion in the background
                final Playlist playlist = Audio453068_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four ids are needed. An absent one reads as 0, and getStringArray throws
                    // Resources.NotFoundException for an id with no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                    boolean saveAfterExpanding = false;
                    // Saving is considered only for a non-empty filename. A null filename still
                    // passes here, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
                    }

                    // A CANCEL that arrived before expansion started ends the request here, and
                    // nothing is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Instantiate the expander
                            this.expander = new Playlist.Expander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // Get arrays of raw resource file names, titles, descriptions and track types.
                                final String[] arr_fileNames = resources.getStringArray(filesResId);
                                // The four arrays go to addTracks in this order: file names,
                                // titles, descriptions, track types.
                                final String[] arr_ids = resources.getStringArray(titlesResId);
                                final String[] arr_descs = resources.getStringArray(descriptionsResId);
                                final String[] arr_trackTypes = resources.getStringArray(trackTypesResId);

                                // Expand the resources' file names, titles, descriptions and track types into a playlist
                                final Playlist.Expander expander = this.expander;
                                // Copied from the current playlist so the expanded playlist keeps
                                // its metadata.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.genre = playlist.genre;
                                expander.folder = playlist.folder;
                                expandedPlaylist = expander.addTracks(
                                        arr_fileNames, arr_ids, arr_descs, arr_trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived during addTracks or build, even if a playlist
                    // was returned.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded playlist to the AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is told, so a following SAVE writes the
                        // expanded one.
                        Audio453068_PlaylistManager.currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread and sets SAVING, then SAVED or
                            // ERROR_SAVING, so the final status may no longer be EXPANDED.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and no playlist id can
                    // be reported.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
                // Null if nothing was loaded or set. savePlaylist then reports ERROR_SAVING.
                final Playlist playlist = Audio453068_PlaylistManager.currentPlaylist;
                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Flags the loader cancelled. loadPlaylist and onHandleIntent check this
                    // through isCancelled.
                    this.loader.state = Playlist.Loader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Used both by SAVE and after EXPAND. Any missing input or IOException ends in ERROR_SAVING
     * plus an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;

        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            error = true;
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onStartCommand's cancel and onDestroy's check
            // now act on this write.
            this.loader = new Playlist.Loader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.writeToFile(this, filename);
                // Reached only when writeToFile did not throw, so SAVED and its broadcast mean the
                // write returned normally.
                this.setStatus(PlaylistStatus.SAVED);
                // Notify local listeners that playlist has been saved
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (final IOException e) {
                error = true;
                e.printStackTrace();
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
}
