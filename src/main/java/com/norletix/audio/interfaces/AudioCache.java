package com.norletix.audio.interfaces;

/**
 * A per-stream cache: add frames, get them back in playout order.
 */
public interface AudioCache<T, R, P> {
    void add(T data);

    R get();

    void setParam(P param);
}
