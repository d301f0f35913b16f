/*
 * Fills the player screen's track info fields once a track's tags have been read, then swaps the
 * loading dialog for the track info dialog. A null info leaves artist, album and genre empty; the
 * comment is always cleared, and the duration comes from the item.
 */
package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485923_a734fbcb36_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1584485923_a734fbcb36 audioPlayer;
  final AudioItem item;
  
  Audioplayer_1584485923_a734fbcb36_TrackInfoCallback(Audioplayer_1584485923_a734fbcb36 audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is the progress dialog shown while the track loaded; clearing the request means
    // onDestroy no longer releases a loader that has already finished.
    audioPlayer.removeDialog(3);
    audioPlayer.finishTrackInfoRequest();
    audioPlayer.infoTitle = item.title;
    if (info != null)
    {
      audioPlayer.infoArtist = info.artist;
      audioPlayer.infoAlbum = info.album;
      audioPlayer.infoGenre = info.genre;
    }
    else
    {
      audioPlayer.infoArtist = "";
      audioPlayer.infoAlbum = "";
      audioPlayer.infoGenre = "";
    }
    audioPlayer.infoComment = "";
    audioPlayer.infoDuration = item.duration;
    audioPlayer.updateTrackInfoDialog();
    // onCreateDialog builds dialog 2 only while trackInfoShown is set, and the reset drops the old
    // dialog so the rebuilt one shows the new text.
    audioPlayer.trackInfoShown = true;
    audioPlayer.resetTrackInfoDialog();
    audioPlayer.showDialog(2);
  }
}
