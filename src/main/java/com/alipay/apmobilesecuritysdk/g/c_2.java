/*
 * Drains the task list c of its owner b on the current thread at default priority, running each
 * queued Runnable in order. It always calls b.access$3600 on the owner afterwards, even if a task
 * throws.
 */
package com.alipay.apmobilesecuritysdk.g;

final class c_2 implements Runnable {
    final b a;

    c_2(b owner) {
        this.a = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            android.os.Process.setThreadPriority(0);
            while (true) {
                if (this.a.c.isEmpty()) {
                    break;
                }
                // Reads index 0 and then removes it, so tasks run first in, first out; a null
                // entry is removed and skipped.
                Runnable poll = (Runnable) this.a.c.get(0);
                this.a.c.remove(0);
                if (poll != null) {
                    poll.run();
                }
            }
        } catch (Exception e) {
        } finally {
            b.access$3600(this.a);
        }
    }
}
