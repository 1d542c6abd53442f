package com.hp.eos.android.view;

/**
 * Follows a long task: its size, its progress, its end.
 */
public interface ProgressMonitor {

    void init(long max);

    /**
     * Like init(max), with the progress starting at current.
     */
    void init(long max, long current);

    /** Adds {@code delta} to the progress; gives back the progress so far. */
    long perform(long delta);

    void done();

    void cancel();
}
