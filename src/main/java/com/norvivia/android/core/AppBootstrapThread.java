package com.norvivia.android.core;

import android.content.Context;

import com.norvivia.android.utils.DeviceUuidHelper;

/**
 * The SDK's background start, which Init.Init runs once: it keeps the device id on the bootstrap.
 */
public class AppBootstrapThread extends Thread {
	private final AppBootstrap bootstrap;
	private final Context context;

	public AppBootstrapThread(AppBootstrap bootstrap, Context context) {
		super("AppBootstrap");
		this.bootstrap = bootstrap;
		this.context = context;
	}

	@Override
	public void run() {
		bootstrap.deviceId = DeviceUuidHelper.getDeviceUuid(context);
	}
}
