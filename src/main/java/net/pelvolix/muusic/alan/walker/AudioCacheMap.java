package net.pelvolix.muusic.alan.walker;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache file, keyed by the URL they are downloaded from, oldest first. Past
 * its capacity the oldest item is dropped and its cached file deleted, which itemListener hears
 * of; statusListener hears of each status change. A new item is made by the first call that sets
 * one of its values. Written and read whole by the cache services; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable
{
  private static final long serialVersionUID = 1L;

  public interface DeleteListener
  {
    void onDeleteResult(String url, String path, boolean ok);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /** Added to a file's path while its download is not complete. */
  static final String TEMP_SUFFIX = ".part";

  public transient DeleteListener itemListener;
  public transient CacheManager.Listener statusListener;
  private final int capacity;
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(int capacity, DeleteListener itemListener)
  {
    this.capacity = capacity;
    this.itemListener = itemListener;
  }

  public synchronized boolean contains(String url)
  {
    return items.containsKey(url);
  }

  /** True when the item's file has been downloaded into the cache. */
  public synchronized boolean isCached(String url)
  {
    CacheItem item = items.get(url);
    return item != null && item.flag;
  }

  /** Never null: an unknown URL gives CacheItem.empty(). */
  public synchronized CacheItem getItem(String url)
  {
    CacheItem item = items.get(url);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.Status getStatus(String url)
  {
    return getItem(url).status;
  }

  public void setStatus(String url, CacheItem.Status status)
  {
    synchronized (this) {
      item(url).status = status;
    }
    if (statusListener != null) {
      statusListener.onStatusChanged(url, status);
    }
  }

  public synchronized void setFlag(String url, boolean flag)
  {
    item(url).flag = flag;
  }

  public synchronized void setProgress(String url, int progress)
  {
    item(url).progress = progress;
  }

  public void setProgressAndStatus(String url, int progress, CacheItem.Status status)
  {
    setProgress(url, progress);
    setStatus(url, status);
  }

  public synchronized void setPath(String url, String path)
  {
    item(url).path = path;
  }

  public String getDirectory()
  {
    return new File(AudioPlayerApplication.getContext().getCacheDir(), "audio").getPath();
  }

  /** The same name for the same URL, keeping the URL's file extension. */
  public String getCachedName(String url)
  {
    String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    return extension.length() > 0 ? name + "." + extension : name;
  }

  /** Where the downloaded file of the URL is kept. */
  public String getFilePath(String url)
  {
    return new File(getDirectory(), getCachedName(url)).getPath();
  }

  public String getTempPath(String url)
  {
    return getFilePath(url) + TEMP_SUFFIX;
  }

  /** Takes in all items of the other map; where both hold a URL, the other map's item wins. */
  public void merge(AudioCacheMap other)
  {
    Map<String, CacheItem> added;
    synchronized (other) {
      added = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
        items.remove(entry.getKey());
        items.put(entry.getKey(), entry.getValue());
      }
      trim();
    }
  }

  /** Writes the map to the app's private file of that name. */
  public synchronized void save(Context context, String fileName) throws IOException
  {
    try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
      out.writeObject(this);
    }
  }

  /** Reads a map saved by save; FileNotFoundException when there is none. */
  public static AudioCacheMap load(Context context, String fileName) throws IOException
  {
    try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
      return (AudioCacheMap) in.readObject();
    } catch (ClassNotFoundException | ClassCastException e) {
      throw new IOException(e);
    }
  }

  private CacheItem item(String url)
  {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem();
      items.put(url, item);
      trim();
    }
    return item;
  }

  /** Drops the oldest items past the capacity, deleting their cached files. */
  private void trim()
  {
    Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
    while (items.size() > capacity) {
      Map.Entry<String, CacheItem> entry = oldest.next();
      oldest.remove();
      if (entry.getValue().flag) {
        final String url = entry.getKey();
        final String path = getFilePath(url);
        new FileRemover(new FileRemover.Callback() {
          @Override
          public void onResult(boolean ok) {
            if (itemListener != null) {
              itemListener.onDeleteResult(url, path, ok);
            }
          }
        }).execute(path);
      }
    }
  }
}
