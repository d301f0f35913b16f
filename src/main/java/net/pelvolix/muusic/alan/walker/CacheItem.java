package net.pelvolix.muusic.alan.walker;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. The flag is set while the downloaded file is in the cache; path
 * is where the item's file was last written.
 */
public class CacheItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  public enum Status
  {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public Status status = Status.READY;
  public boolean flag;
  public int progress;
  public String path = "";

  /** An item that belongs to no map: READY, not cached. */
  public static CacheItem empty()
  {
    return new CacheItem();
  }
}
