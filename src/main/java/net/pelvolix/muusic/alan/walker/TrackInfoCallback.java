package net.pelvolix.muusic.alan.walker;

/** Hears of the tags read from a track. */
interface TrackInfoCallback
{
  void onTrackInfo(TrackInfo info);
}
