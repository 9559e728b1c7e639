/*
 * Host contract for the summary screen, exposing the synchronization model's listeners and a way
 * to start a sync.
 */
package com.telbelia.mpos.cloud;

import com.telbelia.mpos.app.ModelObservable;

interface CloudSummaryView extends ModelObservable<CloudSynchronizationModel> {

    void startSynchronization();
}
