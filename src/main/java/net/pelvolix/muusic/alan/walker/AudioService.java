package net.pelvolix.muusic.alan.walker;

/**
 * Stand-in for the playback side, which is not part of this code: the playlist managers tell it of
 * each playlist they load and of each playlist they expand (with its new tracks). It keeps the
 * last of each and plays nothing.
 */
final class AudioService
{
  static volatile Playlist loadedPlaylist;
  static volatile Playlist expandedPlaylist;

  private AudioService()
  {
  }

  static void onPlaylistLoaded(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist)
  {
    expandedPlaylist = playlist;
  }
}
