/*
 * Cancellation has two paths. onStartCommand marks the URL on the main thread as soon as a CANCEL
 * intent arrives. The worker thread checks that mark before it connects, after each buffer read
 * and after the copy ends. The CANCEL intent is handled in queue order behind the requests sent
 * before it, and only then is the mark cleared. Every answer copies the request's extras, so a
 * listener can tell which download it is about.
 */
package net.pelvolix.muusic.alan.walker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, and answers with local
 * broadcasts that carry the request's extras back: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE). The file is written beside TO_PATH and renamed to it
 * when complete. A CANCEL intent for FROM_URI stops its download, running or queued.
 */
public class FileDownloader extends IntentService
{
  /**
   * Broadcast actions are built from this prefix as PREFIX + "broadcast." + name, for example
   * PREFIX + "broadcast.DOWNLOADED".
   */
  static final String PREFIX = "net.pelvolix.muusic.alan.walker.FileDownloader.";
  static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  static final String EXTRA_ACCEPT_HEADER = "net.pelvolix.muusic.alan.walker.extra.ACCEPT_HEADER";
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.pelvolix.muusic.alan.walker.extra.UNACCEPTABLE_MIME_TYPES";
  static final String EXTRA_PROGRESS_BYTES = "net.pelvolix.muusic.alan.walker.extra.PROGRESS_BYTES";
  static final String EXTRA_TOTAL_BYTES = "net.pelvolix.muusic.alan.walker.extra.TOTAL_BYTES";
  /** Least time between two PROGRESS broadcasts. */
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  /** URLs whose download is to stop; marked on the main thread, read on the worker. */
  private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  /**
   * Set in onCreate, so it exists before the first intent is handled.
   */
  private LocalBroadcastManager broadcastManager;

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a download already running on
    // the worker sees the mark at its next read.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
    // The CANCEL intent is queued as well; onHandleIntent removes its mark once every intent
    // queued before it has been handled.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no request and is ignored.
    if (intent == null) {
      return;
    }
    String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // The download it was sent for has ended by now.
      cancelled.remove(fromUri);
      return;
    }
    // This is a request queued before a cancel for its URL. It is answered CANCELLED without
    // connecting. The mark stays until the CANCEL intent itself is handled, so every request for
    // that URL queued before it is skipped.
    if (cancelled.contains(fromUri)) {
      broadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
      return;
    }
    File target = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    // Bytes go to TO_PATH plus TEMP_SUFFIX; TO_PATH itself is only reached by the rename after a
    // full copy.
    File part = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
    // Sent before connecting, so DOWNLOADING comes before any ERROR for this request, even one for
    // a failed connection.
    broadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      // Any status other than 200, even another 2xx code, ends in ERROR with a message such as
      // "404 Not Found", and no part file has been created yet.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        error(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
        return;
      }
      String type = connection.getContentType();
      List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      // Only the media type is compared: "text/html; charset=utf-8" is cut to "text/html" and
      // lowercased, so the refused list must hold lowercased types without parameters. The message
      // uses the full header value.
      if (type != null && refused != null
          && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        error(intent, getString(R.string.unacceptable_mime_type, type));
        return;
      }
      // This is -1 when the server gives no length, and it is passed on unchanged as TOTAL_BYTES.
      long totalBytes = connection.getContentLengthLong();
      long processedBytes = 0;
      // Starting at 0 means the first buffer always sends PROGRESS, since the current time is far
      // more than 250 ms after the epoch.
      long lastProgress = 0;
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        int count;
        // The mark is checked after each read, so a buffer read just as a cancel arrives is
        // dropped without being written.
        while ((count = in.read(buffer)) > 0 && !cancelled.contains(fromUri)) {
          out.write(buffer, 0, count);
          processedBytes += count;
          long now = System.currentTimeMillis();
          // Broadcasts are throttled to at most one every 250 ms. The last bytes may get no
          // PROGRESS of their own, and the final answer follows instead.
          if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
            lastProgress = now;
            broadcastManager.sendBroadcast(answer(intent, "PROGRESS")
                .putExtra(EXTRA_PROGRESS_BYTES, processedBytes)
                .putExtra(EXTRA_TOTAL_BYTES, totalBytes));
          }
        }
      }
      // Checked again after the streams close. The loop may have stopped on a cancel, or a cancel
      // may have come after the last read; either way the partial file is deleted.
      if (cancelled.contains(fromUri)) {
        part.delete();
        broadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
      } else if (part.renameTo(target)) {
        broadcastManager.sendBroadcast(answer(intent, "DOWNLOADED"));
      } else {
        // Turning a failed rename into an IOException lets the catch below delete the part file
        // and send ERROR.
        throw new IOException("Cannot rename " + part + " to " + target);
      }
    } catch (IOException e) {
      // Any I/O failure, from a malformed URL, the connection, the stream or the rename, removes
      // the part file. The ERROR message is the exception's toString.
      part.delete();
      error(intent, e.toString());
    } finally {
      // Null only when the URL or openConnection threw.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * The message travels under AudioCacheService.EXTRA_ERROR_MESSAGE, alongside all of the
   * request's extras.
   */
  private void error(Intent request, String message)
  {
    broadcastManager.sendBroadcast(answer(request, "ERROR")
        .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
  }

  /** The broadcast of that name, carrying the request's extras. */
  private static Intent answer(Intent request, String broadcast)
  {
    // Because the answer carries the DEFAULT category, only receivers whose filter lists that
    // category match it. putExtras copies every extra of the request, so FROM_URI and TO_PATH come
    // back in each answer.
    return new Intent(PREFIX + "broadcast." + broadcast)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(request);
  }
}
