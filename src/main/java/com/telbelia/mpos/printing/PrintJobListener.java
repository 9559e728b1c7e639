package com.telbelia.mpos.printing;

import com.telbelia.mpos.printing.model.PrintJobState;

/**
 * Listens for changes that take place during printing.
 */
public interface PrintJobListener {
    /**
     * Called when the state of a printing job changes.
     *
     * @param jobId the id of the print job.
     * @param jobState the state of the print job after the change.
     */
    boolean onJobStateChanged(int jobId, PrintJobState jobState);
}
