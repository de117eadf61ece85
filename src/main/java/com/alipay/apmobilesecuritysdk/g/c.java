/*
 * Drains the task list c of its owner b on the current thread at default priority, running each
 * queued Runnable in order. It always calls b.workerFinished on the owner afterwards, even if a
 * task throws.
 */
package com.alipay.apmobilesecuritysdk.g;

final class c implements Runnable {
    final b a;

    c(b owner) {
        this.a = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
            while (true) {
                if (this.a.c.isEmpty()) {
                    break;
                }
                // Reads index 0 and then removes it, so tasks run first in, first out; a null
                // entry is removed and skipped.
                Runnable poll = this.a.c.get(0);
                this.a.c.remove(0);
                if (poll != null) {
                    poll.run();
                }
            }
        } catch (Exception e) {
        } finally {
            b.workerFinished(this.a);
        }
    }
}
