/*
 * Keeps one MediaPlayer per track: play builds a new player for the chosen row and prepares it
 * asynchronously, onPrepared starts it, onCompletion advances through the Playlist or stops, and
 * onError stops. Every state change goes through setState, which copies the state into the
 * playlist and broadcasts it along with playerType. A PLAY naming a playlist the service does not
 * hold is parked in the pending fields while its load intent runs; the loaded playlist comes back
 * through the static handOver, posted to the main thread, and adoptPlaylist then plays the parked
 * track.
 */
package nl.torrotec.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist on Android's MediaPlayer: assets from the playlist's folder, downloaded tracks
 * from their cached file, other web tracks and streams from their address. It is bound by the
 * screen, which reads its state, and started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions. Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared; Stopped is the initial state and follows
     * stop, errors and the end of the list.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "nl.exampledev.apps.audio.action.PLAY";
    static final String ACTION_PAUSE = "nl.exampledev.apps.audio.action.PAUSE";
    static final String ACTION_STOP = "nl.exampledev.apps.audio.action.STOP";
    static final String ACTION_PREVIOUS = "nl.exampledev.apps.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "nl.exampledev.apps.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "nl.exampledev.apps.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "nl.exampledev.apps.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "nl.exampledev.apps.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "nl.exampledev.apps.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "nl.exampledev.apps.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Broadcast actions, each sent through LocalBroadcastManager by broadcast().
     */
    static final String BROADCAST_STATE_CHANGED = "nl.exampledev.apps.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "nl.exampledev.apps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "nl.exampledev.apps.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "nl.exampledev.apps.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "nl.exampledev.apps.broadcast.ERROR";

    /**
     * The running instance, for the playlist managers' hand-over from their worker threads.
     */
    private static volatile AudioService sInstance;
    /**
     * Posting here runs adoptPlaylist on the main thread, where the lifecycle and player callbacks
     * also run, so the fields are touched from one thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept from the last PLAY that carried it and sent with each state broadcast.
     */
    public int playerType;
    private Playlist mPlaylist;
    private MediaPlayer mPlayer;
    private PlaybackState mState = PlaybackState.Stopped;
    private AudioItem mCurrentItem;
    /**
     * True only from onPrepared until releasePlayer; getPosition, getDuration, seekTo and resume
     * ask the player only while it holds.
     */
    private boolean mPrepared;
    private boolean mStreaming;
    /**
     * Read only when a reloaded copy of the held playlist arrives.
     */
    private boolean mAutoResume;
    /**
     * A PLAY for a playlist the service does not hold waits here until that playlist is loaded.
     */
    private String mPendingPlaylistId;
    /**
     * -1 stands for no index, as in the PLAY intent.
     */
    private int mPendingIndex = -1;
    private String mPendingTitle;
    private LocalBroadcastManager mBroadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Runs on the main thread; a playlist without tracks is not handed over.
     */
    private static void handOver(final Playlist playlist) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = sInstance;
                // With no running service the playlist is dropped.
                if (service != null && playlist != null && playlist.size() > 0) {
                    service.adoptPlaylist(playlist);
                }
            }
        });
    }

    private void adoptPlaylist(Playlist playlist) {
        // A pending request wins; its track is looked up by title too, so the title outranks a
        // stale index.
        if (this.mPendingPlaylistId != null && this.mPendingPlaylistId.equals(playlist.id)) {
            this.mPendingPlaylistId = null;
            this.setPlaylist(playlist);
            this.play(this.findTrack(this.mPendingIndex, this.mPendingTitle));
        } else if (this.mPlaylist == null) {
            this.setPlaylist(playlist);
        } else if (this.mPlaylist.isSameAs(playlist)) {
            playlist.setCurrentIndex(this.mPlaylist.getCurrentIndex());
            this.setPlaylist(playlist);
            if (this.mAutoResume && this.mState == PlaybackState.Paused) {
                this.resume();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared again in onDestroy before the player is released, so later hand-overs find no
        // service.
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        this.releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            this.handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.mPlaylist != null && this.mPlaylist.moveToPrevious()) {
                this.play(this.mPlaylist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL and TRACK_END let the playlist tell a skip from a track's end; a false result
            // leaves playback as it is.
            if (this.mPlaylist != null && this.mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                this.play(this.mPlaylist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * With a playlist id the service does not hold, the load intent is sent and the track plays
     * once the manager hands that playlist over. A paused track resumes when no index or its own
     * row is asked for.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A null playlist id always means the held playlist.
        if (playlistId != null && (this.mPlaylist == null || !playlistId.equals(this.mPlaylist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null) {
                this.broadcastError(this.getString(R.string.error_no_playlist));
                return;
            }
            // A later PLAY for another playlist replaces this request.
            this.mPendingPlaylistId = playlistId;
            this.mPendingIndex = index;
            this.mPendingTitle = title;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request and reports the same error as a
                // missing one.
                this.mPendingPlaylistId = null;
                this.broadcastError(this.getString(R.string.error_no_playlist));
            }
            return;
        }
        // Example: paused on row 3, a PLAY for row 3 or with no index resumes, while a PLAY for
        // row 5 starts row 5 afresh.
        if (this.mState == PlaybackState.Paused && (index == -1 || this.mPlaylist != null && AudioItem.areSame(this.mPlaylist.getItem(index), this.mCurrentItem))) {
            this.resume();
            return;
        }
        this.play(this.findTrack(index, title));
    }

    /**
     * The index, unless a title is given that names another track of the list.
     */
    private int findTrack(int index, String title) {
        if (this.mPlaylist == null || title == null) {
            return index;
        }
        // Example: index 2 with a title only row 4 has gives 4; a title no row has keeps the
        // index.
        AudioItem item = this.mPlaylist.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        for (int i = 0; i < this.mPlaylist.size(); i++) {
            if (title.equals(this.mPlaylist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * An index outside the list plays the current track, or the first one.
     */
    private void play(int index) {
        if (this.mPlaylist == null || this.mPlaylist.size() == 0) {
            this.broadcastError(this.getString(R.string.error_no_playlist));
            return;
        }
        if (!this.mPlaylist.isValidIndex(index)) {
            // Example: index -1 with current row 3 plays row 3; with no current row, -1, it plays
            // row 0.
            index = Math.max(this.mPlaylist.getCurrentIndex(), 0);
        }
        this.mPlaylist.setCurrentIndex(index);
        AudioItem item = this.mPlaylist.getItem(index);
        // The old player is freed before the new one is built, so at most one exists at a time.
        this.releasePlayer();
        this.mCurrentItem = item;
        this.mPlayer = new MediaPlayer();
        this.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mPlayer.setOnPreparedListener(this);
        this.mPlayer.setOnCompletionListener(this);
        this.mPlayer.setOnErrorListener(this);
        try {
            this.setDataSource(item);
        } catch (IOException | RuntimeException e) {
            this.releasePlayer();
            this.setState(PlaybackState.Stopped);
            this.broadcastError(item.title + ": " + e.getMessage());
            return;
        }
        // TRACK_CHANGED, the Preparing state and the new text go out before prepareAsync, and
        // onPrepared follows later.
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        this.setState(PlaybackState.Preparing);
        this.broadcastNowPlayingText();
        this.mPlayer.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        this.mStreaming = false;
        if (item.isAsset()) {
            String folder = this.mPlaylist.folder;
            // Example: folder music and uri a.mp3 give music/a.mp3; an empty or null folder uses
            // the uri alone.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = this.getAssets().openFd(path);
            try {
                // An asset lies inside the package file, so the player gets the descriptor with
                // its offset and length; the descriptor is closed whether or not this succeeds.
                this.mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            return;
        }
        AudioCacheService cache = AudioCacheService.instance;
        // Without the cache service or a cached copy the path is empty, that File does not exist,
        // and the track streams from its address.
        File cached = new File(cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "");
        if (cached.exists()) {
            this.mPlayer.setDataSource(cached.getAbsolutePath());
            return;
        }
        this.mStreaming = true;
        this.mPlayer.setDataSource(item.uri);
    }

    private void releasePlayer() {
        // Cleared before release so no prepared-only call reaches a freed player.
        this.mPrepared = false;
        if (this.mPlayer != null) {
            this.mPlayer.release();
            this.mPlayer = null;
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing is ignored.
        if (this.mState == PlaybackState.Playing && this.mPlayer != null) {
            this.mPlayer.pause();
            this.setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Does nothing after stop or an error, as the player is gone then.
        if (this.mPrepared && this.mPlayer != null) {
            this.mPlayer.start();
            this.setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        this.releasePlayer();
        // Clearing the item makes the now-playing text empty.
        this.mCurrentItem = null;
        this.setState(PlaybackState.Stopped);
        this.broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mPrepared = true;
        mediaPlayer.start();
        this.setState(PlaybackState.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes decide what plays next; without a next track
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.mPlaylist != null && this.mPlaylist.moveToNext(Playlist.AdvanceReason.TRACK_END)) {
            this.play(this.mPlaylist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = this.mCurrentItem != null ? this.mCurrentItem.title : "";
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.broadcastError(title + ": playback error " + what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it; the current item stays set.
        return true;
    }

    private void setState(PlaybackState state) {
        this.mState = state;
        // The playlist keeps a copy of the state; a broadcast goes out even when the state is
        // unchanged.
        if (this.mPlaylist != null) {
            this.mPlaylist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("nl.exampledev.apps.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("nl.exampledev.apps.extra.NOW_PLAYING_TEXT", this.getNowPlayingText());
        this.broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("nl.exampledev.apps.extra.ERROR_MESSAGE", message);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since a filter matches only if it has
        // every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.mBroadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.mPlaylist;
    }

    /**
     * A list without a current index takes the playing track's row as its current one.
     */
    public void setPlaylist(Playlist playlist) {
        // Example: a new list with index -1 while track X plays takes the row indexOf finds for X
        // as its current row.
        if (playlist != null && playlist.getCurrentIndex() == -1 && this.mCurrentItem != null) {
            playlist.setCurrentIndex(playlist.indexOf(this.mCurrentItem));
        }
        this.mPlaylist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.mAutoResume = autoResume;
    }

    public PlaybackState getState() {
        return this.mState;
    }

    public int getPosition() {
        // -1 while no prepared player exists.
        return this.mPrepared ? this.mPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.mPrepared ? this.mPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // A seek before preparation is dropped without a broadcast.
        if (this.mPrepared) {
            this.mPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("nl.exampledev.apps.extra.SEEK_POSITION", position);
            this.broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return this.mState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.mState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.mState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return this.mPrepared;
    }

    /**
     * True while the current track plays from the network rather than from a file.
     */
    public boolean isStreaming() {
        // mStreaming is not reset by stop, hence the state check.
        return this.mStreaming && this.mState != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return this.mCurrentItem;
    }

    /**
     * The current track's title, its address without one, or "" without a current track.
     */
    public String getNowPlayingText() {
        if (this.mCurrentItem == null) {
            return "";
        }
        String title = this.mCurrentItem.title;
        // An empty title also falls back to the address.
        return title != null && title.length() > 0 ? title : this.mCurrentItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // No-op without a playlist; the getters then answer OFF and SEQUENTIAL.
        if (this.mPlaylist != null) {
            this.mPlaylist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.mPlaylist != null ? this.mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.mPlaylist != null ? this.mPlaylist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters return the same strings onStartCommand tests.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
