// Stand-in for the maker's thread instrumentation library: a plain ThreadPoolExecutor.
package com.jalnelix.android.lib.instrument.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShadowThreadPoolExecutor {

    public static ThreadPoolExecutor newOptimizedThreadPoolExecutor(int core, int max, long keepAlive, TimeUnit unit,
            BlockingQueue<Runnable> queue, ThreadFactory factory, RejectedExecutionHandler handler, String owner) {
        return new ThreadPoolExecutor(core, max, keepAlive, unit, queue, factory, handler);
    }
}
