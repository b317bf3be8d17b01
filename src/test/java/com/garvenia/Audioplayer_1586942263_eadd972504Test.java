/*
 * Starts the player activity under Robolectric and checks its track list, playback, info dialogs
 * and grid columns. A loopback HTTP server answers the stream checks, while shadows supply media
 * and tags per URL. startWith saves a playlist before start, so the activity loads it instead of
 * the bundled tracks. tap and longPress act on list rows and settle the host. longPress also joins
 * the reader thread, so the tag read is over before the dialogs are checked.
 */
package com.garvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player as Android starts it. Robolectric's MediaPlayer and MediaMetadataRetriever stand in
 * for the device: a test registers the media or the tags for a URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1586942263_eadd972504Test {

	private final Host host = new Host();
	private HttpServer server;

	/**
	 * "/live" redirects to "/stream.mp3", an audio stream; any other path answers text/html.
	 */
	@Before
	public void setUp() throws IOException {
		// Clears the static current playlist, so no playlist from an earlier test is seen.
		Audioplayer_1586934811_fd9be16e9b_PlaylistManager.setCurrentPlaylist(null);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			if(path.equals("/live")) {
				exchange.getResponseHeaders().set("Location", "/stream.mp3");
				// A 302 with no body; the client follows Location to /stream.mp3.
				exchange.sendResponseHeaders(302, -1);
			} else {
				// Only /stream.mp3 is audio; /page, /radio and the others get text/html.
				exchange.getResponseHeaders().set("Content-Type", path.equals("/stream.mp3") ? "audio/mpeg" : "text/html");
				// A length of -1 tells HttpServer there is no response body.
				exchange.sendResponseHeaders(200, -1);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private Audioplayer_1586942263_eadd972504 start() {
		// setupActivity runs the lifecycle through to resumed, and settle then lets the queued
		// work finish.
		final Audioplayer_1586942263_eadd972504 player = Robolectric.setupActivity(Audioplayer_1586942263_eadd972504.class);
		host.settle();
		return player;
	}

	/**
	 * Starts the player on a saved playlist of these tracks, as after an earlier start.
	 */
	private Audioplayer_1586942263_eadd972504 startWith(AudioItem... tracks) throws IOException {
		final Playlist playlist = new Playlist();
		playlist.tracks.addAll(Arrays.asList(tracks));
		// Saved under the name playlist, the file that a first start creates.
		new Playlist.PlaylistLoader(playlist).save(host.app, "playlist");
		return start();
	}

	private static RecyclerView list(Audioplayer_1586942263_eadd972504 player) {
		return (RecyclerView) player.findViewById(R.id.tracks);
	}

	private static List<String> titles(Audioplayer_1586942263_eadd972504 player) {
		final List<String> titles = new ArrayList<>();
		for(int i = 0; i < list(player).getChildCount(); i++) {
			// Each child row is a TextView showing one title.
			titles.add(((TextView) list(player).getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private void tap(Audioplayer_1586942263_eadd972504 player, int track) {
		list(player).getChildAt(track).performClick();
		host.settle();
	}

	/**
	 * Long-presses the track: the progress dialog shows until the info is in. Returns the info
	 * dialog, or null when there is none.
	 */
	private Dialog longPress(Audioplayer_1586942263_eadd972504 player, int track) throws InterruptedException {
		list(player).getChildAt(track).performLongClick();
		// The progress dialog must be up right after the long press, before any tag read ends.
		assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
		// The reader may be null; joining it when present makes sure the read has finished.
		final Thread reader = player.trackInfoReader;
		if(reader != null) {
			reader.join();
		}
		host.settle();
		// Every path, success or failure, ends with dialog 3 removed.
		assertNull(shadowOf(player).getDialogById(3));
		return shadowOf(player).getDialogById(2);
	}

	private static String info(Dialog dialog) {
		// Title, then message, joined with a newline, for example "One\nAnn\nDawn\nJazz\nThe
		// first".
		return shadowOf((AlertDialog) dialog).getTitle() + "\n" + shadowOf((AlertDialog) dialog).getMessage();
	}

	@Test
	public void firstStartShowsTheBundledTracksAndTheNextStartLoadsThem() {
		// The bundled titles come from the track_titles array.
		final List<String> bundled = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
		assertEquals(bundled, titles(start()));
		// The first start saves the playlist it built.
		assertTrue(host.app.getFileStreamPath("playlist").exists());

		// With the static playlist cleared, the second start must read the saved file, which it
		// announces once as PLAYLIST_LOADED.
		Audioplayer_1586934811_fd9be16e9b_PlaylistManager.setCurrentPlaylist(null);
		final List<Intent> loaded = host.listen(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
		assertEquals(bundled, titles(start()));
		assertEquals(1, loaded.size());
	}

	@Test
	public void tapPlaysWhatTheTrackResolvesTo() throws IOException {
		// Media info is registered for the redirect target, not /live, so playback works only if
		// the resolved URL is used.
		final DataSource resolved = DataSource.toDataSource(url("/stream.mp3"));
		ShadowMediaPlayer.addMediaInfo(resolved, new ShadowMediaPlayer.MediaInfo(1000, 0));
		final Audioplayer_1586942263_eadd972504 player = startWith(new AudioItem(url("/live"), "Live", "", "stream"));
		tap(player, 0);
		// The player was given the URL after the redirect, and playback started.
		assertEquals(resolved, shadowOf(player.mediaPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
	}

	@Test
	public void longPressShowsEachTracksOwnInfo() throws Exception {
		final String one = url("/one.mp3");
		final String two = url("/two.mp3");
		// Tags are registered per URL; two has only an artist.
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(one, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(two, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
		final Audioplayer_1586942263_eadd972504 player = startWith(new AudioItem(one, "One", "The first", "file"),
				new AudioItem(two, "Two", "The second", "file"));
		assertEquals("One\nAnn\nDawn\nJazz\nThe first", info(longPress(player, 0)));
		// The missing album and genre drop out of the message, leaving Bob and the description.
		assertEquals("Two\nBob\nThe second", info(longPress(player, 1)));
	}

	@Test
	public void failuresAndStreamsAreToldApart() throws Exception {
		// A port is bound and then freed by closing the socket, so a connection to it is refused.
		final int closedPort;
		try(ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		final String unreadable = url("/unreadable.mp3");
		// The tag read for this URL throws, which should end in the error toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException("no tags"));
		final Audioplayer_1586942263_eadd972504 player = startWith(new AudioItem(url("/page"), "Page", "", "stream"),
				new AudioItem("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/", "Gone", "", "stream"),
				new AudioItem(unreadable, "Unreadable", "", "file"),
				new AudioItem(url("/radio"), "Radio", "Talk all night", "stream"));
		tap(player, 0);
		// The type check fails for text/html, and the message names the type.
		assertTrue(player.lastError, player.lastError.contains("text/html"));
		tap(player, 1);
		// The refused connection gives a message naming ConnectException.
		assertTrue(player.lastError, player.lastError.contains("ConnectException"));
		// Neither failure left a media player behind.
		assertNull(player.mediaPlayer);

		// A failed read shows no info dialog and leaves trackInfoLoaded false.
		assertNull(longPress(player, 2));
		assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(player.trackInfoLoaded);
		// A stream item shows its title and description with no tag lines.
		assertEquals("Radio\nTalk all night", info(longPress(player, 3)));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void aTabletFitsItsColumnsToTheListWidth() {
		final Audioplayer_1586942263_eadd972504 player = start();
		final RecyclerView list = list(player);
		// With the xlarge qualifier the list starts at 2 columns.
		assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		// A list 1.5 screens wide, measured by a new ColumnGridLayoutManager, gets 3 columns; half
		// a screen gets 1.
		list.layout(0, 0, DisplayUtils.getScreenWidth(player) * 3 / 2, 100);
		list.setLayoutManager(new ColumnGridLayoutManager(player, 2));
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		list.layout(0, 0, DisplayUtils.getScreenWidth(player) / 2, 100);
		list.setLayoutManager(new ColumnGridLayoutManager(player, 2));
		assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void aPhoneKeepsTwoColumns() {
		final Audioplayer_1586942263_eadd972504 player = start();
		final RecyclerView list = list(player);
		// Without xlarge, a list 1.5 screens wide still keeps 2 columns.
		list.layout(0, 0, DisplayUtils.getScreenWidth(player) * 3 / 2, 100);
		list.setLayoutManager(new ColumnGridLayoutManager(player, 2));
		assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}
}
