/*
 * Robolectric tests that drive three player screens end to end: each screen is launched through
 * AndroidHost, its RecyclerView is read back as TextView titles, and a picked track's info dialog
 * or toast is checked. A local HttpServer on a random port answers every request with 100 zero
 * bytes, typed text/html for paths ending in .html and audio/mpeg otherwise, and counts the
 * requests so that cache hits can be proved. Playlists are seeded by saving a Playlist file named
 * after the screen's simple name before the screen opens. Track metadata comes from
 * ShadowMediaMetadataRetriever entries keyed by file path.
 */
package net.pelvolix.muusic.alan.walker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreensTest
{
  /**
   * The order matters: the expected-text arrays in the pick tests are indexed in parallel with
   * this list.
   */
  static final List<Class<? extends AudioPlayerActivity>> SCREENS = Arrays.asList(
      Audioplayer_1584485623_b548af93ed.class, Audioplayer_1584485804_11f997614e.class,
      Audioplayer_1584485923_a734fbcb36.class);

  private final Application app = RuntimeEnvironment.getApplication();
  private final AndroidHost host = new AndroidHost();
  /**
   * Counts every request the server gets during one test; the URL test expects exactly 1 after two
   * picks of the same track.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpServer server;
  private String song;

  @Before
  public void setUp() throws IOException
  {
    // Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 means the
    // system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      // Paths ending in .html get text/html, which the screens reject with the
      // unacceptable_mime_type message.
      boolean page = exchange.getRequestURI().getPath().endsWith(".html");
      exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/mpeg");
      // The declared length of 100 must match the bytes written below, or the exchange is not
      // completed properly.
      exchange.sendResponseHeaders(200, 100);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(new byte[100]);
      }
    });
    server.start();
    // Only the path is set here; tests that need the file call createNewFile themselves.
    song = new File(app.getFilesDir(), "song.mp3").getPath();
  }

  @After
  public void tearDown()
  {
    server.stop(0);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Opens the screen as its launcher entry does and waits until it lists its playlist. */
  private AudioPlayerActivity open(Class<? extends AudioPlayerActivity> screen)
  {
    AudioPlayerActivity activity = host.launch(screen);
    // Rows exist only once the screen has loaded its playlist and laid it out, so this also waits
    // for the load.
    host.runUntil(() -> trackList(activity).getChildCount() > 0);
    return activity;
  }

  static RecyclerView trackList(Activity activity)
  {
    // Relies on the RecyclerView being the first child of the content view; Start uses this helper
    // too.
    return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static List<String> titles(Activity activity)
  {
    List<String> titles = new ArrayList<>();
    RecyclerView list = trackList(activity);
    // Only rows the RecyclerView has laid out as child views are read, so tracks beyond the
    // visible area would not appear.
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i)).getText().toString());
    }
    return titles;
  }

  /** Saves the screen's playlist with these tracks (file, title, description). */
  private void savePlaylist(Class<? extends AudioPlayerActivity> screen, String... tracks) throws IOException
  {
    // The playlist id and the file name both come from the screen's simple name, e.g.
    // "Audioplayer_1584485623_b548af93ed.playlist".
    Playlist playlist = new Playlist(screen.getSimpleName(), "Test");
    // The tracks are read three at a time; a count that is not a multiple of 3 throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < tracks.length; i += 3) {
      playlist.files.add(tracks[i]);
      playlist.titles.add(tracks[i + 1]);
      playlist.descriptions.add(tracks[i + 2]);
      // Every seeded track is typed "local", even when its file is a URL.
      playlist.trackTypes.add("local");
    }
    new Playlist.PlaylistFileHandler(playlist).save(app, screen.getSimpleName() + ".playlist");
  }

  /**
   * Picks the track and returns the text of the new dialog 2 that follows dialog 3. (Robolectric's
   * removeDialog forgets a dialog without dismissing it, so a removed dialog is one it no longer
   * holds.)
   */
  private String pick(AudioPlayerActivity activity, int track)
  {
    // The current dialog 2 is kept so the wait below can tell when a new one has replaced it.
    Dialog shown = shadowOf(activity).getDialogById(2);
    trackList(activity).getChildAt(track).performClick();
    // The progress dialog is checked right after the click, before the host runs anything, so it
    // must be shown synchronously.
    assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
    // Waits for a dialog 2 that is a different instance from the one recorded before the click.
    host.runUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2) != shown);
    // Once the info dialog appears, the progress dialog must already have been removed.
    assertNull(shadowOf(activity).getDialogById(3));
    assertTrue(shadowOf(activity).getDialogById(2).isShowing());
    return shadowOf((AlertDialog) shadowOf(activity).getDialogById(2)).getMessage().toString();
  }

  private void tag(String path)
  {
    // The retriever shadow matches entries by path, so the URL test tags the cache file path
    // instead of the URL.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Electronic");
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
    // 61000 ms is 61 s, which the third screen shows as "Duration: 01:01".
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
  }

  @Test
  public void eachScreenListsTheAppsPlaylistAndSavesIt()
  {
    // With no saved playlist file, each screen lists the titles from R.array.playlist_titles.
    List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
    for (Class<? extends AudioPlayerActivity> screen : SCREENS) {
      assertEquals(screen.getSimpleName(), expected, titles(open(screen)));
      // The manager saves after its EXPANDED broadcast, on its worker thread.
      host.runUntil(() -> app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
    }
  }

  @Test
  public void aPickedTrackWithTagsShowsThem() throws IOException
  {
    // The file must exist for the track to load; the toast test shows that a missing path gives no
    // dialog.
    new File(song).createNewFile();
    tag(song);
    // The screens show different field sets: the first shows genre and path, the second year and
    // description, the third genre and duration.
    String[] expected = {
      "Title: Song\nArtist: The Artist\nAlbum: The Album\nGenre: Electronic\nPath: " + song,
      "Title: Song\nArtist: The Artist\nAlbum: The Album\nYear: 2015\nDescription: About the song",
      "Title: Song\nArtist: The Artist\nAlbum: The Album\nGenre: Electronic\nDuration: 01:01",
    };
    for (int i = 0; i < SCREENS.size(); i++) {
      savePlaylist(SCREENS.get(i), song, "Song", "About the song");
      assertEquals(SCREENS.get(i).getSimpleName(), expected[i], pick(open(SCREENS.get(i)), 0));
    }
  }

  @Test
  public void aPickedTrackWithoutTagsShowsItsOwnFields() throws IOException
  {
    new File(song).createNewFile();
    // Without tags, only the track's own title, path or description lines remain; empty artist,
    // album and genre lines are omitted.
    String[] expected = {"Title: Song\nPath: " + song, "Title: Song\nDescription: About the song", "Title: Song"};
    for (int i = 0; i < SCREENS.size(); i++) {
      savePlaylist(SCREENS.get(i), song, "Song", "About the song");
      assertEquals(SCREENS.get(i).getSimpleName(), expected[i], pick(open(SCREENS.get(i)), 0));
    }
  }

  @Test
  public void aTrackThatCannotBeLoadedGivesAToast() throws IOException
  {
    // The server answers this path as text/html.
    String refused = url("/page.html");
    for (Class<? extends AudioPlayerActivity> screen : SCREENS) {
      // Track 0 is a local file that does not exist, and track 1 is a URL whose response the
      // screen rejects by its MIME type.
      savePlaylist(screen, "/nowhere/missing.mp3", "Missing", "", refused, "Refused", "");
      AudioPlayerActivity activity = open(screen);
      // Resetting first makes the latest toast the one caused by this click.
      ShadowToast.reset();
      trackList(activity).getChildAt(0).performClick();
      host.runUntil(() -> ShadowToast.getLatestToast() != null);
      assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
      // A missing file gives only the generic toast: no progress dialog is left and
      // lastErrorMessage stays null.
      assertNull(shadowOf(activity).getDialogById(3));
      assertNull(activity.lastErrorMessage);

      ShadowToast.reset();
      trackList(activity).getChildAt(1).performClick();
      host.runUntil(() -> ShadowToast.getLatestToast() != null);
      // The rejected MIME type is reported through lastErrorMessage, formatted with the served
      // type "text/html".
      assertEquals(screen.getSimpleName(), app.getString(R.string.unacceptable_mime_type, "text/html"),
          activity.lastErrorMessage);
    }
  }

  @Test
  public void aTrackAtAUrlIsFetchedThroughTheCacheAndShown() throws IOException
  {
    String track = url("/music/track.mp3");
    // The tags go on the cache path that the track is downloaded to, since the metadata is read
    // from the cached copy.
    tag(AudioCacheMap.EMPTY.getFilePath(track));
    Class<? extends AudioPlayerActivity> screen = SCREENS.get(0);
    savePlaylist(screen, track, "Song", "");
    AudioPlayerActivity activity = open(screen);
    // The path line shows the URL, not the cache file.
    String expected = "Title: Song\nArtist: The Artist\nAlbum: The Album\nGenre: Electronic\nPath: " + track;
    assertEquals(expected, pick(activity, 0));
    // Picked again, it is already in the cache.
    assertEquals(expected, pick(activity, 0));
    // One request for two picks shows that the second pick was served from the cache.
    assertEquals(1, requests.get());
    assertTrue(new File(AudioCacheMap.EMPTY.getFilePath(track)).isFile());
  }

  @Test
  @Config(qualifiers = "w1920dp-h1080dp-mdpi")
  public void squareColumnsFitTheDisplayHeight()
  {
    // The worked example of ColumnGridLayoutManager: width 1920, height 1080, count 3 gives 5.
    RecyclerView list = trackList(open(SCREENS.get(0)));
    // The mdpi qualifier makes 1 dp one pixel, so the list is 1920 px wide.
    assertEquals(1920, list.getWidth());
    assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    // Attached again, the list keeps the count.
    ViewGroup parent = (ViewGroup) list.getParent();
    // Removing and re-adding the list detaches and reattaches it, which must not recompute the
    // span count differently.
    parent.removeView(list);
    parent.addView(list);
    assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
  }
}
