/*
 * Subclasses supply onStart, execute and onStop, and the fields are shared between the calling
 * thread and the play thread. pause() only sets pauseFlag, so a pause takes effect when the decode
 * loop next calls pauseAction(). resume() and stop() wake that wait through pauseLock.
 * playListener, set by setListener, receives this class's finish, pause and resume statuses, while
 * playStatusListener is only stored here.
 */
package com.norletix.audio.music;

/**
 * A music player run as a task: start() runs onStart(), execute() and onStop() on its own thread
 * while playFlag holds; the decode loop calls pauseAction() to wait while paused. stop() clears
 * playFlag, wakes and interrupts the thread and waits for it.
 */
public abstract class MusicPlayerTask implements MusicPlayer {
    protected volatile String filePath;
    protected volatile boolean playFlag;
    protected volatile boolean pauseFlag;
    protected volatile long duration;
    protected volatile long playedDuration;
    protected volatile long remainDuration;
    protected volatile long seekPostion;
    /**
     * seekTo() sets this to -1 on each call; unlike seekPostion it is not volatile.
     */
    protected long seekPostionCache;
    protected PlayStatusListener playListener;
    protected PlayStatusListener playStatusListener;
    protected PlayProgressCallback playProgressCallback;
    protected MusicDataCallback musicDataCallback;
    private final Object pauseLock = new Object();
    private Thread thread;

    protected abstract void onStart();

    protected abstract void execute();

    protected abstract void onStop();

    /**
     * Blocks the calling (decode) thread while paused; an interrupt ends the wait and stays set.
     */
    protected void pauseAction() {
        synchronized (pauseLock) {
            // Both flags are rechecked after every wakeup, so a spurious wakeup keeps waiting,
            // while stop() (which clears playFlag) or resume() ends the loop.
            while (pauseFlag && playFlag) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // Setting the interrupt again lets execute() see it and leave its loop.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    @Override
    public synchronized void start() {
        // A second start() during playback is ignored; the play thread clears playFlag when it
        // finishes, so start() works again after a natural end.
        if (playFlag) {
            return;
        }
        playFlag = true;
        pauseFlag = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                onStart();
                execute();
                onStop();
                // Cleared only after onStop(), so isPlay() stays true until the thread's cleanup
                // is done.
                playFlag = false;
            }
        });
        thread.setName("Music task");
        thread.start();
    }

    @Override
    public synchronized void stop() {
        // playFlag is cleared before the notify, so a thread woken inside pauseAction() fails the
        // loop test and returns instead of waiting again.
        playFlag = false;
        synchronized (pauseLock) {
            pauseFlag = false;
            pauseLock.notifyAll();
        }
        if (thread != null) {
            thread.interrupt();
            // Joining is skipped when stop() is called on the music thread itself, because a
            // thread joining itself never returns.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            thread = null;
            // Finish is reported only when a thread exists; stop() before any start() reports
            // nothing, and after a natural end the thread is still set, so finish is reported then
            // too.
            if (playListener != null) {
                playListener.onStatus(1, filePath + " : music play finish");
            }
        }
    }

    @Override
    public void pause() {
        // No notify is needed here, because the decode loop notices the flag on its next
        // pauseAction() call.
        pauseFlag = true;
        if (playListener != null) {
            playListener.onStatus(4, "pause play music");
        }
    }

    @Override
    public void resume() {
        synchronized (pauseLock) {
            pauseFlag = false;
            pauseLock.notifyAll();
        }
        if (playListener != null) {
            playListener.onStatus(5, "resume play music");
        }
    }

    /**
     * @param postion microseconds, clamped to 0..duration
     */
    @Override
    public void seekTo(long postion) {
        // With duration 5,000,000, seekTo(7,000,000) gives 5,000,000 and seekTo(-1) gives 0; while
        // duration is still 0, every seek becomes 0.
        seekPostion = Math.max(0, Math.min(postion, duration));
        seekPostionCache = -1;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getPlayedDuration() {
        return playedDuration;
    }

    @Override
    public long getRemainDuration() {
        return remainDuration;
    }

    @Override
    public void setDataSource(String url) {
        this.filePath = url;
    }

    @Override
    public void setStatusListener(PlayStatusListener listener) {
        this.playStatusListener = listener;
    }

    public void setListener(PlayStatusListener listener) {
        this.playListener = listener;
    }

    @Override
    public void setPlayProgressCallback(PlayProgressCallback callback) {
        this.playProgressCallback = callback;
    }

    public void setMusicDataCallback(MusicDataCallback musicDataCallback) {
        this.musicDataCallback = musicDataCallback;
    }
}
