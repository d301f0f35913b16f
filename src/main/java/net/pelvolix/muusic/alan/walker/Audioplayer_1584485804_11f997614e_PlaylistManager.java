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
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so the loader, expander and cancel flag are
 * volatile to be seen across both threads.
 */
public class Audioplayer_1584485804_11f997614e_PlaylistManager extends IntentService
{
    /**
     * Static, so the last loaded or expanded playlist outlives each service instance and is shared
     * by every caller of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrored to shared preferences by setStatus, so other components can query it through
     * readStatus without binding to the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audioplayer_1584485804_11f997614e_PlaylistManager()
    {
        super("Audioplayer_1584485804_11f997614e_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1584485804_11f997614e_PlaylistManager.class);
        intent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Intents without this
        // extra default to 86400000 ms, which is 24 hours.
        intent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public static String getActionPrefix()
    {
        return "net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.";
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or throws. A cancelled or failed
     * loader leaves the status at whatever it was before, normally LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        this.loader = new Playlist.PlaylistFileHandler();
        Playlist.PlaylistFileHandler currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                // The time is taken before loading, so age is measured from the start of the load.
                // For example, a timestamp 90000000 ms old against a limit of 86400000 ms is
                // STALE.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
                {
                    long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }
    
    /**
     * Uses UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = wrapper.getSharedPreferences("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager", 0);
        return (localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))
                ? PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : localPlaylistStatus;
    }
    
    private void broadcastPlaylistSaved(String param0)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", param0);
        LocalBroadcastManager localLocalBroadcastManager = this.broadcastManager;
        localLocalBroadcastManager.sendBroadcast(localIntent);
    }
    
    private void broadcastError(String param0, String param1)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Carries the status set just before, so receivers can tell which failure or cancellation
        // happened.
        localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS", this.status.name());
        if (param0 != null) {
            localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", param0);
        }
        if (param1 != null) {
            localIntent.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID", param1);
        }
        LocalBroadcastManager localLocalBroadcastManager = this.broadcastManager;
        localLocalBroadcastManager.sendBroadcast(localIntent);
    }
    
    private void saveStatusPref(String param0, PlaylistStatus param1)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager", 0);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                String str = param1.name();
                localEditor.putString(param0, str);
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                localEditor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist param0)
    {
        currentPlaylist = param0;
    }
    
    /**
     * A null playlist, or a null or empty file name, skips saving and goes straight to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist param0, String param1)
    {
        if ((param0 != null) && (param1 != null) && (!"".equals(param1)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFileHandler(param0);
            if (this.loader == null) {
                return;
            }
            try
            {
                // Keeps the IOException handler reachable for the compiler
                if (false) {
                    throw (IOException) null;
                }
                this.loader.save(this, param1);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(param1);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(param1, null);
    }
    
    private void setStatus(PlaylistStatus param0)
    {
        // Sets the in-memory field first, so broadcasts sent afterwards report this value.
        this.status = param0;
        saveStatusPref("STATUS", param0);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper param0)
    {
        return readStatus(param0) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper param0)
    {
        PlaylistStatus localPlaylistStatus = readStatus(param0);
        boolean bool;
        if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
            bool = false;
        } else {
            bool = true;
        }
        return bool;
    }
    
    /**
     * EXPANDING also counts as saving, because an expand may finish with a save.
     */
    static boolean isSaving(ContextWrapper param0)
    {
        PlaylistStatus localPlaylistStatus = readStatus(param0);
        boolean bool;
        if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
            bool = false;
        } else {
            bool = true;
        }
        return bool;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        LocalBroadcastManager localLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.broadcastManager = localLocalBroadcastManager;
    }
    
    @Override
    public void onDestroy()
    {
        // A running save is never marked cancelled on destroy. Only loads and expansions are
        // stopped.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        {
            Playlist.PlaylistFileHandler.LoadState localLoaderState = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
            this.loader.state = localLoaderState;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent param0)
    {
        if (param0 != null)
        {
            String str1 = param0.getAction();
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.LOAD".equals(str1))
            {
                // LOADING is persisted before any work, so isLoading is true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String str4 = param0.getStringExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME");
                long l1 = param0.getLongExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((str4 != null) && (!"".equals(str4)))
                {
                    Playlist localPlaylist2 = loadPlaylist(str4, l1);
                    // Any cancel, whether from the flag, the loader or the expander, wins over a
                    // loaded playlist and reports CANCELLED_LOADING instead.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        if (localPlaylist2 != null)
                        {
                            if (localPlaylist2 != null)
                            {
                                Intent localIntent1 = new Intent();
                                localIntent1.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent1.addCategory("android.intent.category.DEFAULT");
                                // The playlist is stored before broadcasting, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = localPlaylist2;
                                localIntent1.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", str4);
                                localIntent1.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                                this.broadcastManager.sendBroadcast(localIntent1);
                            }
                            return;
                        }
                        // Null here means stale, not found, an IO error or a failed load. The
                        // status extra tells these apart.
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent2.addCategory("android.intent.category.DEFAULT");
                        localIntent2.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS", this.status.name());
                        localIntent2.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME", str4);
                        this.broadcastManager.sendBroadcast(localIntent2);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(str4, null);
                    return;
                }
                // A missing or empty file name fails without trying to load.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str4, null);
                return;
            }
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.EXPAND".equals(str1))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist localPlaylist3 = currentPlaylist;
                if (localPlaylist3 != null)
                {
                    String str14 = localPlaylist3.id;
                    int i5 = 0;
                    // All four array resource ids are needed. With the default of 0,
                    // getStringArray throws Resources.NotFoundException.
                    int i1 = param0.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILES_RES_ID", 0);
                    int i2 = param0.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int i3 = param0.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i4 = param0.getIntExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String str3 = param0.getStringExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME");
                    // A missing file name is not empty, so it passes this check. The later save
                    // then ends in ERROR_SAVING.
                    if ((!"".equals(str3))
                            && (param0.getBooleanExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        i5 = 1;
                    }
                    Playlist localPlaylist4;
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist3.id);
                        localPlaylist4 = null;
                        return;
                    }
                    else if (localPlaylist3 != null)
                    {
                        Resources localResources = getResources();
                        if (localResources != null)
                        {
                            // The expander starts from the current playlist's lists and appends
                            // the resource arrays to build a new playlist.
                            this.expander = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.name);
                            if (this.expander != null)
                            {
                                String[] arrayOfString1 = localResources.getStringArray(i1);
                                String[] arrayOfString2 = localResources.getStringArray(i2);
                                String[] arrayOfString3 = localResources.getStringArray(i3);
                                String[] arrayOfString4 = localResources.getStringArray(i4);
                                Playlist.PlaylistExpander localPlaylistExpander3 = this.expander;
                                localPlaylistExpander3.files = localPlaylist3.files;
                                localPlaylistExpander3.descriptions = localPlaylist3.descriptions;
                                localPlaylistExpander3.titles = localPlaylist3.titles;
                                localPlaylistExpander3.trackTypes = localPlaylist3.trackTypes;
                                localPlaylist4 = localPlaylistExpander3.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                            }
                            else
                            {
                                localPlaylist4 = null;
                            }
                        }
                        else
                        {
                            localPlaylist4 = null;
                        }
                    }
                    else
                    {
                        localPlaylist4 = null;
                    }
                    // Checked after expanding, so a cancel that arrives during expand discards the
                    // result.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, str14);
                        return;
                    }
                    if (localPlaylist4 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(localPlaylist4);
                        if (localPlaylist4 != null)
                        {
                            Intent localIntent3 = new Intent();
                            localIntent3.setAction("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent3.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast
                            // and before any save.
                            currentPlaylist = localPlaylist4;
                            localIntent3.putExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
                            this.broadcastManager.sendBroadcast(localIntent3);
                        }
                        if (i5 != 0)
                        {
                            savePlaylist(localPlaylist4, str3);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str14);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.SAVE".equals(str1))
            {
                // savePlaylist sets SAVING again. Setting it here as well marks the request as
                // started before the arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, param0.getStringExtra("net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancellation is handled in onStartCommand
            if ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.CANCEL".equals(str1)) {}
        }
    }
    
    @Override
    public int onStartCommand(Intent param0, int param1, int param2)
    {
        // Runs on the main thread while onHandleIntent may be busy, so it cancels work already in
        // progress. super still queues the CANCEL intent, and onHandleIntent ignores it.
        if ((param0 != null) && ("net.pelvolix.muusic.alan.walker.Audioplayer_1584485804_11f997614e.PlaylistManager.action.CANCEL".equals(param0.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                Playlist.PlaylistFileHandler.LoadState localLoaderState = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
                this.loader.state = localLoaderState;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again if they are
            // still running or pending.
            stopSelf();
        }
        return super.onStartCommand(param0, param1, param2);
    }
}
