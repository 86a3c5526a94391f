/*
 * Stores the app id and key in SdkSettings and runs one-time bootstrap. The shared AppBootstrap is
 * created on the first call, its context is replaced on every call, and AppBootstrapThread starts
 * only while started is false.
 */
package com.norvivia.android.utils;

import android.content.Context;

import com.norvivia.android.core.AppBootstrap;
import com.norvivia.android.core.AppBootstrapThread;

public class Init {
	public static void Init(Context context, String appId, String appKey) {
		if (AppBootstrap.instance == null) {
			AppBootstrap.instance = new AppBootstrap();
		}
		AppBootstrap bootstrap = AppBootstrap.instance;
		bootstrap.context = context;
		SdkSettings.appId = appId;
		SdkSettings.appKey = appKey;
		// start the background initialization only once
		if (!bootstrap.started) {
			new AppBootstrapThread(bootstrap, context).start();
			bootstrap.started = true;
		}
	}
}
