/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so the static helpers can tell callers whether work
 * is under way. Loaded and expanded playlists are kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so one of those needs a LOAD or setCurrentPlaylist first. Cancel intents are
 * caught in onStartCommand on the main thread, which flags the file handler and the expander and
 * stops the service.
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

public class Audioplayer_1584485363_781586fd5d_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for every action and broadcast string below; receivers must match the full
     * strings built from it.
     */
    public static String getActionPrefix()
    {
        return "net.pelvolix.muusic.alan.walker.Audioplayer_1584485363_781586fd5d.PlaylistManager.";
    }

    /**
     * Name of the preferences file that both the service and the static readStatus use, so they
     * see the same status.
     */
    private static final String PREF_NAME = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485363_781586fd5d.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes this field, while onDestroy and onStartCommand on
     * the main thread read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save. The main thread may mark it cancelled while the worker is
     * using it.
     */
    private volatile Playlist.PlaylistFileHandler storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and can be read or set without a
     * reference to the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only in onStartCommand, and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584485363_781586fd5d_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1584485363_781586fd5d_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file was read without cancellation or failure and is
     * fresh enough; otherwise returns null. It sets status to FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the handler was cancelled or failed, status is left as the caller set it.
     */
    private Playlist loadPlaylist(String path, long maxAge)
    {
        storage = new Playlist.PlaylistFileHandler();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the age.
                long received = System.currentTimeMillis();
                storage.load(this, path);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = received - storage.timestamp;
                    // A maxAge of 0 or less turns the check off. For example, received 10000 and
                    // timestamp 4000 give an age of 6000; with a maxAge of 5000 that is STALE and
                    // returns null. A timestamp in the future gives a negative age, which also
                    // counts as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told at once; the broadcast is sent later, by
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String path)
    {
        // A null playlist, or a null or empty path, is reported as ERROR_SAVING without touching
        // storage.
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing storage while status is SAVING means onDestroy will not mark this save as
        // cancelled.
        storage = new Playlist.PlaylistFileHandler(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    private void broadcastPlaylistSaved(String path)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory("android.intent.category.DEFAULT");
        saveIntent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(saveIntent);
    }
    /**
     * Carries the current status name so receivers can tell which step failed. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errIntent = new Intent();
        errIntent.setAction(ACTION_ERROR);
        errIntent.addCategory("android.intent.category.DEFAULT");
        errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    /**
     * Updates the field and the stored copy together. commit writes synchronously, so readStatus
     * sees the new value straight away.
     */
    private void setStatus(PlaylistStatus state)
    {
        status = state;
        saveStatus(STATUS_KEY, state);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has ever been written. Otherwise it parses a name that
     * saveStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers all read the stored status, so a caller only needs a context, not a bound
     * service.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use, without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    /**
     * A max age of 0 turns off the staleness check, so any file that reads without failing is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String path)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584485363_781586fd5d_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, path);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
    
    @Override public void onCreate()
    {
        super.onCreate();
        // Created here, before onHandleIntent can run, because every branch broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A load still running or pending is marked cancelled unless a save is in progress, and an
        // active expansion is cancelled as well.
        if (status != PlaylistStatus.SAVING &&
                storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. IntentService hands intents over one at a time, so branches never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first, so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is missing; createLoadIntent always sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel that arrived during the load wins over any result, even a playlist that
            // loaded successfully.
            if (cancelled || (storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is updated before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
            else {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                // handler failed or was cancelled without an exception.
                loadedIntent.putExtra(EXTRA_STATUS, status.name());
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist cannot
            // change the playlist partway through expansion.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // Ids of four string-array resources that expand reads in parallel. A missing extra
            // defaults to 0, so the caller must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test; if the flag is set, savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // Checks for an earlier cancel before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copies the source playlist's display metadata, so the expanded playlist
                        // keeps it.
                        expander.title = playlist.title;
                        expander.subtitle = playlist.subtitle;
                        expander.description = playlist.description;
                        expander.coverImage = playlist.coverImage;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel made while expand was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            if (expandedPlaylist != null) {
                // The order is: status EXPANDED, then AudioService, then currentPlaylist and the
                // broadcast, then an optional save. The save moves status on to SAVING and then
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment. If it is null, the result is
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // do nothing
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect without
     * waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels anything still
                // pending.
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
