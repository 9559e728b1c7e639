package com.telbelia.mpos.eventbus;

import android.os.Parcel;

/**
 * End of an import task: ImportTaskFinished on success, ImportTaskError on failure. Either one
 * shows its own dialog.
 */
public abstract class ImportTaskResult extends TaskEvent implements DialogProvider {

    protected ImportTaskResult(Object source) {
        super(source);
    }

    protected ImportTaskResult(Parcel source) {
        super(source);
    }
}
