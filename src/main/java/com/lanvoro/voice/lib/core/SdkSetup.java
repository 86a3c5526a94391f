package com.lanvoro.voice.lib.core;

import android.content.Context;

import com.lib.commonlib.CommonLib;

/**
 * Prepares the common library for the app that runs the voice SDK.
 */
public class SdkSetup {

    public static void init(Context context, String appId) {
        CommonLib.getInstance().init(context);
        LoginSession.getInstance().setAppId(appId);
    }
}
