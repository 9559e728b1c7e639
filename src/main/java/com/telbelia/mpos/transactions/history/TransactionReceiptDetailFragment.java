package com.telbelia.mpos.transactions.history;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.helpers.EventDispatcher;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.ReceiptExportFragment;
import com.telbelia.mpos.payment.ReceiptPrintFragment;
import com.telbelia.mpos.ui.fragment.BackgroundTaskFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.ReceiptView;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;

import securetrading.mpos.trust.R;

/**
 * Shows a single transaction receipt or signature and offers mailing and printing it.
 */
public class TransactionReceiptDetailFragment extends TitledFragment {

    private static final String TAG = Log2.shortTagOf(TransactionReceiptDetailFragment.class);

    @BindView(R.id.receipt)
    ReceiptView receiptView;
    @BindView(R.id.warning_text)
    View receiptTooWideWarning;
    @BindView(R.id.signature_image)
    ImageView signatureImage;
    TransactionReceipt receipt;
    Transaction transaction;

    EventDispatcher eventDispatcher;
    private BackgroundTaskFragment backgroundTask;

    private DialogHelper dialogHelper;

    /**
     * The "receipt" and "transaction" keys must match the ones onCreate(Bundle) reads back when no saved
     * state supplies them.
     */
    public static TransactionReceiptDetailFragment newInstance(Transaction transaction,
                                                               TransactionReceipt receipt) {
        TransactionReceiptDetailFragment fragment = new TransactionReceiptDetailFragment();
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("receipt", receipt);
        arguments.putParcelable("transaction", transaction);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only merchant and signature receipts carry a signature image; any other type, a missing file
     * or a file BitmapFactory cannot decode gives null.
     */
    private Bitmap loadSignatureBitmap() {
        ReceiptTypeEnum receiptType = ReceiptTypeEnum.fromValue(receipt.getType());
        if (receiptType == ReceiptTypeEnum.MERCHANT || receiptType == ReceiptTypeEnum.MERCHANT_2 || receiptType == ReceiptTypeEnum.SIGNATURE) {
            File signatureFile = getSignatureFile();
            if (signatureFile != null) {
                return BitmapFactory.decodeFile(getSignatureFile().getAbsolutePath());
            }
        }
        return null;
    }

    private void emailReceipt() {
        // Void transactions are exported without a signature even when one is stored.
        Bitmap signature = receipt.getTransaction().getTransactionType() == XPayTransactionType.VOID ? null : loadSignatureBitmap();
        ReceiptExportFragment receiptFragment = ReceiptExportFragment.newInstanceForReceipt(receipt, signature, null);
        getBaseActivity().addFragment(receiptFragment);

    }

    private void printReceipt() {
        ReceiptPrintFragment receiptFragment = ReceiptPrintFragment.newInstance(receipt);
        getBaseActivity().addFragment(receiptFragment);
    }

    /**
     * Returns null when the transaction has no signature, when the file is not on disk, or when
     * resolving the files directory throws IllegalStateException.
     */
    private File getSignatureFile() {
        Transaction transactionHolder = receipt.getTransaction();
        if (!transactionHolder.hasSignature()) {
            Log2.verbose(TAG, "Transaction has no signature. " + transactionHolder);
            return null;
        }

        try {
            // The stored signature value is used as a file name relative to getFilesDir().
            File file = new File(getActivity().getFilesDir(), transactionHolder.getSignatureOrFileName());
            if (file.exists()) {
                return file;
            } else {
                Log2.verbose(TAG, "Transaction file does not exist. File=" + file + "'; Transaction=" + transactionHolder);
            }
        } catch (IllegalStateException e) {
            Log2.error(TAG, "Could not get signature bitmap for transaction [ID=" + transactionHolder.getId() + "]");
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new dispatcher is built on every call. dialogHelper is assigned when the view is
        // created, and backgroundTask in onActivityCreated(Bundle), so both must already be set here.
        eventDispatcher = new EventDispatcher(backgroundTask, this);
        eventDispatcher.dispatchEventsFromFailure(dialogHelper, new Object[0]);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume() ran first; otherwise eventDispatcher is still null.
        eventDispatcher.sendToReceiver();
    }

    @Override
    public int getTitleResId() {
        return R.string.receipt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_receipt_detail, container, false);

        ButterKnife.bind(this, view);

        setHasOptionsMenu(true);

        // Clears any tabs left on the platform action bar and returns it to standard navigation.
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.removeAllTabs();
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        ReceiptTypeEnum receiptType = ReceiptTypeEnum.fromValue(receipt.getType());
        Log2.verbose(TAG, "Displaying receipt of type " + receiptType);
        // Text receipts show the receipt view, while SIGNATURE shows only the image. Any other
        // type leaves the views as the layout defines them and sends no analytics screen.
        switch (receiptType) {
            case MERCHANT:
            case MERCHANT_2:
            case CUSTOMER_1:
            case CUSTOMER_5:
            case CASH_RECEIPT:
                receiptView.setReceipt(receipt);
                receiptTooWideWarning.setVisibility(receipt.isTooLong() ? View.VISIBLE : View.GONE);
                GoogleAnalyticsScreen.Screen.TRANSACTION_RECEIPT.sendScreen(getActivity());
                break;
            case SIGNATURE:
                receiptTooWideWarning.setVisibility(View.GONE);
                receiptView.setVisibility(View.GONE);
                signatureImage.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadSignatureBitmap();
                // Without a bitmap the image view stays visible but empty.
                if (bitmap != null) {
                    Log2.verbose(TAG, "Loaded signature bitmap of size [" + bitmap.getWidth() + ";" + bitmap.getHeight() + "]");
                    signatureImage.setImageBitmap(bitmap);
                }
                GoogleAnalyticsScreen.Screen.TRANSACTION_SIGNATURE.sendScreen(getActivity());
                break;
        }

        // Kept so that onResume() can replay events from it.
        this.dialogHelper = getComponent();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items added earlier do not remain. Signature receipts get no mail or
        // print actions.
        menu.clear();
        if (receipt.getType() != ReceiptTypeEnum.SIGNATURE.getValue()) {
            inflater.inflate(R.menu.transaction_receipt_detail, menu);
            // Printing is offered only when an external printer is configured.
            menu.findItem(R.id.action_print).setVisible(AppPreferences.getInstance().isPrinterConfigured());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, and the arguments fill only the fields that are still
        // null.
        if (savedInstanceState != null) {
            receipt = savedInstanceState.getParcelable("receipt");
            transaction = savedInstanceState.getParcelable("transaction");
        }
        if (receipt == null) {
            receipt = getArguments().getParcelable(
                    "receipt");
        }
        if (transaction == null) {
            transaction = getArguments().getParcelable(
                    "transaction");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled items return false so that other handlers can still act on them.
        switch (item.getItemId()) {
            case R.id.action_mail:
                emailReceipt();
                return true;
            case R.id.action_print:
                printReceipt();
                return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundTask = getBackgroundTask();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys as the arguments, so onCreate(Bundle) can read from either source.
        outState.putParcelable("receipt", receipt);
        outState.putParcelable("transaction", transaction);
    }
}
