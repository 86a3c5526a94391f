package com.norletix.audio.interfaces;

/**
 * Receive buffer of the real-time engine: frames of each speaking user (context) go in through
 * addData, getData reads what is due for playout, obtain gives an empty frame to fill.
 */
public interface IAudioBuffer<T, R, O, P> {
    void init();

    void release();

    void cache(T data);

    void addBuffer(String context);

    void removeBuffer(String context);

    void addData(T data);

    R getData();

    void setParam(P param);

    O obtain();
}
