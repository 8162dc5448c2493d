/*
 * Runs tasks on a shared pool of five threads, and further tasks wait in the pool's unbounded
 * queue.
 */
package com.elnolin.forwatch.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(5);

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }
}
