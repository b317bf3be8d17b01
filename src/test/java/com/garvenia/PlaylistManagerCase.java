/*
 * Shared tests for a playlist manager service, run against each manager through its abstract
 * hooks. Each test starts the manager with an explicit intent built from the manager's action
 * prefix and the fixed extra prefix. It then lets Host run everything and checks the status, the
 * static current playlist and the local broadcasts that were recorded. Because the current
 * playlist is static, it is cleared before every test.
 */
package com.garvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of a playlist manager, started by intent as Android starts them. Each manager's test
 * names its class, its action prefix and its own way of reading the status.
 */
public abstract class PlaylistManagerCase {

	/**
	 * Extra names share this fixed prefix, while action names use each manager's own prefix.
	 */
	static final String EXTRA = "com.garvenia.PlaylistManager.extra.";

	/**
	 * JUnit makes a new instance for every test, so each test gets its own Host.
	 */
	final Host host = new Host();

	abstract Class<? extends Service> manager();

	abstract String prefix();

	abstract PlaylistStatus status();

	abstract Playlist current();

	abstract void setCurrent(Playlist playlist);

	/**
	 * One of the fields this manager copies when it expands.
	 */
	abstract String copiedField(Playlist playlist);

	@Before
	public void noCurrentPlaylist() {
		// Otherwise a playlist left by an earlier test would leak into this one.
		setCurrent(null);
	}

	Intent intent(String action, String filename) {
		// For example, a prefix of "p." and the action "LOAD" give "p.action.LOAD", aimed
		// explicitly at manager().
		return new Intent(prefix() + "action." + action, null, host.app, manager()).putExtra(EXTRA + "FILENAME", filename);
	}

	List<Intent> run(Intent intent, String... broadcasts) {
		final String[] actions = new String[broadcasts.length];
		for(int i = 0; i < broadcasts.length; i++) {
			actions[i] = prefix() + "broadcast." + broadcasts[i];
		}
		// Receivers are registered before the start, so no broadcast sent during settle is lost.
		final List<Intent> heard = host.listen(actions);
		host.app.startService(intent);
		host.settle();
		return heard;
	}

	static Playlist playlist(String... titles) {
		final Playlist playlist = new Playlist();
		playlist.id = "mix-id";
		playlist.title = "Mix";
		for(String title : titles) {
			playlist.tracks.add(new AudioItem("http://tracks/" + title + ".mp3", title, "About " + title, "file"));
		}
		return playlist;
	}

	static List<String> titles(Playlist playlist) {
		final List<String> titles = new ArrayList<>();
		for(AudioItem track : playlist.tracks) {
			titles.add(track.title);
		}
		return titles;
	}

	@Test
	public void loadMakesAFreshFileCurrent() throws IOException {
		new Playlist.PlaylistLoader(playlist("a", "b")).save(host.app, "fresh");
		// A maximum age of 60 000 ms is far longer than the file, which was written a moment ago,
		// has existed.
		final List<Intent> loaded = run(intent("LOAD", "fresh").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(Arrays.asList("a", "b"), titles(current()));
		assertEquals("About b", current().tracks.get(1).description);
		assertSame(current(), AudioService.playlist);
		assertEquals("fresh", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("mix-id", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void loadTellsStaleMissingAndUnreadableFilesApart() throws Exception {
		new Playlist.PlaylistLoader(playlist("a")).save(host.app, "old");
		// The 5 ms sleep makes the file older than the 1 ms maximum age below, so the load reports
		// STALE.
		Thread.sleep(5);
		final List<Intent> notLoaded = run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
		run(intent("LOAD", "missing"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		TextFile.write(host.app.getFileStreamPath("broken"), "{ not a playlist");
		run(intent("LOAD", "broken"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		// An empty filename produces exactly one ERROR broadcast, and the status stays at
		// ERROR_LOADING.
		final List<Intent> errors = run(intent("LOAD", ""), "ERROR");
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals(1, errors.size());
		assertNull(current());
	}

	@Test
	public void expandAddsTheBundledTracksAndSaves() {
		final Playlist base = playlist();
		// All copyable fields are set, so whichever field copiedField reads should still say
		// "kept".
		base.album = base.artist = base.artUrl = base.genre = "kept";
		base.description = base.artwork = base.author = base.copyright = "kept";
		setCurrent(base);
		final Intent expand = intent("EXPAND", "expanded")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		final List<Intent> heard = run(expand, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		final Playlist expanded = current();
		assertSame(expanded, AudioService.playlist);
		assertEquals("mix-id", expanded.id);
		assertEquals("Mix", expanded.title);
		assertEquals("kept", copiedField(expanded));
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)), titles(expanded));
		// Both the expanded and the saved broadcast arrive, one each.
		assertEquals(2, heard.size());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(host.app.getFileStreamPath("expanded").exists());

		// Expanding with no current playlist fails.
		setCurrent(null);
		run(expand);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void saveWritesAFileThatLoadsBackEqual() {
		setCurrent(playlist("a", "b", "c"));
		final List<Intent> saved = run(intent("SAVE", "saved"), "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(1, saved.size());
		// Saving under an empty filename fails even though a playlist is current.
		run(intent("SAVE", ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		setCurrent(null);
		run(intent("SAVE", "nothing"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		// Loading "saved" back shows that the first save wrote every track, including its file
		// URL.
		run(intent("LOAD", "saved"));
		assertEquals(Arrays.asList("a", "b", "c"), titles(current()));
		assertEquals("http://tracks/c.mp3", current().tracks.get(2).file);
	}

	@Test
	public void cancelStopsAQueuedLoadOrExpand() throws Exception {
		new Playlist.PlaylistLoader(playlist("a")).save(host.app, "queued");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, cancelWhileQueued(intent("LOAD", "queued")));
		setCurrent(playlist("a"));
		// EXPAND takes no filename here, so a null extra is enough.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, cancelWhileQueued(intent("EXPAND", null)));
	}

	/**
	 * Holds the manager's worker while the job and a CANCEL arrive, then lets it run.
	 */
	private PlaylistStatus cancelWhileQueued(Intent job) throws ReflectiveOperationException {
		// IntentService keeps its worker looper in a private field; pausing that looper holds the
		// job in the queue.
		final Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
		serviceLooper.setAccessible(true);
		final Looper worker = (Looper) serviceLooper.get(host.service(manager()));
		// While paused, the worker cannot start the job before CANCEL reaches onStartCommand.
		shadowOf(worker).pause();
		final List<Intent> errors = host.listen(prefix() + "broadcast.ERROR");
		host.app.startService(job);
		host.app.startService(intent("CANCEL", null));
		// deliver only passes both intents to onStartCommand and does not settle, so both remain
		// queued on the paused worker.
		host.deliver();
		shadowOf(worker).unPause();
		host.settle();
		assertEquals(1, errors.size());
		// The ERROR broadcast carries the status's enum name, which must match what the manager
		// reports.
		assertEquals(status().name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
		return status();
	}
}
