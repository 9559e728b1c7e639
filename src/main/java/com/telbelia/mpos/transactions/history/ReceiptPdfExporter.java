/*
 * Feeds each transaction into an archive as an export row and then as receipt PDFs, one per
 * receipt group, passing each PDF's bytes to the visitor as a zip entry. Receipts are grouped into
 * merchant, customer and cash copies, and each group is rendered by the util exporter and written
 * to the export directory. The file name is built from the amount (or the transaction type), the
 * receipt type and the date, with a numeric suffix when an old file cannot be removed. A signature
 * bitmap from the app files directory is added only to the merchant copy, and a group that fails
 * is logged and skipped while the other groups still go through.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telbelia.mpos.io.ArchiveHandler;
import com.telbelia.mpos.io.ArchiveVisitor;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.view.transaction.TransactionViews;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import securetrading.mpos.trust.R;

class ReceiptPdfExporter implements ArchiveHandler<Transaction> {

    private static final String TAG = Log2.shortTagOf(ReceiptPdfExporter.class);

    private final Context context;
    /**
     * Directory the signature image files are read from, resolved against
     * getSignatureOrFileName().
     */
    private final File filesDir;
    /**
     * Export directory that receipt PDFs are written to before they are read back into the
     * archive.
     */
    private final File outputDir;

    ReceiptPdfExporter(Context context) throws IOException {
        // The application context is kept because it is used later for strings and export rows,
        // long after construction.
        this.context = context.getApplicationContext();
        this.outputDir = FileUtils.getExportDirectory(context);
        this.filesDir = context.getFilesDir();
    }

    /**
     * The list is turned into an array for the util exporter; with mpos true the signature bitmap
     * is decoded and passed in, otherwise the exporter gets null and renders no signature.
     */
    private com.telbelia.mpos.util.ReceiptPdfExporter buildReceiptPdf(Transaction transaction, List<com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart> parts, boolean mpos)
            throws IOException {
        com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart[] partsArray =
                parts.toArray(new com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart[parts.size()]);
        if (mpos) {
            return new com.telbelia.mpos.util.ReceiptPdfExporter(loadSignatureBitmap(transaction), partsArray);
        } else {
            return new com.telbelia.mpos.util.ReceiptPdfExporter(null, partsArray);
        }
    }

    /**
     * Find available receipt file where we can create the new one.
     * An existing file is deleted; if it cannot be deleted, the next suffix is tried.
     *
     * @param transaction transaction for which we want to create receipt PDF
     * @param receiptType receipt type for the new PDF
     * @return available PDF file
     */
    private File findAvailableReceiptFile(Transaction transaction, ReceiptTypeEnum receiptType) {
        // Starting at suffix 0, a name is reused if its old file can be deleted, and an
        // undeletable file moves the search on to "_1", "_2" and so on. When the file does not
        // exist, suffix still goes up, but receiptFile still points at the untried name, so the
        // loop ends and that file is returned.
        int suffix = 0;
        File receiptFile;
        do {
            receiptFile = new File(outputDir, buildReceiptFileName(transaction, receiptType, suffix));
            if (receiptFile.exists() && receiptFile.delete()) {
                break;
            }
            suffix++;
        }
        while (receiptFile.exists());
        return receiptFile;
    }

    private String receiptTypeName(ReceiptTypeEnum receiptType) {
        return receiptType.getDisplayName().toLowerCase();
    }

    private String buildReceiptFileName(Transaction transaction, ReceiptTypeEnum receiptType, int suffix) {
        // Suffix 0 adds nothing, and suffix 2 adds "_2" just before ".pdf".
        String suffixStr = suffix == 0 ? "" : "_" + suffix;
        CharSequence amount = TransactionViews.amountText(transaction);
        // When the amount text is empty, the lowercased transaction type is used as the first part
        // of the name.
        String transactionId = StringUtils.isEmpty(amount) ?
                StringUtils.objectToString(transaction.getTransactionType(), false).toLowerCase() : String.valueOf(amount);
        return transactionId
                + "_" + receiptTypeName(receiptType)
                + "_" + formatTransactionDate(transaction)
                + suffixStr + ".pdf";
    }

    private boolean hasSignature(Transaction transaction) {
        // A signature is attached only when the transaction has one and also has a payment ID
        // card.
        return transaction.hasSignature() && transaction.getPaymentIdCard() != null;
    }

    private boolean isReceiptUnavailable(Transaction transaction) {
        // Receipts are skipped for UNKNOWN or CONNECTION_ERROR effective states and when the raw
        // state is null; the export row is still written.
        return transaction.getEffectiveState() == XPayTransactionState.UNKNOWN ||
                transaction.getEffectiveState() == XPayTransactionState.CONNECTION_ERROR ||
                transaction.getState() == null;
    }

    private String formatTransactionDate(Transaction transaction) {
        Date transactionDate = transaction.getDate();
        if (transactionDate == null) {
            // A missing date puts the localized unknown text into the file name in place of the
            // timestamp.
            return context.getString(R.string.unknown_value_text);
        } else {
            // The year-to-second pattern makes names for the same transaction and type differ only
            // by suffix.
            return DisplayFormatter.formatDate(transactionDate, "yyyyMMdd_HHmmss");
        }
    }

    private Map<ReceiptTypeEnum, List<com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart>> groupReceiptsByType(Transaction transaction) {
        Map<ReceiptTypeEnum, List<com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart>> groupedReceipts = new HashMap<>();
        for (TransactionReceipt receipt : transaction.getReceipts()) {
            // Receipts with empty text add no page.
            if (StringUtils.isEmpty(receipt.getFullText())) {
                continue;
            }

            ReceiptTypeEnum originalReceiptType = ReceiptTypeEnum.fromValue(receipt.getType());
            ReceiptTypeEnum receiptType;
            // SIGNATURE, MERCHANT and MERCHANT_2 merge into one MERCHANT PDF, CUSTOMER_1 and
            // CUSTOMER_5 merge into CUSTOMER_1, and CASH_RECEIPT stays apart. For example, a
            // SIGNATURE plus a MERCHANT receipt give one merchant PDF with two parts.
            switch (originalReceiptType) {
                case SIGNATURE:
                case MERCHANT:
                case MERCHANT_2:
                    receiptType = ReceiptTypeEnum.MERCHANT;
                    break;
                case CUSTOMER_1:
                case CUSTOMER_5:
                    receiptType = ReceiptTypeEnum.CUSTOMER_1;
                    break;
                case CASH_RECEIPT:
                    receiptType = ReceiptTypeEnum.CASH_RECEIPT;
                    break;
                default:
                    // other receipt types are not exported
                    continue;
            }

            // The list for a type is created on first use, and parts keep the order in which the
            // receipts were returned.
            List<com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart> receiptParts = groupedReceipts.get(receiptType);
            if (receiptParts == null) {
                receiptParts = new ArrayList<>();
                groupedReceipts.put(receiptType, receiptParts);
            }

            receiptParts.add(
                    new com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart(receipt.getFullText(), receipt.getLogo(), receipt.getLocation()));
        }

        return groupedReceipts;
    }

    private Bitmap loadSignatureBitmap(Transaction transaction) throws IOException {
        File signatureFile = new File(filesDir, transaction.getSignatureOrFileName());
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null
        // then reaches the PDF builder the same way as the no-signature case.
        return BitmapFactory.decodeFile(signatureFile.getAbsolutePath());
    }

    @Override
    public void process(File file) throws IOException {
    }

    @Override
    public void processWith(Transaction transaction, ArchiveVisitor visitor) throws IOException {
        // Always add entry for basic transaction details
        visitor.onEntryNames(transaction.toExportRow(context));

        if (isReceiptUnavailable(transaction)) {
            return;
        }

        final boolean hasSignature = hasSignature(transaction);

        Map<ReceiptTypeEnum, List<com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart>> groupedReceipts = groupReceiptsByType(transaction);
        // The map is a HashMap, so the order of PDF entries within a transaction is not fixed.
        for (Map.Entry<ReceiptTypeEnum, List<com.telbelia.mpos.util.ReceiptPdfExporter.ReceiptPart>> entry : groupedReceipts.entrySet()) {
            try {
                // Add signature to merchant copies
                boolean mpos = hasSignature && entry.getKey() == ReceiptTypeEnum.MERCHANT;
                com.telbelia.mpos.util.ReceiptPdfExporter receiptPdfExporter = buildReceiptPdf(transaction, entry.getValue(), mpos);
                File exportedReceiptFile = findAvailableReceiptFile(transaction, entry.getKey());
                // The chosen file is split into its directory and its name for the util exporter.
                // A null result means nothing was saved, and then no zip entry is added.
                File savedPdfFile = receiptPdfExporter.export(exportedReceiptFile.getParentFile(), exportedReceiptFile.getName());
                if (savedPdfFile != null) {
                    // The whole PDF is read into memory before it is handed to the visitor.
                    byte[] savedPdfData = FileUtils.readFileBytes(savedPdfFile);
                    visitor.onEntry(new ZipEntry(savedPdfFile.getName()), savedPdfData);
                }
            } catch (Exception e) {
                // Any failure in one group is caught here, so the remaining groups and later
                // transactions are still exported.
                Log2.error(TAG, "Cannot save " + entry.getKey() + "'s transaction receipts to PDF", e);
            }
        }
    }


}
