package net.pelvolix.muusic.alan.walker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the three player screens share: the grid of their playlist's tracks, got from the screen's
 * own PlaylistManager, and the track info shown for a picked track (dialog 3 while the track is
 * loaded, then dialog 2). Each screen names its PlaylistManager and the callback classes it hands
 * on.
 */
@SuppressWarnings("deprecation")
abstract class AudioPlayerActivity extends Activity
{
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /** The grid's column count before it is fitted to the display. */
  static final int SPAN_COUNT = 3;
  private static final String EXTRA = "net.pelvolix.muusic.alan.walker.PlaylistManager.extra.";

  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoGenre;
  String infoYear;
  String infoDuration;
  String infoDescription;
  String infoComment;
  String infoPath;
  /** The last message of a failed track download. */
  String lastErrorMessage;
  boolean trackInfoShown;
  private String trackInfoText = "";
  private AudioItemLoader trackInfoRequest;
  private final TrackAdapter tracks = new TrackAdapter();
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onPlaylistBroadcast(intent);
    }
  };

  abstract String getActionPrefix();

  abstract Intent createLoadIntent(String fileName);

  abstract Playlist getPlaylist();

  abstract void setPlaylist(Playlist playlist);

  abstract AudioItemLoader.LoadCallback createLoadCallback(AudioItem item);

  abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

  /** Shows the item's own fields when its file has no tags. */
  abstract Runnable createTrackInfoRunnable(AudioItem item);

  /** Tells that the track info could not be got. */
  abstract Runnable createToastRunnable();

  /** This screen's playlist file in the app's private files. */
  String getPlaylistFileName()
  {
    return getClass().getSimpleName() + ".playlist";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    RecyclerView trackList = new RecyclerView(this);
    trackList.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
    trackList.setAdapter(tracks);
    setContentView(trackList);
    IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    startService(createLoadIntent(getPlaylistFileName()));
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    if (trackInfoRequest != null) {
      trackInfoRequest.release();
    }
    super.onDestroy();
  }

  /** A playlist that is not saved yet is made from the app's own, then saved. */
  private void onPlaylistBroadcast(Intent intent)
  {
    if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
      setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
      Intent expand = new Intent(getActionPrefix() + "action.EXPAND")
          .setComponent(createLoadIntent(getPlaylistFileName()).getComponent())
          .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
          .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
          .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
          .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
          .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
          .putExtra(EXTRA + "FILENAME", getPlaylistFileName());
      startService(expand);
    } else {
      tracks.show(getPlaylist());
    }
  }

  void showTrackInfo(AudioItem item)
  {
    showDialog(DIALOG_GETTING_TRACK_INFO);
    trackInfoRequest = new AudioItemLoader(this, item, createLoadCallback(item));
    trackInfoRequest.load();
  }

  /**
   * Reads the tags of a loaded track off the main thread, then hands them to the screen's
   * TrackInfoCallback, or runs its fallback when there are none; a failed load runs its toast.
   */
  void handleLoadResult(final AudioItem item, final LoadResult result)
  {
    if (!result.isLoaded()) {
      runOnUiThread(createToastRunnable());
      return;
    }
    new Thread(() -> {
      TrackInfo info = TrackInfo.read(result.filePath, item);
      runOnUiThread(info == null ? createTrackInfoRunnable(item) : () -> createTrackInfoCallback(item).onTrackInfo(info));
    }).start();
  }

  void finishTrackInfoRequest()
  {
    trackInfoRequest = null;
  }

  /** Puts the info fields that are set into the text of dialog 2. */
  void updateTrackInfoDialog()
  {
    String[] labels = getResources().getStringArray(R.array.track_info_labels);
    String[] values = {infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoDuration,
        infoDescription, infoComment, infoPath};
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null && values[i].length() > 0) {
        text.append(labels[i]).append(": ").append(values[i]).append('\n');
      }
    }
    trackInfoText = text.toString().trim();
  }

  /** Drops dialog 2 as it was built, so that it is built again with the current text. */
  void resetTrackInfoDialog()
  {
    removeDialog(DIALOG_TRACK_INFO);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == DIALOG_GETTING_TRACK_INFO) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setIndeterminate(true);
      dialog.setMessage(getString(R.string.getting_track_info));
      return dialog;
    }
    if (id == DIALOG_TRACK_INFO && trackInfoShown) {
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setMessage(trackInfoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
    }
    return super.onCreateDialog(id);
  }

  /** The titles of the playlist's tracks; picking one shows its track info. */
  private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    private final List<AudioItem> items = new ArrayList<>();

    void show(Playlist playlist)
    {
      items.clear();
      for (int i = 0; i < playlist.files.size(); i++) {
        items.add(new AudioItem(playlist.titles.get(i), playlist.files.get(i), playlist.descriptions.get(i)));
      }
      notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      TextView view = new TextView(parent.getContext());
      view.setPadding(24, 24, 24, 24);
      return new RecyclerView.ViewHolder(view) {
      };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
      ((TextView) holder.itemView).setText(items.get(position).title);
      holder.itemView.setOnClickListener(view -> showTrackInfo(items.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount()
    {
      return items.size();
    }
  }
}
