/*
 * Hands documents to a queue worker that runs on a thread started by the constructor, and numbers
 * each job. Queue access, pausing and cancelling are all delegated to the worker's methods.
 */
package com.telbelia.mpos.printing;

import com.telbelia.mpos.printing.model.PrintDocument;

public class PrintScheduler {

    private final PrintQueueWorker worker;
    private int jobCounter = 0;

    public PrintScheduler(PrinterDriver driver) {
        worker = new PrintQueueWorker(driver);
        Thread thread = new Thread(worker);
        thread.start();
    }

    public int getCurrentJobId() {
        return worker.takeCurrentJobId();
    }

    /**
     * Ids run 1, 2, 3 and so on. The document is only queued here, and once the worker is idle it
     * needs resume() to pick the job up.
     */
    public int print(PrintDocument document) {
        int jobId = ++jobCounter;
        worker.enqueue(document, jobId);
        return jobCounter;
    }

    public void pause() {
        worker.pause();
    }

    public void resume() {
        worker.resume();
    }

    public int peekJobId() {
        return worker.peekJobId();
    }

    public synchronized void cancelAll() {
        worker.cancelAll();
    }

}
