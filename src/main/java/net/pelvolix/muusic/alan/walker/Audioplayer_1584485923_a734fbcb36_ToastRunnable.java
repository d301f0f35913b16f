/*
 * Runs on the player screen when track info can't be read: it removes dialog 3, then shows a long
 * toast saying the track info could not be fetched.
 */
package net.pelvolix.muusic.alan.walker;

import android.widget.Toast;

final class Audioplayer_1584485923_a734fbcb36_ToastRunnable
  implements Runnable
{
  final Audioplayer_1584485923_a734fbcb36 audioPlayer;
  
  Audioplayer_1584485923_a734fbcb36_ToastRunnable(Audioplayer_1584485923_a734fbcb36 audioPlayer)
  {
    this.audioPlayer = audioPlayer;
  }
  
  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    // The message is shown after dialog 3 is removed.
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
