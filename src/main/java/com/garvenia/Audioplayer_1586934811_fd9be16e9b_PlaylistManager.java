/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Each outcome is reported as a local broadcast and as a status persisted in
 * private SharedPreferences, which other components poll through getStatus. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE. loadPlaylist and savePlaylist drive a PlaylistLoader, and
 * EXPAND builds a new playlist with a PlaylistExpander from the static currentPlaylist plus
 * string-array resources. A loaded or expanded playlist becomes currentPlaylist, which later
 * EXPAND and SAVE requests read. CANCEL is handled in onStartCommand on the main thread, so it can
 * reach work that is already running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586934811_fd9be16e9b_PlaylistManager extends IntentService {

    /**
     * Namespaces the action and broadcast strings and is exposed through getPrefix. The
     * preferences file name is this same text without the trailing dot.
     */
    private static final String PREFIX = "com.garvenia.Audioplayer_1586934811_fd9be16e9b.PlaylistManager.";

    /**
     * Preference key for the persisted status; setStatus writes it and getStatus reads it.
     */
    private static final String STATUS                                  = "STATUS";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * with that manager get them.
     */
    public static final String ERROR_BROADCAST                          = PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED_BROADCAST                = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST            = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST                 = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST              = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Assigned in onCreate, before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager localBroadcastManager;



    /**
     * Extra keys use a different prefix from PREFIX, so senders and receivers must use these
     * constants rather than build the strings.
     */
    public static final String EXTRA_FILENAME                           = "com.garvenia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS                  = "com.garvenia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID                       = "com.garvenia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                      = "com.garvenia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID                = "com.garvenia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID                 = "com.garvenia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                        = "com.garvenia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING               = "com.garvenia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                             = "com.garvenia.PlaylistManager.extra.STATUS";


    /**
     * Static so it outlives a service instance, which IntentService stops once its queue drains.
     * playlistLoaded, playlistExpanded and setCurrentPlaylist write it, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * Private, so createLoadIntent is the only builder for these actions in this class.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader             loader;
    private volatile PlaylistExpander expander;

    /**
     * In-memory copy of the last status written by setStatus. Broadcasts put its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus             status                  = PlaylistStatus.UNKNOWN;
    /**
     * Never reset to false, so once CANCEL arrives, every LOAD or EXPAND still handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1586934811_fd9be16e9b_PlaylistManager() {
        super("Audioplayer_1586934811_fd9be16e9b_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file without
     * checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check, because loadPlaylist tests age only when
        // the limit is above 0. An intent without this extra gets a one-day limit in
        // onHandleIntent instead.
        Intent intent = new Intent(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1586934811_fd9be16e9b_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the SAVING phase is left alone, so destroying the service does not cancel a
        // write that is under way.
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isLoading() || loader.isSaving())    // can we still cancel?
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
                if (expander.isRunning() || expander.isPending())  // cancel expanding
                expander.cancel();
        super.onDestroy();
    }

    /**
     * Writes both copies, the field and the preference, so in-process broadcasts and other
     * components that poll the status see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.garvenia.Audioplayer_1586934811_fd9be16e9b.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. That is acceptable here because setStatus is
                // reached only from onHandleIntent, on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.garvenia.Audioplayer_1586934811_fd9be16e9b.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null)
            if (preferences.contains(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * This and the next two helpers read the persisted value, so they report the last state
     * written even when no service is running. A process that dies after LOADING is stored still
     * reads as loading.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1586934811_fd9be16e9b_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. STALE,
     * NOT_FOUND or ERROR_LOADING is stored for the first three, ERROR_LOADING for a failure. A
     * cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Stored in the field before load starts, so onStartCommand and onDestroy can mark this
        // loader cancelled mid-load.
        loader = new PlaylistLoader();


        if (loader != null) {
            try {
                // now is taken before load, so the time spent reading the file does not count
                // toward the file's age.
                long      now = System.currentTimeMillis(), fileAge;

                loader.load(this, filename);
                if (!loader.isCancelled()  &&!loader.hasFailed()) {
                    fileAge = now - loader.timestamp;
                    // Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms
                    // old is over the limit, so the result is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMilliseconds > 0L &&(fileAge < 0L || fileAge > maxAgeMilliseconds))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // FRESH is stored and AudioService is notified before onHandleIntent sends
                        // the loaded broadcast.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null name fails without touching the loader. sendError then omits the
        // filename extra when it is null.
        if (playlist == null || filename == null ||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        // Setting SAVING here also tells onDestroy not to cancel the loader created next.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a later cancel or onDestroy targets this saving loader rather
        // than the one from the last load.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null &&!"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked on the flag, the loader and the expander. When any
                    // is set, CANCELLED_LOADING overwrites whatever STALE, NOT_FOUND or
                    // ERROR_LOADING loadPlaylist stored. Otherwise a null playlist is broadcast as
                    // not loaded, with that stored status.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                        if (playlist != null)
                            playlistLoaded(filename, playlist);
                        else
                            playlistNotLoaded(filename);
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                }
                else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // get current playlist
                Resources resources;
                // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or a
                // setCurrentPlaylist call. Without one, it ends as ERROR_EXPANDING with no
                // playlist id.
                Playlist  playlistSource = currentPlaylist,
                        playlistTarget = null;
                String playlistId = null;

                setStatus(PlaylistStatus.EXPANDING);
                if (playlistSource != null) {
                    playlistId = playlistSource.id    ;
                    // A missing id extra yields 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException, which nothing here catches. Callers must
                    // therefore supply all four ids.
                    int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename      =  intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. With the
                    // save flag set, savePlaylist then receives null and stores ERROR_SAVING. An
                    // empty filename always disables saving.
                    boolean playlistSaveAfter       = (!"".equals(filename)
                            ? intent.getBooleanExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false)
                            : false);

                    // A cancel that arrived before expansion started skips building entirely.
                    if (cancelled) {
                        playlistTarget = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistSource.id);
                    }
                    else if (playlistSource != null && (resources = getResources()) != null) {
                        // Kept in the field so a cancel can reach it while addTracks and build
                        // run. The source metadata is copied onto it before tracks are added.
                        expander = new PlaylistExpander(playlistSource.id,
                                playlistSource.title    );
                        if (expander != null) {
                            // load string arrays...
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = playlistSource.description;
                            expander.artwork = playlistSource.artwork;
                            expander.author
                                    = playlistSource.author;
                            expander.copyright
                                    = playlistSource.copyright;

                            playlistTarget
                                    = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during the build takes precedence, even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (playlistTarget != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist receive the expanded
                        // target.
                        AudioService.onPlaylistExpanded(playlistTarget);
                        playlistExpanded(playlistTarget);
                        // The save reuses the same filename. savePlaylist then overwrites EXPANDED
                        // with SAVING and then SAVED or ERROR_SAVING.
                        if (playlistSaveAfter)
                            savePlaylist(playlistTarget, filename);
                    }
                    else if (!cancelled) {
                        // Reached when the build produced nothing and no cancel flag was set. A
                        // flagged cancel was already reported in the branch above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. When it is null, savePlaylist replaces
                // SAVING with ERROR_SAVING and sends an error.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued. This lets CANCEL
     * reach work in progress instead of waiting behind it. The intent is still passed to super,
     * and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so worker-side checks see a cancel even when no loader or
                // expander exists yet.
                cancelled = true;
                if (loader != null)
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * EXTRA_STATUS carries the status loadPlaylist stored, letting receivers tell STALE, NOT_FOUND
     * and ERROR_LOADING apart.
     */
    private void playlistNotLoaded(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is updated before the broadcast, so a receiver calling getCurrentPlaylist
     * sees the new playlist.
     */
    private void playlistLoaded(String filename, Playlist playlist) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * As with loading, currentPlaylist is replaced by the expanded playlist before receivers are
     * told.
     */
    private void playlistExpanded(Playlist playlist) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name comes from the field, so callers set the failure status before calling this
     * method.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1586934811_fd9be16e9b_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
