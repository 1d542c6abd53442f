/*
 * Runs background tasks on one shared cached pool, which makes threads as needed and reuses idle
 * ones.
 */
package com.hp.eos.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work off the main thread.
 */
public class ThreadPool {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    public static void executeBack(Runnable task) {
        BACKGROUND.execute(task);
    }
}
