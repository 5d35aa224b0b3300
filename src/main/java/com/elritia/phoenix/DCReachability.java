/*
 * Answers whether the device has a connected network by asking the ConnectivityManager of DCCore's
 * application on every call.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DCReachability {

	/**
	 * True when Android reports a connected active network.
	 */
	public boolean isReachable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)DCCore.getInstance().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which counts as unreachable.
		return networkInfo != null && networkInfo.isConnected();
	}
}
