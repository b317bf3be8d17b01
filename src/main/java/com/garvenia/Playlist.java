/*
 * Models a playlist and two helpers around it. PlaylistLoader moves one playlist to and from a
 * JSON file in the app's private files and tracks its progress in a volatile state field that
 * other threads may read. PlaylistExpander builds a new playlist from parallel string arrays and
 * exposes pending, running and cancelled flags. Only those state and flag fields are volatile; the
 * playlists themselves have no locking.
 */
package com.garvenia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, the fields that describe it and its tracks.
 */
public class Playlist {

	public String id;
	public String title;
	public String album;
	public String artist;
	public String artUrl;
	public String genre;
	public String description;
	public String artwork;
	public String author;
	public String copyright;
	/**
	 * Final list, filled in place by load and addTracks.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Reads and writes a playlist file in the app's private files, with the time it was saved.
	 */
	public static class PlaylistLoader {

		/**
		 * load goes from LOADING to LOADED or FAILED, save from SAVING to SAVED or FAILED; IDLE is
		 * only the starting state.
		 */
		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread; a load that ends then stays CANCELLED.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/**
		 * When the file was saved, in wall-clock milliseconds.
		 */
		public long timestamp;
		/**
		 * Null until set by the constructor or a successful load; save needs it set.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * FileNotFoundException when there is no such file, IOException when it can't be read.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			// done marks success, so the finally block can tell it apart from any exception,
			// FileNotFoundException included.
			boolean done = false;
			try {
				final JSONObject json = new JSONObject(TextFile.read(context.getFileStreamPath(filename)));
				final Playlist loaded = new Playlist();
				// optString with a null fallback gives null for a missing key; since put with a
				// null value leaves the key out, null fields written by save come back null.
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.album = json.optString("album", null);
				loaded.artist = json.optString("artist", null);
				loaded.artUrl = json.optString("artUrl", null);
				loaded.genre = json.optString("genre", null);
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.author = json.optString("author", null);
				loaded.copyright = json.optString("copyright", null);
				// tracks and timestamp are required: a missing one throws JSONException, which
				// becomes IOException with state FAILED.
				final JSONArray tracks = json.getJSONArray("tracks");
				for(int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				// Replaced only after the whole file has parsed, so a failed load keeps the
				// previous playlist.
				playlist = loaded;
				done = true;
			} catch(JSONException e) {
				throw new IOException(e);
			} finally {
				if(!done) {
					state = LoaderState.FAILED;
				} else if(state == LoaderState.LOADING) {
					state = LoaderState.LOADED;
				}
			}
		}

		/**
		 * Writes the playlist, its tracks and the time.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			boolean done = false;
			try {
				final JSONArray tracks = new JSONArray();
				// With no playlist given this throws NullPointerException, and state ends FAILED.
				for(AudioItem track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				// Taken before the write, and the field keeps it even if the write then fails.
				timestamp = System.currentTimeMillis();
				final JSONObject json = new JSONObject()
						.put("id", playlist.id).put("title", playlist.title)
						.put("album", playlist.album).put("artist", playlist.artist)
						.put("artUrl", playlist.artUrl).put("genre", playlist.genre)
						.put("description", playlist.description).put("artwork", playlist.artwork)
						.put("author", playlist.author).put("copyright", playlist.copyright)
						.put("tracks", tracks).put("timestamp", timestamp);
				TextFile.write(context.getFileStreamPath(filename), json.toString());
				done = true;
			} catch(JSONException e) {
				throw new IOException(e);
			} finally {
				// Unlike load, this overwrites a CANCELLED set during the save.
				state = done ? LoaderState.SAVED : LoaderState.FAILED;
			}
		}

		/**
		 * The playlist read by load.
		 */
		public Playlist createPlaylist(Context context) {
			// Returns the stored object itself, or null before any load when built without one.
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}

	/**
	 * Builds a playlist with the given id and title, the fields set on it and one track per file.
	 */
	public static class PlaylistExpander {

		public String album;
		public String artist;
		public String artUrl;
		public String genre;
		public String description;
		public String artwork;
		public String author;
		public String copyright;

		private final Playlist playlist = new Playlist();
		/**
		 * true until addTracks or build runs.
		 */
		private volatile boolean pending = true;
		/**
		 * true from the start of addTracks until build.
		 */
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		/**
		 * The four arrays are read together, one track per index; a cancel stops the adding.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Flags are set before the loop, so another thread sees running while tracks are being
			// added.
			pending = false;
			running = true;
			// Cancel is checked before each track, so a cancel keeps the tracks added so far; the
			// other three arrays must be at least as long as files, else
			// ArrayIndexOutOfBoundsException.
			for(int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			// The public fields are copied now, so changes after build do not reach the playlist;
			// id and title came from the constructor.
			playlist.album = album;
			playlist.artist = artist;
			playlist.artUrl = artUrl;
			playlist.genre = genre;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.copyright = copyright;
			pending = false;
			running = false;
			// The same object on every call, so tracks added after build still land in it.
			return playlist;
		}

		public void cancel() {
			// Only stops addTracks; build still succeeds on a cancelled expander.
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}
}
