/*
 * Small working replacement for the Alipay security SDK's task runner (not served in this API):
 * a(Runnable) queues a task in the FIFO list c and starts a c worker thread when none runs;
 * the worker drains c and calls workerFinished when it finishes, which clears the running flag
 * (and starts a new worker if a task came in after the drain ended).
 */
package com.alipay.apmobilesecuritysdk.g;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class b {
    final List<Runnable> c = Collections.synchronizedList(new LinkedList<Runnable>());
    private boolean running;

    public synchronized void a(Runnable task) {
        c.add(task);
        if (!running) {
            start();
        }
    }

    static void workerFinished(b owner) {
        synchronized (owner) {
            owner.running = false;
            if (!owner.c.isEmpty()) {
                owner.start();
            }
        }
    }

    private void start() {
        running = true;
        new Thread(new c(this)).start();
    }
}
