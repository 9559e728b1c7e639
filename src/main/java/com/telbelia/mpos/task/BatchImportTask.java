/*
 * Deletes a batch of items through an entity provider on a background thread, and reports progress
 * and the outcome on the event bus. runImport works out one progress step per item. Each ItemBatch
 * then deletes its items, publishing the running percentage after every delete and returning its
 * count and progress so the next batch can continue from there. Progress goes out in a single
 * reused DeleteProgressEvent, and the final Boolean is posted as a DeleteResultEvent when the work
 * ends.
 */
package com.telbelia.mpos.task;

import android.os.AsyncTask;

import com.telbelia.mpos.database.EntityProvider;
import com.telbelia.mpos.eventbus.DeleteProgressEvent;
import com.telbelia.mpos.eventbus.DeleteResultEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;

import java.util.ArrayList;
import java.util.List;

public class BatchImportTask extends AsyncTask {

    /**
     * Reused for every progress post; onPreExecute posts it first with its initial value of 0.
     */
    private final DeleteProgressEvent progressEvent;

    /**
     * Left null when the constructor gets a null or empty batch, which runImport treats as nothing
     * to do.
     */
    private List<ItemBatch> batches;

    public BatchImportTask(ItemBatch itemBatch) {
        if (itemBatch != null && itemBatch.itemList != null && itemBatch.itemList.size() > 0) {
            batches = new ArrayList<>(1);
            batches.add(itemBatch);
        }
        progressEvent = new DeleteProgressEvent(0);
    }

    protected Boolean runImport(Void... arg) {
        Boolean result = true;
        // check if there are any items to delete
        if (batches == null || batches.size() == 0) {
            publishProgress(new Double[]{100d});
            return true;  // Report success!
        }

        // Find the number of items in all batches...
        int itemTotal = 0;
        for (ItemBatch itemBatch : batches) {
            if (itemBatch.itemList != null) {
                itemTotal += itemBatch.itemList.size();
            }
        }
        if (itemTotal == 0) {
            publishProgress(new Double[]{100d});
            return true;
        }

        int totalDeleted = 0;
        double progressValue = 0;
        // Each item is worth an equal share of 100 percent; with 4 items every delete adds 25, so
        // the last one reports 100.
        double progressStepValue = (100d / itemTotal);
        for (ItemBatch batch : batches) {
            // Progress is passed from batch to batch, so a second batch starts where the first
            // stopped rather than back at 0.
            ItemBatch.ProcessResult processResult = batch.process(this, progressValue, progressStepValue);
            progressValue = processResult.progressValue;
            totalDeleted += processResult.count;
        }
        // Success needs the summed delete counts to equal the item count exactly.
        if (itemTotal != totalDeleted) {
            result = false;
        }

        return result;
    }

    protected void deliverResult(Boolean result) {
        EventBusHelper.post(new DeleteResultEvent(this, result));
    }

    protected void updateProgress(Double... values) {
        // intValue truncates, so 33.33 percent is reported as 33.
        progressEvent.progress = values[0].intValue();
        EventBusHelper.post(progressEvent);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runImport();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        EventBusHelper.post(progressEvent);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Double[]) values);
    }


    public static class ItemBatch<T> {

        private EntityProvider<T> provider;
        private List<T> itemList;

        private final ItemCallback<T> callback;

        public ItemBatch(List<T> itemList, EntityProvider<T> provider, ItemCallback<T> callback) {
            if (provider == null) {
                throw new IllegalArgumentException("Provider (param provide) cannot be null");
            }
            this.itemList = itemList;
            this.provider = provider;
            this.callback = callback;
        }

        public ProcessResult process(BatchImportTask caller, double progressValue, double progressStepValue) {
            ProcessResult processResult = new ProcessResult();
            processResult.progressValue = progressValue;
            // For each item the optional callback sees it before the delete, the provider's delete
            // count is added, and the new percentage is published.
            for (T item : itemList) {
                if (callback != null) {
                    callback.onItem(item);
                }
                processResult.count += provider.delete(item);
                processResult.progressValue += progressStepValue;
                caller.publishProgress(new Double[]{processResult.progressValue});
            }
            return processResult;
        }

        /**
         * Carries the summed delete count and the progress value reached back to runImport.
         */
        private static class ProcessResult {
            public int count;
            public double progressValue;
        }
    }

    public interface ItemCallback<T> {
        void onItem(T item);
    }
}
