/*
 * Removes a transaction's signature image from a given directory as items pass through a batch
 * task. Transactions without a signature and files that are already gone are skipped. A delete
 * that fails is only logged as a warning, so the batch keeps going.
 */
package com.telbelia.mpos.transactions.history;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.task.BatchImportTask;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;

class SignatureFileDeleter implements BatchImportTask.ItemCallback<Transaction> {

    private static final String TAG = Log2.shortTagOf(SignatureFileDeleter.class);

    private final File signatureDir;

    public SignatureFileDeleter(File signatureDir) {
        this.signatureDir = signatureDir;
    }

    @Override
    public void onItem(Transaction item) {
        if (item.hasSignature()) {
            // The file name comes from the transaction and is resolved against the directory given
            // to the constructor.
            File signatureFile = new File(signatureDir, item.getSignatureOrFileName());
            if (signatureFile.exists() && ! signatureFile.delete()) {
                Log2.warn(TAG, "Cannot delete signature file '" + signatureFile + "'");
            }
        }
    }

}
