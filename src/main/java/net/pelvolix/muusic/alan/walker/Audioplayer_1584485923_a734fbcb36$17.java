package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485923_a734fbcb36$17
  implements TrackInfoCallback
{
  final Audioplayer_1584485923_a734fbcb36 this$0;
  final AudioItem val$item;
  
  Audioplayer_1584485923_a734fbcb36$17(Audioplayer_1584485923_a734fbcb36 param, AudioItem paramAudioItem)
  {
    this$0 = param;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.finishTrackInfoRequest();
    this$0.infoTitle = val$item.title;
    // With no track info, artist, album and genre become empty strings rather than null.
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    // The comment field is always cleared. Title and duration always come from the item, not from
    // the track info.
    this$0.infoComment = "";
    this$0.infoDuration = val$item.duration;
    this$0.updateTrackInfoDialog();
    // Set before showDialog(2), so the dialog is built with the fields filled in.
    this$0.trackInfoShown = true;
    this$0.resetTrackInfoDialog();
    this$0.showDialog(2);
  }
}
