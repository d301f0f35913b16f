/*
 * Binds the shared player screen to Audioplayer_1584485804_11f997614e_PlaylistManager and its own
 * callback classes, which write back into this screen's info fields and dialogs. Picking a track
 * makes a ResultListener. A loaded track leads to TrackInfoCallback when tags were read, and to
 * TrackInfoRunnable when none were. A failed load runs ToastRunnable.
 */
package net.pelvolix.muusic.alan.walker;

import android.content.Intent;

/** Player screen whose playlist comes from Audioplayer_1584485804_11f997614e_PlaylistManager. */
public class Audioplayer_1584485804_11f997614e extends AudioPlayerActivity
{
  @Override
  String getActionPrefix()
  {
    return Audioplayer_1584485804_11f997614e_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent createLoadIntent(String fileName)
  {
    return Audioplayer_1584485804_11f997614e_PlaylistManager.createLoadIntent(this, fileName);
  }

  @Override
  Playlist getPlaylist()
  {
    return Audioplayer_1584485804_11f997614e_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setPlaylist(Playlist playlist)
  {
    Audioplayer_1584485804_11f997614e_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  AudioItemLoader.LoadCallback createLoadCallback(AudioItem item)
  {
    // The listener keeps the message in lastErrorMessage only for codes -1 and -3, so a cancel
    // (-2) or a progress update leaves it as it was.
    return new Audioplayer_1584485804_11f997614e_ResultListener(this, item);
  }

  @Override
  TrackInfoCallback createTrackInfoCallback(AudioItem item)
  {
    return new Audioplayer_1584485804_11f997614e_TrackInfoCallback(this, item);
  }

  @Override
  Runnable createTrackInfoRunnable(AudioItem item)
  {
    return new Audioplayer_1584485804_11f997614e_TrackInfoRunnable(this, item);
  }

  @Override
  Runnable createToastRunnable()
  {
    return new Audioplayer_1584485804_11f997614e_ToastRunnable(this);
  }
}
