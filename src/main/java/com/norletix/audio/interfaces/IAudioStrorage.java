/*
 * Defines a file sink: a path is set, open() starts it, write() takes byte arrays or ByteBuffers,
 * and close() ends it.
 */
package com.norletix.audio.interfaces;

import java.nio.ByteBuffer;

/**
 * Writes audio to a file.
 */
public interface IAudioStrorage {
    boolean isWorking();

    void setFilePath(String file);

    String getFilePath();

    void setAudioErrorCallback(AudioErrorCallback callback);

    void open();

    void write(byte[] data);

    void write(ByteBuffer data);

    void close();

    void enable(boolean enable);
}
