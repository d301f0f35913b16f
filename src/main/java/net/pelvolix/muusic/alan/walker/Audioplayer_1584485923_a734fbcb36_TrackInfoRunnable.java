package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485923_a734fbcb36_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1584485923_a734fbcb36 audioPlayer;
  final AudioItem item;
  
  Audioplayer_1584485923_a734fbcb36_TrackInfoRunnable(Audioplayer_1584485923_a734fbcb36 audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    audioPlayer.finishTrackInfoRequest();
    audioPlayer.resetTrackInfoDialog();
    // Fills the same fields as the null track info path in the TrackInfoCallback, but runs
    // resetTrackInfoDialog before setting them instead of after.
    audioPlayer.infoTitle = item.title;
    audioPlayer.infoArtist = "";
    audioPlayer.infoAlbum = "";
    audioPlayer.infoGenre = "";
    audioPlayer.infoComment = "";
    audioPlayer.infoDuration = item.duration;
    audioPlayer.updateTrackInfoDialog();
    audioPlayer.trackInfoShown = true;
    audioPlayer.showDialog(2);
  }
}
