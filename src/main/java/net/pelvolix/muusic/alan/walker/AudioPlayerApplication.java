package net.pelvolix.muusic.alan.walker;

import android.app.Application;
import android.content.Context;

/**
 * Hands the app's context to the classes that are called without one (NetworkUtils,
 * AudioCacheMap).
 */
public class AudioPlayerApplication extends Application
{
  private static Context context;

  @Override
  public void onCreate()
  {
    super.onCreate();
    context = getApplicationContext();
  }

  static Context getContext()
  {
    return context;
  }
}
