/*
 * Static check of the device's network, read from ConnectivityManager on each call with nothing
 * cached.
 */
package tv.renvalio.android.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Questions about the device's current state.
 */
public class InfoQuery {

  private InfoQuery() {
  }

  /**
   * True when the active network is a mobile (2G/3G) one, where playing and downloading cost the
   * user money. False on Wi-Fi or other networks, and when there is no network at all.
   */
  public static boolean checkIs3Gand2G(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no ConnectivityManager, the answer is false, the same as for no network.
    if (cm == null) {
      return false;
    }
    NetworkInfo info = cm.getActiveNetworkInfo();
    // A mobile network that is still connecting gives false: isConnected must hold as well as the
    // type.
    return info != null && info.isConnected()
        && info.getType() == ConnectivityManager.TYPE_MOBILE;
  }

}
