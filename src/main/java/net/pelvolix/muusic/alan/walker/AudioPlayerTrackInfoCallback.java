/*
 * Receives fetched track info for one item and shows it in dialog 2. It first closes dialog 3 and
 * ends the pending request. It then fills the player's info fields from the item and the info,
 * refreshes and resets the dialog, and shows it.
 */
package net.pelvolix.muusic.alan.walker;

final class AudioPlayerTrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1584485623_b548af93ed audioPlayer;
    final AudioItem item;
    AudioPlayerTrackInfoCallback(Audioplayer_1584485623_b548af93ed audioplayer, AudioItem item) {
        super();
        this.audioPlayer = audioplayer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioPlayer.removeDialog(3);
        audioPlayer.finishTrackInfoRequest();
        audioPlayer.infoTitle = item.title;
        // A null info gives empty strings for artist, album and genre, not nulls. The title and
        // path still come from the item, and the comment is always cleared.
        if (info != null) {
            audioPlayer.infoArtist = info.artist;
            audioPlayer.infoAlbum = info.album;
            audioPlayer.infoGenre = info.genre;
        } else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }
        audioPlayer.infoComment = "";
        audioPlayer.infoPath = item.path;
        audioPlayer.updateTrackInfoDialog();
        audioPlayer.trackInfoShown = true;
        audioPlayer.resetTrackInfoDialog();
        audioPlayer.showDialog(2);
    }
}
