/*
 * Writes a signature bitmap as a PNG into the app's internal files directory under the file name
 * the Transaction provides. On success it records the signature on that transaction by adding a
 * SIGNATURE-type receipt and setting the signature file name. Every failure path logs and is
 * turned into CouldNotSaveSignature.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.graphics.Bitmap;

import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;

class SignatureSaver {
    private static final String logTag = Log2.shortTagOf(SignatureSaver.class);
    private final Bitmap bitmap;

    public SignatureSaver(Bitmap bitmap) { this.bitmap = bitmap; }

    void saveToFile(Context context, Transaction transaction) throws CouldNotSaveSignature {
        String fileName = null;
        try {
            // An IllegalStateException thrown anywhere in this try, such as from this call, is
            // logged as a failure to get the file name.
            fileName = transaction.getSignatureFileName();
            File file = new File(context.getFilesDir(), fileName);
            boolean saved;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so compress ignores the quality value 90. The stream is closed
                // by try-with-resources before the result is checked.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
            if (saved) {
                TransactionReceipt receipt = new TransactionReceipt();
                receipt.setType(ReceiptTypeEnum.SIGNATURE.getValue());
                transaction.addReceipt(receipt);
                transaction.setSignatureFileName(fileName);
            } else {
                Log2.error(logTag, "Cannot compress bitmap to file " + fileName);
                throw new CouldNotSaveSignature();
            }
        } catch (IllegalStateException ex) {
            Log2.error(logTag, "Cannot obtain signature file name - " + ex.getMessage());
            throw new CouldNotSaveSignature();
        } catch (IOException ex) {
            Log2.error(logTag, "Cannot save signature to " + fileName + " - " + ex.getMessage());
            throw new CouldNotSaveSignature();
        }
    }
}
