/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The playlist a load produces is kept in a
 * static field, so a later expand or save intent works on it, and other classes can read or
 * replace it. Each status change is also committed to private shared preferences, so other
 * components can poll it through getStatus and the isLoading, isExpanding and isSaving helpers.
 * Cancel intents are acted on in onStartCommand by setting volatile flags that the worker checks
 * after each step.
 */
package nl.torrotec.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio423112_PlaylistManager extends IntentService {

  /**
   * Created in onCreate, which the service runs before any intent reaches onHandleIntent, so each
   * broadcast below finds it set.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  private static final String ACTION_PREFIX = "nl.torrotec.apps.Audio423112.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX = "nl.torrotec.apps.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  /**
   * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening to
   * long. It is used only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  private static final String BROADCAST_ACTION_PREFIX =
    "nl.torrotec.apps.Audio423112.PlaylistManager.broadcast.";

  static final String BROADCAST_ACTION_PLAYLIST_LOADED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  static final String BROADCAST_ACTION_PLAYLIST_SAVED =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

  static final String BROADCAST_ACTION_ERROR =
    BROADCAST_ACTION_PREFIX + "ERROR";

  /**
   * Static, so it outlives the service instance and is shared by load, expand and save requests
   * and by the static accessors below.
   */
  private static Playlist currentPlaylist;

  /**
   * Mirrors the value last written to preferences, and is read by onDestroy and when building
   * broadcasts. These volatile fields are written from onStartCommand and onDestroy on the main
   * thread while onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.Loader loader;
  private volatile boolean cancelled;
  private volatile Playlist.Expander expander;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Sets a max age of 0, which makes loadPlaylist skip its staleness check, so the file is
   * accepted however old it is.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio423112_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return (intent);
  }

  public Audio423112_PlaylistManager() {
    super("Audio423112_PlaylistManager");
  }

  /**
   * Reads the status that setStatus committed, so it works from any ContextWrapper, not only this
   * service. It returns UNKNOWN when nothing has been stored yet. A stored name that matches no
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
      contextWrapper.getSharedPreferences("nl.torrotec.apps.Audio423112.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        status =
          PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return (status);
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    PlaylistStatus status = Audio423112_PlaylistManager.getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return (Audio423112_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = Audio423112_PlaylistManager.getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Updates the field and the preferences. Because commit writes synchronously, a getStatus call
   * made after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
      this.getSharedPreferences("nl.torrotec.apps.Audio423112.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress is left to finish. Outside SAVING, only a loader that is still reading or
   * writing is marked cancelled, while a running or pending expander is cancelled whatever the
   * status.
   */
  @Override
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null) {
        if (this.loader.isReading() || this.loader.isWriting()) {
          this.loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if (this.expander.isRunning() || this.expander.isPending()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is committed before the filename is checked. A null or empty name then turns it
        // into ERROR_LOADING, with an error broadcast.
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if ((filename == null) || ("".equals(filename))) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
        // A cancel that arrives during loading takes precedence over any result: the returned
        // playlist is dropped and CANCELLED_LOADING is reported.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
          || ((this.expander != null) && (this.expander.isCancelled()))) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
              .setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast goes out, so receivers that
            // call getCurrentPlaylist get the new one.
            Audio423112_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
              playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        } else {
          // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent
            .setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expanding works on the playlist that an earlier load or setCurrentPlaylist left behind.
        // If there is none, the request ends as ERROR_EXPANDING.
        this.setStatus(PlaylistStatus.EXPANDING);
        final Playlist currentPlaylist = Audio423112_PlaylistManager.currentPlaylist;
        if (currentPlaylist == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
        Playlist expandedPlaylist = null;
        final String playlistId = currentPlaylist.id;
        // These are resource ids of the four string arrays that addTracks takes together; a
        // missing extra gives id 0.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag and a filename other than the empty string. A null filename passes
        // this test, and savePlaylist then reports ERROR_SAVING.
        final boolean save = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // The shared cancelled flag is checked before any work starts; the expander's own flag is
        // checked after build, because onStartCommand can set either one.
        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, currentPlaylist.id);
          return;
        } else if (currentPlaylist != null) {
          Resources res = this.getResources();
          if (res != null) {
            this.expander =
              new Playlist.Expander(currentPlaylist.id,
                currentPlaylist.name);
            if (this.expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              final Playlist.Expander builder = this.expander;
              // The expander takes the current playlist's folder and details before addTracks adds
              // the resource arrays.
              builder.folder = currentPlaylist.folder;
              builder.description = currentPlaylist.description;
              builder.author = currentPlaylist.author;
              builder.category = currentPlaylist.category;
              builder.genre = currentPlaylist.genre;
              expandedPlaylist =
                builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel during build reports CANCELLED_EXPANDING even when build returned a playlist.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          // On success, AudioService is told first, then the static playlist is replaced and
          // PLAYLIST_EXPANDED carries its id. With save set, savePlaylist follows and moves the
          // status on to SAVING, then SAVED or ERROR_SAVING.
          this.setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent
              .setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio423112_PlaylistManager.currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
              expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          if (save) {
            this.savePlaylist(expandedPlaylist, filename);
            return;
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is current. With none, or with a null or empty filename,
        // savePlaylist reports ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = Audio423112_PlaylistManager.currentPlaylist;
        this.savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the loaded playlist or null and leaves a status that says why: ERROR_LOADING, STALE or
   * NOT_FOUND. After a cancel the status stays LOADING, so the caller can see the loader's flag
   * and report CANCELLED_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist.Loader l = this.loader = new Playlist.Loader();
    if (l != null) {
      long now;
      try {
        // The time is taken before reading, so the age is measured from when the request started.
        now = System.currentTimeMillis();
        this.loader.readFromFile(this, filename);
        if (this.loader.isCancelled()) {
          return (null);
        }
        if (this.loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          return (null);
        }
        Playlist playlist = null;
        // Example with the one-day default: a file saved 90,000,000 ms before now is older than
        // 86,400,000, so it is STALE. A saved time later than now gives a negative age and is
        // STALE too. With maxAgeMillisecs at 0 or less, any age is accepted.
        final long age = (now - this.loader.savedTimeMillis);
        if (maxAgeMillisecs > 0) {
          if ((age < 0) || (age > maxAgeMillisecs)) {
            this.setStatus(PlaylistStatus.STALE);
            return (null);
          }
        }
        playlist = this.loader.createPlaylist(this);
        this.setStatus(PlaylistStatus.FRESH);
        // AudioService learns of the playlist before onHandleIntent stores it in the static field
        // and broadcasts.
        AudioService.onPlaylistLoaded(playlist);
        return (playlist);
      } catch (FileNotFoundException cantFindFileException) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (null);
  }

  /**
   * Writes through a loader built from the playlist and kept in the field, so a cancel can reach
   * it. Success commits SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
   * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.Loader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.writeToFile(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * Sends the current status name with each error. The filename and playlist id are added only
   * when non-null, so receivers must treat both as optional.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return (currentPlaylist);
  }

  /**
   * This lets a playlist reach an expand or save request without a load having produced it.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Runs on the main thread when an intent is delivered, before it is queued, so a cancel reaches
   * the worker while it is still busy with an earlier intent. stopSelf asks the service to stop,
   * which leads to onDestroy. The cancel intent is still passed to super and queued, and
   * onHandleIntent then does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return (super.onStartCommand(intent, flags, startId));
  }
}
