package net.pelvolix.muusic.alan.walker;

/** A track of a playlist as the player screens handle it; its duration is filled in once read. */
final class AudioItem
{
  final String title;
  final String path;
  final String description;
  String duration = "";

  AudioItem(String title, String path, String description)
  {
    this.title = title;
    this.path = path;
    this.description = description;
  }
}
