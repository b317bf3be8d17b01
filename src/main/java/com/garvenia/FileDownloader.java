/*
 * Fetches files over HTTP on the single worker thread of an IntentService, so requests run one at
 * a time in arrival order. A request with no action is a download; a CANCEL is caught in
 * onStartCommand on the main thread and recorded in a shared set. The worker checks that set
 * before starting and between reads. Every outcome goes out as a local broadcast carrying all
 * extras of the request, so receivers can match it by FROM_URI or their own extras.
 */
package com.garvenia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of the request.
 */
public class FileDownloader extends IntentService {

	private static final String BROADCAST = "com.garvenia.FileDownloader.broadcast.";

	/**
	 * URLs a CANCEL asked to stop. Filled on the main thread, read by the worker between reads.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A CANCEL is taken here at once, while the worker may be busy downloading. It is still queued
	 * and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && "com.garvenia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// An entry stays until onHandleIntent finishes a download of that URL, so a cancel for
			// a URL not being fetched cancels the next download of it; with the URL queued twice,
			// only the first handled is cancelled.
			cancelled.add(intent.getStringExtra("com.garvenia.extra.FROM_URI"));
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Intent result(Intent request, String event) {
		final Intent broadcast = new Intent(BROADCAST + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies all request extras, so receivers get FROM_URI, TO_PATH and any extras of their
		// own.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void sendError(Intent request, String message) {
		broadcastManager.sendBroadcast(result(request, "ERROR").putExtra("com.garvenia.extra.ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any intent with an action, such as a queued CANCEL, is skipped here.
		if(intent == null || intent.getAction() != null) {
			return;
		}
		final String fromUri = intent.getStringExtra("com.garvenia.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("com.garvenia.extra.TO_PATH"));
		try {
			download(intent, fromUri, file);
		} catch(IOException e) {
			// Removes a partial file; only an IOException gets here, and its toString becomes the
			// error message.
			file.delete();
			sendError(intent, e.toString());
		} finally {
			// Cleared when this request ends, whatever the outcome, so the cancel applies to this
			// download only.
			cancelled.remove(fromUri);
		}
	}

	private void download(Intent intent, String fromUri, File file) throws IOException {
		if(cancelled.contains(fromUri)) {
			broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
			return;
		}
		// Without OVERWRITE an existing file counts as done and no connection is made.
		if(!intent.getBooleanExtra("com.garvenia.extra.OVERWRITE", false) && file.exists()) {
			broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
			return;
		}
		broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));

		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			final String accept = intent.getStringExtra("com.garvenia.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any code outside 200 to 299 is reported as an error, and no file is opened.
			if(code < 200 || code > 299) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> badTypes = intent.getStringArrayListExtra("com.garvenia.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the MIME type before any parameters is compared, so "audio/mpeg; charset=x" is
			// matched as "audio/mpeg"; with no type or no list the check is skipped.
			if(type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim())) {
				sendError(intent, "Unacceptable content type " + type);
				return;
			}

			// -1 when the server sends no length, and TOTAL_BYTES then reports -1 too.
			final long total = connection.getContentLength();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			final byte[] buffer = new byte[16384];
			long bytes = 0;
			// Starting at 0 makes the first chunk always report progress.
			long reportedAt = 0;
			try {
				int count;
				// The cancel check comes before each read, so a cancel takes effect within one 16
				// KiB chunk.
				while(!cancelled.contains(fromUri) && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					bytes += count;
					// At most four progress reports a second.
					if(System.currentTimeMillis() - reportedAt >= 250) {
						reportedAt = System.currentTimeMillis();
						broadcastManager.sendBroadcast(result(intent, "PROGRESS")
								.putExtra("com.garvenia.extra.PROGRESS_BYTES", bytes)
								.putExtra("com.garvenia.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				// Both streams are closed before the cancel check, so the partial file can then be
				// deleted.
				out.close();
				in.close();
			}
			// The loop also ends at end of stream, so the set is checked again to tell the two
			// apart; a cancel arriving after the last read still discards the file.
			if(cancelled.contains(fromUri)) {
				file.delete();
				broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
				return;
			}
			broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
		} finally {
			// Runs on every path, the early error returns included.
			connection.disconnect();
		}
	}
}
