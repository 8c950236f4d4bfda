/*
 * Fans lifecycle events out to registered WebLifeCycle listeners in the order they were added. The
 * list is created lazily on the first add, so every method treats a null or empty list as nothing
 * to do.
 */
package com.qualator.lib.webview.internal.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifeCycleDispatcher {

    private List<WebLifeCycle> lifeCycles;

    /**
     * Duplicates are kept, so a listener added twice is notified twice. Each remove call drops
     * only one occurrence.
     */
    public void addLifeCycle(WebLifeCycle webLifeCycle) {
        if (lifeCycles == null) {
            lifeCycles = new ArrayList<WebLifeCycle>();
        }
        lifeCycles.add(webLifeCycle);
    }

    public boolean removeLifeCycle(WebLifeCycle webLifeCycle) {
        if (lifeCycles == null || lifeCycles.isEmpty()) return false;
        if (webLifeCycle == null) return false;
        return lifeCycles.remove(webLifeCycle);
    }

    /**
     * Listeners must not add or remove listeners during a dispatch, because the ArrayList iterator
     * is fail-fast.
     */
    public void dispatchResume() {
        if (lifeCycles == null || lifeCycles.isEmpty()) return;
        for (WebLifeCycle lifeCycle : lifeCycles) {
            lifeCycle.onResume();
        }
    }

    public void dispatchPause() {
        if (lifeCycles == null || lifeCycles.isEmpty()) return;
        for (WebLifeCycle lifeCycle : lifeCycles) {
            lifeCycle.onPause();
        }
    }

    public void dispatchDestroy(){
        if (lifeCycles == null || lifeCycles.isEmpty()) return;
        for (WebLifeCycle lifeCycle : lifeCycles) {
            lifeCycle.onDestroy();
        }
    }
}
