/*
 * Stand-in replacement for the common library's HTTP result listener
 * (com.lib.commonlib.http.HttpRequestCallback).
 */
package com.lib.commonlib.http;

public interface HttpRequestCallback<T> {

    void onResult(T result);

    void onError(Exception e);
}
