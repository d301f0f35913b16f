package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485923_a734fbcb36_ResultListener
  implements AudioItemLoader.LoadCallback
{
  final Audioplayer_1584485923_a734fbcb36 audioPlayer;
  final AudioItem item;
  
  Audioplayer_1584485923_a734fbcb36_ResultListener(Audioplayer_1584485923_a734fbcb36 audioPlayer, AudioItem item)
  {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }
  
  @Override
  public final void onUpdate(String message, int code)
  {
    // Only message codes -3 and -1 are kept as the last error message. All other codes are
    // dropped.
    if ((code == -3) || (code == -1)) {
      audioPlayer.lastErrorMessage = message;
    }
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    // Hands the result to the player screen together with the item captured when this callback
    // was made.
    audioPlayer.handleLoadResult(item, result);
  }
}
