/*
 * Runs the shared PlaylistManagerCase tests against
 * Audioplayer_1586934811_fd9be16e9b_PlaylistManager. It supplies the manager's class and prefix,
 * plus its static accessors for status and the current playlist.
 */
package com.garvenia;

import android.app.Service;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586934811_fd9be16e9b_PlaylistManagerTest extends PlaylistManagerCase {

	@Override
	Class<? extends Service> manager() {
		return Audioplayer_1586934811_fd9be16e9b_PlaylistManager.class;
	}

	@Override
	String prefix() {
		return Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getPrefix();
	}

	@Override
	PlaylistStatus status() {
		return Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getStatus(host.app);
	}

	@Override
	Playlist current() {
		return Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrent(Playlist playlist) {
		Audioplayer_1586934811_fd9be16e9b_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String copiedField(Playlist playlist) {
		return playlist.copyright;
	}
}
