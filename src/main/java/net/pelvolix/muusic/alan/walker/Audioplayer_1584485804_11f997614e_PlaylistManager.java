/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records its status both in a field and in a
 * private SharedPreferences file, so other components can poll it through the static readStatus,
 * isLoading, isSaving and isExpanding helpers. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save requests then work on. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it can mark the loader and expander of a request still
 * running on the worker thread, and onDestroy cancels them the same way.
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

public class Audioplayer_1584485804_11f997614e_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives a single service instance; written by LOAD, EXPAND and
     * setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it to report
     * CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status given to setStatus; error and not-loaded broadcasts carry
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1584485804_11f997614e_PlaylistManager()
    {
        super("Audioplayer_1584485804_11f997614e_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent whose max age of 0 turns off the staleness check in
     * loadPlaylist, unlike the 24-hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1584485804_11f997614e_PlaylistManager.class);
        intent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix()
    {
        return "net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.";
    }
    
    /**
     * Returns a playlist only if the handler was neither cancelled nor failed and the age check
     * passed; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * LOADING in place when the handler was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        // Kept in the field so a CANCEL arriving during the load can mark this handler.
        this.loader = new Playlist.PlaylistFileHandler();
        Playlist playlist = null;
        if (this.loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // Taken before the load, so the age is measured from when the request began, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    // With maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000,
                    // which exceeds the limit, so the result is STALE; a future timestamp gives a
                    // negative age and is also STALE.
                    long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the two exceptions, recording whichever failure status was
            // chosen.
            setStatus(failureStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the file that saveStatusPref writes; with no STATUS key it gives UNKNOWN, and a stored
     * name that is not a PlaylistStatus constant would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        SharedPreferences prefs = wrapper.getSharedPreferences("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager", MODE_PRIVATE);
        return (prefs != null) && (prefs.contains("STATUS"))
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }
    
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * The status extra lets receivers tell which failure occurred; file name and playlist id are
     * added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, readStatus from another component
     * sees the new value.
     */
    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty name skips the save and goes straight to ERROR_SAVING
     * with an error broadcast; an IOException during the save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load handler; while status is SAVING, onDestroy leaves this handler
            // alone so a save under way is not marked cancelled.
            this.loader = new Playlist.PlaylistFileHandler(playlist);
            if (this.loader == null) {
                return;
            }
            try
            {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * Every status change in the class goes through here, keeping the field and the stored
     * preference in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref("STATUS", status);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in the class uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is running or pending is marked cancelled unless a save is in progress.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        {
            this.loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before the name is checked, so a missing name passes from LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName)))
                {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of the three cancel sources gives CANCELLED_LOADING; otherwise a null
                    // result sends PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such
                    // as STALE or NOT_FOUND.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent localIntent1 = new Intent();
                                localIntent1.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent1.addCategory("android.intent.category.DEFAULT");
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loadedPlaylist;
                                localIntent1.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", fileName);
                                localIntent1.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                this.broadcastManager.sendBroadcast(localIntent1);
                            }
                            return;
                        }
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent2.addCategory("android.intent.category.DEFAULT");
                        localIntent2.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent2.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(localIntent2);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
                // one the request fails with ERROR_EXPANDING and no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each of these extras must name a string-array resource, since all four are
                    // passed to getStringArray.
                    int filesResId = intent.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME");
                    // A null name passes this test because "".equals(null) is false; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    if ((!"".equals(saveFileName))
                            && (intent.getBooleanExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived earlier stops the request before any expander is
                    // built.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand can cancel it; it starts from
                            // the current playlist's lists, and expand adds the resource arrays to
                            // them.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.files = playlist.files;
                                this.expander.descriptions = playlist.descriptions;
                                this.expander.titles = playlist.titles;
                                this.expander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                    // A cancellation during expansion wins over any result and leaves
                    // currentPlaylist unchanged.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent localIntent3 = new Intent();
                            localIntent3.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            localIntent3.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent3);
                        }
                        if (saveAfterExpanding)
                        {
                            // Status moves on from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFileName);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name, this ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancellation is handled in onStartCommand
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancellation of any
            // running loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
