/*
 * Loads a saved playlist from a file, expands the currently loaded playlist with tracks named in
 * four resource string arrays, or saves it, handling one intent at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll it through readStatus and the isX helpers. Results go back as local
 * broadcasts and through the static loadedPlaylist, which a load or expand replaces and a save
 * reads. A cancel intent is acted on in onStartCommand on the main thread, where it can flag the
 * loader or expander that the worker is still running.
 */
package net.pelvolix.muusic.alan.walker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks.
 * PlaylistManager is used for loading or saving a playlist,
 * and also for expanding local playlists with items from resource string arrays.
 */
public class Audioplayer_1584485923_a734fbcb36_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name built below starts with this string; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "net.pelvolix.muusic.alan.walker.Audioplayer_1584485923_a734fbcb36.PlaylistManager.";
    }

    /**
     * Name of the private preferences file; in this class it holds only the status, under
     * KEY_STATUS.
     */
    static final String PREFS="net.pelvolix.muusic.alan.walker.Audioplayer_1584485923_a734fbcb36.PlaylistManager";

    private static final String ACTION_MANAGE =
            "net.pelvolix.muusic.alan.walker.Audioplayer_1584485923_a734fbcb36.PlaylistManager.action";
    private static final String ACTION_LOAD   = ACTION_MANAGE + ".LOAD";
    private static final String ACTION_SAVE   = ACTION_MANAGE + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_MANAGE + ".EXPAND";
    private static final String ACTION_CANCEL = ACTION_MANAGE + ".CANCEL";

    private static final String BROADCAST_EVENT =
            "net.pelvolix.muusic.alan.walker.Audioplayer_1584485923_a734fbcb36.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_EVENT + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_EVENT + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_EVENT + ".ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_EVENT + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_EVENT + ".PLAYLIST_SAVED";

    private static final String EXTRA = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra";
    private static final String EXTRA_FILENAME                = EXTRA + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID            = EXTRA + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                  = EXTRA + ".STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA + ".MAX_AGE_MILLISECS";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * the getter and setter; the worker thread writes it.
     */
    private static     Playlist loadedPlaylist = null;
    /**
     * One field serves both loading and saving, so onDestroy looks at status to tell which job it
     * belongs to.
     */
    private volatile Playlist.PlaylistFileHandler loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set on the main thread by a cancel intent and never cleared in this class, so later load and
     * expand intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager = null;

    public Audioplayer_1584485923_a734fbcb36_PlaylistManager() {
        super("Audioplayer_1584485923_a734fbcb36_PlaylistManager");
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last name
     * written by saveStatus from any instance, even one already destroyed.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxw.getSharedPreferences(PREFS, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These checks read the stored status rather than the field, so they work without a reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper ctxw) {
        return (readStatus(ctxw)==PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus status = readStatus(ctxw);
        return (status==PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus status = readStatus(ctxw);
        return (status==PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 turns the staleness check off; an intent without this extra gets one day
     * (86400000 ms) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context cntx, String saveName) {
        Intent result = new Intent(ACTION_LOAD, null, cntx, Audioplayer_1584485923_a734fbcb36_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, saveName); // extra: name of playlist
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no maximum age
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method below depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running load is flagged as cancelled by setting its state directly, but a save in
        // progress is left to finish writing its file.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
        }
        if (expander!= null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist result = loadPlaylist(filename, maxAgeMillis);
                // The result is published only if neither the flag nor the loader or expander
                // reports cancellation; the expander may be one left over from an earlier expand
                // in this instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                                  (expander == null || !expander.isCancelled())) {
                    if (result != null) {
                        if (result != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced before the broadcast, so receivers that
                            // call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME,   filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            // Broadcasts the Intent to receivers in this app.
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status set by loadPlaylist, such as NOT_FOUND or STALE, travels with
                        // the broadcast so receivers know why nothing was loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,   this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Broadcasts the Intent to receivers in this app.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cancellation wins even when a playlist was read, but
                    // AudioService.onPlaylistLoaded has already been called inside loadPlaylist by
                    // then.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // A missing or empty file name is reported as a load error without touching the
                // file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The playlist is read once, so a concurrent setLoadedPlaylist cannot change it
            // partway through this run.
            Playlist toBeExpanded = loadedPlaylist;
            if (toBeExpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = toBeExpanded.id;
            // A missing id extra gives 0, which is not a valid resource id, so getStringArray
            // throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveName = intent.getStringExtra(EXTRA_FILENAME);
            // A null saveName passes this test, so the save is attempted and savePlaylist then
            // reports ERROR_SAVING.
            boolean saveAfterExpand = !"".equals(saveName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expConverted = null;
            if (cancelled) {
                // cancelled before expanding started
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, toBeExpanded.id);
                return;
            } else if (toBeExpanded != null) {
                Resources rsrc = getResources();
                if (rsrc != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while expand
                    // runs.
                    expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
                    if (expander != null) {
                        String[] fileNames = rsrc.getStringArray(filesResId);
                        String[] titles = rsrc.getStringArray(titlesResId);
                        String[] descriptions = rsrc.getStringArray(descriptionsResId);
                        String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                        // These settings are copied from the source playlist so the expander works
                        // with the same limits.
                        expander.playlistOfTracks = toBeExpanded.ofTracks;
                        expander.numberOfExpandedTracks = toBeExpanded.numberOfExpandedTracks;
                        expander.typeOfExpandedTracks = toBeExpanded.typeOfExpandedTracks;
                        expander.maxFilesPerFolder = toBeExpanded.maxFilesPerFolder;
                        expConverted = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked before expConverted, so a run cancelled midway is reported as cancelled even
            // if build still returned a playlist.
            if (expander != null && expander.isCancelled() ) {
                // the expander was cancelled while expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expConverted != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService hears of the new playlist before loadedPlaylist is replaced and
                // receivers are told.
                AudioService.onPlaylistExpanded(expConverted);

                if (expConverted != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Broadcasts the Intent to receivers in this app.
                    loadedPlaylist = expConverted;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expConverted.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(expConverted, saveName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saving always writes loadedPlaylist and ignores the cancel flag.
            setStatus(PlaylistStatus.SAVING);
            final Playlist toBeSaved = loadedPlaylist;
            final String saveName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(toBeSaved, saveName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for every outcome other than a fresh load; the status set here records why. The
     * time is taken before loading, so load time does not count toward the age; for example, a
     * timestamp 1,000 ms old with maxAge 86400000 counts as fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistFileHandler();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, nothing is returned and
                // the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // A timestamp in the future gives a negative age, which counts as stale unless
                    // the check is off.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Puts a handler wrapping the playlist into the shared loader field; with status SAVING,
     * onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist toBeSaved, String saveName) {
        if (toBeSaved == null || saveName == null || "".equals(saveName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveName,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFileHandler(toBeSaved);
        if (loader == null) return;
        try {
            loader.save(this, saveName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(saveName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveName,null);
        }
    }

    private void broadcastSaved(String saveName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Sets the broadcast intent Category to default.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,   saveName);
        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is always included; the file name and playlist id only when they are
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        // Sets the broadcast intent Category to default.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,   this.status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes the value synchronously, so readStatus from another component sees it once
     * setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
