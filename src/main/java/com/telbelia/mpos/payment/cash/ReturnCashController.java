/*
 * Runs the cash step of a payment. It keeps a CashReceiptState that holds the transaction, the
 * cash received and the change due. On completion it can build a cash receipt, marks the
 * transaction approved and stores it. onCreate restores that state, hands the transaction to the
 * hosting PaymentView, may register for location fixes, and on first creation shows either a
 * refund overview or a change-entry fragment. Later location fixes are attached to the transaction
 * and persisted. Most helpers use the Context saved in onAttach, so they only work between
 * onAttach and onDetach.
 */
package com.telbelia.mpos.payment.cash;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.database.VatProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.model.CashReceiptState;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.payment.CannotPerformTransaction;
import com.telbelia.mpos.printing.PrinterManager;
import com.telbelia.mpos.receipt.ReceiptData;
import com.telbelia.mpos.receipt.ReceiptFormatter;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.ReceiptHelper;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public class ReturnCashController extends MessageBusFragment implements BasePaymentActivity.PaymentLocationListener {
    /**
     * Flips the sign in setChangeAmount so that change comes out as received minus price.
     */
    private static final BigDecimal MINUS_ONE = new BigDecimal(-1);
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    private Context context;
    /**
     * newInstance sets this first. onCreate then replaces it with the parcelled copy from the
     * arguments or the saved state, and onSaveInstanceState writes it back.
     */
    private CashReceiptState model;
    private InventoryItemProvider inventoryItemProvider;
    /**
     * The latest fix from onLocationChanged. It stays null until the first fix arrives, and
     * prepareTransaction skips the location step while it is null.
     */
    private TransactionLocation locationData;
    /**
     * Created lazily by getLocationProvider and passed to attachLocation.
     */
    private VatProvider locationProvider;
    /**
     * Created in onCreate and used to persist the transaction after a location is attached.
     */
    private TransactionProvider transactionProcessor;

    /**
     * Cleared by onLocationUnavailable. onCreate registers this fragment as a location listener
     * only while it is true.
     */
    private boolean locationListenerEnabled = true;

    /**
     * Renders receiptData to text using the attached context. The current logo is attached only
     * when the receipt-logo preference is on; otherwise the logo is null.
     */
    private TransactionReceipt buildCashReceipt(ReceiptData receiptData) {
        TransactionReceipt cashReceipt = new TransactionReceipt();
        cashReceipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        cashReceipt.setText(receiptData.render(context));
        ReceiptLogoProvider receiptLogoProvider = new ReceiptLogoProvider(getActivity());
        cashReceipt.setLogo(AppPreferences.getInstance().isReceiptLogo() ? receiptLogoProvider.getCurrent() : null);
        return cashReceipt;
    }

    /**
     * Returns null when cash receipts are unsupported. buildTransactionReceipt passes a null
     * receiptData only in that case, and the same check here keeps that null from ever being
     * rendered.
     */
    private TransactionReceipt completeTransaction(ReceiptData receiptData, TransactionProvider processor) {
        TransactionReceipt receipt = null;
        Transaction t = model.getTransaction();
        if (isCashReceiptSupported()) {
            receipt = buildCashReceipt(receiptData);
            t.addReceipt(receipt);
        }

        // Comes from the extras merged in newInstance. When present, the request's items are
        // reported to the inventory provider.
        TransactionRequest request = getArguments().getParcelable("transaction_request");
        if (request != null) {
            attachReceiptParams(request);
        }

        // The state is set and saved after the receipt is added, so the stored transaction already
        // carries the receipt.
        t.setState(XPayTransactionState.APPROVED);
        processor.update(t);
        return receipt;
    }

    /**
     * The model is also parcelled into the arguments under "uiModel" so that onCreate can rebuild
     * it. The extras are merged after that key, so an extra with the same key would replace it.
     */
    public static ReturnCashController newInstance(Transaction t, CashReceiptAmounts amounts, Bundle extras) {
        ReturnCashController f = new ReturnCashController();
        f.model = new CashReceiptState(t, amounts);
        Bundle args = new Bundle();
        args.putParcelable("uiModel", f.model);
        args.putAll(extras);
        f.setArguments(args);
        return f;
    }

    private void attachReceiptParams(TransactionRequest transactionRequest) {
        transactionRequest.reportItems(getInventoryItemProvider());
    }

    /**
     * Throws when there is no transaction or no activity. Any location already known is attached
     * before the transaction is handed to the PaymentView.
     */
    private void prepareTransaction() throws CannotPerformTransaction {
        if (model.getTransaction() == null) {
            throw new CannotPerformTransaction("transaction == null");
        }
        if (locationData != null) {
            updateTransactionLocation();
        }

        PaymentView paymentView = (PaymentView) getActivity();
        if (paymentView == null) {
            throw new CannotPerformTransaction("paymentActivity == null");
        }
        paymentView.setTransaction(model.getTransaction());
    }

    /**
     * Only a non-pending transaction gets the location. It is then persisted straight away through
     * transactionProcessor.
     */
    private void updateTransactionLocation() {
        if (model.getTransaction() != null && !model.getTransaction().isPending()) {
            model.getTransaction().attachLocation(locationData, transactionProcessor, getLocationProvider());
            transactionProcessor.update(model.getTransaction());
        }
    }

    /**
     * Created on first use. This needs getBaseActivity to return an activity.
     */
    private VatProvider getLocationProvider() {
        if (locationProvider == null) {
            BaseActivity baseActivity = getBaseActivity();
            locationProvider = new VatProvider(baseActivity.getApplicationContext());
        }
        return locationProvider;
    }

    /**
     * The line width comes from the printer's character count. The receipt is filled from the
     * first shop item, the transaction and the cash amounts.
     */
    private ReceiptData createReceiptData() {
        int lineWidth = ReceiptHelper.getMaxCharactersPerLine(context);
        ReceiptData receiptData = new ReceiptData(lineWidth);

        Transaction transaction = model.getTransaction();
        CashReceiptAmounts amounts = model.getCashReceiptAmounts();

        ShopItemProvider shopItemProvider = new ShopItemProvider(context);

        ReceiptFormatter.fillReceipt(context, receiptData, shopItemProvider.getFirst(), transaction, amounts);
        return receiptData;
    }

    /**
     * Read from a boolean resource, so it needs the attached context.
     */
    private boolean isCashReceiptSupported() {
        return context.getResources().getBoolean(R.bool.feature_cash_receipt_support);
    }

    private InventoryItemProvider getInventoryItemProvider() {
        if (inventoryItemProvider == null) {
            inventoryItemProvider = new InventoryItemProvider(getActivity());
        }
        return inventoryItemProvider;
    }

    /**
     * Zero counts as enough, so exact payment with no change passes.
     */
    private boolean isAmountNonNegative(BigDecimal amount) {
        return amount.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * toReturn = (price - received) * -1 = received - price. For a price of 12.50, receiving 20
     * gives 7.50; receiving 10 gives -2.50, which getReceiptDataWithChange later rejects.
     */
    private CashReceiptState setChangeAmount(BigDecimal amount) {
        BigDecimal transactionAmount = model.getTransaction().getAmount();

        BigDecimal toReturn = transactionAmount.subtract(amount).multiply(MINUS_ONE);
        model.setToReturn(toReturn);
        model.setReceived(amount);
        return model;
    }

    /**
     * Handed to the caller inside NotEnoughException for display.
     */
    private AppCompatDialogFragment createTooLowDialog() {
        return new ActionDialog.MessageDialogBuilder()
                .setTitle(context.getString(R.string.dialog_warning_title))
                .setMessage(context.getString(R.string.received_amount_too_low))
                .setPositiveButton(R.string.ok, 0)
                .create();
    }

    /**
     * Releases the shared PrinterManager instance.
     */
    public void cancelPrinting() {
        PrinterManager.getInstance().release();
    }

    /**
     * Receipt without the received and change lines; buildTransactionReceipt uses it for refunds.
     */
    private ReceiptData getReceiptData() {
        return createReceiptData();
    }

    /**
     * Throws when no amount has been entered or the change is negative. Otherwise it adds the
     * formatted change and received amounts, both in the transaction's currency.
     */
    private ReceiptData getReceiptDataWithChange() throws NotEnoughException {
        BigDecimal received = model.getReceived();
        BigDecimal toReturn = model.getToReturn();
        if (received == null || toReturn == null || !isAmountNonNegative(toReturn)) {
            throw new NotEnoughException(createTooLowDialog());
        }
        ReceiptData receiptData = createReceiptData();
        Transaction transaction = model.getTransaction();
        assert transaction.getCurrencyCode() != null;
        receiptData.setReturnAmount(DisplayFormatter.formatPrice(toReturn, transaction.getCurrencyCode()));
        receiptData.setReceivedAmount(DisplayFormatter.formatPrice(received, transaction.getCurrencyCode()));
        return receiptData;
    }

    public CashReceiptState getModel() {
        return model;
    }

    /**
     * Unparseable text counts as zero received. For example, "abc" against a price of 12.50 gives
     * a change of -12.50.
     */
    public CashReceiptState setAmountFromText(String amountString) {
        BigDecimal received;
        try {
            received = new BigDecimal(amountString);
        } catch (NumberFormatException e) {
            received = BigDecimal.ZERO;
        }
        return setChangeAmount(received);
    }

    /**
     * Adds to the running total once the model says something was received, so taps accumulate: 10
     * then 5 gives 15 received.
     */
    public CashReceiptState addAmount(BigDecimal amount) {
        BigDecimal received;
        if (model.isAlreadyReceived()) {
            received = model.getReceived();
        } else {
            received = BigDecimal.ZERO;
        }
        received = received.add(amount);
        return setChangeAmount(received);
    }

    /**
     * A refund gets a receipt without change lines, while a sale needs enough cash.
     * NotEnoughException is thrown before anything is approved, so a short payment leaves the
     * transaction as it was.
     */
    public TransactionReceipt buildTransactionReceipt(TransactionProvider processor) throws NotEnoughException {
        ReceiptData receiptData = null;
        if (isCashReceiptSupported()) {
            boolean isRefund = model.getTransaction().isRefund();
            if (isRefund) {
                receiptData = getReceiptData();
            } else {
                receiptData = getReceiptDataWithChange();
            }
        }
        return completeTransaction(receiptData, processor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must be stored before onCreate, which uses it to build transactionProcessor.
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is persisted at once when the transaction is not pending.
        locationData = new TransactionLocation(location);
        updateTransactionLocation();
    }

    /**
     * Only transaction types listed in PaymentView.TRANSACTION_TYPES send a cloud event, and that
     * event carries the cash amounts.
     */
    public void sendCloudEvent(PaymentView paymentView) {
        Transaction t = model.getTransaction();
        if (PaymentView.TRANSACTION_TYPES.contains(t.getTransactionType())) {
            paymentView.sendCloudTransactionEvent(new TransactionEventParcel(t, model.getCashReceiptAmounts()));
        }
    }

    /**
     * Delegates to the shared denomination table for the given currency.
     */
    public BigDecimal[] getCurrencyDenominations(XPayCurrency currency) {
        return CurrencyDenominations.getInstance().getDenominations(currency);
    }

    @Override
    public void onDetach() {
        // Helpers that use context fail after this point.
        context = null;
        super.onDetach();
    }

    @Override
    public void onLocationUnavailable() {
        Log2.verbose(tag, "Location request failed. No location will be provided and registering another listener is disabled for this session.");
        // Affects only the registration made in onCreate.
        locationListenerEnabled = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the context stored in onAttach(), so it must run after that.
        transactionProcessor = new TransactionProvider(context);

        PaymentView paymentView = (PaymentView) getBaseActivity();

        // After recreation the saved state wins over the arguments. Both are stored under
        // "uiModel".
        model = (CashReceiptState) (savedInstanceState == null ? getArguments().getParcelable("uiModel") : savedInstanceState.getParcelable("uiModel"));
        assert model != null;

        // If prepareTransaction throws, listener registration is skipped and the error is only
        // printed; the child fragment below is still shown.
        try {
            prepareTransaction();
            // Location is requested only for financial, non-pending transactions, and only while
            // locationListenerEnabled is true.
            if (model.getTransaction().isFinancial() && !model.getTransaction().isPending() && locationListenerEnabled) {
                paymentView.addLocationListener(this);
            }
        } catch (CannotPerformTransaction e) {
            e.printStackTrace();
        }
        // Runs only on first creation, so a recreated controller does not add a second child
        // fragment.
        if (savedInstanceState == null) {
            TitledFragment f;
            if (model.getTransaction().isRefund()) {
                f = new NegativeTransactionOverviewFragment();

            } else {
                f = new PaymentCashReturnAmountFragment();
            }
            // The child gets the same arguments, including "uiModel" and the merged extras.
            f.setArguments(getArguments());
            getBaseActivity().showTitledFragment(f);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same "uiModel" key that onCreate() reads back.
        outState.putParcelable("uiModel", model);
    }


    /**
     * Carries a ready-built warning dialog for the caller to show.
     */
    public static class NotEnoughException extends Exception {
        public final AppCompatDialogFragment dialog;

        NotEnoughException(AppCompatDialogFragment dialog) {
            this.dialog = dialog;
        }
    }
}
