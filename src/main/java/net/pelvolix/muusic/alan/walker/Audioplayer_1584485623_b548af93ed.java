/*
 * Binds the shared player screen to Audioplayer_1584485623_b548af93ed_PlaylistManager. The base
 * class calls these overrides to name its broadcasts, to start loading
 * Audioplayer_1584485623_b548af93ed.playlist, to read or set the playlist, and to make new
 * callback objects for each track request.
 */
package net.pelvolix.muusic.alan.walker;

import android.content.Intent;

/** Player screen whose playlist comes from Audioplayer_1584485623_b548af93ed_PlaylistManager. */
public class Audioplayer_1584485623_b548af93ed extends AudioPlayerActivity
{
  @Override
  String getActionPrefix()
  {
    // Broadcasts are matched as this prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
    // PLAYLIST_EXPANDED.
    return Audioplayer_1584485623_b548af93ed_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent createLoadIntent(String fileName)
  {
    return Audioplayer_1584485623_b548af93ed_PlaylistManager.createLoadIntent(this, fileName);
  }

  @Override
  Playlist getPlaylist()
  {
    return Audioplayer_1584485623_b548af93ed_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setPlaylist(Playlist playlist)
  {
    Audioplayer_1584485623_b548af93ed_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  AudioItemLoader.LoadCallback createLoadCallback(AudioItem item)
  {
    // A new listener is made each time a track is picked, tied to that AudioItem.
    return new AudioPlayerResultListener(this, item);
  }

  @Override
  TrackInfoCallback createTrackInfoCallback(AudioItem item)
  {
    return new AudioPlayerTrackInfoCallback(this, item);
  }

  @Override
  Runnable createTrackInfoRunnable(AudioItem item)
  {
    return new AudioPlayerTrackInfoRunnable(this, item);
  }

  @Override
  Runnable createToastRunnable()
  {
    return new AudioPlayerToastRunnable(this);
  }
}
