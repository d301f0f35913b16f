/*
 * Passes the results of an item load back to the player. Errors of type -3 or -1 are stored as the
 * player's last error message, and the final result goes to handleLoadResult along with the item
 * that was requested.
 */
package net.pelvolix.muusic.alan.walker;

final class AudioPlayerResultListener implements AudioItemLoader.LoadCallback
{
    final Audioplayer_1584485623_b548af93ed audioPlayer;
    final AudioItem item;
    AudioPlayerResultListener(Audioplayer_1584485623_b548af93ed audioplayer, AudioItem item) {
        super();
        this.audioPlayer = audioplayer;
        this.item = item;
    }
    @Override
    public final void onUpdate(String error, int errorType)
    {
        // Any other error type is ignored, so the last stored message stays as it was.
        if (errorType == -3
                || errorType == -1) {
            audioPlayer.lastErrorMessage = error;
        }
    }
    @Override
    public final void onResult(LoadResult result)
    {
        audioPlayer.handleLoadResult(item, result);
    }
}
