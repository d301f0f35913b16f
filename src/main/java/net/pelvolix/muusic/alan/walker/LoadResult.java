package net.pelvolix.muusic.alan.walker;

/** What AudioItemLoader came to: the local file to read the track from, or none when it failed. */
final class LoadResult
{
  final String filePath;

  LoadResult(String filePath)
  {
    this.filePath = filePath;
  }

  boolean isLoaded()
  {
    return filePath != null;
  }
}
