/*
 * When run, this closes the player's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package net.pelvolix.muusic.alan.walker;

import android.widget.Toast;

final class AudioPlayerToastRunnable implements Runnable
{
    final Audioplayer_1584485623_b548af93ed audioPlayer;
    AudioPlayerToastRunnable(Audioplayer_1584485623_b548af93ed audioplayer) {
        super();
        this.audioPlayer = audioplayer;
    }
    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
