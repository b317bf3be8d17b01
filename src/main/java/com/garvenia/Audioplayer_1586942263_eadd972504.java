/*
 * Runs the player screen. onCreate registers for playlist broadcasts and asks the playlist manager
 * class to load the saved playlist; when none exists, the bundled track arrays are expanded and
 * saved, and either way the tracks fill a two-column grid. A tap resolves the track through
 * StreamInfoTask and plays it with a fresh MediaPlayer. A long press gathers tags on a worker
 * thread, or none for a stream, and hands them to callbacks on the main thread through handler.
 * The static helpers take the activity as an argument; PlayStreamListener calls playStream and
 * writes lastError.
 */
package com.garvenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player: the tracks of the current playlist in a grid. A tap plays a track; a long press
 * shows its info. Its callbacks are the top-level classes PlayStreamListener, ShowTrackInfoListener,
 * ShowStreamTrackInfo and ShowTrackInfoError.
 */
public class Audioplayer_1586942263_eadd972504 extends Activity {

	/**
	 * The playlist file, in the app's private files.
	 */
	private static final String PLAYLIST = "playlist";

	String lastError;
	/**
	 * The dialog's title; the other info fields make up its message, one non-empty field per line.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoLoaded;

	/**
	 * Only one player lives at a time: playStream releases the previous one before creating the
	 * next, and onDestroy releases the last.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * The running read of a file track's tags; null when no lookup runs.
	 */
	volatile Thread trackInfoReader;

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Backs the adapter and is replaced wholesale by showTracks.
	 */
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED means there is no saved playlist; LOADED and EXPANDED both mean the
			// current playlist is ready to show.
			if(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
				expandBundledTracks();
			} else {
				showTracks(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		final RecyclerView list = (RecyclerView) findViewById(R.id.tracks);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		list.setAdapter(adapter);

		final IntentFilter filter = new IntentFilter(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
		filter.addAction(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
		filter.addAction(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the result broadcast always finds the receiver
		// in place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.createLoadIntent(this, PLAYLIST));
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no playlist broadcast reaches an activity being torn down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * First start, no saved playlist: the bundled tracks expand a base playlist, which is then saved
	 * so that the next start loads it.
	 */
	private void expandBundledTracks() {
		final Playlist base = new Playlist();
		// The id equals the file name that onCreate loads.
		base.id = PLAYLIST;
		base.title = getString(R.string.app_name);
		// Made current before the EXPAND request; getCurrentPlaylist is what the receiver shows
		// when EXPANDED arrives.
		Audioplayer_1586934811_fd9be16e9b_PlaylistManager.setCurrentPlaylist(base);

		// The action is the manager's prefix plus "action.EXPAND"; the four arrays are sent as
		// resource ids, not contents.
		final Intent intent = new Intent(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getPrefix() + "action.EXPAND",
				null, this, Audioplayer_1586934811_fd9be16e9b_PlaylistManager.class);
		intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
		intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
		intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILENAME, PLAYLIST);
		intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTracks(Playlist playlist) {
		tracks.clear();
		// A null playlist leaves the grid empty.
		if(playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		// The whole list is replaced, so the adapter is told to rebind everything.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resolves the track's URL first; PlayStreamListener then plays what it resolved to.
	 */
	private void playTrack(AudioItem item) {
		// A new listener per tap ties each result to its item; a second tap before the first
		// resolves starts a second task, and whichever result arrives last owns mediaPlayer.
		new StreamInfoTask(new PlayStreamListener(this, item)).execute(item.file);
	}

	/**
	 * Shows dialog 3 while the info is gathered, then dialog 2. A stream has no tags to read; a
	 * file's are read on a worker thread. A lookup that runs starts no second one.
	 */
	private void showTrackInfo(final AudioItem item) {
		// The guard covers file lookups only, since the stream branch never sets trackInfoReader.
		if(trackInfoReader != null) {
			return;
		}
		// Nothing in this method dismisses dialog 3.
		showDialog(3);
		if("stream".equals(item.type)) {
			// Posted rather than called, so the callback runs after this method returns and the
			// progress dialog is up.
			handler.post(new ShowStreamTrackInfo(this, item));
			return;
		}
		// The field is set before start, so a long press arriving meanwhile on the main thread is
		// already refused.
		trackInfoReader = new Thread(new Runnable() {
			@Override
			public void run() {
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// The header map selects the overload for network sources; a source that can't
					// be opened throws a RuntimeException, handled below.
					retriever.setDataSource(item.file, new HashMap<String, String>());
					final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					// null tells the listener that none of the three tags was found; a track with
					// only a genre still yields a TrackInfo with null artist and album.
					final TrackInfo trackInfo = artist == null && album == null && genre == null
							? null : new TrackInfo(artist, album, genre);
					// Posted so the listener touches the activity and its dialogs only on the main
					// thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							new ShowTrackInfoListener(Audioplayer_1586942263_eadd972504.this, item).onTrackInfo(trackInfo);
						}
					});
				} catch(RuntimeException e) {
					// Cleared on failure so the next long press can start a lookup; on success
					// this thread leaves the field set, and only endTrackInfoLookup clears it.
					endTrackInfoLookup(Audioplayer_1586942263_eadd972504.this);
					handler.post(new ShowTrackInfoError(Audioplayer_1586942263_eadd972504.this));
				} finally {
					try {
						// Frees the retriever on every path, success or failure.
						retriever.release();
					} catch(IOException e) {
						// Nothing is left to free.
					}
				}
			}
		});
		trackInfoReader.start();
	}

	/**
	 * Plays the stream that the track resolved to.
	 */
	static void playStream(Audioplayer_1586942263_eadd972504 activity, AudioItem audioItem, StreamInfo streamInfo) {
		if(activity.mediaPlayer != null) {
			// The old player is released, playing or not, before its replacement is stored.
			activity.mediaPlayer.release();
		}
		final MediaPlayer player = new MediaPlayer();
		activity.mediaPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// prepareAsync returns at once; playback begins in onPrepared when the source is ready.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		try {
			player.setDataSource(streamInfo.url);
			player.prepareAsync();
		} catch(IOException e) {
			activity.lastError = e.toString();
		}
	}

	/**
	 * The track-info lookup is over.
	 */
	static void endTrackInfoLookup(Audioplayer_1586942263_eadd972504 activity) {
		// Also called from the reader thread; trackInfoReader being volatile makes the cleared
		// value visible to the main thread's check.
		activity.trackInfoReader = null;
	}

	/**
	 * Tags may be missing: the info fields that are null become "".
	 */
	static void blankMissingInfo(Audioplayer_1586942263_eadd972504 activity) {
		// Only nulls are replaced; a field already holding text keeps it.
		if(activity.infoTitle == null) {
			activity.infoTitle = "";
		}
		if(activity.infoArtist == null) {
			activity.infoArtist = "";
		}
		if(activity.infoAlbum == null) {
			activity.infoAlbum = "";
		}
		if(activity.infoGenre == null) {
			activity.infoGenre = "";
		}
		if(activity.infoComment == null) {
			activity.infoComment = "";
		}
		if(activity.infoDescription == null) {
			activity.infoDescription = "";
		}
	}

	/**
	 * Drops the info dialog, so that showDialog(2) builds it afresh from the fields.
	 */
	static void removeInfoDialog(Audioplayer_1586942263_eadd972504 activity) {
		// Needed because the activity keeps a dialog after its first onCreateDialog and reuses it
		// on later showDialog calls.
		activity.removeDialog(2);
	}

	/**
	 * 2: the track info dialog; 3: the progress dialog while the info is gathered.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(id == 2) {
			// Joins the non-empty fields with newlines: artist "A", album null and genre "G" give
			// A, a newline, then G.
			final StringBuilder message = new StringBuilder();
			for(String line : new String[] { infoArtist, infoAlbum, infoGenre, infoComment, infoDescription }) {
				if(!TextUtils.isEmpty(line)) {
					message.append(message.length() > 0 ? "\n" : "").append(line);
				}
			}
			return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(message)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if(id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}
		// Other ids fall back to the platform, which creates no dialog.
		return super.onCreateDialog(id);
	}

	/**
	 * Reads tracks directly, so any change to that list must be followed by a notify call.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The cast requires track_item's root view to be a TextView.
			return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		private AudioItem item;

		TrackHolder(TextView view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		/**
		 * Holders are recycled, so the item is set on every bind; the listeners set once in the
		 * constructor read it at click time.
		 */
		void bind(AudioItem item) {
			this.item = item;
			((TextView) itemView).setText(item.title);
		}

		@Override
		public void onClick(View view) {
			playTrack(item);
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(item);
			// true consumes the long press, so it is not also taken as a tap.
			return true;
		}
	}
}
