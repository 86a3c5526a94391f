package com.norvivia.android.core;

import android.content.Context;

/**
 * The SDK's start, shared by every Init.Init call; its thread (AppBootstrapThread) runs once.
 */
public class AppBootstrap {
	public static AppBootstrap instance;

	public Context context;
	public boolean started;
	/** Set by the background start. */
	public volatile String deviceId;
}
