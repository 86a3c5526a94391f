package com.norvivia.android.utils;

/**
 * The app id and key the game gives Init.Init.
 */
public class SdkSettings {
	public static String appId;
	public static String appKey;
}
