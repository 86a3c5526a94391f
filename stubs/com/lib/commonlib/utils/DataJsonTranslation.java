/*
 * Stand-in replacement for the common library's JSON helper
 * (com.lib.commonlib.utils.DataJsonTranslation): objects to and from JSON through Gson.
 */
package com.lib.commonlib.utils;

import com.google.gson.Gson;

public class DataJsonTranslation {

    private static final Gson GSON = new Gson();

    public static <T> T jsonToObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }
}
