package net.pelvolix.muusic.alan.walker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets the file of an AudioItem ready to read: a local file as it is, an http(s) URL fetched
 * through the app's audio cache (AudioCacheService, bound while it works). Its LoadCallback hears
 * of the download's progress (0 to 100) and errors through onUpdate, then of the result.
 */
final class AudioItemLoader implements ServiceConnection
{
  interface LoadCallback
  {
    void onUpdate(String message, int code);

    void onResult(LoadResult result);
  }

  /** onUpdate codes below 0: the download failed, was cancelled, or could not start. */
  static final int ERROR = -1;
  static final int CANCELLED = -2;
  static final int NOT_STARTED = -3;
  /** The cache file that the player's downloads are kept in. */
  static final String CACHE_FILE_NAME = "audio_cache";

  private final Context context;
  private final AudioItem item;
  private final LoadCallback callback;
  private BroadcastReceiver receiver;
  private boolean bound;

  AudioItemLoader(Context context, AudioItem item, LoadCallback callback)
  {
    this.context = context;
    this.item = item;
    this.callback = callback;
  }

  void load()
  {
    if (!item.path.startsWith("http://") && !item.path.startsWith("https://")) {
      callback.onResult(new LoadResult(new File(item.path).isFile() ? item.path : null));
      return;
    }
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        onCacheBroadcast(intent);
      }
    };
    IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
    filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
    filter.addAction(FileDownloader.PREFIX + "broadcast.PROGRESS");
    filter.addAction(FileDownloader.PREFIX + "broadcast.ERROR");
    filter.addAction(FileDownloader.PREFIX + "broadcast.CANCELLED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    bound = context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder)
  {
    CacheManager cache = ((CacheBinder<?>) binder).getService();
    cache.selectFile(CACHE_FILE_NAME);
    if (!cache.download(item.path)) {
      fail(context.getString(R.string.download_not_started), NOT_STARTED);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
  }

  private void onCacheBroadcast(Intent intent)
  {
    if (!item.path.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
      return;
    }
    String action = intent.getAction();
    if (action.equals(FileDownloader.PREFIX + "broadcast.PROGRESS")) {
      long total = intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
      long done = intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
      callback.onUpdate("", total > 0 ? (int) (100 * done / total) : 0);
    } else if (action.equals(FileDownloader.PREFIX + "broadcast.ERROR")) {
      fail(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), ERROR);
    } else if (action.equals(FileDownloader.PREFIX + "broadcast.CANCELLED")) {
      fail("", CANCELLED);
    } else {
      release();
      callback.onResult(new LoadResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
    }
  }

  private void fail(String message, int code)
  {
    release();
    callback.onUpdate(message, code);
    callback.onResult(new LoadResult(null));
  }

  /** Stops listening to the cache and unbinds from it; nothing is heard of afterwards. */
  void release()
  {
    if (receiver != null) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
      receiver = null;
    }
    if (bound) {
      context.unbindService(this);
      bound = false;
    }
  }
}
