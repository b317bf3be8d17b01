/*
 * Binds the shared playlist-manager tests in PlaylistManagerCase to
 * Audioplayer_1586942263_eadd972504_PlaylistManager, supplying its service class, action prefix,
 * status reader and static current playlist, and runs them under Robolectric.
 */
package com.garvenia;

import android.app.Service;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586942263_eadd972504_PlaylistManagerTest extends PlaylistManagerCase {

	@Override
	Class<? extends Service> manager() {
		return Audioplayer_1586942263_eadd972504_PlaylistManager.class;
	}

	@Override
	String prefix() {
		return Audioplayer_1586942263_eadd972504_PlaylistManager.getActionPrefix();
	}

	@Override
	PlaylistStatus status() {
		return Audioplayer_1586942263_eadd972504_PlaylistManager.readStatus(host.app);
	}

	@Override
	Playlist current() {
		return Audioplayer_1586942263_eadd972504_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrent(Playlist playlist) {
		Audioplayer_1586942263_eadd972504_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * The expand test sets every copyable field to "kept", so reading genre here checks that this
	 * manager carried it over.
	 */
	@Override
	String copiedField(Playlist playlist) {
		return playlist.genre;
	}
}
