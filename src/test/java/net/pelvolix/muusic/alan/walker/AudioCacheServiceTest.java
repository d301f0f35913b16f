/*
 * Robolectric tests of AudioCacheService, both through its binder and through started intents,
 * against a local HTTP server on an ephemeral port. AndroidHost runs the started services, such as
 * AudioCacheService and FileDownloader, and idles the main looper. Each test waits with runUntil
 * on recorded local broadcasts or on cache state. Three endpoints serve a 20000-byte song, an HTML
 * page, and a song that is held after its first half until slowRelease is counted down. The host
 * must be created before recording, because its constructor resets the LocalBroadcastManager
 * instance.
 */
package net.pelvolix.muusic.alan.walker;

import static net.pelvolix.muusic.alan.walker.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Filled with 7 in setUp, so a byte-for-byte comparison tells a full download apart from a blank
   * or truncated file.
   */
  static final byte[] SONG = new byte[20000];

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds /slow.mp3 after its first 10000 bytes. tearDown counts it down so no server thread stays
   * blocked.
   */
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  /**
   * Counts hits on /song.mp3 to prove that a cached file is not fetched again.
   */
  private final AtomicInteger songRequests = new AtomicInteger();
  private HttpServer server;
  private AndroidHost host;
  private CacheManager cache;
  private ServiceConnection connection;
  private List<Intent> broadcasts;

  @Before
  public void setUp() throws IOException
  {
    Arrays.fill(SONG, (byte) 7);
    // Port 0 lets the system choose a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> {
      songRequests.incrementAndGet();
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG);
      }
    });
    server.createContext("/page.html", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      // The type carries a parameter on purpose. The length is 4, the bytes of "<p/>".
      exchange.sendResponseHeaders(200, 4);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write("<p/>".getBytes());
      }
    });
    server.createContext("/slow.mp3", exchange -> {
      exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // Flushing half the body lets the client start reading before the handler blocks on the
        // latch.
        out.write(SONG, 0, 10000);
        out.flush();
        slowRelease.await();
        out.write(SONG, 10000, SONG.length - 10000);
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
    });
    server.start();
    host = new AndroidHost();
    // Records from the start of each test; last() searches this list from its end.
    broadcasts = host.record(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED,
        BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_STATUS_CHANGE,
        AudioCacheSaver.BROADCAST_PREFIX + "SAVED");
  }

  @After
  public void tearDown()
  {
    slowRelease.countDown();
    server.stop(0);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void bind()
  {
    // Reset so runUntil waits for this bind's connection, not one from an earlier bind.
    cache = null;
    connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        cache = ((CacheBinder<?>) binder).getService();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    };
    // With bindRealServices set by AndroidHost, Robolectric creates the real service, and its
    // binder is cast to reach the CacheManager.
    app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    host.runUntil(() -> cache != null);
  }

  private Intent last(String action)
  {
    // Searching from the end gives the newest broadcast of that action, or null when there is
    // none.
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().equals(action)) {
        return broadcasts.get(i);
      }
    }
    return null;
  }

  private void download(String url)
  {
    // Waits for any DOWNLOADED broadcast, so it relies on none having been recorded earlier in the
    // test.
    assertTrue(cache.download(url));
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null);
  }

  private void start(String action, String extra, String value)
  {
    // Only queued here; AndroidHost runs the start in its next step.
    app.startService(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value));
  }

  @Test
  public void downloadThroughTheBinderEndsDownloadedWithTheFileOnDisk() throws IOException
  {
    bind();
    String url = url("/song.mp3");
    download(url);

    File file = new File(cache.getFilePath(url));
    assertEquals(file.getPath(), last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
    assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
    assertTrue(cache.hasCachedFile(url));
    assertFalse(cache.isPending(url));
    StringBuilder statuses = new StringBuilder();
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(BROADCAST_STATUS_CHANGE)) {
        statuses.append(intent.getStringExtra(EXTRA_STATUS)).append(' ');
      }
    }
    // Exactly three status changes, each sent once and in this order.
    assertEquals("QUEUED DOWNLOADING DOWNLOADED ", statuses.toString());
  }

  @Test
  public void downloadStartedByIntentThenDeleteRemovesTheFile()
  {
    // Nothing is bound; the start intent alone makes AndroidHost create the service.
    String url = url("/song.mp3");
    start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null);
    String path = last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
    assertTrue(new File(path).exists());

    start(ACTION_DELETE, EXTRA_FROM_URI, url);
    host.runUntil(() -> last(BROADCAST_DELETED) != null);
    assertEquals(path, last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    assertFalse(new File(path).exists());
    AudioCacheService service = host.service(AudioCacheService.class);
    assertFalse(service.hasCachedFile(url));
    // After deletion the item is READY, the same as a URL the cache never saw.
    assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
  }

  @Test
  public void savedCacheFileIsLoadedBackInANewService()
  {
    bind();
    cache.selectFile("songs");
    String url = url("/song.mp3");
    download(url);
    // Waits until the map has been saved under "songs" before unbinding.
    host.runUntil(() -> last(AudioCacheSaver.BROADCAST_PREFIX + "SAVED") != null);
    app.unbindService(connection);
    // A single step, so the unbind's destroy and its posts are processed.
    host.runUntil(() -> true);
    // A new process knows no registered map.
    AudioCacheService.registerCache("songs", null);

    bind();
    // What the new service holds before it names its file is kept.
    String unsaved = url("/unsaved.mp3");
    cache.setItemFlag(unsaved, true);
    cache.selectFile("songs");
    // The load runs asynchronously, so the saved item is not there right after selectFile.
    assertFalse(cache.hasCachedFile(url));
    host.runUntil(() -> last(BROADCAST_LOADED) != null);
    assertEquals("songs", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
    assertTrue(cache.hasCachedFile(url));
    // Items set before the file was named survive the merge with the loaded ones.
    assertTrue(cache.hasCachedFile(unsaved));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
  }

  @Test
  public void itemQueriesAndSettersThroughTheBinder()
  {
    bind();
    String url = url("/a/track.mp3");
    assertFalse(cache.isDownloaded(url));
    assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);

    cache.setItemStatus(url, CacheItem.Status.QUEUED);
    host.runUntil(() -> last(BROADCAST_STATUS_CHANGE) != null);
    assertEquals(url, last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_FILE));
    // isDownloaded turns true as soon as the status is QUEUED, before any file exists, while
    // hasCachedFile follows the flag.
    assertTrue(cache.isDownloaded(url));
    assertFalse(cache.hasCachedFile(url));
    cache.setItemFlag(url, true);
    assertTrue(cache.hasCachedFile(url));
    cache.setProgressAndStatus(url, 50, CacheItem.Status.DOWNLOADING);
    cache.setProgress(url, 60);
    assertEquals(60, cache.getCacheItem(url).progress);
    assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url).status);

    // The cached name keeps the URL's extension, stays stable per URL, and differs for the same
    // file name in another folder.
    String name = cache.getCachedName(url);
    assertTrue(name.endsWith(".mp3"));
    assertEquals(name, cache.getCachedName(url));
    assertNotEquals(name, cache.getCachedName(url("/b/track.mp3")));
    // The file path is the cache directory joined with the cached name.
    assertEquals(new File(cache.getCacheDirectory(), name).getPath(), cache.getFilePath(url));
  }

  @Test
  public void aCachedFileIsNotDownloadedAgain()
  {
    bind();
    String url = url("/song.mp3");
    download(url);
    // Started while the service is bound, the intent reaches it.
    start(ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
    host.runUntil(() -> last(BROADCAST_ALREADY_IN_CACHE) != null);
    // One request in total means the second ACTION_DOWNLOAD never reached the server.
    assertEquals(1, songRequests.get());
    assertEquals(cache.getFilePath(url), last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
    // Nothing is downloaded, so no download notification stays.
    assertTrue(shadowOf((AudioCacheService) cache).isForegroundStopped());
  }

  @Test
  public void noDownloadWithoutANetwork()
  {
    bind();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, NetworkUtils.isAvailable is false, so download refuses and queues no
    // service start.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertFalse(cache.download(url("/song.mp3")));
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void aRefusedMimeTypeEndsInError()
  {
    bind();
    String url = url("/page.html");
    assertTrue(cache.download(url));
    host.runUntil(() -> last(BROADCAST_ERROR) != null);
    // The message holds the full header value, charset included, although only "text/html" was
    // matched.
    assertEquals(app.getString(R.string.unacceptable_mime_type, "text/html; charset=utf-8"),
        last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
    assertFalse(new File(cache.getFilePath(url)).exists());
  }

  @Test
  public void aCancelledDownloadLeavesNoFile()
  {
    bind();
    String url = url("/slow.mp3");
    assertTrue(cache.download(url));
    // FileDownloader sends DOWNLOADING before it connects, so this only shows the request has been
    // taken up.
    host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
    cache.cancelDownload(url);
    // Waits until FileDownloader runs and the CANCEL intent has been handed to its onStartCommand,
    // so the mark is set before the server sends the rest.
    host.runUntil(() -> host.service(FileDownloader.class) != null
        && shadowOf(app).peekNextStartedService() == null);
    // With the rest of the body flowing, the worker's next read sees the mark and stops.
    slowRelease.countDown();
    host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
    assertNull(last(BROADCAST_DOWNLOADED));
    assertFalse(new File(cache.getFilePath(url)).exists());
    assertFalse(new File(cache.getFilePath(url) + AudioCacheMap.TEMP_SUFFIX).exists());
  }

  @Test
  public void aFileThatCannotBeDeletedGivesTheErrorMessage() throws IOException
  {
    bind();
    String url = url("/song.mp3");
    download(url);
    File file = new File(cache.getFilePath(url));
    // The file is replaced by a non-empty directory, which File.delete cannot remove.
    assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

    // True only means the request was accepted; the failure arrives later as an ERROR broadcast
    // carrying the URL.
    assertTrue(cache.deleteCachedFile(url));
    host.runUntil(() -> last(BROADCAST_ERROR) != null);
    assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
        last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    assertEquals(url, last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
    assertNull(last(BROADCAST_DELETED));
  }

  @Test
  public void anotherCacheFileIsMergedInThenRemoved() throws IOException
  {
    String oldUrl = url("/old.mp3");
    // Built with the default capacity and no removal listener, then saved straight to the app's
    // files as "old".
    AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    old.setFlag(oldUrl, true);
    old.setStatus(oldUrl, CacheItem.Status.DOWNLOADED);
    old.save(app, "old");
    bind();
    cache.selectFile("current");
    cache.loadAndMerge("old");
    // Waits both for LOADED and for the merged file to be removed from the app's files.
    host.runUntil(() -> last(BROADCAST_LOADED) != null && !app.getFileStreamPath("old").exists());
    assertEquals("old", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
    assertTrue(cache.hasCachedFile(oldUrl));

    // Both the merged file and a missing one are skipped from now on.
    cache.loadAndMerge("missing");
    // A file that is not found, or one already merged, is marked as "notfound_" plus its name in
    // the preferences named TAG.
    host.runUntil(() -> app.getSharedPreferences(TAG, 0).getBoolean("notfound_missing", false));
    assertTrue(app.getSharedPreferences(TAG, 0).getBoolean("notfound_old", false));
    cache.loadAndMerge("old");
    cache.loadAndMerge("missing");
    // Neither marked name leads to a service start.
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void theOldestItemPastTheCapacityIsDroppedWithItsFile() throws IOException
  {
    List<String> deleted = new ArrayList<>();
    // Capacity 2; the listener records each dropped URL with whether its file was deleted.
    AudioCacheMap map = new AudioCacheMap(2, (url, path, ok) -> deleted.add(url + " " + ok));
    File file = new File(map.getFilePath("a"));
    file.getParentFile().mkdirs();
    // The file must exist for the deletion to report true.
    assertTrue(file.createNewFile());
    map.setFlag("a", true);
    map.setStatus("b", CacheItem.Status.QUEUED);
    // A third item goes past the capacity of 2, so the oldest, "a", is dropped and its file
    // deleted asynchronously, which is why the test waits.
    map.setStatus("c", CacheItem.Status.QUEUED);
    host.runUntil(() -> !deleted.isEmpty());
    assertEquals(Arrays.asList("a true"), deleted);
    assertFalse(file.exists());
    assertFalse(map.contains("a"));
    assertTrue(map.contains("b") && map.contains("c"));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere()
  {
    bind();
    cache.selectFile("first");
    String url = url("/song.mp3");
    Intent play = new Intent("play");
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
    assertTrue(cache.startDownload(url, false, true, autoplay));
    // Switching files before the download ends must not move where it is recorded.
    cache.selectFile("second");
    host.runUntil(() -> last(BROADCAST_DOWNLOADED) != null);

    assertFalse(cache.isDownloaded(url));
    assertTrue(AudioCacheService.getCache("first").isCached(url));
    boolean played = false;
    // The autoplay PendingIntent was sent, which broadcasts the "play" intent.
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      played |= "play".equals(intent.getAction());
    }
    assertTrue(played);
  }
}
