package net.pelvolix.muusic.alan.walker;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its attributes and the four parallel lists of its tracks (file path or URL, title,
 * description, track type). PlaylistFileHandler saves and loads it; PlaylistExpander builds a new
 * playlist with tracks added from resource arrays.
 */
public class Playlist implements Serializable
{
  private static final long serialVersionUID = 1L;

  public String id;
  public String name;
  public String type;
  public String title;
  public String subtitle;
  public String description;
  public String coverImage;
  public String author;
  public String version;
  public String source;
  public List<String> files = new ArrayList<>();
  public List<String> titles = new ArrayList<>();
  public List<String> descriptions = new ArrayList<>();
  public List<String> trackTypes = new ArrayList<>();
  public boolean ofTracks;
  public int numberOfExpandedTracks;
  public String typeOfExpandedTracks;
  public int maxFilesPerFolder;

  public Playlist(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  /**
   * Saves a playlist, with the time of saving, to a private file of the app, or loads one back. A
   * load or save that has not ended can be cancelled by setting state to CANCELLED.
   */
  public static class PlaylistFileHandler
  {
    public enum LoadState
    {
      PENDING, RUNNING, DONE, FAILED, CANCELLED
    }

    public volatile LoadState state = LoadState.PENDING;
    /** When the playlist was saved. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistFileHandler()
    {
    }

    public PlaylistFileHandler(Playlist playlist)
    {
      this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file and IOException when it can't be read; a file
     * that holds no playlist leaves the handler FAILED.
     */
    public void load(Context context, String fileName) throws IOException
    {
      if (start()) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
          long savedAt = in.readLong();
          Playlist loaded = (Playlist) in.readObject();
          timestamp = savedAt;
          playlist = loaded;
          end(LoadState.DONE);
        } catch (ObjectStreamException | EOFException | ClassNotFoundException | ClassCastException e) {
          end(LoadState.FAILED);
        } catch (IOException e) {
          end(LoadState.FAILED);
          throw e;
        }
      }
    }

    public void save(Context context, String fileName) throws IOException
    {
      if (start()) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
          timestamp = System.currentTimeMillis();
          out.writeLong(timestamp);
          out.writeObject(playlist);
          end(LoadState.DONE);
        } catch (IOException e) {
          end(LoadState.FAILED);
          throw e;
        }
      }
    }

    /** The playlist that was loaded. */
    public Playlist createPlaylist(Context context)
    {
      return playlist;
    }

    private synchronized boolean start()
    {
      if (state == LoadState.PENDING) {
        state = LoadState.RUNNING;
      }
      return state == LoadState.RUNNING;
    }

    /** A cancel that came in meanwhile stands. */
    private synchronized void end(LoadState result)
    {
      if (state == LoadState.RUNNING) {
        state = result;
      }
    }

    public boolean isPending()
    {
      return state == LoadState.PENDING;
    }

    public boolean isRunning()
    {
      return state == LoadState.RUNNING;
    }

    public boolean hasFailed()
    {
      return state == LoadState.FAILED;
    }

    public boolean isCancelled()
    {
      return state == LoadState.CANCELLED;
    }
  }

  /**
   * Builds a new playlist from the attributes and lists it is given, with the tracks of four
   * parallel arrays appended. The lists it was given are left as they were.
   */
  public static class PlaylistExpander
  {
    public final String id;
    public final String name;
    public String title;
    public String subtitle;
    public String description;
    public String coverImage;
    public String author;
    public String version;
    public String source;
    public List<String> files = new ArrayList<>();
    public List<String> titles = new ArrayList<>();
    public List<String> descriptions = new ArrayList<>();
    public List<String> trackTypes = new ArrayList<>();
    public boolean playlistOfTracks;
    public int numberOfExpandedTracks;
    public String typeOfExpandedTracks;
    public int maxFilesPerFolder;
    private volatile PlaylistFileHandler.LoadState state = PlaylistFileHandler.LoadState.PENDING;

    public PlaylistExpander(String id, String name)
    {
      this.id = id;
      this.name = name;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      if (state == PlaylistFileHandler.LoadState.PENDING) {
        state = PlaylistFileHandler.LoadState.RUNNING;
      }
      this.files = new ArrayList<>(this.files);
      this.titles = new ArrayList<>(this.titles);
      this.descriptions = new ArrayList<>(this.descriptions);
      this.trackTypes = new ArrayList<>(this.trackTypes);
      for (int i = 0; i < files.length && isRunning(); i++) {
        this.files.add(files[i]);
        this.titles.add(titles[i]);
        this.descriptions.add(descriptions[i]);
        this.trackTypes.add(trackTypes[i]);
        numberOfExpandedTracks++;
      }
      synchronized (this) {
        if (isRunning()) {
          state = PlaylistFileHandler.LoadState.DONE;
        }
      }
      return this;
    }

    public Playlist build()
    {
      Playlist playlist = new Playlist(id, name);
      playlist.title = title;
      playlist.subtitle = subtitle;
      playlist.description = description;
      playlist.coverImage = coverImage;
      playlist.author = author;
      playlist.version = version;
      playlist.source = source;
      playlist.files = files;
      playlist.titles = titles;
      playlist.descriptions = descriptions;
      playlist.trackTypes = trackTypes;
      playlist.ofTracks = playlistOfTracks;
      playlist.numberOfExpandedTracks = numberOfExpandedTracks;
      playlist.typeOfExpandedTracks = typeOfExpandedTracks;
      playlist.maxFilesPerFolder = maxFilesPerFolder;
      return playlist;
    }

    public synchronized void cancel()
    {
      state = PlaylistFileHandler.LoadState.CANCELLED;
    }

    public boolean isPending()
    {
      return state == PlaylistFileHandler.LoadState.PENDING;
    }

    public boolean isRunning()
    {
      return state == PlaylistFileHandler.LoadState.RUNNING;
    }

    public boolean isCancelled()
    {
      return state == PlaylistFileHandler.LoadState.CANCELLED;
    }
  }
}
