/*
 * Controls one music playback: a source is set, then start, pause, resume, seekTo and stop drive
 * it, while listeners report status and progress.
 */
package com.norletix.audio.music;

/**
 * Plays a music file; durations and positions are in microseconds.
 */
public interface MusicPlayer {
    void setDataSource(String url);

    void start();

    void pause();

    void resume();

    void seekTo(long postion);

    void stop();

    void reset();

    boolean isPlay();

    boolean isPause();

    long getDuration();

    long getPlayedDuration();

    long getRemainDuration();

    void setStatusListener(PlayStatusListener listener);

    void setPlayProgressCallback(PlayProgressCallback callback);
}
