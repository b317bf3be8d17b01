/*
 * Implemented by ShowTrackInfoListener, which turns the tags into the info dialog.
 */
package com.garvenia;

/**
 * Told on the main thread when a track's tags are read; null when it has none.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
