/*
 * Receives an error as a numeric code with a readable message.
 */
package com.norletix.audio.interfaces;

public interface AudioErrorCallback {
    void onError(int code, String msg);
}
