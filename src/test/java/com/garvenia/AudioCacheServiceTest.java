/*
 * Drives AudioCacheService under Robolectric and checks what it broadcasts, what it writes to the
 * files directory and what its map holds. setUp binds once and keeps the service object, so tests
 * can call it directly and also send it start intents through the shared Host. After sending work,
 * a test calls host.settle before its asserts. Lists from host.listen collect the matching
 * broadcasts for counting and reading extras.
 */
package com.garvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache's jobs, run through AudioCacheService as Android drives it, with downloads from
 * an HTTP server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * This prefix is shared by action and broadcast names, for example CACHE + "action.DOWNLOAD"
	 * or CACHE + "broadcast.ERROR".
	 */
	private static final String CACHE = "com.garvenia.AudioCache.";
	/**
	 * This extra carries the source URI of the entry an action works on, both in requests and in
	 * broadcasts.
	 */
	private static final String FROM_URI = "com.garvenia.extra.FROM_URI";

	private final Host host = new Host();
	/**
	 * Counts the requests the server answers, so a test can tell a cached answer from a fresh
	 * fetch.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Counted down by the server once /slow has flushed its first 1000 bytes, which shows the
	 * download is under way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	/**
	 * Lets /slow send its remaining 39000 bytes; tearDown counts it down too, so a blocked handler
	 * does not wait out its 10 seconds.
	 */
	private final CountDownLatch slowReleased = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService cache;

	/**
	 * Serves 40000 bytes of audio/mpeg; text/html for a path with "html"; "/slow" sends 1000 bytes
	 * and waits to be released before the rest.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws IOException {
		// Port 0 makes the system pick a free port; url() reads the chosen one back from the
		// server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			final byte[] body = new byte[40000];
			// Any path containing html is served as text/html, for example /html.mp3, which the
			// service must refuse despite its extension.
			exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html" : "audio/mpeg");
			// Content-Length is 40000 on every path, so a /slow client sees an incomplete body
			// until it is released.
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				if(path.startsWith("/slow")) {
					out.write(body, 0, 1000);
					out.flush();
					slowStarted.countDown();
					// The wait result is ignored, so after 10 seconds the rest is sent either way.
					slowReleased.await(10, TimeUnit.SECONDS);
					out.write(body, 1000, body.length - 1000);
				} else {
					out.write(body);
				}
			} catch(InterruptedException | IOException e) {
				// The client went away.
			}
		});
		server.start();
		// onBind returns a ServiceBinder; getService gives the instance that the later start
		// intents also reach.
		cache = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		// Frees any /slow handler still blocked before the server stops.
		slowReleased.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private void send(String action, String fromUri) {
		// The action is the prefix plus "action." plus the name, for example
		// com.garvenia.AudioCache.action.DELETE.
		host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
				.putExtra(FROM_URI, fromUri));
		host.settle();
	}

	private File file(String name) {
		// getFileStreamPath resolves the name in the app's files directory, where the service
		// reads and writes cache files by name.
		return host.app.getFileStreamPath(name);
	}

	private static List<String> actions(List<Intent> intents) {
		final List<String> actions = new ArrayList<>();
		for(Intent intent : intents) {
			// Keeps only the text after the last dot, so com.garvenia.AudioCache.broadcast.ERROR
			// becomes ERROR.
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	@Test
	public void selectingAFileLoadsItAndSwitchingSavesTheOldOne() throws IOException {
		// Selecting a file that does not exist yet is reported by one ERROR broadcast.
		final List<Intent> notFound = host.listen(CACHE + "broadcast.ERROR");
		cache.setCurrentFile("select-a");
		host.settle();
		assertEquals(1, notFound.size());
		final List<Intent> heard = host.listen(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED");
		// Gives select-a an entry, so it has something to save when the current file switches.
		cache.setStatus(url("/a.mp3"), CacheItem.CacheStatus.QUEUED);

		final AudioCacheMap stored = new AudioCacheMap(8, null);
		stored.setDownloaded(url("/b.mp3"), true);
		// select-b is written before it is selected, so the load finds b.mp3 marked as downloaded.
		stored.writeTo(file("select-b"));
		cache.setCurrentFile("select-b");
		host.settle();

		// The saver and the loader run side by side, so either may answer first.
		final List<String> files = new ArrayList<>();
		for(Intent intent : heard) {
			// Turns each broadcast into "ACTION filename", for example "SAVED select-a".
			files.add(intent.getAction().replace(CACHE + "broadcast.", "") + " " + intent.getStringExtra("com.garvenia.extra.FILENAME"));
		}
		// Exactly two broadcasts are heard, and together they must name both the save and the
		// load.
		assertTrue(files.toString(), files.containsAll(List.of("SAVED select-a", "LOADED select-b")) && files.size() == 2);
		// The old entry lives only in select-a's file now, while the live map holds just what
		// select-b held.
		assertTrue(AudioCacheMap.readFrom(file("select-a"), 8).hasItem(url("/a.mp3")));
		assertTrue(cache.isDownloaded(url("/b.mp3")));
		assertFalse(cache.hasItem(url("/a.mp3")));
	}

	@Test
	public void saveCacheWritesTheMapOnlyIfChanged() throws IOException {
		cache.setCurrentFile("save");
		host.settle();
		final List<Intent> saved = host.listen(CACHE + "broadcast.SAVED");
		// Changes the map, so the first ONLY_IF_CHANGED save has something to write.
		cache.setStatus(url("/a.mp3"), CacheItem.CacheStatus.QUEUED);
		final Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra("com.garvenia.extra.ONLY_IF_CHANGED", true);
		host.app.startService(save);
		host.settle();
		assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.readFrom(file("save"), 8).getStatus(url("/a.mp3")));

		// With the file gone and nothing changed since, the same request again must write nothing;
		// the file staying absent proves it.
		assertTrue(file("save").delete());
		host.app.startService(save);
		host.settle();
		assertFalse(file("save").exists());
		// Only the first save broadcast SAVED.
		assertEquals(1, saved.size());
	}

	@Test
	public void loadCacheReadsEntriesStatusesAndFlagsBack() throws IOException {
		// load is selected while its file is absent; the stored map is written afterwards, so only
		// the explicit LOAD_CACHE below can bring its entries in.
		cache.setCurrentFile("load");
		host.settle();
		final AudioCacheMap stored = new AudioCacheMap(8, null);
		stored.setProgress(url("/a.mp3"), 42, CacheItem.CacheStatus.ERROR);
		stored.setDownloaded(url("/b.mp3"), true);
		stored.writeTo(file("load"));

		// Without a FILENAME extra, the load reads the current file, load.
		send("LOAD_CACHE", null);
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url("/a.mp3")).status);
		assertEquals(42, cache.getCacheItem(url("/a.mp3")).progress);
		assertTrue(cache.isDownloaded(url("/b.mp3")));

		// A load of another file is not applied, and does not keep a later load of it from running.
		final List<Intent> loaded = host.listen("com.garvenia.AudioCacheLoader.broadcast.LOADED");
		stored.writeTo(file("other"));
		final Intent other = new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra("com.garvenia.extra.FILENAME", "other");
		host.app.startService(other);
		host.settle();
		host.app.startService(other);
		host.settle();
		// Each of the two requests for other ended in its own LOADED.
		assertEquals(2, loaded.size());
	}

	@Test
	public void downloadFetchesOnceAndRefusesHtml() {
		final List<Intent> heard = host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR");
		final String song = url("/song.mp3");
		// The first request stores the whole 40000-byte body at getFilePath(song).
		send("DOWNLOAD", song);
		assertTrue(cache.isDownloaded(song));
		assertEquals(40000, new File(cache.getFilePath(song)).length());

		// A repeat without OVERWRITE answers ALREADY_IN_CACHE and makes no request, so the count
		// stays at 1.
		send("DOWNLOAD", song);
		assertEquals(1, requests.get());
		// The service has left the foreground once the work ends.
		assertTrue(shadowOf(cache).isForegroundStopped());

		// OVERWRITE forces a second fetch of a file already cached, and the count goes to 2.
		host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
				.putExtra(FROM_URI, song).putExtra("com.garvenia.extra.OVERWRITE", true));
		host.settle();
		assertEquals(2, requests.get());

		final String page = url("/html.mp3");
		// A text/html answer gives the entry an ERROR status, and no file is left at its path.
		send("DOWNLOAD", page);
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
		assertFalse(new File(cache.getFilePath(page)).exists());
		// The order is download, cached answer, forced download, then refused page.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "ERROR"), actions(heard));
	}

	@Test
	public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws InterruptedException {
		final String slow = url("/slow.mp3");
		// startDownload is called on the bound service, and host.deliver is used instead of settle
		// while the server holds back the /slow body.
		cache.startDownload(slow);
		host.deliver();
		// Waits until 1000 bytes have gone out, so the cancel below meets a download in progress.
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		// The notification shows the file being downloaded once PROGRESS arrives.
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence text = null;
		// Polls for up to 10 seconds, delivering pending work on each pass, until the notification
		// text equals the file name.
		for(long end = System.currentTimeMillis() + 10000; !cache.getFileName(slow).equals(text) && System.currentTimeMillis() < end; ) {
			host.deliver();
			final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			text = shown != null ? shown.extras.getCharSequence(Notification.EXTRA_TEXT) : null;
		}
		assertEquals(cache.getFileName(slow), text);

		// The cancel goes out while the body is still incomplete.
		cache.cancelDownload(slow);
		host.deliver();
		// Releasing the server lets its handler finish, and settle then runs the service's
		// remaining work.
		slowReleased.countDown();
		host.settle();
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(slow).status);
		assertFalse(new File(cache.getFilePath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		final String song = url("/song.mp3");
		send("DOWNLOAD", song);
		final List<Intent> deleted = host.listen(CACHE + "broadcast.DELETED");
		// DELETE broadcasts DELETED, carrying the same source URI in FROM_URI.
		send("DELETE", song);
		assertFalse(new File(cache.getFilePath(song)).exists());
		// Both the file on disk and the downloaded flag are cleared.
		assertFalse(cache.isDownloaded(song));
		assertEquals(song, deleted.get(0).getStringExtra(FROM_URI));
	}

	@Test
	public void queueMergeFoldsAnOldCacheInOnce() throws IOException {
		final AudioCacheMap old = new AudioCacheMap(8, null);
		old.setDownloaded(url("/old.mp3"), true);
		old.writeTo(file("old"));
		// The merge folds old's entries into the current map and then deletes old's file.
		cache.queueMerge("old");
		host.settle();
		assertTrue(cache.isDownloaded(url("/old.mp3")));
		assertFalse(file("old").exists());

		// A second merge of the same name starts no service: the shadow's queue of started
		// services stays empty.
		cache.queueMerge("old");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		cache.setCurrentFile("first");
		host.settle();
		final List<Intent> downloaded = host.listen(CACHE + "broadcast.DOWNLOADED");
		final String song = url("/song.mp3");
		// The download starts while first is current, and the file switches before anything
		// settles. Its result must land in first's saved map, not in second.
		cache.startDownload(song);
		cache.setCurrentFile("second");
		host.settle();
		assertTrue(AudioCacheMap.readFrom(file("first"), 8).isDownloaded(song));
		assertFalse(cache.isDownloaded(song));
		// DOWNLOADED still names the song.
		assertEquals(song, downloaded.get(0).getStringExtra(FROM_URI));
	}

	@Test
	public void aBoundClientSetsEntriesAndTheLeastRecentlyUsedIsEvicted() throws IOException {
		// host.service and onBind reach the same instance.
		assertSame(host.service(AudioCacheService.class), cache);
		final List<Intent> changes = host.listen(CACHE + "broadcast.STATUS_CHANGE");
		final List<Intent> deleted = host.listen(CACHE + "broadcast.DELETED");
		final String song = url("/song.mp3");
		cache.setProgressStatus(song, 50, CacheItem.CacheStatus.DOWNLOADING);
		// setProgress2 moves the progress from 50 to 60.
		cache.setProgress2(song, 60);
		assertEquals(60, cache.getCacheItem(song).progress);
		// The file name keeps the URL's .mp3 extension.
		assertTrue(cache.getFileName(song).endsWith(".mp3"));
		// getFilePath is the file name joined to getCacheDirectory.
		assertEquals(new File(cache.getCacheDirectory(), cache.getFileName(song)).getPath(), cache.getFilePath(song));

		final File file = new File(cache.getFilePath(song));
		// Creates an empty file at the entry's path, so its removal on eviction can be seen.
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
		cache.setFinished(song, true);
		// Adds as many new entries as the default capacity, pushing song out as the least recently
		// used.
		for(int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
			cache.setStatus(url("/" + i + ".mp3"), CacheItem.CacheStatus.QUEUED);
		}
		host.settle();
		// The first STATUS_CHANGE carries the status name as a string: DOWNLOADING, from
		// setProgressStatus.
		assertEquals("DOWNLOADING", changes.get(0).getStringExtra("com.garvenia.extra.STATUS"));
		assertFalse(cache.hasItem(song));
		// Eviction deletes the entry's file and broadcasts DELETED for song.
		assertFalse(file.exists());
		assertEquals(song, deleted.get(0).getStringExtra(FROM_URI));
	}
}
