package net.pelvolix.muusic.alan.walker;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns: a client in this process reaches the cache manager
 * through it.
 */
public class CacheBinder<T extends CacheManager> extends Binder
{
  private final T manager;

  public CacheBinder(T manager)
  {
    this.manager = manager;
  }

  public T getService()
  {
    return manager;
  }
}
