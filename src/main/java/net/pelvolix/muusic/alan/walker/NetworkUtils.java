/*
 * Answers whether a network is connected by asking the platform's connectivity service through the
 * application context, so callers need no Context.
 */
package net.pelvolix.muusic.alan.walker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
  private NetworkUtils()
  {
  }

  /** True when the connectivity service reports a connected network. */
  static boolean isAvailable()
  {
    ConnectivityManager connectivity = (ConnectivityManager) AudioPlayerApplication.getContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // This is null when there is no active network, and that counts as unavailable.
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    return network != null && network.isConnected();
  }
}
