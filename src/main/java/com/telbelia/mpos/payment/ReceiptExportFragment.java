package com.telbelia.mpos.payment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ExportTaskError;
import com.telbelia.mpos.eventbus.ExportTaskSuccess;
import com.telbelia.mpos.eventbus.ShowProgressDialog;
import com.telbelia.mpos.helpers.EventDispatcher;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.task.FileTask;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.ReceiptExporter;
import com.telbelia.mpos.util.ReceiptPdfExporter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Collections;
import java.util.Date;

import securetrading.mpos.trust.R;

/**
 * Internal (hidden) fragment to handle generating of pdf for a receipt
 */
public class ReceiptExportFragment extends MessageBusFragment implements ReceiptExporter.ReceiptExportListener {

    /**
     * Lets the permission callback tell this fragment's request apart from the others handled by
     * super.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 111;

    private String customerEmail;
    private ReceiptTypeEnum receiptType;
    private ReceiptExporter exporter;
    private EventDispatcher eventDispatcher;

    /**
     * Create new Receipt Export Fragment
     *
     * @param successActionId       - Action id to report after successful export; use <code>0</code> to share the receipt instead
     * @param receipt               - Receipt to export
     * @param signature             - Signature if exporting signature
     * @param customerEmail         - Customer e-mail to send e-mail to
     * @param documentConfiguration - Configuration of PageSettings in PDF to create various documents (receipt vs. signature)
     * @return New instance
     */
    public static ReceiptExportFragment newInstance(int successActionId,
                                                    TransactionReceipt receipt,
                                                    Bitmap signature,
                                                    String customerEmail,
                                                    ReceiptPdfExporter.PageSettings documentConfiguration) {
        // All inputs go into one Bundle under string keys. The same keys are read back in this
        // class, so the names must stay in sync.
        ReceiptExportFragment fragment = new ReceiptExportFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("successActionId", successActionId);
        bundle.putParcelable("receipt", receipt);
        bundle.putParcelable("signature", signature);
        bundle.putString("customerEmail", customerEmail);
        bundle.putParcelable("documentConfiguration", documentConfiguration);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Create new Receipt Export Fragment
     *
     * @param receipt       - Receipt to export
     * @param signature     - Signature if exporting signature
     * @param customerEmail - Customer e-mail to send e-mail to
     * @return New instance
     */
    public static ReceiptExportFragment newInstanceForReceipt(TransactionReceipt receipt, Bitmap signature, String customerEmail) {
        // Action id 0 and no page settings mean the exported receipt is shared rather than
        // reported.
        return ReceiptExportFragment.newInstance(0, receipt, signature, customerEmail, null);
    }

    /**
     * Groups several ReceiptTypeEnum values under one export kind. Merchant receipts use
     * send_receipt for both the title and the dialog.
     */
    private enum ReceiptType {
        RECEIPT_CUSTOMER(R.string.send_receipt,
                R.string.receipt,
                ReceiptTypeEnum.CUSTOMER_1, ReceiptTypeEnum.CUSTOMER_5, ReceiptTypeEnum.CASH_RECEIPT),
        RECEIPT_MERCHANT(R.string.send_receipt,
                R.string.send_receipt,
                ReceiptTypeEnum.MERCHANT, ReceiptTypeEnum.MERCHANT_2),
        SIGNATURE(R.string.send_signature,
                R.string.signature,
                ReceiptTypeEnum.SIGNATURE);

        final ReceiptTypeEnum[] enumValues;
        final int titleId;
        final int dialogId;

        ReceiptType(int titleId,
                    int dialogId,
                    ReceiptTypeEnum... enumValues) {
            this.enumValues = enumValues;
            this.titleId = titleId;
            this.dialogId = dialogId;
        }

        /**
         * Internal: Convert ReceiptTypeEnum to ReceiptType
         *
         * @param receiptType, Receipt Type to convert
         * @return Enum to given value
         * @throws java.lang.IllegalArgumentException if receipt type is unknown
         */
        static ReceiptType fromReceiptTypeEnum(ReceiptTypeEnum receiptType) {
            // Matching compares getValue(), not identity. If a value were listed in two groups,
            // the earlier constant would win.
            for (ReceiptType rt : values()) {
                for (ReceiptTypeEnum rte : rt.enumValues) {
                    if (rte.getValue() == receiptType.getValue()) {
                        return rt;
                    }
                }
            }

            // Reached for any value that is in no group, for example a type not listed above.
            throw new IllegalArgumentException("Cannot determine ReceiptTypeEnum from ReceiptTypeEnum " + receiptType);
        }

        /**
         * A merchant receipt exports as CLOSE_BATCH only when its transaction is a close batch. A
         * signature always exports as MERCHANT.
         */
        public ReceiptExporter.ExportedReceiptType toExportedReceiptType(TransactionReceipt receipt) {
            switch (this) {
                case RECEIPT_CUSTOMER:
                    return ReceiptExporter.ExportedReceiptType.CUSTOMER;
                case RECEIPT_MERCHANT:
                    Transaction transaction = receipt.getTransaction();
                    // A receipt without a transaction falls through to MERCHANT.
                    if (transaction != null) {
                        if (transaction.getTransactionType() == XPayTransactionType.CLOSE_BATCH) {
                            return ReceiptExporter.ExportedReceiptType.CLOSE_BATCH;
                        }
                    }
                    return ReceiptExporter.ExportedReceiptType.MERCHANT;
                case SIGNATURE:
                    return ReceiptExporter.ExportedReceiptType.MERCHANT;
                default:
                    throw new IllegalStateException("Unknown type " + this);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Fragment HandledActivity">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // May be null; newInstanceForReceipt passes null when the activity has no transaction
        // request.
        customerEmail = getArguments().getString("customerEmail");

        // De-serialize receipt from fragment args
        TransactionReceipt receipt = getArguments().getParcelable("receipt");

        // Fails at creation rather than later, inside the export.
        if (receipt == null) {
            throw new IllegalArgumentException("No TransactionReceipt supplied. Use #create method!");
        }

        // determine type of receipt from TransactionReceiptEntity
        receiptType = ReceiptTypeEnum.fromValue(receipt.getType());

        // Without storage permission the export is deferred until the permission result arrives.
        if (FileUtils.hasStoragePermission()) {
            exportReceipt();
        } else {
            // Ask for permission than
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    // </editor-fold>

    @Override
    public void onResume() {
        super.onResume();
        // N uses this dispatcher, so M must have run before N.
        eventDispatcher = new EventDispatcher(this, this);
        eventDispatcher.dispatchEventsFromFailure(getComponent(), new Object[0]);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventDispatcher.sendToReceiver();
    }

    // <editor-fold defaultstate="collapsed" desc="Export receipt to PDF">

    private void exportReceipt() {
        // Signature and page settings may be null; newInstanceForReceipt passes null for both.
        Bitmap signature = getArguments().getParcelable("signature");
        ReceiptPdfExporter.PageSettings documentConfiguration = getArguments().getParcelable("documentConfiguration");

        // De-serialize receipt from fragment args
        TransactionReceipt receipt = getArguments().getParcelable("receipt");

        // The receipt is read again because this method can run later, from the permission
        // callback.
        if (receipt == null) {
            throw new IllegalArgumentException("No TransactionReceipt supplied. Use #create method!");
        }

        Context context = SmartPosApp.getContext();

        // Export receipt to PDF file in background task
        exporter = new ReceiptExporter(new ReceiptPdfExporter.ReceiptPart(
                receipt.getFullText(),
                receipt.getLogo(),
                receipt.getLocation()), context, this);

        // Without a transaction the current time is used. Otherwise the response date is used,
        // falling back to the transaction date when no response date is set.
        Date date = receipt.getTransaction() == null ? new Date() : receipt.getTransaction().getTransactionResponseDate();
        if (date == null) {
            date = receipt.getTransaction().getDate();
        }
        // receiptType is the field set during creation; it must be assigned before any export
        // starts.
        exporter.exportReceipt(signature, receiptType, date, documentConfiguration);
    }

    /**
     * User may give/revoke us access to files (and so Export Receipt functionality)
     *
     * @param requestCode
     * @param permissions   (ignored)
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String[] permissions,
                  int[] grantResults) {
        // Request codes not owned by this fragment go to super.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty result array is treated like a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                exportReceipt();
            } else {
                Log2.warn(tag, "User rejected WRITE_EXTERNAL_STORAGE permission. Bailing out.");
                // Close dialog
                startTask(this);
                // Notify about error
                EventBus bus = EventBusHelper.getBus();
                bus.register(this);
                // Reuses the export error path, so the user sees the same error handling as a
                // failed export.
                bus.post(new ExportTaskError(this,
                        Collections.singletonList(getString(R.string.sd_card_not_available))));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registers for the export events before the task starts, so success or error events posted by
     * the task are not missed.
     */
    @Override
    public void onReceiptReady(FileTask task, com.telbelia.mpos.model.ReceiptTypeEnum receiptType) {
        // Listen for export events
        EventBusHelper.register(this);
        // Announce we'll be saving the file now
        EventBusHelper.post(new ShowProgressDialog(
                null,
                getString(R.string.progress_exporting)));
        // Kick off task
        startTask(task);
        task.execute();
    }

    // </editor-fold>

    @Subscribe
    public void onExportTaskSuccess(final ExportTaskSuccess event) {
        // When isResumed() is false, the event goes to addEvent(event) instead of being handled here.
        if (isResumed()) {
            getComponent().dismissDialog();

            // A non-zero action id receives the exported file's URI. Zero means the receipt is
            // shared by e-mail instead.
            if (getArguments().getInt("successActionId") != 0) {
                getBaseActivity().deliverResult(getArguments().getInt("successActionId"), event.uri, getBaseActivity());
            } else {
                // Throws IllegalArgumentException if receiptType belongs to no ReceiptType group.
                ReceiptType rt = ReceiptType.fromReceiptTypeEnum(receiptType);
                TransactionReceipt receipt = getArguments().getParcelable("receipt");
                assert receipt != null;

                // shareReceipt returns false when nothing can handle the share; the user is then
                // told no e-mail client was found.
                if (!exporter.shareReceipt(getActivity(), event.uri, rt.toExportedReceiptType(receipt), customerEmail)) {
                    Toast.makeText(getActivity(), getString(R.string.error_no_email_client_found), Toast.LENGTH_SHORT).show();
                }
            }

            // Remove / dismiss this popup
            reset();
            getBaseActivity().onFragmentFinished(this);
        } else {
            addEvent(event);
        }
    }

    @Subscribe
    public void onExportTaskError(final ExportTaskError event) {
        // Shows the collected error messages, then removes this fragment the same way a successful
        // export does.
        if (isResumed()) {
            getComponent().showListDialog(getString(R.string.error_occurred), event.messages);

            // Remove / dismiss this popup
            reset();
            getBaseActivity().onFragmentFinished(this);
        } else {
            addEvent(event);
        }
    }

    @Subscribe
    public void onShowProgressDialog(ShowProgressDialog event) {
        if (isResumed()) {
            getComponent().showMessage(StringUtils.toStringSafe(event.message, false));

        } else {
            addEvent(event);
        }
    }


}
