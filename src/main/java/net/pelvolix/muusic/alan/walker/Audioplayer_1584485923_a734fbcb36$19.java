package net.pelvolix.muusic.alan.walker;

import android.widget.Toast;

final class Audioplayer_1584485923_a734fbcb36$19
  implements Runnable
{
  final Audioplayer_1584485923_a734fbcb36 this$0;
  
  Audioplayer_1584485923_a734fbcb36$19(Audioplayer_1584485923_a734fbcb36 param)
  {
    this$0 = param;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1584485923_a734fbcb36 localAudioplayer_1584485923_a734fbcb36 = this$0;
    int i = R.string.unable_to_get_track_info;
    // A duration of 1 is Toast.LENGTH_LONG. The message is shown after dialog 3 is removed.
    Toast.makeText(localAudioplayer_1584485923_a734fbcb36, i, 1).show();
  }
}
