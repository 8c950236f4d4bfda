// Stand-in for the maker's thread instrumentation library: a plain named thread.
package com.jalnelix.android.lib.instrument.thread;

public class ShadowThread {

    public static Thread newThread(Runnable runnable, String name, String owner) {
        return new Thread(runnable, name);
    }
}
