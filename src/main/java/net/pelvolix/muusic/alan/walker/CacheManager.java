package net.pelvolix.muusic.alan.walker;

import android.app.PendingIntent;

/**
 * What a client of the audio cache calls, in this process through CacheBinder. AudioCacheService
 * implements it.
 */
public interface CacheManager
{
  /** Hears of each status change of a cache item. */
  interface Listener
  {
    void onStatusChanged(String fileUri, CacheItem.Status status);
  }

  void selectFile(String fileName);
  void loadAndMerge(String fileName);
  boolean isPending(String url);
  boolean download(String fromUri);
  boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
  void cancelDownload(String fromUri);
  boolean deleteCachedFile(String fromUri);
  String getCacheDirectory();
  CacheItem getCacheItem(String fromUri);
  boolean isDownloaded(String fromUri);
  boolean hasCachedFile(String fromUri);
  String getFilePath(String fromUri);
  String getCachedName(String fromUri);
  void setItemStatus(String fromUri, CacheItem.Status status);
  void setItemFlag(String fromUri, boolean flag);
  void setProgress(String fromUri, int progress);
  void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status);
}
