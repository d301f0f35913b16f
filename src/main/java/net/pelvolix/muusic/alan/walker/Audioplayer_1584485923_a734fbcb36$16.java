package net.pelvolix.muusic.alan.walker;

final class Audioplayer_1584485923_a734fbcb36$16
  implements AudioItemLoader.LoadCallback
{
  final Audioplayer_1584485923_a734fbcb36 this$0;
  final AudioItem val$item;
  
  Audioplayer_1584485923_a734fbcb36$16(Audioplayer_1584485923_a734fbcb36 param, AudioItem paramAudioItem)
  {
    this$0 = param;
    val$item = paramAudioItem;
  }
  
  @Override
  public final void onUpdate(String paramMessage, int paramInt)
  {
    // Only message codes -3 and -1 are kept as the last error message. All other codes are
    // dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastErrorMessage = paramMessage;
    }
  }
  
  @Override
  public final void onResult(LoadResult paramLoadResult)
  {
    // Hands the result to the outer activity together with the item captured when this callback
    // was made.
    this$0.handleLoadResult(val$item, paramLoadResult);
  }
}
