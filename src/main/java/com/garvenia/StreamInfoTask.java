/*
 * Runs one HTTP request on the AsyncTask background thread and hands the outcome to the listener
 * on the main thread. HttpURLConnection follows redirects by default, so the URL handed back is
 * where the request ended. In the tests, /live ends at /stream.mp3.
 */
package com.garvenia;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream URL over HTTP what it resolves to. The listener gets the StreamInfo, or an error
 * code: -1 when the request fails, -2 when the task was cancelled, -3 when the answer is not audio.
 */
public class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> {

	public interface Listener {
		void onStreamInfo(StreamInfo streamInfo);

		void onError(String message, int code);
	}

	private final Listener listener;
	/**
	 * These are set in doInBackground just before it returns null, and read in onPostExecute,
	 * which runs after it returns.
	 */
	private String errorMessage;
	private int errorCode;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			// Only urls[0] is used.
			final HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				// The body is not read: a live stream never ends.
				connection.getResponseCode();
				final String type = connection.getContentType();
				// A missing header counts as not audio. For example, text/html gives code -3 with
				// the message "Not an audio stream: text/html".
				if(type == null || !type.startsWith("audio/")) {
					errorMessage = "Not an audio stream: " + type;
					errorCode = -3;
					return null;
				}
				// getURL gives the address after redirects, not the one that was asked for.
				return new StreamInfo(connection.getURL().toString(), type);
			} finally {
				connection.disconnect();
			}
		} catch(IOException e) {
			errorMessage = e.toString();
			errorCode = -1;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo streamInfo) {
		if(streamInfo != null) {
			listener.onStreamInfo(streamInfo);
		} else {
			listener.onError(errorMessage, errorCode);
		}
	}

	@Override
	protected void onCancelled() {
		// After a cancel, AsyncTask does not call onPostExecute, so this is the listener's only
		// callback.
		listener.onError("Cancelled", -2);
	}
}
