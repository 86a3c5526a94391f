package org.cocos2dx.lua;

public class AppConfig {
    /** The activity's external cache folder; GameActivity sets it before the IM client starts. */
    public static String EXTERNAL_CACHE_DIR;
}
