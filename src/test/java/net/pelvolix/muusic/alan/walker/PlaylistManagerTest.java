/*
 * Robolectric tests for four playlist manager services that share one intent protocol but differ
 * in class, action prefix and static accessors; Manager bundles those differences, so each test
 * loops over MANAGERS. An action is started as an intent named prefix + "action." + NAME with a
 * FILENAME extra; run records the prefix's five broadcasts, starts all the intents in order, and
 * lets AndroidHost run until the service is gone and nothing is left queued. names reduces each
 * broadcast to its last action segment plus its STATUS extra. The current playlist is static state
 * that each test sets before running and checks against AudioService's loadedPlaylist and
 * expandedPlaylist.
 */
package net.pelvolix.muusic.alan.walker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * The extras share this one prefix for all four managers, while the action and broadcast names
   * use each manager's own prefix.
   */
  static final String EXTRA = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.";

  /** What differs between the four managers: their class, action prefix and static calls. */
  static final class Manager
  {
    /**
     * Used both to address the intents and to ask the host whether a service instance is still
     * alive.
     */
    final Class<? extends Service> type;
    final String prefix;
    /**
     * Reads the manager's static playlist; setCurrent below replaces it, and null clears it.
     */
    final Supplier<Playlist> current;
    final Consumer<Playlist> setCurrent;
    /**
     * Reads the stored PlaylistStatus through a context; the tests pass the application.
     */
    final Function<ContextWrapper, PlaylistStatus> status;

    Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current,
        Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status)
    {
      this.type = type;
      this.prefix = prefix;
      this.current = current;
      this.setCurrent = setCurrent;
      this.status = status;
    }
  }

  /**
   * The fourth manager exposes its playlist as getLoadedPlaylist/setLoadedPlaylist, and the second
   * reads status with getStatus rather than readStatus.
   */
  static final Manager[] MANAGERS = {
    new Manager(Audioplayer_1584485363_781586fd5d_PlaylistManager.class,
        Audioplayer_1584485363_781586fd5d_PlaylistManager.getActionPrefix(),
        Audioplayer_1584485363_781586fd5d_PlaylistManager::getCurrentPlaylist,
        Audioplayer_1584485363_781586fd5d_PlaylistManager::setCurrentPlaylist,
        Audioplayer_1584485363_781586fd5d_PlaylistManager::readStatus),
    new Manager(Audioplayer_1584485623_b548af93ed_PlaylistManager.class,
        Audioplayer_1584485623_b548af93ed_PlaylistManager.getActionPrefix(),
        Audioplayer_1584485623_b548af93ed_PlaylistManager::getCurrentPlaylist,
        Audioplayer_1584485623_b548af93ed_PlaylistManager::setCurrentPlaylist,
        Audioplayer_1584485623_b548af93ed_PlaylistManager::getStatus),
    new Manager(Audioplayer_1584485804_11f997614e_PlaylistManager.class,
        Audioplayer_1584485804_11f997614e_PlaylistManager.getActionPrefix(),
        Audioplayer_1584485804_11f997614e_PlaylistManager::getCurrentPlaylist,
        Audioplayer_1584485804_11f997614e_PlaylistManager::setCurrentPlaylist,
        Audioplayer_1584485804_11f997614e_PlaylistManager::readStatus),
    new Manager(Audioplayer_1584485923_a734fbcb36_PlaylistManager.class,
        Audioplayer_1584485923_a734fbcb36_PlaylistManager.getActionPrefix(),
        Audioplayer_1584485923_a734fbcb36_PlaylistManager::getLoadedPlaylist,
        Audioplayer_1584485923_a734fbcb36_PlaylistManager::setLoadedPlaylist,
        Audioplayer_1584485923_a734fbcb36_PlaylistManager::readStatus),
  };

  private final Application app = RuntimeEnvironment.getApplication();
  private final AndroidHost host = new AndroidHost();

  private Intent intent(Manager manager, String action, String fileName)
  {
    // The class makes the intent explicit for the manager service; a null fileName still puts a
    // FILENAME extra, with a null value.
    return new Intent(manager.prefix + "action." + action, null, app, manager.type)
        .putExtra(EXTRA + "FILENAME", fileName);
  }

  /** Starts the intents and returns the manager's broadcasts once it has handled them. */
  private List<Intent> run(Manager manager, Intent... intents)
  {
    // Recording starts before any intent is sent, so that no broadcast is missed.
    List<Intent> broadcasts = host.record(manager.prefix + "broadcast.PLAYLIST_LOADED",
        manager.prefix + "broadcast.PLAYLIST_NOT_LOADED", manager.prefix + "broadcast.PLAYLIST_EXPANDED",
        manager.prefix + "broadcast.PLAYLIST_SAVED", manager.prefix + "broadcast.ERROR");
    for (Intent intent : intents) {
      // The intents are started in order, and the cancel test relies on the service handling them
      // in that order.
      app.startService(intent);
    }
    // Done when no instance of the service is alive and no started intent is still waiting to be
    // delivered.
    host.runUntil(() -> host.service(manager.type) == null && shadowOf(app).peekNextStartedService() == null);
    return broadcasts;
  }

  /** "NAME STATUS" of each broadcast, the status where it carries one. */
  private static List<String> names(List<Intent> broadcasts)
  {
    List<String> names = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Keeps the text after the last dot, e.g. "....broadcast.PLAYLIST_NOT_LOADED" becomes
      // "PLAYLIST_NOT_LOADED".
      String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
      String status = intent.getStringExtra(EXTRA + "STATUS");
      // e.g. "PLAYLIST_NOT_LOADED STALE", or just "PLAYLIST_SAVED" when there is no STATUS extra.
      names.add(status == null ? name : name + " " + status);
    }
    return names;
  }

  private static Playlist playlist(String... files)
  {
    Playlist playlist = new Playlist("list-id", "List");
    playlist.files.addAll(Arrays.asList(files));
    // One title, description and type is added per file, keeping the four lists the same length.
    for (String file : files) {
      playlist.titles.add("Title of " + file);
      playlist.descriptions.add("");
      playlist.trackTypes.add("local");
    }
    return playlist;
  }

  @Test
  public void saveThenLoadGivesTheSameTracks()
  {
    for (Manager manager : MANAGERS) {
      String name = manager.type.getSimpleName();
      manager.setCurrent.accept(playlist("/music/a.mp3", "/music/b.mp3"));
      assertEquals(name, Arrays.asList("PLAYLIST_SAVED"), names(run(manager, intent(manager, "SAVE", "saved"))));

      // Clearing the playlist first proves that LOAD installs a new one rather than leaving the
      // old one in place.
      manager.setCurrent.accept(null);
      List<Intent> broadcasts = run(manager, intent(manager, "LOAD", "saved"));
      assertEquals(name, Arrays.asList("PLAYLIST_LOADED"), names(broadcasts));
      // The loaded broadcast carries the playlist id in the PLAYLIST_ID extra.
      assertEquals(name, "list-id", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
      assertEquals(name, Arrays.asList("/music/a.mp3", "/music/b.mp3"), manager.current.get().files);
      assertEquals(name, "Title of /music/b.mp3", manager.current.get().titles.get(1));
      assertEquals(name, PlaylistStatus.FRESH, manager.status.apply(app));
      // The manager publishes the very same object to AudioService.
      assertSame(name, manager.current.get(), AudioService.loadedPlaylist);
    }
  }

  @Test
  public void expandAddsTheArraysTracksAndSavesThem() throws IOException
  {
    List<String> arrayFiles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_files));
    for (Manager manager : MANAGERS) {
      String name = manager.type.getSimpleName();
      Playlist before = playlist("/music/a.mp3");
      manager.setCurrent.accept(before);
      // Four resource-array IDs give the parallel files, titles, descriptions and types;
      // SAVE_AFTER_EXPANDING makes EXPANDED followed by SAVED.
      List<Intent> broadcasts = run(manager, intent(manager, "EXPAND", "expanded")
          .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
          .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
          .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

      assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(broadcasts));
      Playlist after = manager.current.get();
      assertEquals(name, "list-id", after.id);
      assertEquals(name, "List", after.name);
      // Only this manager hands the current tracks to the expander.
      List<String> expected = new ArrayList<>(manager.type == Audioplayer_1584485804_11f997614e_PlaylistManager.class
          ? before.files : new ArrayList<String>());
      // e.g. for that manager the expected files are "/music/a.mp3" then the array files; for the
      // other three, only the array files.
      expected.addAll(arrayFiles);
      assertEquals(name, expected, after.files);
      assertEquals(name, expected.size(), after.titles.size());
      // The playlist that was current before must still hold its single track after expansion.
      assertEquals(name, Arrays.asList("/music/a.mp3"), before.files);
      assertSame(name, after, AudioService.expandedPlaylist);
      assertEquals(name, PlaylistStatus.SAVED, manager.status.apply(app));

      // Reads the file back through a separate handler, so the check covers what was written to
      // disk.
      Playlist.PlaylistFileHandler saved = new Playlist.PlaylistFileHandler();
      saved.load(app, "expanded");
      assertEquals(name, expected, saved.createPlaylist(app).files);
    }
  }

  @Test
  public void aPlaylistThatIsMissingStaleOrUnreadableIsNotLoaded() throws Exception
  {
    // A file whose content is not a playlist, so that loading it fails.
    try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes());
    }
    for (Manager manager : MANAGERS) {
      String name = manager.type.getSimpleName();
      manager.setCurrent.accept(playlist("/music/a.mp3"));
      run(manager, intent(manager, "SAVE", "old"));
      // The 10 ms pause makes "old" older than the 5 ms MAX_AGE used below.
      Thread.sleep(10);
      manager.setCurrent.accept(null);
      // Each load fails differently: a missing file gives NOT_FOUND, age above 5 ms gives STALE,
      // unreadable content reports status LOADING, and an empty name is an ERROR_LOADING error.
      List<Intent> broadcasts = run(manager,
          intent(manager, "LOAD", "missing"),
          intent(manager, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L),
          intent(manager, "LOAD", "broken"),
          intent(manager, "LOAD", ""));
      assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
          "PLAYLIST_NOT_LOADED LOADING", "ERROR ERROR_LOADING"), names(broadcasts));
      // None of the failed loads leaves a playlist installed.
      assertNull(name, manager.current.get());

      // A MAX_AGE of 0 accepts a file of any age.
      List<Intent> anyAge = run(manager, intent(manager, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
      assertEquals(name, Arrays.asList("PLAYLIST_LOADED"), names(anyAge));
    }
  }

  @Test
  public void expandOrSaveWithoutAPlaylistOrNameIsAnError()
  {
    for (Manager manager : MANAGERS) {
      String name = manager.type.getSimpleName();
      manager.setCurrent.accept(null);
      // With no current playlist, EXPAND and SAVE each give an error broadcast.
      List<Intent> broadcasts = run(manager, intent(manager, "EXPAND", "x"), intent(manager, "SAVE", "x"));
      assertEquals(name, Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), names(broadcasts));

      manager.setCurrent.accept(playlist("/music/a.mp3"));
      // A playlist with an empty file name is also an ERROR_SAVING error.
      assertEquals(name, Arrays.asList("ERROR ERROR_SAVING"), names(run(manager, intent(manager, "SAVE", ""))));
      // Neither failed SAVE may have written the file "x".
      assertFalse(name, app.getFileStreamPath("x").exists());
    }
  }

  @Test
  public void cancelStopsTheLoadAndExpansionQueuedBehindIt()
  {
    for (Manager manager : MANAGERS) {
      String name = manager.type.getSimpleName();
      Playlist current = playlist("/music/a.mp3");
      manager.setCurrent.accept(current);
      // Saving first means the LOAD below could otherwise succeed, so only the CANCEL can explain
      // its failure.
      run(manager, intent(manager, "SAVE", "kept"));
      // CANCEL is sent first with a null file name; the LOAD and EXPAND queued behind it report
      // cancelled errors instead of running.
      List<Intent> broadcasts = run(manager, intent(manager, "CANCEL", null),
          intent(manager, "LOAD", "kept"), intent(manager, "EXPAND", "kept"));
      assertEquals(name, Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), names(broadcasts));
      // The cancelled load must leave the current playlist untouched.
      assertSame(name, current, manager.current.get());
    }
  }
}
