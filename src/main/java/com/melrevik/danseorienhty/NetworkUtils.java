package com.melrevik.danseorienhty;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform whether a network is connected, through the context the screens set at start.
 */
final class NetworkUtils {
	// False while no screen has set InterstitialHelperBase.appContext
	static boolean isAvailable() {
		Context context = InterstitialHelperBase.appContext;
		if (context == null) {
			return false;
		}
		// getSystemService may give null; then no network is reported.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// A network that is present but not connected counts as unavailable.
		return info != null && info.isConnected();
	}
}
