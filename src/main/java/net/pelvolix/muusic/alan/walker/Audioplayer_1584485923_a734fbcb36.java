/*
 * Binds the shared player screen to Audioplayer_1584485923_a734fbcb36_PlaylistManager. The base
 * class calls these overrides to name its broadcasts, to start loading
 * Audioplayer_1584485923_a734fbcb36.playlist, and to make new callback objects for each track
 * request.
 */
package net.pelvolix.muusic.alan.walker;

import android.content.Intent;

/** Player screen whose playlist comes from Audioplayer_1584485923_a734fbcb36_PlaylistManager. */
public class Audioplayer_1584485923_a734fbcb36 extends AudioPlayerActivity
{
  @Override
  String getActionPrefix()
  {
    return Audioplayer_1584485923_a734fbcb36_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent createLoadIntent(String fileName)
  {
    return Audioplayer_1584485923_a734fbcb36_PlaylistManager.createLoadIntent(this, fileName);
  }

  @Override
  Playlist getPlaylist()
  {
    // This screen reads getLoadedPlaylist where the other two read getCurrentPlaylist. It runs on
    // PLAYLIST_LOADED and PLAYLIST_EXPANDED to fill the grid.
    return Audioplayer_1584485923_a734fbcb36_PlaylistManager.getLoadedPlaylist();
  }

  @Override
  void setPlaylist(Playlist playlist)
  {
    Audioplayer_1584485923_a734fbcb36_PlaylistManager.setLoadedPlaylist(playlist);
  }

  @Override
  AudioItemLoader.LoadCallback createLoadCallback(AudioItem item)
  {
    return new Audioplayer_1584485923_a734fbcb36_ResultListener(this, item);
  }

  @Override
  TrackInfoCallback createTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1584485923_a734fbcb36_TrackInfoCallback(this, item);
  }

  @Override
  Runnable createTrackInfoRunnable(AudioItem item)
  {
    return new Audioplayer_1584485923_a734fbcb36_TrackInfoRunnable(this, item);
  }

  @Override
  Runnable createToastRunnable()
  {
    // Run on the UI thread when the picked track could not be loaded; a new one is made for each
    // failure.
    return new Audioplayer_1584485923_a734fbcb36_ToastRunnable(this);
  }
}
