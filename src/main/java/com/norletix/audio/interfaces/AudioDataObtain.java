package com.norletix.audio.interfaces;

/**
 * A source a player pulls its next block from; null when none is ready.
 */
public interface AudioDataObtain<T> {
    T getData();
}
