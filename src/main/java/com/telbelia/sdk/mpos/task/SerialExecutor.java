/*
 * Queues tasks and hands them one at a time to the AsyncTask pool, so they run in submission order
 * without overlapping.
 */
package com.telbelia.sdk.mpos.task;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * This executor runs the submitted tasks one after another on the AsyncTask thread pool.
 */
public class SerialExecutor implements Executor {

    private final ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();

    private Runnable activeTask;

    private synchronized void runNext() {
        activeTask = pendingTasks.poll();
        if(activeTask != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(activeTask);
        }
    }

    @Override
    public synchronized void execute(final Runnable task) {
        // runNext sits in a finally block, so the next task starts even if this one throws.
        pendingTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    runNext();
                }
            }
        });
        // A task that is still running will start the queued one itself.
        if(activeTask == null) {
            runNext();
        }
    }

}
