/*
 * Holds the settings of one recognition: the constructor takes app id, API key, client id, task id
 * and audio format, and the class has only getters, so nothing here changes them afterwards.
 */
package com.lanvoro.voice.lib.common.baidu;

/**
 * Parameters of one streaming recognition, sent in its first (parameter) frame.
 */
public class Config {

    private int appid;

    private String apikey;

    private String cuid;

    private int taskId;

    // audio format, e.g. "pcm"
    private String format;

    /**
     * Arguments are stored as given, with no checks, so a null key or format stays null.
     */
    public Config(int appid, String apikey, String cuid, int taskId, String format) {
        this.appid = appid;
        this.apikey = apikey;
        this.cuid = cuid;
        this.taskId = taskId;
        this.format = format;
    }

    public int getAppid() {
        return appid;
    }

    public String getApikey() {
        return apikey;
    }

    public String getCuid() {
        return cuid;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getFormat() {
        return format;
    }
}
