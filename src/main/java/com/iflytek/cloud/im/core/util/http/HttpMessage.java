/*
 * Holds one message read from a long-lived connection: either a heartbeat, marked by the flag, or
 * a status line, headers and body that are given once through the constructor.
 */
package com.iflytek.cloud.im.core.util.http;

import java.util.Map;

/**
 * 长连接上读到的一条消息：心跳包，或状态行、头和消息体
 */
public class HttpMessage {

    /**
     * A heartbeat built with the no-argument constructor has a null status line, headers and body.
     */
    private boolean heartbeat;
    private String statusLine;
    private Map<String, String> headers;
    private byte[] body;

    public HttpMessage() {
    }

    /**
     * The map and array references are stored as given, so later changes to them show through the
     * getters.
     */
    public HttpMessage(String statusLine, Map<String, String> headers, byte[] body) {
        this.statusLine = statusLine;
        this.headers = headers;
        this.body = body;
    }

    public boolean isHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        this.heartbeat = heartbeat;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }
}
