/*
 * Base for file tasks. A subclass records any exception with setFailure during the background
 * work. On completion a stored failure is posted as an error; otherwise a non-null result file is
 * posted as a success with its URI. When there is neither a failure nor a file, nothing is posted.
 */
package com.telbelia.mpos.task;

import android.os.AsyncTask;
import android.os.StrictMode;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ExportTaskError;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.util.FileUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Collections;

/**
 * Asynchronous task for manipulating files, such as import/export.
 */
public abstract class FileTask extends AsyncTask {

    protected final String tag;
    protected EventBus bus;
    private Exception failure;

    FileTask(String tag) {
        this.tag = tag;
        this.bus = EventBusHelper.getBus();
    }

    protected void deliverResult(File result) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build()); // reset the VM policy to an empty one
        if (failure != null) {
            bus.post(new ExportTaskError(this, Collections.singletonList(failure.getMessage())));
        } else if (result != null) {
            bus.post(new ExportTaskSuccess(this, FileUtils.getFileUri(result), Collections.<String>emptyList()));
        }
    }

    protected void setFailure(Exception failure) {
        this.failure = failure;
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((File) result);
    }
}
