/*
 * Marks one key as downloaded in a chosen audio cache file from a foreground service. It prefers
 * the map AudioCacheService has registered for that file, so a map already in use sees the change.
 * Otherwise it reads the file, capped at the default capacity, or starts an empty map when the
 * file is absent. Either way the whole map is written back.
 */
package com.garvenia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the current one, and writes that file. It broadcasts SAVED with the extras it was given (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with them when the file can't be read or written.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Shown before the action check, since the service runs in the foreground even for an
		// action it ignores.
		AudioCacheSaver.showSavingNotification(this);
		if(!"com.garvenia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra("com.garvenia.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.garvenia.extra.KEY");

		// Starts as ERROR and is switched to SAVED only after the write succeeds.
		final Intent broadcast = new Intent("com.garvenia.AudioCacheUpdater.broadcast.ERROR");
		try {
			// The map registered for that file, else the file itself, else a new map.
			final File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if(map == null) {
				map = file.exists()
						? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity())
						: new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			map.setDownloaded(key, true);
			// setDownloaded has already created the entry, so this only tells the map's status
			// listener, unless the status was already DOWNLOADED.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.writeTo(file);
			broadcast.setAction("com.garvenia.AudioCacheUpdater.broadcast.SAVED");
		} catch(IOException e) {
			// Reported as ERROR.
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, AUDIO_CACHE_FILENAME included, for both outcomes.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
