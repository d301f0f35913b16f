package net.pelvolix.muusic.alan.walker;

import android.content.Context;

final class DisplayUtils
{
  private DisplayUtils()
  {
  }

  /** The app's setting: whether the track grid picks its column count from the display height. */
  static boolean isSquareColumns(Context context)
  {
    return context.getResources().getBoolean(R.bool.square_columns);
  }

  static int getDisplayHeight(Context context)
  {
    return context.getResources().getDisplayMetrics().heightPixels;
  }
}
