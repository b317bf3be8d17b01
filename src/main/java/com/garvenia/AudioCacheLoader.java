/*
 * Loads a saved audio cache in the background. onHandleIntent reads the file named by the FILENAME
 * extra from the app's private files and hands the resulting map to AudioCacheService.registerMap.
 * It then reports the outcome as a local broadcast. The map is capped at
 * AudioCacheService.getDefaultCapacity(), so a file holding more entries loses its least recently
 * used ones while it is read.
 */
package com.garvenia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be
 * read. Every result carries FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.garvenia.extra.FILENAME");

		String action = "com.garvenia.AudioCacheLoader.broadcast.LOADED";
		// FileNotFoundException is a subclass of IOException, so its catch must come first for a
		// missing file to be reported apart from ERROR.
		try {
			AudioCacheService.registerMap(fileName,
					AudioCacheMap.readFrom(getFileStreamPath(fileName), AudioCacheService.getDefaultCapacity()));
		} catch(FileNotFoundException e) {
			action = "com.garvenia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch(IOException e) {
			action = "com.garvenia.AudioCacheLoader.broadcast.ERROR";
		}

		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvenia.extra.FILENAME", fileName);
		// MERGE_AND_DELETE defaults to false and is only passed through; this service does nothing
		// else with it.
		broadcast.putExtra("com.garvenia.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.garvenia.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
