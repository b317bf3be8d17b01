/*
 * Keeps per-URL download state for audio files in a LinkedHashMap in access order, capped at a
 * capacity through removeEldestEntry. Setters create missing entries through item(), which names
 * each entry's file from a UUID of the key plus its extension. Getters answer defaults for missing
 * keys without creating them. writeTo and readFrom turn the map into a JSON array and back,
 * keeping recency order. Reads through get move an entry to the most recent end just as writes do.
 */
package com.garvenia;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: audio URL -> CacheItem. It holds at most capacity entries; the least recently
 * used one goes first, and its file is deleted when it was downloaded. Every method is
 * synchronized, since the saver reads a map on its worker thread.
 */
public class AudioCacheMap {

	/**
	 * Told after an evicted, downloaded entry's file was deleted; success is the result of
	 * File.delete.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String fileName, boolean success);
	}

	/**
	 * Capacity 0: any entry put into it is evicted at once, so it never holds one; item() on it
	 * still returns the new CacheItem, whose changes are then lost.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	/**
	 * Called by setStatus, and only when the status really changes.
	 */
	public StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// Access order, so the eldest entry is the least recently used one.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put of a new key; with capacity 2, putting a, b, then c gives
				// size 3, so a is evicted and removed, leaving b and c. At most one eldest entry
				// goes per put.
				if(size() <= capacity) {
					return false;
				}
				evict(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evict(String key, CacheItem item) {
		// An entry that was never downloaded has no file to delete, so the listener is not told
		// either.
		if(!item.downloaded) {
			return;
		}
		final File file = new File(getDirectory(), item.fileName);
		final boolean success = file.delete();
		if(deleteListener != null) {
			deleteListener.onDeleted(key, item.fileName, success);
		}
	}

	/**
	 * The entry for key, created on first use.
	 */
	private CacheItem item(String key) {
		// get rather than containsKey, so an existing entry also becomes the most recently used.
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			// The name is computed while the key is still absent, so it carries the extension
			// taken from the URL.
			item.fileName = getFileName(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Adds the other map's entries; where both hold a key, a downloaded entry wins.
	 */
	public synchronized void merge(AudioCacheMap other) {
		final List<Map.Entry<String, CacheItem>> entries;
		// The other map's lock is held only while its entries are copied; this map's own lock is
		// held by the method throughout.
		synchronized(other) {
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		for(Map.Entry<String, CacheItem> entry : entries) {
			final CacheItem mine = items.get(entry.getKey());
			if(mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
				// The CacheItem object is shared, not copied, so later changes through either map
				// show in both. Each new key may evict this map's least recently used entry and
				// delete its file.
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public synchronized boolean hasItem(String key) {
		// containsKey is not an access, so the entry keeps its place in recency order.
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		// A missing key gets a fresh CacheItem.empty() that is not stored, so changing it has no
		// effect on the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key) {
		final CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		final CacheItem item = items.get(key);
		// A key the map does not hold reports READY, the same as a new CacheItem.
		return item != null ? item.status : CacheItem.CacheStatus.READY;
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		final CacheItem item = item(key);
		// Setting the same status again changes nothing and does not notify the listener.
		if(item.status == status) {
			return;
		}
		item.status = status;
		if(statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
		item(key).progress = progress;
		// Progress is stored before setStatus, so a listener told of the status already sees the
		// new progress.
		setStatus(key, status);
	}

	/**
	 * The stored extension, else the one of the URL's last path segment, such as ".mp3".
	 */
	public synchronized String getExtension(String key) {
		final CacheItem item = items.get(key);
		// A non-empty stored extension wins; otherwise a segment "a.b.ogg" gives ".ogg" since the
		// last dot is used, and "track" with no dot gives "".
		if(item != null && item.extension.length() > 0) {
			return item.extension;
		}
		final String segment = Uri.parse(key).getLastPathSegment();
		final int dot = segment != null ? segment.lastIndexOf('.') : -1;
		return dot >= 0 ? segment.substring(dot) : "";
	}

	public synchronized void setExtension(String key, String extension) {
		final CacheItem item = item(key);
		// The extension is stored before the name is recomputed, because getFileName reads it back
		// through getExtension; an empty extension makes the name fall back to the URL's.
		item.extension = extension;
		item.fileName = getFileName(key);
	}

	/**
	 * A name made from the key alone, so the same URL always maps to the same file.
	 */
	public synchronized String getFileName(String key) {
		// nameUUIDFromBytes gives a name-based UUID, so the file name holds no characters of the
		// URL itself.
		return UUID.nameUUIDFromBytes(key.getBytes(TextFile.UTF_8)) + getExtension(key);
	}

	public String getDirectory() {
		// Not synchronized, since it reads no map state.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	public synchronized String getFilePath(String key) {
		return new File(getDirectory(), getFileName(key)).getAbsolutePath();
	}

	/**
	 * Writes the entries, least recently used first, as JSON.
	 */
	public synchronized void writeTo(File file) throws IOException {
		final JSONArray array = new JSONArray();
		try {
			// Iterating entrySet is not an access, so the array comes out least recently used
			// first without reordering the map.
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("fileName", item.fileName)
						.put("extension", item.extension)
						.put("status", item.status.name())
						.put("progress", item.progress)
						.put("downloaded", item.downloaded));
			}
		} catch(JSONException e) {
			// Wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
		TextFile.write(file, array.toString());
	}

	/**
	 * Reads a map written by writeTo; FileNotFoundException when there is no such file.
	 */
	public static AudioCacheMap readFrom(File file, int capacity) throws IOException {
		// FileNotFoundException from here passes through unwrapped, which AudioCacheLoader relies
		// on to report FILE_NOT_FOUND.
		final String text = TextFile.read(file);
		// Built with no delete listener, yet evict still deletes files: if the file holds more
		// entries than capacity, the earliest ones have their downloaded files deleted while being
		// read.
		final AudioCacheMap map = new AudioCacheMap(capacity, null);
		try {
			final JSONArray array = new JSONArray(text);
			for(int i = 0; i < array.length(); i++) {
				final JSONObject json = array.getJSONObject(i);
				final CacheItem item = new CacheItem();
				item.fileName = json.getString("fileName");
				item.extension = json.getString("extension");
				item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
				item.progress = json.getInt("progress");
				item.downloaded = json.getBoolean("downloaded");
				// Putting entries in file order rebuilds the recency order writeTo saved.
				map.items.put(json.getString("key"), item);
			}
		} catch(JSONException | IllegalArgumentException e) {
			// IllegalArgumentException comes from valueOf on an unknown status name.
			throw new IOException(e);
		}
		return map;
	}
}
