package net.pelvolix.muusic.alan.walker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's private file FILENAME and registers it with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, carrying back the
 * name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService
{
  static final String BROADCAST_PREFIX = "net.pelvolix.muusic.alan.walker.AudioCacheLoader.broadcast.";

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result;
    try {
      AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
      result = "LOADED";
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      e.printStackTrace();
      result = "ERROR";
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(intent));
  }
}
