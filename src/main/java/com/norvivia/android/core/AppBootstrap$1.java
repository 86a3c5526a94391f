package com.norvivia.android.core;

import android.content.Context;

import com.norvivia.android.utils.DeviceUuidHelper;

/**
 * The SDK's background start, which Init.Init names by this binary name: it keeps the device id
 * on the bootstrap. A top-level class, so that its name is one the source can use.
 */
public class AppBootstrap$1 extends Thread {
	private final AppBootstrap bootstrap;
	private final Context context;

	public AppBootstrap$1(AppBootstrap bootstrap, Context context) {
		super("AppBootstrap");
		this.bootstrap = bootstrap;
		this.context = context;
	}

	@Override
	public void run() {
		bootstrap.deviceId = DeviceUuidHelper.getDeviceUuid(context);
	}
}
