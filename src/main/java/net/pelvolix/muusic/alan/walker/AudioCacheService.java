/*
 * Runs an Android service that keeps a map of downloaded audio files, keyed by source URI, and
 * coordinates helper services that download, load, save and update that map. Requests arrive
 * through a binder wrapping this object or through start intents, and each one acts on
 * currentCache, the map selected by file name. Helper services answer with local broadcasts
 * handled by four inner receivers, which update item status, the pending URL set and a foreground
 * counter, then re-broadcast results under this class's own BROADCAST_ actions. Maps are shared by
 * file name through a static registry. Status changes stamp lastChangeTime, and a save starts when
 * the counter falls to zero, on destroy, or on request, only if that stamp is newer than the last
 * confirmed save.
 */
package net.pelvolix.muusic.alan.walker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
  /**
   * Static, so it outlives any one service instance and is reachable through getCache. It is
   * created on first registration, so until then getCache returns null for every name.
   * ConcurrentHashMap rejects null keys and values, which the guards in registerCache keep out.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Capacity of every AudioCacheMap created in this class: the field initializer, onCreate and
   * selectCache.
   */
  static int getDefaultCapacity()
  {
    return 1024;
  }

  /**
   * Raises foregroundCount before each startForeground call, so the count matches the downloads
   * announced. The same notification id is reused, so later calls replace the one notification
   * rather than adding another.
   */
  private void startForegroundNotification(Notification notification)
  {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * A null or empty name is ignored. A null cache removes the entry instead of storing it, because
   * ConcurrentHashMap takes no null values. Registering again under a name replaces the earlier
   * map.
   */
  public static void registerCache(String fileName, AudioCacheMap cache)
  {
    if (fileName != null && fileName.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(fileName, cache);
        } else {
          cacheRegistry.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any registration, or when nothing is stored
   * under the name.
   */
  public static AudioCacheMap getCache(String fileName)
  {
    AudioCacheMap result = null;
    if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
      result = cacheRegistry.get(fileName);
    }
    return result;
  }

  /**
   * Sets the key "notfound_" plus the file name in the preferences named by TAG; loadAndMerge
   * reads that flag and then starts no load for the file. apply writes the change to disk
   * asynchronously. A null or empty name is ignored.
   */
  private static void markNotFound(Context context, String cacheFileName)
  {
    if (cacheFileName != null && cacheFileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(PREFS_NOTFOUND_PREFIX + cacheFileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * A second save of the file already being saved is skipped; savingFileName is cleared again by
   * the saver's SAVED, CANCELLED and ERROR replies. The map itself is not put in the intent; it is
   * registered under the file name just before the saver starts.
   */
  private void startSaver(String fileName, AudioCacheMap cache)
  {
    if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(fileName, cache);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // The saver receiver reads a TIMESTAMP extra from SAVED into lastSaveTime, so a change
      // stamped after this moment keeps hasPendingSave true.
      intent.putExtra("net.pelvolix.muusic.alan.walker.extra.TIMESTAMP", System.currentTimeMillis());
      savingFileName = fileName;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * A load of the file already loading is skipped; loadingFileName is cleared by the loader's
   * LOADED reply for the current file and by its CANCELLED, FILE_NOT_FOUND and ERROR replies.
   * Starting the queued file here also empties the queue, so the saver replies do not start it a
   * second time.
   */
  final void startLoader(String cacheFileName)
  {
    if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, cacheFileName);
      loadingFileName = cacheFileName;
      startService(intent);
      if (cacheFileName.equals(queuedFileName)) {
        queuedFileName = "";
      }
    }
  }

  /**
   * Makes the map registered under fileName current. With no registered map, a new map of default
   * capacity becomes current and is registered while the loader reads the file. The loader's
   * LOADED reply calls this again with merge set. With merge, the previous current map is merged
   * into the new or found one, but not when both are the same object.
   */
  private void selectCache(String fileName, boolean merge)
  {
    AudioCacheMap cache = getCache(fileName);
    if (cache == null) {
      int capacity = getDefaultCapacity();
      AudioCacheMap previous = currentCache;
      // Until the loader replies, this empty map is current, so status changes made meanwhile land
      // in it; the second call merges them into the registered map if the registry then holds a
      // different one.
      currentCache = new AudioCacheMap(capacity, cacheItemListener);
      if (merge && previous != null) {
        currentCache.merge(previous);
      }
      currentCache.statusListener = cacheMapListener;
      registerCache(fileName, currentCache);
      startLoader(fileName);
    } else {
      // A registered map outlives the service instance, and onDestroy clears the listeners of the
      // map that was current, so both are set again before the map becomes current.
      cache.itemListener = cacheItemListener;
      cache.statusListener = cacheMapListener;
      if (merge && currentCache != null && cache != currentCache) {
        cache.merge(currentCache);
      }
      currentCache = cache;
    }
    // Set in both branches after the map is in place, so the receivers' forCurrentFile test
    // matches the new map from here on.
    currentFileName = fileName;
  }

  /**
   * Saves the current map under the given name, which can differ from currentFileName; selectFile
   * passes the outgoing file name and ACTION_SAVE_CACHE passes the requested one.
   */
  private void saveCache(String fileName)
  {
    startSaver(fileName, currentCache);
  }

  /**
   * Runs when foregroundCount reaches 0 and on destroy; with no change since the last confirmed
   * save it starts nothing.
   */
  private void saveIfChanged()
  {
    if (hasPendingSave()) {
      startSaver(currentFileName, currentCache);
    }
  }

  /**
   * Sent instead of a download when the file for the URI already exists on disk; the path sent is
   * the map's file path for the URI.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * True only when a change came after the last confirmed save. Both times start at 0, so no save
   * is due before the first change. The saver's SAVED reply sets lastSaveTime to the time that save
   * was started, so a change made while it ran is still due.
   */
  private boolean hasPendingSave()
  {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once and reused, so each progress update only changes the text and progress of the same
   * builder. The channel id matches the channel created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Created on first use; the receivers set it back to null when a removal leaves it empty, so
   * null and empty both mean no pending download. Being a set, adding a URL twice keeps one entry.
   */
  private void addPendingUrl(String url)
  {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(url);
  }

  /**
   * Switching between two named files first registers and saves the outgoing map under its own
   * name, then makes the new file current without merging. When the current map has no name yet,
   * as currentFileName starts empty, its items are merged into the chosen file instead. For
   * example, with "a" current, selectFile("b") saves map a as "a", then makes the map registered
   * as "b" current, or a new one while "b" loads. fileName must not be null; an empty name is
   * ignored.
   */
  public final void selectFile(String fileName)
  {
    if (fileName.length() > 0) {
      if (currentCache != null) {
        if (fileName.equals(currentFileName)) {
          return;
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          selectCache(fileName, true);
          return;
        }
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
      }
      selectCache(fileName, false);
    }
  }

  /**
   * Starts the loader with EXTRA_MERGE_AND_DELETE for another cache file, unless a merge or a
   * FILE_NOT_FOUND reply already flagged it in preferences. The LOADED reply then merges the
   * current map into the loaded one, gives it the current file name and deletes the loaded file. A
   * request for the current file starts nothing.
   */
  public final void loadAndMerge(String fileName)
  {
    if (fileName.length() > 0) {
      boolean notFound = false;
      if (fileName.length() > 0) {
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean(PREFS_NOTFOUND_PREFIX + fileName, false);
        }
      }
      if (!notFound && !fileName.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
      }
    }
  }

  /**
   * True from the start of a download, or its DOWNLOADING reply, until a finishing reply removes
   * the URL.
   */
  public final boolean isPending(String url)
  {
    return (pendingUrls != null && url != null && pendingUrls.contains(url));
  }

  /**
   * Download without overwrite or autoplay.
   */
  public final boolean download(String fromUri)
  {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, already on disk (then set READY and announced as
   * already in cache), or a download was started. Returns false with no current map, a null or
   * empty URI, or no network. With overwrite set, the on-disk check is skipped and a new download
   * starts.
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    if (isPending(fromUri)) {
      return true;
    }
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      if (!overwrite && currentCache.isCached(fromUri)) {
        String path = currentCache.getFilePath(fromUri);
        // A map entry alone does not count; only a file that still exists at the recorded path is
        // treated as cached.
        File f = new File(path);
        if (f.exists()) {
          currentCache.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, path);
          return true;
        }
      }
      if (NetworkUtils.isAvailable()) {
        // Each download started raises foregroundCount. Replies from the downloader and the
        // updater lower it, and the notification is removed only when it reaches 0.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // The cache directory is made before the downloader is asked to write into it.
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();
        // The item's recorded path is the temporary path, while the downloader receives the final
        // file path in EXTRA_TO_PATH.
        String path = currentCache.getTempPath(fromUri);
        currentCache.setPath(fromUri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
        intent.putExtra("net.pelvolix.muusic.alan.walker.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Ties the download to the file current now; the receiver compares this name with
        // currentFileName to tell whether the current file changed meanwhile.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra("net.pelvolix.muusic.alan.walker.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, false);
        // The downloader is handed text/html as a type it must not accept in place of audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("net.pelvolix.muusic.alan.walker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Added once the download is started, so a repeat call for the same URI returns early at
        // isPending.
        addPendingUrl(fromUri);
        return true;
      }
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED reply, not
   * this method, sets the CANCELLED status and lowers foregroundCount.
   */
  public final void cancelDownload(String fromUri)
  {
    if (currentCache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.Status status = currentCache.getStatus(fromUri);
      if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent intent = new Intent("net.pelvolix.muusic.alan.walker.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("net.pelvolix.muusic.alan.walker.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Empty string when there is no current map.
   */
  public final String getCacheDirectory()
  {
    String result = "";
    if (currentCache != null) {
      result = currentCache.getDirectory();
    }
    return result;
  }

  /**
   * These item setters do nothing while currentCache is null, as after onDestroy.
   */
  public final void setItemStatus(String fromUri, CacheItem.Status status)
  {
    if (currentCache != null) {
      currentCache.setStatus(fromUri, status);
    }
  }

  public final void setItemFlag(String fromUri, boolean flag)
  {
    if (currentCache != null) {
      currentCache.setFlag(fromUri, flag);
    }
  }

  public final void setProgress(String fromUri, int progress)
  {
    if (currentCache != null) {
      currentCache.setProgress(fromUri, progress);
    }
  }

  public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status)
  {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(fromUri, progress, status);
    }
  }

  /**
   * Needs a current map, a non-empty URI, available network and a map entry for the URI; otherwise
   * returns false and nothing is removed. It returns true for any such entry, even when the path
   * is empty or the removal later fails, so the real outcome reaches listeners only as a DELETED
   * or ERROR broadcast.
   */
  public final boolean deleteCachedFile(String fromUri)
  {
    boolean result = false;
    if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()) {
      if (currentCache.isCached(fromUri)) {
        String filePath = currentCache.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
          File f = new File(filePath);
          if (f.exists()) {
            // The map entry is reset only in the callback, once FileRemover reports the outcome;
            // on failure the entry is left as it was.
            new FileRemover(new FileRemover.Callback() {
              @Override
              public void onResult(boolean ok) {
                if (ok) {
                  currentCache.setFlag(fromUri, false);
                  currentCache.setStatus(fromUri, CacheItem.Status.READY);
                  broadcastDeleted(fromUri, filePath);
                } else {
                  broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }
              }
            }).execute(filePath);
          } else {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            currentCache.setFlag(fromUri, false);
            currentCache.setStatus(fromUri, CacheItem.Status.READY);
          }
        }
        result = true;
      }
    }
    return result;
  }

  /**
   * With no current map, CacheItem.empty() is returned instead of null.
   */
  public final CacheItem getCacheItem(String fromUri)
  {
    CacheItem result;
    if (currentCache != null) {
      result = currentCache.getItem(fromUri);
    } else {
      result = CacheItem.empty();
    }
    return result;
  }

  /**
   * Asks whether the map holds the URI at all, while hasCachedFile below asks the map's isCached;
   * both are false with no current map.
   */
  public final boolean isDownloaded(String fromUri)
  {
    boolean result = false;
    if (currentCache != null) {
      result = currentCache.contains(fromUri);
    }
    return result;
  }

  public final boolean hasCachedFile(String fromUri)
  {
    boolean result = false;
    if (currentCache != null) {
      result = currentCache.isCached(fromUri);
    }
    return result;
  }

  public final String getFilePath(String fromUri)
  {
    String result = "";
    if (currentCache != null) {
      result = currentCache.getFilePath(fromUri);
    }
    return result;
  }

  public final String getCachedName(String fromUri)
  {
    String result = "";
    if (currentCache != null) {
      result = currentCache.getCachedName(fromUri);
    }
    return result;
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with an empty EXTRA_FILE and no message, for replies that carry no detail.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * EXTRA_FILE carries the URI or file name the error concerns, and EXTRA_ERROR_MESSAGE the text.
   */
  final void broadcastErrorMessage(String fileName, String errorMessage)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(EXTRA_FILE, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent after a plain load makes a file current and after a merge load folds a file into the
   * current one.
   */
  final void broadcastLoaded(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for both saver and loader cancellations; the broadcast does not tell which.
   */
  final void broadcastCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Each bind gets a new CacheBinder wrapping this service; onUnbind returns true, so later binds
   * after an unbind are delivered to onRebind.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new CacheBinder<>(this);
  }

  /**
   * Sets up the broadcast manager before anything can broadcast, creates the notification channel
   * on Android O and later, makes sure a current map exists, and registers the four receivers.
   * Registering the saver and loader receivers resets savingFileName and loadingFileName from null
   * to empty.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Must equal the channel id given to the builder in getNotificationBuilder.
      final String channelId = "audio_cache";
      NotificationChannel channel = new NotificationChannel(channelId,
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      // Low importance with no badge, lights or vibration, and hidden on the lock screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already made a map; this replaces it only when it is null or the
    // shared EMPTY map.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      int capacity = getDefaultCapacity();
      currentCache = new AudioCacheMap(capacity, cacheItemListener);
    }
    // The currentCache initializer runs before cacheMapListener is assigned, since that field is
    // declared later, so the status listener can only be attached here.
    currentCache.statusListener = cacheMapListener;

    // Each receiver is registered once per instance; onDestroy unregisters it and nulls the field.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.PROGRESS");
      filter.addAction("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.CANCELLED");
      filter.addAction("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Dispatches start intents by action; START and SET_ITEM do nothing, and the other actions call
   * the same methods bound clients use. START_NOT_STICKY keeps the system from recreating the
   * service after killing it unless start requests are still pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing or empty name falls back to the current file; if both are empty, saveCache and
      // startLoader below ignore the empty name.
      if ((filename == null || filename.length() == 0)
          && (currentFileName != null && currentFileName.length() > 0)) {
        filename = currentFileName; // Default file name
      }
      // With ONLY_IF_CHANGED set, the save runs only when hasPendingSave is true; without it the
      // save always runs, unless the same file is already saving.
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      if (!onlyIfChanged || hasPendingSave()) {
        saveCache(filename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0)
          && (currentFileName != null && currentFileName.length() > 0)) {
        filename = currentFileName; // Default file name
      }
      startLoader(filename);
    } else if (action.equals(ACTION_SET_ITEM)) {
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwriteRequested = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplayOnReady = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      startDownload(fromUri, overwriteRequested, autoplayOnReady, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCachedFile(fromUri);
    }
    return START_NOT_STICKY;
  }

  /**
   * Unregisters all receivers, starts a save if changes are pending, then detaches both listeners
   * from the current map. Replies arriving after this, including SAVED for the save started here,
   * are no longer received, so lastSaveTime is not updated for it.
   */
  @Override
  public void onDestroy()
  {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run while currentCache and currentFileName are still set, before the map is cleared
    // below.
    saveIfChanged();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.itemListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Also names the shared preferences file that holds the notfound_ flags.
   */
  static final public String TAG = "AudioCacheService";

  /**
   * Extras use IntentPromptPrefix directly, so EXTRA_FILENAME is
   * "net.pelvolix.muusic.alan.walker.extra.FILENAME", the same form as the literal TIMESTAMP and
   * KEY extras used below.
   */
  static final public String IntentPromptPrefix = "net.pelvolix.muusic.alan.walker.";
  static final public String IntentActionPrefix = IntentPromptPrefix + "AudioCache.";
  static final public String BroadcastActionPrefix = IntentActionPrefix + "broadcast.";
  /**
   * ACTION_START, for example, is "net.pelvolix.muusic.alan.walker.AudioCache.action.START", and
   * BROADCAST_SAVED is "net.pelvolix.muusic.alan.walker.AudioCache.broadcast.SAVED".
   */
  static final public String ActionPrefix = IntentActionPrefix + "action.";
  // Broadcasted actions
  static final public String BROADCAST_DOWNLOADING = BroadcastActionPrefix + "DOWNLOADING";
  static final public String BROADCAST_DOWNLOADED = BroadcastActionPrefix + "DOWNLOADED";
  static final public String BROADCAST_DELETED = BroadcastActionPrefix + "DELETED";
  static final public String BROADCAST_ALREADY_IN_CACHE = BroadcastActionPrefix + "ALREADY_IN_CACHE";
  static final public String BROADCAST_ERROR = BroadcastActionPrefix + "ERROR";
  static final public String BROADCAST_LOADED = BroadcastActionPrefix + "LOADED";
  static final public String BROADCAST_CANCELLED = BroadcastActionPrefix + "CANCELLED";
  /**
   * Sent by cacheMapListener for each status change, with the status name in EXTRA_STATUS and the
   * URI in EXTRA_FILE.
   */
  static final public String BROADCAST_STATUS_CHANGE = BroadcastActionPrefix + "STATUS_CHANGE";
  static final public String BROADCAST_SAVED = BroadcastActionPrefix + "SAVED";
  // Actions to do
  static final public String ACTION_START = ActionPrefix + "START";
  static final public String ACTION_SAVE_CACHE = ActionPrefix + "SAVE_CACHE";
  static final public String ACTION_LOAD_CACHE = ActionPrefix + "LOAD_CACHE";
  static final public String ACTION_SET_ITEM = ActionPrefix + "SET_ITEM";
  static final public String ACTION_DOWNLOAD = ActionPrefix + "DOWNLOAD";
  static final public String ACTION_DELETE = ActionPrefix + "DELETE";
  // Extra
  static final public String EXTRA_FILENAME = IntentPromptPrefix + "extra.FILENAME";
  static final public String EXTRA_FROM_URI = IntentPromptPrefix + "extra.FROM_URI";
  static final public String EXTRA_TO_PATH = IntentPromptPrefix + "extra.TO_PATH";
  static final public String EXTRA_ERROR_MESSAGE = IntentPromptPrefix + "extra.ERROR_MESSAGE";
  static final public String EXTRA_FILE = IntentPromptPrefix + "extra.FILE";
  static final public String EXTRA_AUDIO_CACHE_FILENAME = IntentPromptPrefix + "extra.AUDIO_CACHE_FILENAME";
  static final public String EXTRA_ONLY_IF_CHANGED = IntentPromptPrefix + "extra.ONLY_IF_CHANGED";
  static final public String EXTRA_OVERWRITE = IntentPromptPrefix + "extra.OVERWRITE";
  static final public String EXTRA_AUTOPLAY = IntentPromptPrefix + "extra.AUTOPLAY";
  static final public String EXTRA_AUTOPLAY_INTENT = IntentPromptPrefix + "extra.AUTOPLAY_INTENT";
  /**
   * Set by loadAndMerge; the loader receiver reads it from each reply to pick the merge path.
   */
  static final public String EXTRA_MERGE_AND_DELETE = IntentPromptPrefix + "extra.MERGE_AND_DELETE";
  static final public String EXTRA_STATUS = IntentPromptPrefix + "extra.STATUS";


  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Downloads announced through startForegroundNotification that have had no finishing reply yet.
   * The receivers clamp it to 0, then save pending changes and remove the notification.
   */
  private int foregroundCount;
  private Set<String> pendingUrls;
  /**
   * Set in onCreate; every broadcast here stays within the app's process.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Handles FileDownloader replies. A reply counts when it names the current cache file or the
   * current map holds its URI. A DOWNLOADED reply for another cache file is also handed to
   * AudioCacheUpdater. Each finishing reply (DOWNLOADED, CANCELLED, ERROR) removes the URI from
   * pendingUrls and lowers foregroundCount if the download was for the current file or still
   * pending.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      final String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // Compares the cache file named when the download started with the one current now; after
      // selectFile switches files, replies for earlier downloads give false here.
      boolean forCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));

      if ("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
        // currentCache is dereferenced in these checks; receivers are unregistered in onDestroy
        // before the map is set to null.
        if (fileUri != null && fileUri.length() > 0 && (forCurrentFile || currentCache.contains(fileUri))) {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          currentCache.setStatus(fileUri, CacheItem.Status.DOWNLOADING);
          // Adding an already pending URL is harmless because pendingUrls is a set.
          addPendingUrl(fileUri);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_DOWNLOADING);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FROM_URI, fileUri);
          broadcast.putExtra(EXTRA_TO_PATH, toPath);
          broadcastManager.sendBroadcast(broadcast);
        }
      }

      if ("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fileUri != null && fileUri.length() > 0) {
          if (forCurrentFile || currentCache.contains(fileUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // Sets the flag that deleteCachedFile clears, then the DOWNLOADED status.
            currentCache.setFlag(fileUri, true);
            currentCache.setStatus(fileUri, CacheItem.Status.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  // A cancelled PendingIntent is ignored.
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }
            // Must be read before the URI is removed from pendingUrls below, or isPending would
            // always be false here.
            boolean foreground = forCurrentFile || isPending(fileUri);
            if (pendingUrls != null) {
              pendingUrls.remove(fileUri);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(fileUri, toPath);
            if (foreground) {
              foregroundCount--;
              // Clamped at 0 so extra replies cannot leave it negative; reaching 0 saves pending
              // changes and removes the notification.
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download started for another cache file is recorded in that file by
          // AudioCacheUpdater. Its SAVED reply later sends the autoplay intent and DOWNLOADED.
          // This runs even when the current map also holds the URI; the autoplay intent, then
          // sent above, is not sent again.
          if (!forCurrentFile) {
            // Record the download in the cache file it was started for
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            // All three values must be non-empty; otherwise the download is not recorded in any
            // cache file.
            if (cacheFileName != null && !cacheFileName.isEmpty()
                  && fileUri != null && !fileUri.isEmpty()
                  && path != null && !path.isEmpty()) {
              Intent updateIntent = new Intent("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every downloader extra, including the autoplay flag and intent, before
                // the cache file name, KEY and PATH are set.
                updateIntent.putExtras(intent.getExtras());
              }
              if (currentCache.contains(fileUri)) {
                updateIntent.removeExtra(EXTRA_AUTOPLAY);
              }
              // The updater receiver reads KEY and PATH from the replies; KEY is matched against
              // pendingUrls there.
              updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
              updateIntent.putExtra("net.pelvolix.muusic.alan.walker.extra.KEY", fileUri);
              updateIntent.putExtra("net.pelvolix.muusic.alan.walker.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      // Only the notification changes here; the map's item progress and status are left alone.
      if ("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fileUri != null && fileUri.length() > 0 && (forCurrentFile || currentCache.contains(fileUri))) {
          long processedBytes = intent.getLongExtra("net.pelvolix.muusic.alan.walker.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("net.pelvolix.muusic.alan.walker.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra(EXTRA_TO_PATH);
          String shortName = "";
          if (path != null) {
            shortName = path;
            // The short name is the text after the last slash, or after the last backslash when
            // there is no slash. For "/music/a/song.mp3" it is "song.mp3"; a path with neither
            // stays whole.
            int index = shortName.lastIndexOf('/');
            if (index < 0) {
              index = shortName.lastIndexOf('\\');
            }
            if (index >= 0) {
              shortName = shortName.substring(index + 1);
            }
          }
          // With a total of 0, as when TOTAL_BYTES is missing, and 0 bytes processed,
          // setProgress(0, 0, false) removes the bar instead of showing one.
          Notification notification = getNotificationBuilder()
              .setContentText(shortName)
              .setProgress((int) totalBytes, (int) processedBytes, false)
              .build();
          // Same id as startForeground, so this updates the foreground notification in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      // Same pending and foreground bookkeeping as DOWNLOADED, with status CANCELLED and no
      // broadcast of its own.
      if ("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fileUri != null && fileUri.length() > 0 && (forCurrentFile || currentCache.contains(fileUri))) {
          currentCache.setStatus(fileUri, CacheItem.Status.CANCELLED);
          boolean foreground = forCurrentFile || isPending(fileUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fileUri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          if (foreground) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              // Save all cached items
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      // The downloader's message, if any, is forwarded with the URI; with none, a bare
      // broadcastError is sent.
      if ("net.pelvolix.muusic.alan.walker.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fileUri != null && fileUri.length() > 0 && (forCurrentFile || currentCache.contains(fileUri))) {
          currentCache.setStatus(fileUri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            broadcast.putExtra(EXTRA_FILE, fileUri);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            broadcastError();
          }
          boolean foreground = forCurrentFile || isPending(fileUri);
          if (pendingUrls != null) {
            pendingUrls.remove(fileUri);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          if (foreground) {
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              // Save all cached items
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * A reply counts only when it names the file in savingFileName; replies for an earlier save are
   * dropped. SAVED, CANCELLED and ERROR all clear savingFileName and start any queued load; only
   * SAVED moves lastSaveTime.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFileName)) {
          // For example, a save started at 1000 with a change stamped at 1500 while it ran leaves
          // lastSaveTime 1000 below 1500, so the next saveIfChanged saves again. A missing
          // TIMESTAMP reads as 0.
          lastSaveTime = intent.getLongExtra("net.pelvolix.muusic.alan.walker.extra.TIMESTAMP", 0);
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
          savingFileName = "";
          // The queued name is cleared here as well, since startLoader leaves it set when it skips
          // a file already loading.
          if (queuedFileName != null && queuedFileName.length() > 0) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }

      if ("net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }

      if ("net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (queuedFileName != null && queuedFileName.length() > 0) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
        return;
      }
    }
  }

  /**
   * Handles replies for downloads recorded in a non-current cache file. SAVED sends the autoplay
   * intent if the flag survived and always re-broadcasts DOWNLOADED. When the key is still pending
   * it also releases it and lowers foregroundCount; a download the downloader receiver already
   * released is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("net.pelvolix.muusic.alan.walker.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("net.pelvolix.muusic.alan.walker.extra.PATH");
          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {}
            }
          }
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(key, path);
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              // Save all cached items
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
        return;
      }

      // CANCELLED and ERROR only release a pending key and the foreground count; nothing is
      // broadcast.
      if ("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("net.pelvolix.muusic.alan.walker.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              // Save all cached items
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }

      if ("net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("net.pelvolix.muusic.alan.walker.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUrls != null) {
              pendingUrls.remove(key);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              // Save all cached items
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
        return;
      }
    }
  }

  /**
   * LOADED takes one of two paths by EXTRA_MERGE_AND_DELETE: a merge load folds the current map
   * into the loaded file's map, and a plain load makes the loaded file current. For plain loads,
   * CANCELLED, FILE_NOT_FOUND and ERROR count only for the file in loadingFileName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (mergeAndDelete) {
            boolean done = false;
            // Merging the current file into itself is refused.
            if (filename.length() > 0 && !filename.equals(currentFileName)) {
              // The loaded map is looked up by the loaded file's name; with none registered,
              // nothing changes and no LOADED is sent.
              AudioCacheMap cache = getCache(filename);
              if (cache != null) {
                cache.itemListener = cacheItemListener;
                cache.statusListener = cacheMapListener;
                if (cache != currentCache && currentCache != null) {
                  cache.merge(currentCache);
                }
                // The merged map takes the current file name, so later saves through
                // currentFileName write it to the current file, not the merged one.
                currentCache = cache;
                registerCache(currentFileName, currentCache);
                // getFileStreamPath places the merged file in the app's private files directory.
                // It is removed in the background, flagged not found so loadAndMerge skips it, and
                // its registry entry is dropped.
                File oldFile = getFileStreamPath(filename);
                final String oldPath = oldFile.getAbsolutePath();
                if (oldFile.exists()) {
                  new FileRemover(new FileRemover.Callback() {
                    @Override
                    public void onResult(boolean ok) {
                      // The outcome of removing the merged file is ignored
                    }
                  }).execute(oldPath);
                }
                markNotFound(AudioCacheService.this, filename);
                if (filename.length() > 0 && cacheRegistry != null) {
                  cacheRegistry.remove(filename);
                }
                done = true;
              }
            }
            if (done) {
              // Stamping lastChangeTime makes hasPendingSave true, so the merged content is
              // written at the next saveIfChanged.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A plain load counts only while its file is still current; a reply for a file no
            // longer current is ignored.
            if (filename.equals(currentFileName)) {
              // Select and merge
              selectCache(filename, true);
              if (filename.equals(queuedFileName)) {
                queuedFileName = "";
              }
              // The loaded content has not been saved under the current state yet, so it is marked
              // as a pending change.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFileName = "";
            }
          }
        }
        return;
      }

      if ("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
        return;
      }

      // For a merge load the name is flagged in preferences so loadAndMerge does not try it again;
      // markNotFound ignores a null or empty name.
      if ("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
        return;
      }

      // Errors of merge loads leave no flag, so the file is tried again on the next loadAndMerge.
      if ("net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Non-null while registered: set in onCreate and nulled in onDestroy after unregistering.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * File whose save is in flight, or empty; null until onCreate registers the saver receiver.
   */
  private String savingFileName;
  /**
   * File whose plain load is in flight, or empty; null until onCreate registers the loader
   * receiver.
   */
  private String loadingFileName;
  /**
   * A load that waits for the running save; the saver receiver starts it on any SAVED, CANCELLED
   * or ERROR reply.
   */
  private String queuedFileName = "";
  /**
   * Starts empty, meaning the current map has no file yet; selectFile then merges it into the
   * first file chosen.
   */
  private String currentFileName = "";
  /**
   * Given to each map created here and set on maps taken from the registry; reports the map's own
   * file deletions as DELETED or ERROR broadcasts.
   */
  private AudioCacheMap.DeleteListener cacheItemListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleteResult(String url, String path, boolean ok) {
      if (ok) {
        broadcastDeleted(url, path);
      } else {
        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Every bound request and receiver reply acts on this map; onDestroy sets it to null.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), cacheItemListener);

  /**
   * Each status change stamps lastChangeTime, which hasPendingSave compares with lastSaveTime,
   * then announces STATUS_CHANGE and forwards the change to listener when one is set.
   */
  private CacheManager.Listener cacheMapListener = new CacheManager.Listener() {
    @Override
    public void onStatusChanged(String fileUri, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILE, fileUri);
      broadcastManager.sendBroadcast(intent);
      if (listener != null) {
        listener.onStatusChanged(fileUri, status);
      }
    }
  };
  /**
   * Both times are milliseconds from System.currentTimeMillis, so they compare directly; both
   * start at 0.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private CacheManager.Listener listener;

  /**
   * Prefix of the per-file preference keys; file "b" uses the key "notfound_b".
   */
  static private final String PREFS_NOTFOUND_PREFIX = "notfound_";
}
