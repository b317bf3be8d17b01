/*
 * Holds the latest playlist in one volatile static field, replaced whether it was loaded or
 * expanded, so every thread sees the newest one.
 */
package com.garvenia;

/**
 * Keeps the playlist the player was last told of by a playlist manager.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
