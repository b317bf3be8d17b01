/*
 * Saves a registered audio cache map to the app's private files as a foreground service. The map
 * is looked up by AudioCacheService.findMap under the FILENAME extra and written by
 * AudioCacheMap.writeTo. That call holds the map's lock, so setters on other threads wait until
 * the write ends.
 */
package com.garvenia;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, then broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each shows this
	 * notification as soon as it runs.
	 */
	static void showSavingNotification(Service service) {
		final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
		// Both services pass the same notification id, so they show one shared notification.
		service.startForeground(R.id.audio_cache_save_notification, notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called before any work, so the foreground call is made even when no map is found.
		showSavingNotification(this);
		final String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(fileName);

		String action = "com.garvenia.AudioCacheSaver.broadcast.ERROR";
		// No map registered under that name: nothing is written and ERROR is sent.
		if(map != null) {
			try {
				map.writeTo(getFileStreamPath(fileName));
				action = "com.garvenia.AudioCacheSaver.broadcast.SAVED";
			} catch(IOException e) {
				// Reported as ERROR.
			}
		}

		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvenia.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
