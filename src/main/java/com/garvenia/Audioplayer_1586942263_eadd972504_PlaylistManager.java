/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing each by an action string built from getActionPrefix(). Each step records a
 * PlaylistStatus both in the volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the is* helpers, and outcomes go out as local broadcasts.
 * LOAD reads a file through PlaylistLoader and stores the result in the static currentPlaylist.
 * EXPAND builds a new playlist from that one plus four string-array resources and may then save
 * it, and SAVE writes the current playlist. A CANCEL intent is handled in onStartCommand, which
 * marks the running loader or expander cancelled.
 */
package com.garvenia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.garvenia.Playlist.PlaylistExpander;
import com.garvenia.Playlist.PlaylistLoader;
import com.garvenia.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586942263_eadd972504_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by callers and every service instance; LOAD and EXPAND replace it on success and SAVE
	 * reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing resets it, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the work in flight; each load, save
	 * or expand replaces them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	public static String getActionPrefix() {
		return "com.garvenia.Audioplayer_1586942263_eadd972504.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.garvenia.Audioplayer_1586942263_eadd972504.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isSaving, so callers waiting on either a load or a save
		// also wait for an expand, which may end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, while a LOAD intent without
	 * this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1586942263_eadd972504_PlaylistManager.getActionPrefix() + "action.LOAD",
				null, context, Audioplayer_1586942263_eadd972504_PlaylistManager.class);
		intent.putExtra("com.garvenia.PlaylistManager.extra.FILENAME", filename);
		// Playlist assets don't expire.
		intent.putExtra("com.garvenia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	public Audioplayer_1586942263_eadd972504_PlaylistManager() {
		super("Audioplayer_1586942263_eadd972504_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				final String filename;
				final long maxAgeMillis;
				
				// Set before the filename check so pollers see LOADING for the whole request, even
				// one that fails at once for a missing name.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.garvenia.PlaylistManager.extra.FILENAME");
				maxAgeMillis = intent.getLongExtra("com.garvenia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is tested before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							final Intent broadcast = new Intent();

							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							Audioplayer_1586942263_eadd972504_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.garvenia.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.garvenia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						final Intent broadcast = new Intent();

						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.garvenia.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.garvenia.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				final Playlist playlist;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final Resources resources;
				final String[] files;
				final String[] titles;
				final String[] descriptions;
				final String[] trackTypes;
				final Playlist expanded;
				final boolean saveAfterExpand;
				final String filename;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = getCurrentPlaylist();
				
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.garvenia.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.garvenia.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.garvenia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.garvenia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.garvenia.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saveAfterExpand can be true
					// without a name; savePlaylist then reports ERROR_SAVING.
					saveAfterExpand = (!"".equals(filename)) && 
							intent.getBooleanExtra("com.garvenia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded = null;
					} else if (playlist == null) {
						expanded = null;
					} else if ((resources = getResources()) == null) {
						expanded = null;
					} else {
						// Assigned to the field before building so a CANCEL that arrives during
						// the build can call cancel() on it.
						expander = new PlaylistExpander(playlist.id, playlist.title);
	
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
	
							expander.album = playlist.album;
							expander.artist = playlist.artist;
							expander.artUrl = playlist.artUrl;
							expander.genre = playlist.genre;
	
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					}
	
					// Checked after the build, so an expander cancelled mid-build reports
					// CANCELLED_EXPANDING even when build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before the static playlist
						// is replaced and before the broadcast goes out.
						AudioService.onPlaylistExpanded(expanded);
	
						if (expanded != null) {
							final Intent broadcast = new Intent();
	
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audioplayer_1586942263_eadd972504_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra("com.garvenia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// The save runs in the same request, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expanded, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				final Playlist playlist;
				final String filename;
				
				setStatus(PlaylistStatus.SAVING);
				
				playlist = getCurrentPlaylist();
				filename = intent.getStringExtra("com.garvenia.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect at
		// once instead of waiting behind queued requests.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}			
			
			// Stops the service, which leads to onDestroy.
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	public void onDestroy() {
		
		// A save that is running is left to finish; any other load or save in progress has its
		// loader marked cancelled.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null or empty filename or a null playlist reports ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy can find this loader, although its SAVING status
			// keeps it from being cancelled there.
			loader = new PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			} else {
				try {
					// SAVED and the PLAYLIST_SAVED broadcast follow only when save returns
					// normally; only an IOException reports ERROR_SAVING.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				final long now;
				
				// Taken before load, so age is measured from the moment the request started.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A load that was cancelled but did not fail leaves status at LOADING and returns
				// null; onHandleIntent then sees the cancelled loader and reports it.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long diff = now - loader.timestamp;
					
					// Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms old
					// gives a diff above the limit and STALE. A timestamp after now gives a
					// negative diff, also STALE. With maxAgeMillis 0 any age is accepted.
					if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// Caught before its superclass IOException, so a missing file gives NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.garvenia.Audioplayer_1586942263_eadd972504.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus made after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();

		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvenia.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * STATUS is always included; the filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();

		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvenia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.garvenia.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.garvenia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
}
