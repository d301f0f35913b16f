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
    Audioplayer_1584485923_a734fbcb36.access$5400(this$0);
    Audioplayer_1584485923_a734fbcb36.access$5600(this$0);
    // Fills the same fields as the null track info path in the TrackInfoCallback, but runs
    // access$5600 before setting them instead of after.
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDuration = val$item.duration;
    Audioplayer_1584485923_a734fbcb36.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
