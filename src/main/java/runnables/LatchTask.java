/*
 * Wraps a Runnable so that a CountDownLatch is counted down after it runs, which lets another
 * thread wait until it has finished.
 */
package runnables;

import java.util.concurrent.CountDownLatch;

/** Runs a task, then counts the latch down. */
public final class LatchTask implements Runnable {
    public final int kind;
    public final Runnable task;
    public final CountDownLatch latch;

    public LatchTask(int kind, Runnable task, CountDownLatch latch) {
        this.kind = kind;
        this.task = task;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            this.task.run();
        } finally {
            // This sits in finally so the latch is released even when the task throws; otherwise a
            // waiter would block.
            this.latch.countDown();
        }
    }
}
