package net.pelvolix.muusic.alan.walker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that was made for a cache file other than the current one (SET_DOWNLOADED):
 * KEY becomes downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the
 * saved file, else a new map), and that file is saved. Answers SAVED or ERROR with the request's
 * extras, so the autoplay ones come back too. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
  static final String BROADCAST_PREFIX = "net.pelvolix.muusic.alan.walker.AudioCacheUpdater.broadcast.";
  static final String EXTRA_KEY = "net.pelvolix.muusic.alan.walker.extra.KEY";
  static final String EXTRA_PATH = "net.pelvolix.muusic.alan.walker.extra.PATH";

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    AudioCacheSaver.startForeground(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String result = "ERROR";
    try {
      AudioCacheMap cache = AudioCacheService.getCache(fileName);
      if (cache == null) {
        try {
          cache = AudioCacheMap.load(this, fileName);
        } catch (FileNotFoundException e) {
          cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        }
      }
      cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
      cache.setFlag(key, true);
      cache.setStatus(key, CacheItem.Status.DOWNLOADED);
      cache.save(this, fileName);
      result = "SAVED";
    } catch (IOException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(intent));
  }
}
