// Stand-in for the maker's executor library (VExecutorManager): a cached pool for I/O, a pool
// sized to the CPUs for computation, and the main looper.
package com.jalnelix.android.lib.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum VExecutorManager {
    INSTANCE;

    private final ExecutorService io = Executors.newCachedThreadPool(VExecutorManager::daemon);
    private final ExecutorService computation = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), VExecutorManager::daemon);

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "vexecutor");
        thread.setDaemon(true);
        return thread;
    }

    public Executor io() {
        return io;
    }

    public Executor computation() {
        return computation;
    }

    public Executor main() {
        return command -> new Handler(Looper.getMainLooper()).post(command);
    }
}
