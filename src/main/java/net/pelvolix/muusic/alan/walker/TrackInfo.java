package net.pelvolix.muusic.alan.walker;

import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import java.io.IOException;

/** The tags of a track file. */
final class TrackInfo
{
  String artist;
  String album;
  String genre;
  String year;

  /**
   * Reads the tags of the file with the platform's MediaMetadataRetriever, and its duration into
   * the item. Null when the file can't be read or has none of the four tags.
   */
  static TrackInfo read(String path, AudioItem item)
  {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      if (millis != null) {
        item.duration = DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000);
      }
      TrackInfo info = new TrackInfo();
      info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
      info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
      return (info.artist + info.album + info.genre + info.year).isEmpty() ? null : info;
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // nothing left to free
      }
    }
  }

  private static String tag(MediaMetadataRetriever retriever, int key)
  {
    String value = retriever.extractMetadata(key);
    return value == null ? "" : value;
  }
}
