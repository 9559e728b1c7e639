package com.telbelia.mpos.printing;

import android.os.SystemClock;

import com.telbelia.mpos.printing.model.Alignment;
import com.telbelia.mpos.printing.model.PrintDocument;
import com.telbelia.mpos.printing.model.PrintElement;
import com.telbelia.mpos.printing.model.PrintImage;
import com.telbelia.mpos.printing.model.StyledText;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

/**
 * Runs forever on its own thread and prints queued jobs one at a time through the driver. The
 * queue is used only inside synchronized methods. stopped is volatile so that cancelAll is seen
 * between elements.
 */
public class PrintQueueWorker implements Runnable {

    private static final String TAG = PrintQueueWorker.class.getSimpleName();

    private volatile boolean stopped;
    /**
     * While set, queued jobs stay queued and the worker starts none of them.
     */
    private volatile boolean paused;
    private final Semaphore jobSignal = new Semaphore(0);
    private final PrinterDriver driver;

    private Queue<PrintJob> jobQueue = new LinkedList<>();
    /**
     * -1 means no job has reached its last element since the last take or cancel.
     */
    private int currentJobId = -1;

    public PrintQueueWorker(PrinterDriver driver) {
        this.driver = driver;
    }

    // Driver alignment codes: 0 left, 1 center, 2 right
    private int toAlignmentCode(Alignment alignment) {
        switch (alignment) {
            case LEFT:
                return 0;
            case CENTER:
                return 1;
            case RIGHT:
                return 2;
            default:
                throw new IllegalArgumentException(String.format("Unsupported alignment style %s", alignment));
        }
    }

    private void printTextItem(PrintImage printImage, boolean isLast) {
        int alignment = toAlignmentCode(printImage.getAlignment());
        driver.printBitmap(printImage.getBitmap(), alignment, 0, 50, isLast);
    }

    private void printStyledItem(StyledText styledText, boolean isLast) {
        // Driver font style flags: 16 emphasized, 32 inverted, 4 underlined, 8 double underlined
        int fontStyle = 0;
        switch (styledText.getFontStyle()) {
            case NORMAL:
                fontStyle = 0;
                break;
            case EMPHASIZED:
                fontStyle = 16;
                break;
            case INVERTED:
                fontStyle = 32;
                break;
            case INVERTED_EMPHASIZED:
                // 48 = 16 | 32, which is emphasized plus inverted.
                fontStyle = 48;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported font style %s", styledText.getFontStyle()));
        }
        int alignment = toAlignmentCode(styledText.getAlignment());
        // Underline bits are OR'd onto the font style, e.g. INVERTED with SINGLE gives 32 | 4 =
        // 36.
        switch (styledText.getUnderlineStyle()) {
            case NONE:
                //no underline flag needed in this case
                break;
            case SINGLE:
                fontStyle |= 4;
                break;
            case DOUBLE:
                fontStyle |= 8;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unsupported text alignment style %s", styledText.getUnderlineStyle()));
        }

        driver.printStyledText(styledText.getText(), alignment, fontStyle, 0, isLast);
    }

    private synchronized void setCurrentJob(PrintJob job) {
        currentJobId = job.jobId;
    }

    private void processJob(PrintJob job) {
        PrintElement[] items = job.document.getElements();

        for (int i = 0; i < items.length; ++i) {
            // Checked before each element, so cancelAll stops a job partway through the document
            // but never interrupts an element already handed to the driver.
            if (stopped) {
                return;
            }

            // The job id is recorded before the last element is sent, so takeCurrentJobId can
            // report it once the final element is handed over.
            boolean isLast = i + 1 == items.length;
            if (isLast) {
                setCurrentJob(job);
            }

            PrintElement item = items[i];
            // Elements that are neither StyledText nor PrintImage are skipped without error.
            if (item instanceof StyledText) {
                printStyledItem((StyledText) item, isLast);
            }

            if (item instanceof PrintImage) {
                printTextItem((PrintImage) item, isLast);
            }
        }
    }

    public synchronized PrintJob nextJob() {
        return jobQueue.poll();
    }

    /**
     * Only adds the job. A thread waiting on jobSignal is not woken until resume releases a
     * permit.
     */
    public synchronized void enqueue(PrintDocument document, int jobId) {
        jobQueue.add(new PrintJob(document, jobId));
    }

    /**
     * Does nothing on an empty queue. stopped is cleared only here, so jobs queued after cancelAll
     * return at once from processJob until resume runs.
     */
    public synchronized void resume() {
        paused = false;
        if (jobQueue.isEmpty()) {
            return;
        }

        stopped = false;
        jobSignal.release();
    }

    // Returns the id of the job whose last element was sent to the driver and resets it to -1
    public synchronized int takeCurrentJobId() {
        int retval = currentJobId;
        currentJobId = -1;
        return retval;
    }

    // Takes the next queued job and returns its id, or the current job id if the queue is empty
    public int peekJobId() {
        PrintJob job = nextJob();
        if (job == null) {
            return takeCurrentJobId();
        }

        return job.jobId;
    }

    /**
     * Keeps the queue; the job being printed runs to its end, the next one waits for resume.
     */
    public void pause() {
        paused = true;
    }

    public synchronized void cancelAll() {
        // Tell the worker to stop before printing the next element.
        stopped = true;
        // Discard all jobs that are waiting
        jobQueue.clear();
        currentJobId = -1;
    }

    @Override
    public void run() {
        // Never exits. An interrupt is logged and the loop goes back to polling and waiting.
        while (true) {

            final PrintJob job = paused ? null : nextJob();
            if (job != null) {
                processJob(job);
                // Add some idle time between jobs
                SystemClock.sleep(1500);
            } else {
                try {
                    // Wait until new jobs are signalled
                    jobSignal.acquire();
                } catch (InterruptedException e) {
                    Log2.error(TAG, "Printing thread interrupted that should run forever");
                }
            }
        }
    }

    class PrintJob {
        PrintDocument document;
        int jobId;

        public PrintJob(PrintDocument document, int jobId) {
            this.document = document;
            this.jobId = jobId;
        }
    }

}
