/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in the volatile status field and in a private preferences file, so
 * the static is* queries can read progress from any context without a service instance. A loaded
 * or expanded playlist is handed to AudioService and kept in a static field shared by all service
 * instances. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag and
 * cancel the loader and expander while a request is still running.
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
 * IntentService performing all playlist loading/saving/expanding operations.
 */
public class Audioplayer_1584485623_b548af93ed_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string below starts with this text, but the EXTRA_ keys use a
	 * different prefix.
	 */
	private static final String ACTION_PREFIX = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.";
	
	/**
	 * Action: Loads a playlist on a background thread.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS
	 */
	static final String ACTION_LOAD = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.action.LOAD";

	/**
	 * Action: Expands a playlist on a background thread.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILES_RES_ID
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TITLES_RES_ID
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TRACK_TYPES_RES_ID
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME
	 */
	static final String ACTION_EXPAND = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.action.EXPAND";

	/**
	 * Action: Saves a playlist on a background thread.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME
	 */
	static final String ACTION_SAVE = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.action.SAVE";

	/**
	 * Action: Cancels any playlist loading/saving/expanding operations.
	 */
	static final String ACTION_CANCEL = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast: Expansion of a playlist was completed.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast: Loading of a playlist was completed.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast: Loading of a playlist was not completed (it may not exist).
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast: Saving of a playlist was completed.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast: Error expanding/loading/saving playlist.
	 * Params: net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME (optional)
	 *         net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID (optional)
	 */
	static final String BROADCAST_ERROR = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager.broadcast.ERROR";

	/**
	 * 24*60*60*1000 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra;
	 * createLoadIntent always supplies 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// 24 hours
	
	/** Extras */
	static final String EXTRA_FILENAME = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILENAME";
	/**
	 * Ids of the four string-array resources that the EXPAND branch reads; each defaults to 0 when
	 * the extra is missing.
	 */
	static final String EXTRA_FILES_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honored only when FILENAME is not the empty string; see the EXPAND branch.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.STATUS";

	/** Name of the preferences file holding the persistent status. */
	private static final String PREFERENCES_NAME = "net.pelvolix.muusic.alan.walker.Audioplayer_1584485623_b548af93ed.PlaylistManager";
	
	/**
	 * Holds the latest reference of a Playlist.
	 * NOTE: This variable should be REFERENCED, not assigned to.
	 *        If you need to assign it, use setCurrentPlaylist() instead.
	 */
	private static Playlist currentPlaylist = null;									// GLOBAL STATE

	/**
	 * Obtained in onCreate; every broadcast helper dereferences it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread in onHandleIntent,
	 * hence volatile; it is never reset, so it affects every later request this service instance
	 * handles.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
	 * the broadcast helpers read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the running handler from another
	 * thread; each load or save replaces the file handler.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile Playlist.PlaylistFileHandler playlistLoader = null;

	public Audioplayer_1584485623_b548af93ed_PlaylistManager()
	{
		super("Audioplayer_1584485623_b548af93ed_PlaylistManager");
	}

	/**
	 * Returns an intent to launch the service and load a playlist.
	 * @param context The Context to be used to launch the service.
	 * @param filename Name of the playlist file to be loaded.
	 * @return The intent to launch this service and load the playlist.
	 * */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The action selects the branch in onHandleIntent, and the class pins delivery to this
		// service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584485623_b548af93ed_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// If manually loading, any age is ok.

		return intent;
	}
	
	/**
	 * Lets receivers match all of this service's actions and broadcasts by prefix; the EXTRA_ keys
	 * do not start with it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the parsed playlist only when loading succeeded and the file is fresh enough,
	 * otherwise null with the reason left in status. A load that is cancelled or fails without an
	 * exception returns null and leaves status unchanged, so it stays LOADING as set by the
	 * caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;
		this.playlistLoader = new Playlist.PlaylistFileHandler();	// INSTANCE ATOMICITY

		if (playlistLoader != null)
		{
			try
			{
				// Captured before the load so the read time does not count toward the age.
				// Example: stored timestamp 1,000 and current time 5,000 give an elapsed time of
				// 4,000 ms, fresh under the 86,400,000 ms default.
				long currentTime = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filename);
				
				if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
				{
					// A negative elapsed time, meaning a stored timestamp later than now, counts
					// as stale whenever an age limit applies.
					long elapsedTime = (currentTime - this.playlistLoader.timestamp); 
					
					// Max age is only checked if maxAgeMillisecs is greater than 0.
					if ((maxAgeMillisecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillisecs)))
					{
						newPlaylist = this.playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation, so it receives the playlist even if the result is then
						// discarded.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{			
				// NOT_FOUND reaches receivers as the STATUS extra of the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Returns the status stored in non-volatile (i.e. persistent) storage.
	 * 
	 * @param context A context object.
	 * 
	 * @return The status stored in non-volatile storage.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS") == true))
		{
			String sstatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sstatus);
		}

		return status;
	}

	private void broadcastPlaylistExpanded()
	{
		Intent localIntent = new Intent();
		
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the id from the static current playlist, so setCurrentPlaylist must run first;
		// onHandleIntent keeps that order.
		localIntent.putExtra(EXTRA_PLAYLIST_ID, getCurrentPlaylist().id);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistLoaded(String filename)
	{
		Intent localIntent = new Intent();
		
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, getCurrentPlaylist().id);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent localIntent = new Intent();
		
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or still
		// LOADING when the loader reported failure without an exception.
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent localIntent = new Intent();
		
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		// Filename and playlist id are added only when known, so receivers must treat both as
		// optional.
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Saves a key/value pair to non-volatile (i.e. persistent) storage.
	 * @param key Name of key/property.
	 * @param value Value of key/property.
	 */
	private void savePreference(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast runs on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * The only place the shown code assigns the static playlist that all service instances in the
	 * process share.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise, and on an IOException from
	 * save, it records ERROR_SAVING and broadcasts an error carrying the filename. On success the
	 * final status is SAVED and a saved broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((filename != null) && (filename.equals("") == false) && (playlist != null))
		{
			setStatus(PlaylistStatus.SAVING);

			// Storing the save handler in playlistLoader lets a CANCEL intent reach it; onDestroy
			// skips it while status is SAVING.
			this.playlistLoader = new Playlist.PlaylistFileHandler(playlist);

			if (this.playlistLoader == null)
			{
				return;
			}
			try
			{
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** Sets the status and stores it in persistent storage. */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		savePreference("STATUS", newStatus);
	}
	
	/** Returns the playlist currently held in memory. */ 
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper even when no service
	 * instance is alive.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The file handler is left alone while status is SAVING; the expander is cancelled in any
		// status when it is running or pending.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null) && ((playlistLoader.isRunning()) || (playlistLoader.isPending())))
			{
				playlistLoader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending())))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before validation, so observers see that the request started
				// even when it is rejected at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default; an explicit 0 or negative
				// value disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || (filename.equals("") == true))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Any cancellation, by the CANCEL flag, the loader or the expander, discards
					// the result and reports CANCELLED_LOADING, even when loadPlaylist produced a
					// playlist.
					if ((!this.cancelled) && 
						  ((playlistLoader == null) || (playlistLoader.isCancelled() == false)) &&
						  ((playlistExpander == null) || (playlistExpander.isCancelled() == false)))
					{
						if (newPlaylist != null)
						{
							// The static playlist is set before the broadcast because
							// broadcastPlaylistLoaded reads its id.
							setCurrentPlaylist(newPlaylist);
							broadcastPlaylistLoaded(filename);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion works on the playlist already in memory; with none, the branch ends in
				// ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist newPlaylist = null;
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlistId = currentPlaylist.id;

					// All four ids must be supplied: a missing one defaults to 0, for which
					// getStringArray throws Resources.NotFoundException.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a filename that is not the empty string; a null filename
					// with the flag set still gives true, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked once before the work; a CANCEL arriving later is seen only through
					// the expander's own cancelled state below.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] track_types = null;

							// Takes id and name from the current playlist, and its other
							// attributes are copied below, so the expanded playlist keeps the same
							// identity and metadata.
							this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (this.playlistExpander != null)
							{
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								track_types = resources.getStringArray(types_res_id);

								// Copy attributes from the current playlist.
								this.playlistExpander.description = currentPlaylist.description;
								this.playlistExpander.author= currentPlaylist.author;
								this.playlistExpander.version= currentPlaylist.version;
								this.playlistExpander.source= currentPlaylist.source;
								
								// If the expander is cancelled during expand, the check below
								// reports CANCELLED_EXPANDING whatever build returned.
								newPlaylist = this.playlistExpander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}

					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (newPlaylist != null)
					{
						// The persisted status ends as EXPANDED, or as SAVED or ERROR_SAVING when
						// savePlaylist runs afterwards.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist before it becomes the static current
						// playlist and before the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							// Sets the global static playlist.
							setCurrentPlaylist(newPlaylist);
							broadcastPlaylistExpanded();
						}
						if (save == true)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is held in memory; with none, savePlaylist records
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This will be handled by onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
	
			// Handled here on the main thread instead of waiting in the worker queue behind the
			// request it must cancel.
			if (ACTION_CANCEL.equals(action))
			{
				// Set this flag first so that queued up requests are cancelled before they start.
				this.cancelled = true;

				if (this.playlistLoader != null)
				{
					// Sets the state directly; since savePlaylist reuses this field, a running
					// save handler is marked cancelled too.
					this.playlistLoader.state = Playlist.PlaylistFileHandler.LoadState.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation for work still
				// running or pending.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed to IntentService for queuing; onHandleIntent
		// does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
