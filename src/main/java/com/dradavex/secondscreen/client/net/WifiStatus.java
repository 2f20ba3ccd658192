/*
 * Reports whether the device's active network is a connected Wi-Fi network, by asking the system
 * ConnectivityManager taken from a Context each time isWifiConnected is called.
 */
package com.dradavex.secondscreen.client.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiStatus {
	private final ConnectivityManager mConnectivityManager;
	
	private WifiStatus(ConnectivityManager connectivityManager) {
		mConnectivityManager = connectivityManager;
	}
	
	public static WifiStatus fromContext(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return new WifiStatus(cm);
	}
	
	public boolean isWifiConnected() {
		// No active network yields null, which counts as not connected.
		final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		
		if(info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else {
			return false;
		}
	}
}
