/*
 * Shows the track info dialog (dialog 2) with only the item's title and path, and clears every
 * other info field.
 */
package net.pelvolix.muusic.alan.walker;

final class AudioPlayerTrackInfoRunnable implements Runnable
{
    final Audioplayer_1584485623_b548af93ed audioPlayer;
    final AudioItem item;
    AudioPlayerTrackInfoRunnable(Audioplayer_1584485623_b548af93ed audioplayer, AudioItem item) {
        super();
        this.audioPlayer = audioplayer;
        this.item = item;
    }
    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.finishTrackInfoRequest();
        // Unlike the info callback, this resets the dialog before the fields are filled and
        // refreshed, not after.
        audioPlayer.resetTrackInfoDialog();
        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoPath = item.path;
        audioPlayer.updateTrackInfoDialog();
        audioPlayer.trackInfoShown = true;
        audioPlayer.showDialog(2);
    }
}
