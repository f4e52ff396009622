/*
 * Runs an Android service that keeps a keyed map of audio items, each with a local file path, a
 * downloaded flag and a status, and persists that map to a named cache file through separate
 * loader, saver and updater services. Requests to download, delete, save, load or switch cache
 * files arrive through the public methods or start commands. Downloads are handed to
 * FileDownloader, and its results come back as local broadcasts that four inner receivers turn
 * into status changes and re-broadcasts under AudioCache actions. A counter of active downloads
 * and a set of pending keys decide when the foreground notification is dropped and when a changed
 * map is saved. Maps are shared by filename through a static registry, and startSaving registers a
 * map under its filename before the saver, which receives only that filename, is started.
 */
package nl.torrotec.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current map in cache, tied to currentFilename. Other maps live only in the static
 * registry until they are made current or merged.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Shared by every instance. It stays null until the first registerMap call with a non-empty
	 * filename, so every reader checks for null first.
	 */
	private static Map<String, AudioCacheMap> cacheMap;
	/**
	 * The running instance, for the player, which plays a cached track from its file.
	 */
	static volatile AudioCacheService instance;
	/**
	 * Names the cache file whose map is in cache. It is also copied into download and cancel
	 * intents as AUDIO_CACHE_FILENAME, so results that arrive after a switch can be told apart
	 * from results for the current file.
	 */
	private String currentFilename = "";
	/**
	 * A file to load once the save in flight finishes. The saver receiver loads and clears it on
	 * every saver outcome, and loadFile clears it when it starts that same file directly.
	 */
	private String nextFilename = "";

	/**
	 * Set in onCreate. Every broadcast helper sends through it, so none of them may run before
	 * onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheApi.StatusListener listener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts download requests that hold the foreground notification. Each path that ends a
	 * request decrements it and clamps it at zero. At zero it saves a changed map and calls
	 * stopForeground, so one finished download never drops the notification while another still
	 * runs.
	 */
	private int activeDownloads;
	/**
	 * Stamped by the status listener and by the loader receiver. hasChanged compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for savingFilename, so a cancelled or failed save
	 * leaves the map counted as changed.
	 */
	private long lastSaveTime;
	/**
	 * The file a save is running for. startSaving ignores a second request for the same name, and
	 * the saver receiver only accepts results for this name before clearing it.
	 */
	private String savingFilename;
	/**
	 * The file a plain load is running for. loadFile skips a repeat request for the same name, and
	 * loader results are matched against it.
	 */
	private String loadingFilename;
	/**
	 * Keys of downloads started here or reported as downloading. It is set back to null whenever
	 * it empties, so isPending checks for null.
	 */
	private Set<String> pendingFiles;

	/**
	 * A null map removes the entry for filename, and a null or empty filename is ignored. The
	 * registry is created lazily on the first valid call.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap == null) {
				cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMap != null) {
				if (map != null) {
					cacheMap.put(filename, map);
				}
				else {
					cacheMap.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when the registry was never created, or when nothing
	 * is registered under the name.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap != null) {
				return cacheMap.get(filename);
			}
		}
		return null;
	}

	/**
	 * Starts a save of the current file with the in-memory map only while a change is newer than
	 * the last confirmed save. Example: a change at 5000 ms and a save at 4000 ms make hasChanged
	 * true, so a save starts.
	 */
	private void saveIfChanged() {
		if (this.hasChanged()) {
			long timestamp = System.currentTimeMillis();
			this.startSaving(this.currentFilename, this.cache);
		}
	}

	/**
	 * Stores a "notfound_" flag for the filename in the service's private preferences.
	 * loadForMerge reads this flag so it never tries to load that file again. apply writes the
	 * flag in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map before starting the saver, because the intent carries only the filename.
	 * savingFilename is set first, so a second request for the same file is dropped while the
	 * first save is still running.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			// Only a save for a different file goes ahead. A save already running for this file is
			// not started again.
			if (!filename.equals(this.savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerMap(filename, map);
				intent.putExtra("nl.torrotec.apps.extra.FILENAME", filename);
				this.savingFilename = filename;
				// On Android 8 and later this calls startForegroundService, which requires the
				// started service to call startForeground promptly.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Makes filename current. With no registered map, the in-memory map (when copy is set) or a
	 * fresh empty one is registered under filename and a load is started; the loader's LOADED
	 * result then comes back here with copy true. With a registered map, it takes over the
	 * listeners and, when copy is set, the old in-memory entries are merged into it.
	 */
	private void setCurrent(String filename, boolean copy) {
		// A registered map means a load already delivered or registered this file's data.
		AudioCacheMap map = AudioCacheService.getMap(filename);
		if (map == null) {
			// Without copy, or with no cache yet, the new file starts empty. With copy, the
			// current in-memory entries are kept and become this file's map.
			if (!copy || this.cache == null) {
				this.cache = new AudioCacheMap(this.mapListener);
			}
			this.cache.statusListener = this.statusListener;
			// It is registered before the load starts, so the loader's LOADED result finds it
			// through getMap and takes the branch below.
			AudioCacheService.registerMap(filename, this.cache);
			this.loadFile(filename);
		}
		else {
			// Moving both listeners makes deletes and status changes in this map broadcast and
			// stamp lastChangeTime for this service.
			map.deleteListener = this.mapListener;
			map.statusListener = this.statusListener;
			if (copy && this.cache != null) {
				// Skips merging a map into itself, which happens when the registered map is
				// already cache.
				if (map != this.cache) {
					map.merge(this.cache);
				}
			}
			this.cache = map;
		}
		// It is set even while the load is still running, so the LOADED handler sees the file as
		// current and accepts the result.
		this.currentFilename = filename;
	}

	/**
	 * True only when the newest status change came after the last confirmed save. Equal timestamps
	 * count as unchanged.
	 */
	private boolean hasChanged() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Turns a delete result from a map into a DELETED broadcast, or into an ERROR broadcast that
	 * carries the unable_to_delete_file text with the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String sender, String path, boolean deleted) {
			if (deleted) {
				AudioCacheService.this.broadcastDeleted(sender, path);
			}
			else {
				AudioCacheService.this.broadcastFileError(sender, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Java runs field initializers in textual order. mapListener is declared above this field, so
	 * it is already set here; moved below, it would still be null at this point.
	 */
	AudioCacheMap cache = new AudioCacheMap(this.mapListener);

	/**
	 * Built once and reused. Callers overwrite the content text and progress on each use. The
	 * channel id matches the channel created in onCreate on Android 8 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(this.getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * The current file is saved from the in-memory map. Any other file is saved from its
	 * registered map, and when none is registered the null map makes startSaving do nothing.
	 */
	private void saveFile(String filename) {
		this.startSaving(filename, this.currentFilename.equals(filename) ? this.cache : AudioCacheService.getMap(filename));
	}

	/**
	 * An ArraySet is created on first use. Adding a key already present leaves the set unchanged.
	 */
	private void addPending(String key) {
		if (this.pendingFiles == null) {
			this.pendingFiles = new android.support.v4.util.ArraySet<String>();
		}
		this.pendingFiles.add(key);
	}

	/**
	 * Sends an ERROR broadcast with no error message and an empty FILE extra, for failures that
	 * have no per-file detail.
	 */
	final void broadcastGenericError() {
		Intent intent = new Intent();
		intent.setAction("nl.torrotec.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.torrotec.apps.extra.FILE", "");
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * A repeat request for the file already loading is dropped. If the file was queued in
	 * nextFilename it is taken off the queue, so the saver receiver does not load it a second
	 * time.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(this.loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("nl.torrotec.apps.extra.FILENAME", filename);
				this.loadingFilename = filename;
				this.startService(intent);
				if (filename.equals(this.nextFilename)) {
					this.nextFilename = "";
				}
			}
		}
	}

	/**
	 * Forwards to the current map. After onDestroy nulls cache, these setters do nothing.
	 */
	public final void setItemSize(String filename, int size) {
		if (this.cache != null) {
			this.cache.setSize(filename, size);
		}
	}

	/**
	 * Announces a finished download with its source key and its local path.
	 */
	final void broadcastDownloaded(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("nl.torrotec.apps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.torrotec.apps.extra.FROM_URI", filename);
		intent.putExtra("nl.torrotec.apps.extra.TO_PATH", path);
		this.broadcaster.sendBroadcast(intent);
	}

	public final void setItemStatus(String filename, CacheItem.CacheState state) {
		if (this.cache != null) {
			this.cache.setStatus(filename, state);
		}
	}

	public final void setItemFlag(String filename, boolean flag) {
		if (this.cache != null) {
			this.cache.setDownloaded(filename, flag);
		}
	}

	/**
	 * Returns true when the key is already pending, when it is served from an existing file, or
	 * when a download was started. It returns false for an empty key, when there is no cache, or
	 * when CachePolicy.isAvailable() is false.
	 */
	public final boolean downloadItem(final String filename, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A repeat request returns before the counter is touched, so one download never counts
		// twice.
		if (this.isPending(filename)) {
			return true;
		}
		Notification notification = this.getNotificationBuilder().setContentText("").build();
		// The counter goes up and the notification is posted before any check. Every return below
		// must therefore undo this, and the cached branch and the !result block do so.
		++this.activeDownloads;
		this.startForeground(R.id.audio_download_notification, notification);

		boolean result = false;
		if (this.cache != null) {
			if (filename != null && filename.length() > 0) {
				// Without overwrite, a cached entry is reused only when its file still exists. If
				// the map says cached but the file is gone, the request falls through and
				// downloads it again.
				if (!overwrite && this.cache.isCached(filename)) {
					String path = this.cache.getFilePath(filename);
					File file = new File(path);
					if (file.exists()) {
						// Setting READY goes through the status listener, so it also stamps
						// lastChangeTime and broadcasts STATUS_CHANGE.
						this.cache.setStatus(filename, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("nl.torrotec.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("nl.torrotec.apps.extra.FROM_URI", filename);
						intent.putExtra("nl.torrotec.apps.extra.TO_PATH", path);
						this.broadcaster.sendBroadcast(intent);
						// Plays the file and ends this request as a finished download does.
						if (autoplay && pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
								// Ignored: the pending intent was cancelled
							}
						}
						// Example: with two downloads running, the counter goes from 2 to 3 above
						// and back to 2 here, so the notification stays up.
						this.activeDownloads--;
						if (this.activeDownloads <= 0) {
							this.activeDownloads = 0;
							this.saveIfChanged();
							this.stopForeground(true);
						}
						return true;
					}
				}
				if (CachePolicy.isAvailable()) {
					// QUEUED is set first, so cancelDownload can already cancel the request before
					// the downloader reports DOWNLOADING.
					this.cache.setStatus(filename, CacheItem.CacheState.QUEUED);
					File dir = new File(this.cache.getDirectory());
					// Makes sure the cache directory exists before a new path inside it is handed
					// out.
					dir.mkdirs();
					String path = this.cache.createFilename(filename);
					// The new path is stored in the map first, so TO_PATH below is read back from
					// the map rather than taken from the local variable.
					this.cache.setFilename(filename, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("nl.torrotec.apps.extra.FROM_URI", filename);
					intent.putExtra("nl.torrotec.apps.extra.TO_PATH", this.cache.getFilePath(filename));
					intent.putExtra("nl.torrotec.apps.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("nl.torrotec.apps.extra.AUTOPLAY", autoplay);
					// Tags the request with the cache file that was current when it started. The
					// receiver uses this tag to tell whether the result belongs to the current
					// file.
					intent.putExtra("nl.torrotec.apps.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
					intent.putExtra("nl.torrotec.apps.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null) {
						intent.putExtra("nl.torrotec.apps.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					intent.putExtra("nl.torrotec.apps.extra.OVERWRITE", false);
					// Passes text/html to the downloader as a type it is not to accept.
					ArrayList<String> mimeTypes = new ArrayList<String>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("nl.torrotec.apps.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					this.startService(intent);
					// Marking the key pending makes repeat requests return early. It also lets the
					// result handlers know that this request holds a count.
					this.addPending(filename);
					result = true;
				}
			}
		}
		// No download runs, so nothing else ends this request.
		if (!result) {
			// The request ends here, because no download was started for it.
			this.activeDownloads--;
			if (this.activeDownloads <= 0) {
				this.activeDownloads = 0;
				this.saveIfChanged();
				this.stopForeground(true);
			}
		}
		return result;
	}

	/**
	 * Announces a completed delete with its source key and path.
	 */
	final void broadcastDeleted(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction("nl.torrotec.apps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.torrotec.apps.extra.FROM_URI", filename);
		intent.putExtra("nl.torrotec.apps.extra.TO_PATH", path);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Starts a load of another cache file whose entries are merged into the current map by the
	 * LOADED handler. filename must not be null, because length is called on it.
	 */
	public final void loadForMerge(String filename) {
		if (filename.length() > 0) {
			boolean notfound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					// A file already merged, or one the loader reported missing during a merge, is
					// flagged and skipped.
					notfound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notfound) {
				// Merging the current file into itself is skipped.
				if (!filename.equals(this.currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("nl.torrotec.apps.extra.FILENAME", filename);
					intent.putExtra("nl.torrotec.apps.extra.MERGE_AND_DELETE", true);
					this.startService(intent);
				}
			}
		}
	}

	/**
	 * Sends an ERROR broadcast carrying both the message and the file it concerns.
	 */
	final void broadcastFileError(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("nl.torrotec.apps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.torrotec.apps.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("nl.torrotec.apps.extra.FILE", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Does nothing when filename is already current. filename must not be null.
	 */
	public final void switchFile(String filename) {
		if (filename.length() > 0) {
			if (this.cache != null) {
				if (filename.equals(this.currentFilename)) {
					return;
				}
				// On the first switch no file is current, so the entries gathered so far are kept
				// and become the new file's map.
				if (this.currentFilename == null || this.currentFilename.length() <= 0) {
					this.setCurrent(filename, true);
					return;
				}
				// Registers the outgoing map before saving it, because saveFile looks up
				// non-current files in the registry. The next line still treats the old name as
				// current and takes cache directly.
				AudioCacheService.registerMap(this.currentFilename, this.cache);
				this.saveFile(this.currentFilename);
			}
			// The new file starts from an empty map or its registered map, with no copy of the old
			// entries.
			this.setCurrent(filename, false);
		}
	}

	/**
	 * False for a null key and whenever the pending set is null.
	 */
	final boolean isPending(String filename) {
		return (this.pendingFiles != null && filename != null && this.pendingFiles.contains(filename));
	}

	/**
	 * Uses no overwrite, no autoplay and no pending intent.
	 */
	public final boolean downloadWithDefaults(String filename) {
		return this.downloadItem(filename, false, false, null);
	}

	/**
	 * Sends a cancel request only for a key in QUEUED or DOWNLOADING state. The status change and
	 * the release of the counter wait for the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String filename) {
		if (this.cache != null && filename != null && filename.length() > 0) {
			CacheItem.CacheState state = this.cache.getStatus(filename);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("nl.torrotec.apps.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("nl.torrotec.apps.extra.FROM_URI", filename);
				intent.putExtra("nl.torrotec.apps.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("nl.torrotec.apps.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the key is cached while CachePolicy.isAvailable() is true, even though
	 * the file is deleted in the background and that delete may still fail. When the stored path
	 * is empty, true is returned and nothing else happens.
	 */
	public final boolean deleteItem(final String filename) {
		boolean result = false;
		if (this.cache != null && filename != null && filename.length() > 0) {

			if (CachePolicy.isAvailable()) {
				if (this.cache.isCached(filename)) {
					final String path = this.cache.getFilePath(filename);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						// When the file is already gone, the entry is reset at once and no DELETED
						// broadcast is sent.
						if (!file.exists()) {
							this.cache.setDownloaded(filename, false);
							this.cache.setStatus(filename, CacheItem.CacheState.READY);
						}
						else {
							new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
								@Override
								public final void onComplete(boolean success) {
									// Runs when the background delete finishes. Only a successful
									// delete resets the entry and broadcasts DELETED; a failure
									// broadcasts ERROR with the path.
									if (success) {
										AudioCacheService.this.cache.setDownloaded(filename, false);
										AudioCacheService.this.cache.setStatus(filename, CacheItem.CacheState.READY);
										AudioCacheService.this.broadcastDeleted(filename, path);
									}
									else {
										AudioCacheService.this.broadcastFileError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
					}
					result = true;
				}
			}

		}
		return result;
	}

	/**
	 * Falls back to CacheItem.empty() when no map is set, as after onDestroy.
	 */
	public final CacheItem getItem(String filename) {
		CacheItem result;
		if (this.cache != null) {
			result = this.cache.getItem(filename);
		}
		else {
			result = CacheItem.empty();
		}
		return result;
	}

	/**
	 * False when no map is set.
	 */
	public final boolean hasItem(String filename) {
		boolean result = false;
		if (this.cache != null) {
			result = this.cache.hasItem(filename);
		}
		return result;
	}

	/**
	 * False when no map is set.
	 */
	public final boolean isCached(String filename) {
		boolean result = false;
		if (this.cache != null) {
			result = this.cache.isCached(filename);
		}
		return result;
	}

	/**
	 * Returns an empty string when no map is set.
	 */
	public final String getFilePath(String filename) {
		String result = "";
		if (this.cache != null) {
			result = this.cache.getFilePath(filename);
		}
		return result;
	}

	/**
	 * Turns FileDownloader broadcasts into map status changes, AudioCache broadcasts and counter
	 * releases. Each intent carries one action, so at most one block below runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("nl.torrotec.apps.extra.AUDIO_CACHE_FILENAME");
			// Example: a download starts while "a" is current, then the user switches to "b". Its
			// result is tagged "a", so isCurrent is false and the current map handles it only when
			// the map also has the key.
			boolean isCurrent = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

			if ("nl.torrotec.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || AudioCacheService.this.cache.hasItem(key)) {
						String value = intent.getStringExtra("nl.torrotec.apps.extra.TO_PATH");
						AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						// Marking the key pending here lets the final result release the count,
						// even for a download reported before this service queued it.
						AudioCacheService.this.addPending(key);
						Intent outIntent = new Intent();
						outIntent.setAction("nl.torrotec.apps.AudioCache.broadcast.DOWNLOADING");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("nl.torrotec.apps.extra.FROM_URI", key);
						outIntent.putExtra("nl.torrotec.apps.extra.TO_PATH", value);
						AudioCacheService.this.broadcaster.sendBroadcast(outIntent);
					}
				}
			}

			if ("nl.torrotec.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || AudioCacheService.this.cache.hasItem(key)) {
						String value = intent.getStringExtra("nl.torrotec.apps.extra.TO_PATH");
						// The downloaded flag and the DOWNLOADED status go to the current map.
						// Through the status listener, this also stamps lastChangeTime, so the
						// next save includes them.
						AudioCacheService.this.cache.setDownloaded(key, true);
						AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("nl.torrotec.apps.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("nl.torrotec.apps.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {
									// Ignored: the pending intent was cancelled
								}
							}
						}
						// Computed before the key is removed below. After the removal, isPending
						// would always return false.
						boolean trackProgress = isCurrent || AudioCacheService.this.isPending(key);
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) {
								AudioCacheService.this.pendingFiles = null;
							}
						}

						AudioCacheService.this
							.broadcastDownloaded(key, value);

						// Only a request that holds a count releases it.
						if (trackProgress) {
							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A result tagged with another file is sent to AudioCacheUpdater with the
					// original extras, so it can record the download in that file. The updater
					// receiver then finishes the request.
					if (!isCurrent) {
						// The download belongs to another cache file; let the updater record it there
						String path = intent.getStringExtra("nl.torrotec.apps.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("nl.torrotec.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("nl.torrotec.apps.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("nl.torrotec.apps.extra.KEY", key);
							updaterIntent.putExtra("nl.torrotec.apps.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("nl.torrotec.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrent || AudioCacheService.this.cache.hasItem(key)) {
						long downloaded = intent.getLongExtra("nl.torrotec.apps.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("nl.torrotec.apps.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("nl.torrotec.apps.extra.TO_PATH");
						String filepart = "";
						if (path != null) {
							filepart = path;
							// Keeps only the last path segment for the notification text. Example:
							// "/data/cache/a1.mp3" becomes "a1.mp3". A path with no slash falls
							// back to the last backslash.
							int pos = filepart.lastIndexOf("/");
							if (pos < 0) {
								pos = filepart.lastIndexOf("\\");
							}
							if (pos >= 0) {
								filepart = filepart.substring(pos + 1);
							}
						}
						Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filepart).setProgress((int) total, (int) downloaded, false).build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification instead of adding another.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("nl.torrotec.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// The status is set when any of the three tests holds. The count is released
					// only for the current file or a pending key, which matches the requests that
					// took one.
					if (isCurrent || AudioCacheService.this.cache.hasItem(key) || AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.CANCELLED);
						if (isCurrent || AudioCacheService.this.isPending(key)) {
							if (AudioCacheService.this.pendingFiles != null) {
								AudioCacheService.this.pendingFiles.remove(key);
								if (AudioCacheService.this.pendingFiles.isEmpty()) {
									AudioCacheService.this.pendingFiles = null;
								}
							}

							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}

			if ("nl.torrotec.apps.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Same matching as CANCELLED. A downloader message is passed on with the key;
					// a missing or empty message becomes a generic error.
					if (isCurrent || AudioCacheService.this.cache.hasItem(key) || AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.ERROR);
						String error = intent.getStringExtra("nl.torrotec.apps.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							Intent outIntent = new Intent();
							outIntent.setAction("nl.torrotec.apps.AudioCache.broadcast.ERROR");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra("nl.torrotec.apps.extra.ERROR_MESSAGE", error);
							outIntent.putExtra("nl.torrotec.apps.extra.FILE", key);
							AudioCacheService.this.broadcaster.sendBroadcast(outIntent);
						}
						else {
							AudioCacheService.this.broadcastGenericError();
						}
						if (isCurrent || AudioCacheService.this.isPending(key)) {
							if (AudioCacheService.this.pendingFiles != null) {
								AudioCacheService.this.pendingFiles.remove(key);
								if (AudioCacheService.this.pendingFiles.isEmpty()) {
									AudioCacheService.this.pendingFiles = null;
								}
							}

							AudioCacheService.this.activeDownloads--;
							if (AudioCacheService.this.activeDownloads <= 0) {
								AudioCacheService.this.activeDownloads = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver, and only those for savingFilename; results for other
	 * files are ignored. Every accepted outcome clears savingFilename and then starts the load
	 * deferred in nextFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("nl.torrotec.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					// The save is stamped with the time the result arrives. hasChanged then stays
					// false until a later status change.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

					Intent outIntent = new Intent();
					outIntent.setAction("nl.torrotec.apps.AudioCache.broadcast.SAVED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("nl.torrotec.apps.extra.FILENAME", filename);
					AudioCacheService.this.broadcaster.sendBroadcast(outIntent);

					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
						AudioCacheService.this.nextFilename = "";
					}
				}
			}

			if ("nl.torrotec.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastCancelled(filename);

					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
						AudioCacheService.this.nextFilename = "";
					}
				}
			}

			if ("nl.torrotec.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
					AudioCacheService.this.broadcastGenericError();

					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.nextFilename != null && AudioCacheService.this.nextFilename.length() > 0) {
						AudioCacheService.this.loadFile(AudioCacheService.this.nextFilename);
						AudioCacheService.this.nextFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A LOADED result either completes a plain load of the
	 * current file or, with MERGE_AND_DELETE, folds another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("nl.torrotec.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("nl.torrotec.apps.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then delete its file
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(AudioCacheService.this.currentFilename)) {
								// The loader is expected to have registered the loaded map under
								// filename. If nothing is registered, the merge result is ignored.
								AudioCacheMap map = AudioCacheService.getMap(filename);
								if (map != null) {
									map.deleteListener = AudioCacheService.this.mapListener;
									map.statusListener = AudioCacheService.this.statusListener;
									if (map != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
										// The current entries are merged into the loaded map, and
										// that map then replaces cache under the current filename.
										// The current file thus holds both sets of entries.
										map.merge(AudioCacheService.this.cache);
									}
									AudioCacheService.this.cache = map;
									AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
									// The merged file is looked up in the app's private files
									// directory and deleted in the background if it exists.
									File temp = AudioCacheService.this.getFileStreamPath(filename);
									final String path = temp.getAbsolutePath();
									if (temp.exists()) {
										new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
											@Override
											public final void onComplete(boolean success) {
												// Result is not used
											}
										}).execute(path);
									}
									// Flags the merged file so loadForMerge never loads it again.
									// Its registry entry is also dropped.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0) {
										if (AudioCacheService.cacheMap != null) {
											AudioCacheService.cacheMap.remove(filename);
										}
									}
									// Stamping a change makes the next saveIfChanged write the
									// merged map to the current file.
									AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
									AudioCacheService.this.
										broadcastLoaded(filename);
								}
							}
						}
					}
					else {
						// A result for a file that is no longer current is ignored, and
						// loadingFilename then stays set.
						if (filename.equals(AudioCacheService.this.currentFilename)) {
							// With copy true, the loaded map takes over the listeners and receives
							// the entries gathered in memory while the load ran.
							AudioCacheService.this.setCurrent(filename, true);

							if (filename.equals(AudioCacheService.this.nextFilename)) {
								AudioCacheService.this.nextFilename = "";
							}

							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this
								.broadcastLoaded(filename);
							AudioCacheService.this.loadingFilename = "";
						}
					}
				}
			}

			if ("nl.torrotec.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				// Only a cancel for the load in flight is accepted. It is announced, and
				// loadingFilename is cleared.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
					AudioCacheService.this.
						broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}

			if ("nl.torrotec.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				// A missing merge source is flagged so it is not requested again. A missing file
				// for a plain load is reported as a generic error instead.
				if (intent.getBooleanExtra("nl.torrotec.apps.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.broadcastGenericError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}

			if ("nl.torrotec.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
				// Merge errors are dropped without setting the flag, so a later loadForMerge can
				// try that file again.
				if (!intent.getBooleanExtra("nl.torrotec.apps.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
						AudioCacheService.this.broadcastGenericError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Announces that a cache file finished loading or merging.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("nl.torrotec.apps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.torrotec.apps.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Announces a cancelled save or load with its filename.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("nl.torrotec.apps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("nl.torrotec.apps.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests sent for downloads tagged with a non-current
	 * cache file. These results finish those requests.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("nl.torrotec.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					String value = intent.getStringExtra("nl.torrotec.apps.extra.PATH");
					// Autoplay is read from the updater's broadcast, so the pending intent fires
					// only once the other file has recorded the download.
					if (intent.getBooleanExtra("nl.torrotec.apps.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("nl.torrotec.apps.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
								// Ignored: the pending intent was cancelled
							}
						}
					}
					// If the DOWNLOADED handler already removed the key, only the broadcast is
					// sent here. This keeps the counter from being released twice for one
					// download.
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) {
								AudioCacheService.this.pendingFiles = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, value);
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
					else {
						AudioCacheService.this.broadcastDownloaded(key, value);
					}
				}
			}

			if ("nl.torrotec.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancel and error outcomes only release a pending request. No broadcast is
					// sent for them.
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) {
								AudioCacheService.this.pendingFiles = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}

			if ("nl.torrotec.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("nl.torrotec.apps.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isPending(key)) {
						if (AudioCacheService.this.pendingFiles != null) {
							AudioCacheService.this.pendingFiles.remove(key);
							if (AudioCacheService.this.pendingFiles.isEmpty()) {
								AudioCacheService.this.pendingFiles = null;
							}
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Binders get a ServiceBinder wrapping this instance, which gives them direct access to the
	 * public methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the broadcaster, the notification channel, the map and the four receivers. Each
	 * receiver is registered only if its field is still null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		AudioCacheService.instance = this;

		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared EMPTY map with a fresh one, so status changes never
		// land in EMPTY.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(this.mapListener);
		}
		this.cache.statusListener = this.statusListener;

		if (this.downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("nl.torrotec.apps.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("nl.torrotec.apps.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("nl.torrotec.apps.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("nl.torrotec.apps.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("nl.torrotec.apps.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcaster.registerReceiver(this.downloaderReceiver, receiverFilter);
			}
		}
		if (this.saverReceiver == null) {
			IntentFilter saverReceiverFilter = new IntentFilter("nl.torrotec.apps.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("nl.torrotec.apps.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("nl.torrotec.apps.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcaster.registerReceiver(this.saverReceiver, saverReceiverFilter);
				// Clears any leftover save name, so the first save of any file is not skipped.
				this.savingFilename = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter loaderReceiverFilter = new IntentFilter("nl.torrotec.apps.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("nl.torrotec.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("nl.torrotec.apps.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("nl.torrotec.apps.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcaster.registerReceiver(this.loaderReceiver, loaderReceiverFilter);
				this.loadingFilename = "";
			}
		}
		if (this.updaterReceiver == null) {
			IntentFilter updaterReceiverFilter = new IntentFilter("nl.torrotec.apps.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("nl.torrotec.apps.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("nl.torrotec.apps.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcaster.registerReceiver(this.updaterReceiver, updaterReceiverFilter);
			}
		}
	}

	/**
	 * Unregisters the receivers first, so late results cannot reach the map that is nulled below.
	 * saveIfChanged runs while cache is still set, but its SAVED result is no longer received
	 * here.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcaster.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcaster.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcaster.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcaster.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		this.saveIfChanged();

		if (this.cache != null) {
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}
		this.cache = null;
		// Clears the static reference only if it still points at this instance, so a newer
		// instance is not cleared.
		if (AudioCacheService.instance == this) {
			AudioCacheService.instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Every status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the enum name, and
	 * is passed on to listener when one is set.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("nl.torrotec.apps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("nl.torrotec.apps.extra.STATUS", status.name());
			intent.putExtra("nl.torrotec.apps.extra.FILE", filename);
			AudioCacheService.this.broadcaster.sendBroadcast(intent);

			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * Adds nothing to the platform behaviour.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY keeps the system from restarting the service with a null intent, so intent
	 * and its action are expected to be non-null here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		int result = Service.START_NOT_STICKY;
		String action = intent.getAction();
		if (action.equals("nl.torrotec.apps.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
			// A save or load request without a filename falls back to the current file. If none is
			// set, the empty name makes the later call do nothing.
			if (filename == null || filename.length() == 0) {
				if (this.currentFilename != null && this.currentFilename.length() > 0) {
					filename = this.currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("nl.torrotec.apps.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change has come after
			// the last confirmed save.
			if (!onlyIfChanged || this.hasChanged()) {
				this.saveFile(filename);
			}
		}
		if (action.equals("nl.torrotec.apps.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("nl.torrotec.apps.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (this.currentFilename != null && this.currentFilename.length() > 0) {
					filename = this.currentFilename;
				}
			}
			this.loadFile(filename);
		}
		// Reads the key, the overwrite and autoplay flags and the pending intent, and hands them
		// to downloadItem. The result is ignored.
		if (action.equals("nl.exampledev.apps.AudioCache.action.DOWNLOAD")) {
			String filename = intent.getStringExtra("nl.exampledev.apps.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("nl.torrotec.apps.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("nl.exampledev.apps.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("nl.exampledev.apps.extra.AUTOPLAY_INTENT");
			this.downloadItem(filename, overwrite, autoplay, pendingIntent);
		}
		if (action.equals("nl.exampledev.apps.AudioCache.action.DELETE")) {
			String filename = intent.getStringExtra("nl.exampledev.apps.extra.FROM_URI");
			this.deleteItem(filename);
		}
		result = Service.START_NOT_STICKY;
		return result;
	}

	/**
	 * Adds nothing to the platform behaviour.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the platform to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
