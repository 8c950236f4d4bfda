/*
 * Thread factory for bridge executors. Threads are created through ShadowThread, named from the
 * prefix and a per-factory counter, run at default priority, and are never daemons.
 */
package webview.util;

import android.os.Process;

import com.jalnelix.android.lib.instrument.thread.ShadowThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程工厂
 *
 */

public class JSBridgeThreadFactory implements ThreadFactory {

    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private String namePrefix;
    public JSBridgeThreadFactory(String prefix){
        namePrefix = prefix;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = ShadowThread.newThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set inside the wrapper because the one-argument setThreadPriority changes
                    // the thread that calls it, which is the new thread here.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                runnable.run();
            }
        }, "JSBRIDGE-THREAD-"+ namePrefix +"-" + threadCounter.getAndIncrement(),"\u200bcom.qualator.lib.wdjsbridge.util.JSBridgeThreadFactory");
        // Non-daemon threads keep a pending write alive.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        return thread;
    }
}
