/*
 * Tracks which audio URLs are cached, downloading or failed, in an in-memory AudioCacheMap tied to
 * a named cache file, and reports every change as a local broadcast. Downloads, loading, saving
 * and per-file updates run in separate started services, whose result broadcasts come back to the
 * four inner receivers registered in onCreate. Those receivers update the shared state: currentMap
 * and currentFileName, the static cacheMaps registry, the pendingUrls set and the activeDownloads
 * counter that keeps the foreground notification alive. changedAt and savedAt decide whether a
 * save is due, and savingFileName and loadingFileName stop the same file from being saved or
 * loaded twice at once.
 */
package com.garvenia;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The StatusCallbackHost overrides below write progress, status and finished flags straight into
 * currentMap, and do nothing once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements StatusCallbackHost {

	/**
	 * Set in onCreate; every outgoing event and every receiver registration goes through this
	 * in-process LocalBroadcastManager.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Incremented by showForeground for each download actually sent, and decremented by the
	 * terminal downloader and updater broadcasts for counted URIs; when it reaches zero or below
	 * it is clamped to 0, unsaved changes are saved and the foreground notification is removed.
	 */
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file currently being written by AudioCacheSaver, or empty when none; the
	 * saver receiver clears it only when a result carries this same name.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file currently being read by AudioCacheLoader, or empty when none;
	 * loadFile refuses a second load of the same name while it is set.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URIs with a download in flight, created lazily by addPendingUrl and set back to null
	 * whenever its last entry is removed, so null and empty mean the same thing to isPending.
	 */
	private Set<String> pendingUrls;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Name of the cache file that currentMap belongs to; empty until setCurrentFile picks one, and
	 * compared with the AUDIO_CACHE_FILENAME extra of downloader broadcasts.
	 */
	private String currentFileName = "";
	/**
	 * Static, so it is shared by every instance in the process; startSaver registers a map under
	 * its file name before starting the saver, and the loader receiver looks maps up here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A file name to load once the running save finishes; the saver receiver loads and clears it,
	 * and loadFile clears it when it loads that same name.
	 */
	private String queuedFileName = "";

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Wall-clock milliseconds; hasUnsavedChanges compares them, e.g. changedAt 5000 against
	 * savedAt 4000 means a save is due, and a SAVED result at 6000 sets savedAt to 6000 so nothing
	 * is due until the next status change.
	 */
	private long changedAt;
	private long savedAt;

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance; onUnbind returns true, so Android
	 * calls onRebind on later binds instead of onBind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * The count is raised before startForeground; every call reposts the same notification id, so
	 * one notification stands for all running downloads.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Sends ERROR with a readable message and the key of the item it concerns.
	 */
	final void broadcastErrorMessage(String file, String message) {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.garvenia.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Given to every map this service creates or adopts; a successful delete becomes a DELETED
	 * broadcast, a failed one an ERROR naming the file.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String fileName, boolean success) {
			if(success) {
				broadcastDeleted(key, fileName);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};

	/**
	 * Built at construction so the accessors work before onCreate; onCreate replaces it if it is
	 * null or AudioCacheMap.EMPTY and attaches statusCallback.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);

	/**
	 * A null or empty name is ignored; a null map removes the entry instead of storing it.
	 */
	public static void registerMap(String fileName, AudioCacheMap map) {
		if(fileName == null || fileName.length() <= 0) {
			return;
		}
		if(cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(cacheMaps != null) {
			if(map != null) {
				cacheMaps.put(fileName, map);
			} else {
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name and before any map has been registered.
	 */
	public static AudioCacheMap findMap(String fileName) {
		if(fileName == null || fileName.length() <= 0) {
			return null;
		}
		return cacheMaps != null ? cacheMaps.get(fileName) : null;
	}

	/**
	 * Writes "notfound_" plus the file name into the private "AudioCacheService" preferences;
	 * queueMerge reads this flag and skips that file from then on. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName == null || fileName.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putBoolean("notfound_" + fileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * Saves currentMap under the given name, which need not be currentFileName.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, currentMap);
	}

	/**
	 * Returns without effect for an empty name, a null map or a file already being saved. The map
	 * is registered and savingFileName set before the saver starts, and ContextCompat uses
	 * startForegroundService on Android O and later and startService before that.
	 */
	private void startSaver(String fileName, final AudioCacheMap map) {
		if(fileName == null || fileName.length() <= 0) {
			return;
		}

		if(map == null) {
			return;
		}
		if(fileName.equals(savingFileName)) {
			// Currently saving this file.
			return;
		}

		final Intent intent = new Intent(this, AudioCacheSaver.class);

		registerMap(fileName, map);
		intent.putExtra("com.garvenia.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map for the name, a fresh map is made, registered and a load of the file
	 * is started; when that load reports LOADED for the current file, this runs again, finds the
	 * registered map and adopts it. With a registered map, the listeners are rewired, the old map
	 * is merged into it when mergeCacheMaps is true and it differs, and it becomes currentMap;
	 * currentFileName changes in both cases.
	 */
	private void selectFile(String fileName, boolean mergeCacheMaps) {
		AudioCacheMap map = findMap(fileName);
		if(map == null) {
			currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
			currentMap.statusListener = statusCallback;
			registerMap(fileName, currentMap);
			loadFile(fileName);
		} else {
			map.deleteListener = deleteCallback;
			map.statusListener = statusCallback;
			if(mergeCacheMaps) {
				if(currentMap != null && map != currentMap) {
					map.merge(currentMap);
				}
			}
			currentMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * Starts AudioCacheLoader with a plain startService; the LOADED, FILE_NOT_FOUND, CANCELLED or
	 * ERROR result comes back through AudioCacheLoaderReceiver, which clears loadingFileName.
	 */
	final void loadFile(String fileName) {
		if(fileName == null || fileName.length() <= 0) {
			return;
		}
		if(fileName.equals(loadingFileName)) {
			// Currently loading this file.
			return;
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.garvenia.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);

		if(fileName.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * Saves currentMap under currentFileName only when a status change happened after the last
	 * finished save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFileName, currentMap);
		}
	}

	/**
	 * Sent when download finds the file already on disk, so no download is started.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvenia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvenia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.FROM_URI", fromUri);
		intent.putExtra("com.garvenia.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorMessage, this carries an empty FILE and no message, so listeners cannot
	 * tell which item failed.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.garvenia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garvenia.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges() {
		return changedAt > savedAt;
	}

	/**
	 * Attached to every map this service uses; each status change stamps changedAt so the next
	 * saveIfChanged writes the file, is broadcast as STATUS_CHANGE with the status name, and is
	 * passed on to statusListener when one is set.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String key, final CacheItem.CacheStatus status) {
			changedAt = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction("com.garvenia.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garvenia.extra.STATUS", status.name());
			intent.putExtra("com.garvenia.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if(statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Ensures the map exists and reports its status changes through statusCallback.
		if(currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
		}
		currentMap.statusListener = statusCallback;

		// Each receiver is registered only when its field is null, so a second onCreate on the
		// same instance adds no duplicates.
		if(fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvenia.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.garvenia.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.garvenia.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.garvenia.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvenia.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if(saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvenia.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.garvenia.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.garvenia.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
			}
			// The save guard starts empty so the first save of any file is allowed.
			savingFileName = "";
		}
		if(loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvenia.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.garvenia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.garvenia.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.garvenia.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			}
			// The load guard starts empty so the first load of any file is allowed.
			loadingFileName = "";
		}
		if(updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvenia.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.garvenia.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.garvenia.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}

	}

	@Override
	public void onDestroy() {
		if(fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if(currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.garvenia.AudioCache.action.START")) {
			// Starting the service is all that is needed.
		} else if (action.equals("com.garvenia.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.garvenia.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED defaults to false, so without it the save runs even with no unsaved
			// changes.
			if(onlyIfChanged == false || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.garvenia.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
			if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("com.garvenia.AudioCache.action.SET_ITEM")) {
			// Not handled here.
		} else if(action.equals("com.garvenia.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvenia.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvenia.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvenia.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.garvenia.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
			deleteCached(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * After onDestroy there is no map, so an empty item is returned instead of null.
	 */
	public final CacheItem getCacheItem(String audioCacheFileName) {
		if(currentMap == null) {
			return CacheItem.empty();
		}
		return currentMap.getItem(audioCacheFileName);
	}

	public final boolean hasItem(String audioCacheFileName) {
		if(currentMap == null) {
			return false;
		}
		return currentMap.hasItem(audioCacheFileName);
	}

	public final boolean isDownloaded(String audioCacheFileName) {
		if(currentMap == null) {
			return false;
		}
		return currentMap.isDownloaded(audioCacheFileName);
	}

	/**
	 * Returns false when there is no map, the URI is empty, there is no network or the item is not
	 * marked downloaded; otherwise true, although the file is deleted asynchronously and the
	 * outcome arrives as a DELETED or ERROR broadcast. An empty stored path returns true without
	 * changing anything.
	 */
	public final boolean deleteCached(final String fromUri) {
		if(currentMap == null) {
			return false;
		}
		if(fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if(!NetworkUtil.isConnected()) {
			return false;
		}

		if(!currentMap.isDownloaded(fromUri)) {
			return false;
		}

		final String fullPath = currentMap.getFilePath(fromUri);
		if(fullPath != null && fullPath.length() > 0) {
			FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onResult(boolean deleted) {
					if(deleted) {
						currentMap.setDownloaded(fromUri, false);
						currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
						broadcastDeleted(fromUri, fullPath);
					} else {
						broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fullPath));
					}
				}
			});
			// If the file is already gone, the item is reset to not downloaded and READY at once,
			// with no broadcast.
			File file = new File(fullPath);
			if(file.exists()) {
				fileDeleter.execute(fullPath);
			} else {
				currentMap.setDownloaded(fromUri, false);
				currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	/**
	 * This and the three setters after it write into currentMap and do nothing while it is null.
	 */
	@Override
	public final void setProgress2(String fromUri, int progress) {
		if(currentMap != null) {
			currentMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		if(currentMap != null) {
			currentMap.setProgress(fromUri, progress, status);
		}
	}

	@Override
	public final void setFinished(String fromUri, boolean finished) {
		if(currentMap != null) {
			currentMap.setDownloaded(fromUri, finished);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if(currentMap != null) {
			currentMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Like the other getters here, yields an empty string rather than null when there is no map.
	 */
	public final String getFilePath(String audioCacheFileName) {
		if(currentMap != null) {
			return currentMap.getFilePath(audioCacheFileName);
		}
		return "";
	}

	public final String getFileName(String audioCacheFileName) {
		if(currentMap != null) {
			return currentMap.getFileName(audioCacheFileName);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if(currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	/**
	 * Handles FileDownloader results. A broadcast is acted on when it belongs to currentFileName
	 * or when currentMap still holds its URI; DOWNLOADED, CANCELLED and ERROR lower
	 * activeDownloads only for URIs this service counted.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.garvenia.extra.AUDIO_CACHE_FILENAME");
			// E.g. a download started while "a" was current carries "a"; after a switch to "b" its
			// events are no longer for the current file and touch the map only if it still has
			// that URI.
			final boolean isForCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

			// Marks the item DOWNLOADING, records it as pending (the set ignores duplicates) and
			// rebroadcasts it as the service's own DOWNLOADING event; none of the later action
			// checks match, so nothing else runs.
			if("com.garvenia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(!isForCurrentFile && !currentMap.hasItem(fromUri)) {
					return;
				}

				String toPath = intent.getStringExtra("com.garvenia.extra.TO_PATH");

				currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				addPendingUrl(fromUri);

				final Intent broadcast = new Intent();
				broadcast.setAction("com.garvenia.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.garvenia.extra.FROM_URI", fromUri);
				broadcast.putExtra("com.garvenia.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(broadcast);

			}

			if ("com.garvenia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				String finalPath;

				boolean needToDecrement = false;
				// This block and the one at the not-current check can both run, when the download
				// belongs to another cache file but currentMap also holds its URI.
				if(isForCurrentFile || currentMap.hasItem(fromUri)) {
					finalPath = intent.getStringExtra("com.garvenia.extra.TO_PATH");
					//need to mark downloaded and finished
					currentMap.setDownloaded(fromUri, true);
					currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.garvenia.extra.AUTOPLAY", false);
					if(autoplay) {
						// A cancelled PendingIntent is ignored, so a failed autoplay never stops
						// the download from being recorded.
						PendingIntent pi = intent.getParcelableExtra("com.garvenia.extra.AUTOPLAY_INTENT");
						if(pi != null) {
							try {
								pi.send();
							} catch(PendingIntent.CanceledException e) {

							}
						}
					}
					// isPending has to be read before the URI is removed below, otherwise a
					// counted download would never lower activeDownloads.
					if(isForCurrentFile || isPending(fromUri)) {
						needToDecrement = true;
					}
					if(pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					final Intent broadcast = new Intent();
					broadcast.setAction("com.garvenia.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.garvenia.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.garvenia.extra.TO_PATH", finalPath);
					broadcastManager.sendBroadcast(broadcast);
					if(needToDecrement) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download for another cache file is handed to AudioCacheUpdater with all
				// original extras plus its file name, key and path, so that file's record is
				// updated without replacing currentMap; the updater's result comes back through
				// AudioCacheUpdaterReceiver.
				if(!isForCurrentFile) {
					finalPath = intent.getStringExtra("com.garvenia.extra.TO_PATH");
					// Put it in the map without replacing the current one.
					if(audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
						if(fromUri != null && !fromUri.isEmpty()) {
							if(finalPath != null && !finalPath.isEmpty()) {
								final Intent downloadIntent = new Intent("com.garvenia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								if(intent != null) {
									downloadIntent.putExtras(intent.getExtras());
								}
								downloadIntent.putExtra("com.garvenia.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
								downloadIntent.putExtra("com.garvenia.extra.KEY", fromUri);
								downloadIntent.putExtra("com.garvenia.extra.PATH", finalPath);
								ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
							}
						}
					}
				}
				return;
			}
			// Updates the notification with the same id as the foreground one, so it replaces it.
			// The shown name is the text after the last '/' or, failing that, the last '\', e.g.
			// "/files/audio/song.mp3" gives "song.mp3"; byte counts are narrowed to int for the
			// progress bar.
			if("com.garvenia.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(!isForCurrentFile && !currentMap.hasItem(fromUri)) {
					return;
				}

				long progress = intent.getLongExtra("com.garvenia.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.garvenia.extra.TOTAL_BYTES", 0);

				String path = intent.getStringExtra("com.garvenia.extra.TO_PATH");
				String filename = "";
				if(path != null) {
					int ix = path.lastIndexOf('/');
					if(ix < 0) {
						ix = path.lastIndexOf('\\');
					}
					if(ix >= 0) {
						filename = path.substring(ix + 1);
					} else {
						filename = path;
					}
				}

				Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)progress, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);

				return;
			}
			// Marks the item CANCELLED; the pending entry and the count are only touched when the
			// download was counted.
			if("com.garvenia.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if(isForCurrentFile || currentMap.hasItem(fromUri)) {
					currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					if(isForCurrentFile || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			// Marks the item ERROR and rebroadcasts the downloader's message when there is one,
			// else the generic ERROR with an empty FILE.
			if("com.garvenia.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if(!isForCurrentFile && !currentMap.hasItem(fromUri)) {
					return;
				}
				currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
				String error = intent.getStringExtra("com.garvenia.extra.ERROR_MESSAGE");
				if(error != null && error.length() > 0) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.garvenia.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.garvenia.extra.ERROR_MESSAGE", error);
					broadcast.putExtra("com.garvenia.extra.FILE", fromUri);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					broadcastError();
				}
				if(isForCurrentFile || isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				return;
			}
		}
	}

	/**
	 * Acts only on results whose FILENAME equals savingFileName, so results for other saves are
	 * ignored. SAVED also stamps savedAt; each of the three outcomes clears the guard and then
	 * loads any queued file.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.garvenia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					savedAt = System.currentTimeMillis();

					final Intent broadcast = new Intent();
					broadcast.setAction("com.garvenia.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.garvenia.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			if("com.garvenia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			if("com.garvenia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results, both for plain loads started by loadFile and for merge
	 * loads started by queueMerge, which carry MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.garvenia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				if(fileName == null || fileName.length() <= 0) {
					return;
				}

				// Merge example: current file "b", queueMerge("a") loads "a"; the map for "a"
				// absorbs b's map, becomes currentMap registered under "b", "a" is deleted from
				// storage and marked not found, and changedAt makes the next saveIfChanged write
				// the merged data to "b".
				boolean merge = intent.getBooleanExtra("com.garvenia.extra.MERGE_AND_DELETE", false);
				if(merge) {
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
						AudioCacheMap map = findMap(fileName);
						if (map != null) {
							if (map != null) {
								map.deleteListener = deleteCallback;
								map.statusListener = statusCallback;
								if (map != currentMap && currentMap != null) {
									map.merge(currentMap);
								}
								currentMap = map;
								registerMap(currentFileName, currentMap);
							}

							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							File file = getFileStreamPath(fileName);
							final String systemPath = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onResult(boolean deleted) {
										// The result is not needed here.
									}
								}).execute(systemPath);
							}
							// Mark it as not found.
							markNotFound(AudioCacheService.this, fileName);
							if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(fileName);
							}

							changedAt = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
				} else {
					// A plain load is applied only if its file is still current; a load for a file
					// that is no longer current just releases the load guard.
					if (fileName.equals(currentFileName)) {
						selectFile(fileName, true);

						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}

						changedAt = System.currentTimeMillis();
						broadcastLoaded(fileName);

						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
				return;
			}
			if("com.garvenia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			// For a merge load, a missing file is marked not found so queueMerge never asks for it
			// again; for a plain load it is reported as a generic error.
			if("com.garvenia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.garvenia.extra.MERGE_AND_DELETE", false);
				if(merge) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
			if("com.garvenia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.garvenia.extra.MERGE_AND_DELETE", false);
				if(merge) {
					// Merge errors are ignored.
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads handed over from FileDownloaderReceiver.
	 * SAVED fires autoplay and broadcasts DOWNLOADED in every case, but removes the URI and lowers
	 * activeDownloads only when it is still pending; CANCELLED and ERROR only do the removal and
	 * count step, with no outgoing broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if("com.garvenia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				String path = intent.getStringExtra("com.garvenia.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.garvenia.extra.AUTOPLAY", false);
				if(autoplay) {
					PendingIntent pi = intent.getParcelableExtra("com.garvenia.extra.AUTOPLAY_INTENT");
					if(pi != null) {
						try {
							pi.send();
						} catch(PendingIntent.CanceledException e) {

						}
					}
				}

				if(!isPending(fromUri)) {
					broadcastDownloaded(fromUri, path);
					return;
				}

				if(pendingUrls != null) {
					pendingUrls.remove(fromUri);
					if(pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}

				broadcastDownloaded(fromUri, path);

				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
				return;
			}
			if("com.garvenia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if(isPending(fromUri)) {
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if("com.garvenia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garvenia.extra.KEY");
				if(fromUri == null || fromUri.length() <= 0) {
					return;
				}

				if(isPending(fromUri)) {
					if(pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

				return;
			}
		}
	}

	/**
	 * Built once and reused, so the foreground and progress notifications share one builder and
	 * each setContentText or setProgress call changes what later builds show; it posts to the
	 * "audio_cache" channel from onCreate, is ongoing and alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Creates the set lazily; adding a URI twice leaves one entry.
	 */
	private void addPendingUrl(String fromUri) {
		if(pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(fromUri);
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri) {
		return pendingUrls == null || fromUri == null ? false : pendingUrls.contains(fromUri);
	}

	/**
	 * Does nothing for an empty name or the current name. If a named file is current, its map is
	 * registered and saved before switching without a merge; if the current file has no name yet,
	 * the switch merges so items gathered before any file was chosen move into the new file. With
	 * no map at all, the switch happens without a merge.
	 */
	public final void setCurrentFile(String audioCacheFileName) {
		if(audioCacheFileName.length() > 0) {
			if(currentMap != null) {
				if(audioCacheFileName.equals(currentFileName)) {
					return;
				}
				if(currentFileName != null && currentFileName.length() > 0) {
					registerMap(currentFileName, currentMap);
					startSaver(currentFileName, currentMap);
				} else {
					boolean mergeCacheMaps = true;
					selectFile(audioCacheFileName, mergeCacheMaps);
					return;
				}
			}
			boolean mergeCacheMaps = false;
			selectFile(audioCacheFileName, mergeCacheMaps);
		}
	}

	/**
	 * Skips files marked not found and the current file; otherwise asks AudioCacheLoader for a
	 * MERGE_AND_DELETE load, whose result AudioCacheLoaderReceiver merges into currentMap.
	 */
	public final void queueMerge(String audioCacheFileName) {
		if(audioCacheFileName.length() > 0) {
			boolean marked = false;
			if(audioCacheFileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if(prefs != null) {
					marked = prefs.getBoolean("notfound_" + audioCacheFileName, false);
				}
			}
			if(!marked) {
				if (!audioCacheFileName.equals(currentFileName)) {
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.garvenia.extra.FILENAME", audioCacheFileName);
					intent.putExtra("com.garvenia.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * A plain download: no overwrite, no autoplay.
	 */
	public final boolean startDownload(String fromUri) {
		boolean overwrite = false;
		boolean autoplay = false;
		PendingIntent autoplayIntent = null;
		return download(fromUri, overwrite, autoplay, autoplayIntent);
	}

	/**
	 * Returns true without a second request while the URI is pending, and false with no map or an
	 * empty URI. A downloaded item whose file still exists is set READY and reported as
	 * ALREADY_IN_CACHE; if its file is gone, it falls through and is downloaded again. Without a
	 * network connection it returns false and nothing is counted.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(fromUri)) {
			return true;
		}

		if(currentMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if(!overwrite && currentMap.isDownloaded(fromUri)) {
			String path = currentMap.getFilePath(fromUri);
			File file = new File(path);
			if(file.exists()) {
				currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, path);
				return true;
			}
		}

		// If we don't have a network connection, we can't download anything.
		if(NetworkUtil.isConnected()) {
			// Only a download that is sent shows the foreground notification and is counted in
			// activeDownloads; its DOWNLOADED, CANCELLED or ERROR lowers the count again.
			Notification notification = getNotificationBuilder().setContentText("").build();
			showForeground(notification);

			currentMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

			// Creates the cache directory if needed; the mkdirs result is not checked.
			File dirs = new File(currentMap.getDirectory());
			dirs.mkdirs();

			// The extension is written back into the map before TO_PATH is read from getFilePath.
			String ext = currentMap.getExtension(fromUri);
			currentMap.setExtension(fromUri, ext);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.garvenia.extra.FROM_URI", fromUri);
			intent.putExtra("com.garvenia.extra.TO_PATH", currentMap.getFilePath(fromUri));
			intent.putExtra("com.garvenia.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.garvenia.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.garvenia.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.garvenia.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.garvenia.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.garvenia.extra.OVERWRITE", overwrite);

			ArrayList<String> badTypes = new ArrayList<String>();
			badTypes.add("text/html");
			intent.putStringArrayListExtra("com.garvenia.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

			startService(intent);

			// Marked pending after the request is sent; the later DOWNLOADING broadcast adds it
			// again without effect.
			addPendingUrl(fromUri);
			
			return true;
		}

		return false;
	}

	/**
	 * A cancel is sent only for QUEUED or DOWNLOADING items; the downloader's CANCELLED broadcast
	 * then updates the status and lowers activeDownloads.
	 */
	public final void cancelDownload(String fromUri) {
		if(currentMap == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		CacheItem.CacheStatus status = currentMap.getStatus(fromUri);
		if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			final Intent intent = new Intent("com.garvenia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.garvenia.extra.FROM_URI", fromUri);
			intent.putExtra("com.garvenia.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.garvenia.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Optional second listener to which statusCallback passes every status change after
	 * broadcasting it; null means none.
	 */
	private StatusListener statusListener;
}
