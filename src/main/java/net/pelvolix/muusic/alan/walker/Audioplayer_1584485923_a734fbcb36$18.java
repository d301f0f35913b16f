package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485923_a734fbcb36$18
  implements Runnable
{
  final Audioplayer_1584485923_a734fbcb36 this$0;
  final AudioItem val$item;
  
  Audioplayer_1584485923_a734fbcb36$18(Audioplayer_1584485923_a734fbcb36 param, AudioItem paramAudioItem)
  {
    this$0 = param;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.finishTrackInfoRequest();
    this$0.resetTrackInfoDialog();
    // Fills the same fields as the null track info path in the TrackInfoCallback, but runs
    // resetTrackInfoDialog before setting them instead of after.
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDuration = val$item.duration;
    this$0.updateTrackInfoDialog();
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
