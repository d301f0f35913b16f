package net.pelvolix.muusic.alan.walker;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, and answers SAVED, or ERROR when there is no such map or the file can't be written,
 * with the extras it was given (the name, and the TIMESTAMP of the request). Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
  static final String BROADCAST_PREFIX = "net.pelvolix.muusic.alan.walker.AudioCacheSaver.broadcast.";

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    startForeground(this);
  }

  /** Android wants a service started with startForegroundService to call startForeground. */
  static void startForeground(Service service)
  {
    service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download).build());
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap cache = AudioCacheService.getCache(fileName);
    String result = "ERROR";
    if (cache != null) {
      try {
        cache.save(this, fileName);
        result = "SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(intent));
  }
}
