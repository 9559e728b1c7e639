/*
 * Runs one card-terminal transaction on screen: it loads a Transaction row by the ID in the
 * fragment arguments, builds a terminal command from it and executes it, then reacts to terminal
 * events arriving on the event bus (progress, messages, confirmation requests, receipts,
 * responses, end of communication) by updating and storing the transaction and swapping the child
 * fragment the activity shows. Most event handlers act only while the fragment is resumed and
 * otherwise pass the event to addEvent, while markPendingResume records that something is still
 * waiting for a resume. processCommunicationResult is the end point: it chooses between a decline
 * message, a receipt, a repeat option, a duplicate-response query, a terminal update or the
 * unknown state, and unregisters and resets unless a resume is pending. The transaction ID,
 * receipt builder, receipt collection, state factory and flags go into the instance state bundle
 * and are read back in onActivityCreated.
 */
package com.telbelia.mpos.payment.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.telbelia.cloud.merchantportal.Objects;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.contacts.ContactsActivity;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.database.VatProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ShowMessageDialog;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.kooperativa.KnzReceiptTask;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.payment.CannotPerformTransaction;
import com.telbelia.mpos.payment.common.MessageDisplay;
import com.telbelia.mpos.payment.common.PaymentCallback;
import com.telbelia.mpos.payment.common.PaymentCommonMarker;
import com.telbelia.mpos.payment.common.PaymentTransactionFactory;
import com.telbelia.mpos.payment.common.ShowMessageEvent;
import com.telbelia.mpos.payment.common.StateDisplay;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.mpos.payment.common.TransactionStateFactory;
import com.telbelia.mpos.payment.common.TransactionStateFragment;
import com.telbelia.mpos.receipt.ReceiptData;
import com.telbelia.mpos.task.TaskMarker;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.helper.CloseBathUpdateHelper;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.ReceiptHelper;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.util.TransactionFactory;
import com.telbelia.sdk.mpos.ExternalDeviceResponseCode;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.ProgressMessage;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationState;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionProgress;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Implements PaymentLocationListener so the activity can push locations into the running
 * transaction; the listener is added only for financial transactions and only while
 * registerForLocation is still true.
 */
public class CardPaymentFragment extends MessageBusFragment implements BasePaymentActivity.PaymentLocationListener {

    /**
     * Transaction types for which startPaymentProcess logs an analytics event right after
     * executing the terminal command.
     */
    private static final EnumSet<XPayTransactionType> ANALYTICS_TRANSACTION_TYPES =
            EnumSet.of(XPayTransactionType.HANDSHAKE, XPayTransactionType.CLOSE_BATCH, XPayTransactionType.SUBTOTAL,
                       XPayTransactionType.UPDATE_TERMINAL);

    /**
     * Read from the "reverseId" argument and handed to TransactionCommandFactory.createCommand; it
     * is also saved to and read back from the instance state bundle.
     */
    private String reverseId;
    /**
     * Database ID of the transaction being driven; loadTransaction reads the row by this ID, so
     * getReceiptDuplicate and repeatTransaction set it to the new row's ID before restarting.
     */
    private int transactionIdDb;
    /**
     * originalTransaction - the transaction replaced by a receipt duplicate, reported back when called by API.
     */
    private boolean isCallByApi;
    /**
     * Set only while it is still null, so after several duplicate receipts the API result still
     * refers to the first transaction, not an intermediate duplicate.
     */
    private Transaction originalTransaction;
    /**
     * Bound to this fragment in the constructor; scheduleCardPrompt and scheduleFinishScreen post
     * delayed messages 100 and 101 to it while the fragment is not resumed.
     */
    private Handler uiHandler;
    /**
     * Created lazily by getReceiptCollection and cleared whenever a duplicate or repeated
     * transaction replaces the current one, so receipts of the old transaction are not mixed in.
     */
    private ReceiptCollection receiptCollection;
    /**
     * Built lazily by getStateFactory from the transaction type; startPaymentProcess sets it to
     * null so a duplicate or repeated transaction of another type gets a matching factory.
     */
    private TransactionStateFactory stateFactory;

    /**
     * Created in loadAndStartTransaction with the receipt line width, or read back from the saved
     * bundle; getReceiptDuplicate and repeatTransaction call clearValues on it, so it must exist
     * before they run.
     */
    private ReceiptData receiptBuilder;
    /**
     * True only when markPendingResume ran while the fragment was not resumed; onResume and
     * startPaymentProcess clear it. processCommunicationResult skips unregistering and reset while
     * it is true.
     */
    private boolean resumePending;
    /**
     * Turned off by onLocationUnavailable and kept in the saved bundle, so a failed location
     * request stops further listener registration for the rest of this payment screen.
     */
    private boolean registerForLocation = true;

    /**
     * Makes onCommunicationFinished act once per started transaction; startPaymentProcess sets it
     * back to false just before executing the command.
     */
    private boolean communicationFinishedReceived;
    /**
     * The row currently driven; event handlers mutate it and write it back through
     * transactionStore.update.
     */
    private Transaction transaction;

    private Context appContext;
    private TransactionProvider transactionStore;
    private InventoryItemProvider inventoryItemProvider;
    /**
     * Typed VatProvider, created lazily from the activity's application context and passed to
     * Transaction.attachLocation.
     */
    private VatProvider locationHelper;

    /**
     * Created lazily with the message codes 11, 10 and 12; it builds the confirmation, sign and
     * signature fragments and forwards confirmation answers.
     */
    private FragmentFactory fragmentFactory;
    /**
     * Its state is set by onTerminalUpdateAction and read by ReceiptSelector.isUpdateRequired when
     * communication ends.
     */
    private TerminalUpdateProcessor terminalUpdateHandler;
    private DocumentHeaderProvider documentNumberManager;
    /**
     * Last fragment handed to changeFragment, or the one found in the container when the activity
     * is created; sendToFragment and onShowMessage update it in place instead of replacing it.
     */
    private TitledFragment currentFragment;
    /**
     * Taken from the request's selected payment config in onCreate, or null when the request has
     * no payment method; passed to the transaction processor and to the cloud and KNZ receipt
     * events.
     */
    private CashReceiptAmounts transactionRequestData;
    /**
     * When present, its transaction ID is used as the command reference instead of
     * defaultReference, and a request type of "KOOP1" makes processCommunicationResult send a KNZ
     * receipt.
     */
    private SyncParams kooperativaPayment;
    private String defaultReference;
    /**
     * Latest location reported by the activity; persistPendingLocation copies it into each
     * transaction that becomes current, including duplicates and repeats.
     */
    private TransactionLocation pendingLocation;

    /**
     * The handler keeps a reference to this fragment so delayed messages can come back to it.
     */
    public CardPaymentFragment() {
        uiHandler = new CardPaymentHandler(this);
    }

    /**
     * Maps four terminal error codes to user messages; any other code returns null, which the
     * caller passes through StringUtils.toStringSafe before display.
     */
    private CharSequence getDeclineMessage(ExternalDeviceResponseCode errorCode) {
        int messageId;
        switch (errorCode) {
            case UNSUPPORTED_CURRENCY:
                messageId = R.string.decline_message_unsupported_currency;
                break;
            case LOW_BATTERY:
                messageId = R.string.decline_message_low_battery;
                break;
            case TECHNICAL_REVERSAL:
                messageId = R.string.technical_reversal_state_message;
                break;
            case CANNOT_CONNECT_PMG:
                messageId = R.string.decline_message_internet_unavailable;
                break;
            default:
                return null;
        }
        return getString(messageId);
    }

    /**
     * Deletes the row only when it is an EMV_RECEIPT transaction; called before a duplicate or
     * repeat replaces the current transaction and on detach while the activity finishes.
     */
    private void removeEmvReceipt(Transaction transaction) {
        if (transaction != null && transaction.getTransactionType() == XPayTransactionType.EMV_RECEIPT) {
            Log2.verbose(tag, "Removing EMV_RECEIPT transaction from DB.");
            transactionStore.delete(transaction);
        }
    }

    /**
     * Gives the request access to the inventory items so it can report them before an approved
     * transaction is processed.
     */
    private void attachRequestParams(TransactionRequest request) {
        request.reportItems(getInventoryItemProvider());
    }

    /**
     * Only fragments implementing StateDisplay can take a new layout model and amount; for any
     * other current fragment the update is dropped.
     */
    private void sendToFragment(StateLayoutModel stateModel, String amount) {
        TitledFragment fragment = currentFragment;
        if (fragment instanceof StateDisplay) {
            ((StateDisplay) fragment).updateState(stateModel, amount);
        }
    }

    /**
     * This fragment's arguments are copied into the new fragment's own bundle, so child fragments
     * see the same keys such as "transaction_request" and "hide_share_button"; the new fragment
     * must already carry an arguments bundle. currentFragment is switched only after the activity
     * shows the fragment.
     */
    private void changeFragment(TitledFragment fragment) {
        Objects.requireNonNull(getArguments());
        Objects.requireNonNull(fragment.getArguments());
        Bundle bundle = fragment.getArguments();
        bundle.putAll(getArguments());
        getBaseActivity().showTitledFragment(fragment);
        Log2.verbose(tag, "Changing fragment " + currentFragment + " to " + fragment);
        currentFragment = fragment;
    }

    /**
     * The target hash is this instance's identity hash, so onShowMessage ignores messages posted
     * for another CardPaymentFragment instance on the shared bus.
     */
    private void postMessage(CharSequence message, StateLayoutModel model) {
        EventBusHelper.post(new ShowMessageEvent(System.identityHashCode(this), message, model));
    }

    /**
     * Does nothing unless the transaction state is APPROVED. The request from the arguments gets
     * inventory items attached before TransactionProcessor handles receipts and terminal updates;
     * a missing merchant only marks a pending resume and shows a warning dialog, leaving the
     * approved state in place. Callers store the transaction afterwards.
     */
    private void handleApprovedTransaction(String terminalId) {
        boolean approved = transaction.getState() == XPayTransactionState.APPROVED;
        if (approved) {
            TransactionProcessor processor = new TransactionProcessor(getReceiptCollection(), getTerminalUpdateHandler(), isCallByApi);
            Objects.requireNonNull(getArguments());
            TransactionRequest request = getArguments().getParcelable("transaction_request");
            if (request != null) {
                attachRequestParams(request);
            }
            try {
                processor.processTransaction(transaction, terminalId, appContext, receiptBuilder, transactionRequestData, transactionStore);
            } catch (ReceiptHelper.MerchantNotFoundException e) {
                markPendingResume();
                Log2.debug(tag, "Merchant was not found in receipts.", e);
                String title = getString(R.string.dialog_warning_title);
                String fullMessage = getString(R.string.merchant_not_found);
                onShowDialog(new ShowMessageDialog(title, fullMessage, 0));
            }
        }
    }

    /**
     * isResumePending is true only for the call from onResponseDuplicate; it forces shouldConfirm
     * to false so an unknown result there does not start yet another duplicate-response query, and
     * it is passed to the terminal info and document number decisions.
     */
    private void processCommunicationResult(boolean isResumePending) {
        // No location updates are wanted once the terminal has finished communicating.
        getPaymentActivity().removeLocationListener(this);
        ReceiptSelector resultResolver = new ReceiptSelector();
        ExternalDeviceResponseCode errorCode = resultResolver.getResponseCode(transaction);
        // A decline message and a receipt can both be produced for the same transaction; each one
        // marks a pending resume if the fragment is in the background.
        if (errorCode != null) {
            String message = StringUtils.toStringSafe(getDeclineMessage(errorCode), false);
            StateLayoutModel model = getStateFactory().declinedLayout(getResources());
            markPendingResume();
            onShowMessage(new ShowMessageEvent(System.identityHashCode(this), message, model));
        }

        ReceiptToShow receiptToShow = resultResolver.selectReceipt(transaction, getReceiptCollection());
        if (receiptToShow != null) {
            markPendingResume();
            onShowReceiptOnScreen(receiptToShow);
        }

        // True when this is the first pass and ReceiptSelector reports the transaction state as
        // unknown, meaning the result must still be confirmed.
        boolean shouldConfirm = !isResumePending && resultResolver.isUnknownState(transaction);

        // Transactions that ReceiptSelector marks as terminal-requested go to the repeat branch;
        // all others choose between a duplicate-response query, a terminal update and finishing.
        if (!resultResolver.isTerminalRequested(transaction)) {
            // An unknown result with a payment ID already known from the terminal can be recovered
            // by asking the terminal for its last response, handled by onObtainResponseDuplicate
            // and then onResponseDuplicate.
            if (shouldConfirm && !StringUtils.isEmpty(transaction.getPaymentIdCard())) {
                Log2.verbose(tag, "Transaction finished in " + transaction.getState() + " state. Trying to obtain last transaction response.");
                ObtainResponseDuplicateEvent event = new ObtainResponseDuplicateEvent();
                EventBusHelper.post(event);
            } else if (resultResolver.isUpdateRequired(getTerminalUpdateHandler())) {
                Log2.verbose(tag, "Terminal update is scheduled by action " + getTerminalUpdateHandler().getState());
                EventBusHelper.post(new TerminalUpdateEvent(getTerminalUpdateHandler().getState()));
            } else {
                // Unknown result and no payment ID: nothing can be queried, so the unknown-state
                // screen is shown.
                if (shouldConfirm && StringUtils.isEmpty(transaction.getPaymentIdCard())) {
                    markPendingResume();
                    //We could not confirm the transaction's result and don't have any id yet, so we need to have status unknown.
                    showUnknownState();
                }
                Log2.verbose(tag,
                             "Transaction is over. " + (resumePending ? "We will process an event after resume" : "No event is going to be " +
                                     "processed after resume") + ". Transaction= " + transaction);
                ExternalTerminalController.getInstance().setKeepAwake(false);
                // While an event still waits for a resume the fragment stays on the bus with its
                // state, so that event can be handled after onResume.
                if (!resumePending) {
                    unregisterFromBus();
                    reset();
                }
            }
        } else {
            // Repeat branch: shows the repeat button on the current state fragment, then
            // unregisters and resets unless a resume is pending.
            Log2.verbose(tag, "Transaction finished in state '" + transaction.getState() + "'. The transaction can be repeated. Showing 'Repeat' button.");
            markPendingResume();
            RepeatPaymentEvent e = new RepeatPaymentEvent(transaction.getState());
            showRepeatPayment(e);
            if (!resumePending) {
                unregisterFromBus();
                reset();
            }
        }

        resultResolver.scheduleTerminalInfoRequest(transaction, isResumePending);

        // When ReceiptSelector says a new request is required, the document number is removed so
        // it is not kept for this transaction.
        if (resultResolver.isRequestRequired(transaction, isResumePending)) {
            clearDocumentNumber();
        }

        // The cloud event, the KNZ receipt and clearing the keep-screen-on flag all need the
        // activity, so they are skipped when it is gone.
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // Only transaction types listed in PaymentView.TRANSACTION_TYPES are reported to the
            // cloud.
            if (PaymentView.TRANSACTION_TYPES.contains(transaction.getTransactionType())) {
                getPaymentActivity().sendCloudTransactionEvent(new TransactionEventParcel(transaction, transactionRequestData));
            }
            if (SmartPosApp.getProfile().knzSupported) {
                SyncParams kooperativaPayment = this.kooperativaPayment;
                if (kooperativaPayment != null && "KOOP1".equals(kooperativaPayment.getRequestType())) {
                    KnzReceiptTask task = new KnzReceiptTask(kooperativaPayment, transaction, transactionRequestData);
                    getPaymentActivity().sendKooperativaReceipt(task);
                }
            }
            // Clears FLAG_KEEP_SCREEN_ON now that the terminal exchange is over.
            Window window = activity.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            Log2.error(tag, "Communication finished. Get BaseActivity is null");
        }
    }

    /**
     * Guards the tip recalculation: it needs an amount from the terminal and never runs for VOID
     * transactions.
     */
    private boolean isNotVoidTransaction(Integer amount) {
        return amount != null && transaction.getTransactionType() != XPayTransactionType.VOID;
    }

    /**
     * Runs when message code 2 arrives; the receipt width comes from the payment view's context,
     * and any argument or loading failure ends in the internal error dialog.
     */
    private void loadAndStartTransaction() {
        int charactersPerLine = ReceiptHelper.getMaxCharactersPerLine(((PaymentView) getBaseActivity()).getViewContext());
        receiptBuilder = new ReceiptData(charactersPerLine);
        try {
            readArguments();
            startPaymentProcess();
        } catch (CannotPerformTransaction cannotPerformTransaction) {
            Log2.verbose(tag,
                         "Cannot load transaction - no ID supplied. Transaction cannot be performed",
                         cannotPerformTransaction);
            setInternalErrorState();
        }
    }

    /**
     * The "transactionIdDb" key is required; without it the payment cannot start and
     * CannotPerformTransaction is thrown.
     */
    private void readArguments() throws CannotPerformTransaction {
        Objects.requireNonNull(getArguments());
        reverseId = getArguments().getString("reverseId");
        if (getArguments().containsKey("transactionIdDb")) {
            transactionIdDb = getArguments().getInt("transactionIdDb", 0);
        } else {
            throw new CannotPerformTransaction("arguments do not contain 'transactionIdDb' key");
        }
    }

    /**
     * The fragment joins the bus before the command is executed, so no terminal event of the new
     * run is missed; keep-awake is switched on here and switched off again when the run ends.
     */
    private void startPaymentProcess() {
        Log2.verbose(tag, "Starting payment process");
        registerOnBus();
        PaymentView paymentView = (PaymentView) getBaseActivity();
        ExternalTerminalController.getInstance().setKeepAwake(true);
        startTask(new TaskMarker());
        try {
            loadTransaction();
            configureTimeout();
            if (registerForLocation && transaction.isFinancial()) {
                paymentView.addLocationListener(this);
            }
            final PaymentCallback callback = createTransactionRequest();
            // Dropped so getStateFactory rebuilds it for the type of the transaction just loaded.
            stateFactory = null;
            StateLayoutModel stateLayoutModel = getStateFactory().inProcessLayout(getResources());
            String message = getWaitMessage();
            // The wait fragment is shown and the message is also posted on the bus, so a paused
            // fragment still gets it through onShowMessage later.
            changeFragment(PaymentShowMessageFragment.newInstance(message, stateLayoutModel, getAmountText()));
            postMessage(message, stateLayoutModel);
            sendToFragment(stateLayoutModel, getAmountText());

            // Both flags are reset before callback.execute so events from the new run are treated
            // as fresh, even after a duplicate or repeat.
            resumePending = false;
            communicationFinishedReceived = false;
            callback.execute();
            if (ANALYTICS_TRANSACTION_TYPES.contains(transaction.getTransactionType())) {
                GoogleAnalyticsEvents.logTerminalTransaction(appContext, transaction.getTransactionType());
            }
        } catch (CannotPerformTransaction cannotPerformTransaction) {
            Log2.verbose(tag,
                         "Cannot start payment process. An error occurred during loading transaction with id=" + transactionIdDb +
                                 " or activity is null",
                         cannotPerformTransaction);
            setInternalErrorState();
        }
    }

    // Refunds get a longer transaction timeout when this option is enabled
    private void configureTimeout() {
        // Default is 180; a REFUND with the retail option enabled gets 15 * 60 = 900, and any
        // other type keeps 180 even with the option on.
        int maxTransactionTime = 180;
        if (CommandLineCheats.getInstance().isRetailCheatEnabled()) {
            if (transaction.getTransactionType() == XPayTransactionType.REFUND) {
                maxTransactionTime = 15 * 60; // 15 minutes
            }
        }
        AppPreferences.getInstance().setNextMessageTimeout(maxTransactionTime);
    }

    /**
     * Returns an empty string when the transaction has no total, otherwise the total formatted
     * with the transaction's currency code.
     */
    private String getAmountText() {
        if (transaction.getTotalAmount() == null) {
            return "";
        }
        return DisplayFormatter.formatPrice(transaction.getTotalAmount(), Objects.requireNonNull(transaction.getCurrencyCode()));
    }

    /**
     * Throws CannotPerformTransaction when the row is missing or no activity is attached; a
     * location received earlier is written into the row before the activity gets the transaction.
     */
    private void loadTransaction() throws CannotPerformTransaction {
        Log2.verbose(tag, "loading Transaction with ID=" + transactionIdDb + " from the database.");
        transaction = transactionStore.findById(transactionIdDb);
        if (transaction == null) {
            throw new CannotPerformTransaction("transaction == null");
        }
        if (pendingLocation != null) {
            persistPendingLocation();
        }
        PaymentView paymentView = (PaymentView) getActivity();
        if (paymentView == null) {
            throw new CannotPerformTransaction("paymentActivity == null");
        }
        paymentView.setTransaction(transaction);
    }

    /**
     * Before a transaction is loaded, as when the arguments fail to load, the type comes from the
     * "transaction_request" argument instead; the amount is shown only for types where
     * TransactionCommandFactory reports one.
     */
    private TransactionStateFactory getStateFactory() {
        if (stateFactory == null) {
            XPayTransactionType transactionType;
            if (transaction != null) {
                transactionType = transaction.getTransactionType();
            } else {
                Objects.requireNonNull(getArguments());
                TransactionRequest transactionRequest = getArguments().getParcelable("transaction_request");
                Objects.requireNonNull(transactionRequest);
                transactionType = transactionRequest.type;
            }
            boolean showAmount = TransactionCommandFactory.hasAmount(transactionType);
            stateFactory = new TransactionStateFactory(showAmount, 1, 102, 103, 104);
        }
        return stateFactory;
    }

    /**
     * SALE and REFUND wait for the customer at the terminal, so they get a different prompt from
     * other operations.
     */
    private String getWaitMessage() {
        XPayTransactionType transactionType = transaction.getTransactionType();
        return getString(
                transactionType == XPayTransactionType.SALE || transactionType == XPayTransactionType.REFUND
                        ? R.string.use_terminal : R.string.please_wait);
    }

    /**
     * The command reference is the KNZ sync transaction ID when sync params exist, otherwise the
     * request's virtual account ID.
     */
    private PaymentCallback createTransactionRequest() {
        if (transaction == null) {
            throw new IllegalStateException(" transaction == null -- doing transaction request is impossible when transaction == null");
        }
        Log2.verbose(tag,
                     "Creating transaction request for transaction " + transaction + ". ReverseId=" + reverseId + ". KnzPayment=" + kooperativaPayment);
        String reference = kooperativaPayment != null ? kooperativaPayment.getTransactionId() : defaultReference;
        return TransactionCommandFactory.createCommand(transaction, reverseId, reference);
    }

    private ReceiptCollection getReceiptCollection() {
        if (receiptCollection == null) {
            receiptCollection = new ReceiptCollection();
        }
        return receiptCollection;
    }

    private TerminalUpdateProcessor getTerminalUpdateHandler() {
        if (terminalUpdateHandler == null) {
            terminalUpdateHandler = new TerminalUpdateProcessor();
        }
        return terminalUpdateHandler;
    }

    /**
     * Nulls the document number on the header and writes the header back through
     * DocumentHeaderProvider; a transaction without a header is left as is.
     */
    private void clearDocumentNumber() {
        if (transaction.getDocumentHeader() == null) {
            //no document header, nothing to clear
            return;
        }
        Log2.verbose(tag, "Clearing document number of " + transaction);
        transaction.getDocumentHeader().setDocumentNumber(null);
        getDocumentNumberManager().update(transaction.getDocumentHeader());
    }

    /**
     * Goes through onShowMessage directly, so the not-resumed check there still applies.
     */
    private void showUnknownState() {
        StateLayoutModel stateLayoutModel = getStateFactory().unknownLayout(getResources());
        String message = getString(R.string.unknown_state_message);
        onShowMessage(new ShowMessageEvent(System.identityHashCode(this), message, stateLayoutModel));
    }

    /**
     * Any state other than UNKNOWN passes through unchanged; an UNKNOWN response becomes DECLINED
     * for a VOID and stays UNKNOWN for other types, e.g. a SALE.
     */
    private XPayTransactionState resolveTransactionState(XPayTransactionResponse transactionResponse) {
        if (transactionResponse.transactionState != XPayTransactionState.UNKNOWN) {
            return transactionResponse.transactionState;
        }
        //we need to set 'DECLINED' for VOID transactions. For other we need to set UNKNOWN.
        return transaction.getTransactionType() == XPayTransactionType.VOID ? XPayTransactionState.DECLINED : XPayTransactionState.UNKNOWN;
    }

    private FragmentFactory getFragmentFactory() {
        if (fragmentFactory == null) {
            fragmentFactory = new FragmentFactory(11, 10, 12);
        }
        return fragmentFactory;
    }

    /**
     * Built from the application context held by SmartPosApp, not from the activity.
     */
    private DocumentHeaderProvider getDocumentNumberManager() {
        if (documentNumberManager == null) {
            documentNumberManager = new DocumentHeaderProvider(SmartPosApp.getContext());
        }
        return documentNumberManager;
    }

    /**
     * Posted by onStartError when no transaction exists yet; onInternalError answers it by
     * returning to the overview.
     */
    private static class InternalErrorEvent {

    }

    private PaymentView getPaymentActivity() {
        return (PaymentView) getBaseActivity();
    }

    /**
     * Shows the error layout on the current fragment with an empty amount, then a dialog whose
     * positive button uses action code 401.
     */
    private void setInternalErrorState() {
        Log2.error(tag, "setInternalErrorState");
        final StateLayoutModel stateLayoutModel = getStateFactory().errorLayout(getResources());
        sendToFragment(stateLayoutModel, "");
        final ActionDialog.MessageDialogBuilder dialogBuilder = new ActionDialog.MessageDialogBuilder().setTitle(getString(R.string.dialog_warning_title))
                .setMessage(getString(R.string.error_occurred_payment_cannot_continue))
                .setPositiveButton(R.string.ok, 401);
        getBaseActivity().showDialog(dialogBuilder.create());
    }

    /**
     * Releases this fragment's bus registration and terminal keep-awake before the activity
     * finishes the payment.
     */
    private void returnToOverview() {
        finishPayment();
        getPaymentActivity().finishPayment();
    }

    private InventoryItemProvider getInventoryItemProvider() {
        if (inventoryItemProvider == null) {
            inventoryItemProvider = new InventoryItemProvider(getActivity());
        }
        return inventoryItemProvider;
    }

    /**
     * Carries the final state to showRepeatPayment, which accepts only DECLINED and
     * CONNECTION_ERROR.
     */
    private static class RepeatPaymentEvent {
        private final XPayTransactionState state;

        RepeatPaymentEvent(XPayTransactionState state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return "ShowRepeatPayment{" +
                    "state=" + state +
                    '}';
        }
    }

    private void showTerminalBusy() {
        ActionDialog dialog = ActionDialog.create(getString(R.string.terminal_busy), getString(R.string.terminal_busy_description), 0);
        getBaseActivity().showDialog(dialog);
    }

    /**
     * While the fragment is resumed the flag stays false, so processCommunicationResult can
     * unregister and reset right away; in the background it becomes true and both are held back.
     */
    private void markPendingResume() {
        if (!isResumed()) {
            resumePending = true;
        }
    }

    private void clearPendingResume() {
        resumePending = false;
    }

    /**
     * Skipped when there is no transaction or transaction.isPending() is true, the same condition
     * the event handlers use to ignore late events.
     */
    private void persistPendingLocation() {
        if (transaction != null && !transaction.isPending()) {
            transaction.attachLocation(pendingLocation, transactionStore, getLocationHelper());
            transactionStore.update(transaction);
        }
    }

    /**
     * Needs an attached activity on first use, since the provider is built from its application
     * context.
     */
    private VatProvider getLocationHelper() {
        if (locationHelper == null) {
            BaseActivity activity = getBaseActivity();
            locationHelper = new VatProvider(activity.getApplicationContext());
        }
        return locationHelper;
    }

    /**
     * Compares the amount reported by the terminal with the transaction total.
     *
     * @param totalInCents the amount reported by the terminal, in cents
     * @return the tip amount when both are equal, otherwise the reported amount minus the transaction total;
     * null when the transaction has no total
     */
    private BigDecimal calculateTipDelta(int totalInCents) {
        // Worked example: totalInCents 1250 gives 12.50; with a stored total of 10.00 the result
        // is 12.50 - 10.00 = 2.50, while an equal total of 12.50 returns the stored tip amount or
        // zero.
        BigDecimal changeTotal = centsToAmount(totalInCents);
        BigDecimal transactionTotal = transaction.getTotalAmount();
        if (transactionTotal == null) {
            return null;
        }
        // Rounding the stored total to two places half up keeps compareTo from failing on scale,
        // e.g. 12.5 and 12.50 compare equal.
        transactionTotal = DecimalHelper.setScaleHalfUp(transactionTotal, 2);
        if (changeTotal.compareTo(transactionTotal) == 0) {
            return transaction.getTipAmountOrZero();
        } else {
            return changeTotal.add(transactionTotal.negate());
        }
    }

    /**
     * Moves the decimal point two places left, e.g. 1250 becomes 12.50 and 5 becomes 0.05.
     */
    private BigDecimal centsToAmount(int totalInCents) {
        return BigDecimal.valueOf(totalInCents).movePointLeft(2);
    }

    /**
     * While resumed the receipt is printed at once; otherwise message 101 is posted to uiHandler
     * 500 ms later.
     */
    void scheduleFinishScreen() {
        if (isResumed()) {
            getPaymentActivity().printReceipt();
        } else {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(101), 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any pending-resume mark from the background period ends once the fragment is visible
        // again.
        clearPendingResume();
    }

    @Override
    public void onDestroy() {
        // When the activity is gone or finishing, the payment is wound down fully, including the
        // API result; otherwise the fragment only leaves the bus.
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log2.verbose(tag, "is being destroyed - onDestroy called when activity is finishing");
            finishPayment();
        }
        else {
            unregisterFromBus();
        }
        super.onDestroy();
    }

    /**
     * Posted by processCommunicationResult when an unknown result has a payment ID;
     * onObtainResponseDuplicate opens the duplicate receipt fragment for it.
     */
    private static class ObtainResponseDuplicateEvent {

        @Override
        public String toString() {
            return "ObtainResponseDuplicate{}";
        }
    }

    /**
     * While resumed the receipt share starts at once; otherwise message 100 is posted to uiHandler
     * 500 ms later.
     */
    void scheduleCardPrompt() {
        if (isResumed()) {
            getPaymentActivity().shareReceipt();
        } else {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(100), 500);
        }
    }

    /**
     * A signature that cannot be saved is answered as a rejected signature confirmation; in both
     * cases the transaction is stored in the finally block.
     */
    void onSigned(Bitmap bitmap) {
        Log2.verbose(tag, "onSigned. Signature bitmap " + bitmap);
        SignatureSaver signatureSaver = new SignatureSaver(bitmap);
        try {
            signatureSaver.saveToFile(appContext, transaction);
            StateLayoutModel stateLayoutModel = getStateFactory().inProcessLayout(getResources());
            changeFragment(getFragmentFactory().createSignatureFragment(bitmap, stateLayoutModel, getAmountText()));
            GoogleAnalyticsScreen.Screen.SALE_SIGNATURE_VERIFICATION.sendScreen(getActivity());
        } catch (CouldNotSaveSignature e) {
            Log2.verbose(tag, "Could not save transaction signature. The transaction will be cancelled as SIGNATURE REJECTED", e);
            onApproveResponse(XPayConfirmationType.SIGNATURE, XPayConfirmationState.REJECT);
        } finally {
            transactionStore.update(transaction);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Kept in pendingLocation so a transaction that becomes current later also gets it.
        pendingLocation = new TransactionLocation(location);
        persistPendingLocation();
    }

    @Override
    public void onMessage(Message message) {
        // Code 2 is the one onActivityCreated sends for a fresh start; every other code goes to
        // the base class.
        switch (message.what) {
            case 2:
                loadAndStartTransaction();
                break;
            default:
                super.onMessage(message);
        }
    }

    /**
     * The new state is recorded first; UPDATE_DONE and NO_UPDATE reset and release keep-awake,
     * DO_UPDATE leaves the bus and starts the update for the configured device type, and other
     * values are only recorded.
     */
    void onTerminalUpdateAction(final TerminalUpdate terminalUpdate) {
        Log2.verbose(tag, "onTerminalUpdateAction, action=" + terminalUpdate);
        TerminalUpdateProcessor updateProcessor = getTerminalUpdateHandler();
        updateProcessor.setState(terminalUpdate);
        switch (terminalUpdate) {
            case UPDATE_DONE:
            case NO_UPDATE:
                reset();
                ExternalTerminalController.getInstance().setKeepAwake(false);
                break;
            case DO_UPDATE:
                unregisterFromBus();
                updateProcessor.startUpdate(getActivity(), AppPreferences.getInstance().getExternalDeviceType());
                break;
        }
    }

    /**
     * Forwards the user's answer through the fragment factory and switches the screen to the
     * in-process "please wait" layout.
     */
    void onApproveResponse(XPayConfirmationType type, XPayConfirmationState state) {
        Log2.verbose(tag, "onApproveResponse for " + type + ", Confirmation state " + state);
        getFragmentFactory().postConfirmation(type, state);
        postMessage(getString(R.string.please_wait), getStateFactory().inProcessLayout(getResources()));
    }

    /**
     * Accepts the duplicate only when it is APPROVED and carries a last response of the same
     * transaction type; then state, response code and type are copied from the last response,
     * approved handling runs, the row is stored and the state fragment is shown. Every other case
     * shows the unknown state. Both paths end in processCommunicationResult(true).
     */
    void onResponseDuplicate(XPayTransactionResponse transactionResponse) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "onResponseDuplicate, transactionResponse=" + transactionResponse + ". This fragment " + (resumed ? "is" : "is not") + " " +
                "resumed");
        if (transactionResponse != null && transactionResponse.transactionState == XPayTransactionState.APPROVED &&
                transactionResponse.lastTransactionResponse != null) {
            if (transaction.getTransactionType() == transactionResponse.lastTransactionResponse.transactionType) {
                if (!TextUtils.equals(transaction.getPaymentIdCard(), transactionResponse.stan)) {
                    Log2.warn(tag, "Transaction ID is '" + transaction.getPaymentIdCard() + "'. The " +
                            "TransactionId does not match received TransactionId '" + transactionResponse.stan + "'");
                    // Only a missing ID is filled from the duplicate's stan; an existing ID that
                    // differs is kept and only logged.
                    if (transaction.getPaymentIdCard() == null) {
                        transaction.setPaymentIdCard(transactionResponse.stan);
                    }
                }
                final XPayTransactionResponse.XPayLastTransactionResponse lastTransactionResponse = transactionResponse.lastTransactionResponse;
                transaction.setState(lastTransactionResponse.transactionState);
                transaction.setResponseCode(lastTransactionResponse.responseCode);
                transaction.setTransactionType(lastTransactionResponse.transactionType);
                handleApprovedTransaction(transactionResponse.terminalId);
                transactionStore.update(transaction);
                Log2.verbose(tag, "Getting transaction response duplicate finished. Transaction= " + transaction);
                final TransactionStateHolder event = new TransactionStateHolder(lastTransactionResponse.transactionState);
                onSetState(event);
            } else {
                Log2.verbose(tag,
                             "Current Transaction is '" + transaction.getTransactionType() + "' and " +
                                     "lastTransactionResponse state is '" +
                                     transactionResponse.lastTransactionResponse.transactionType +
                                     ". The lastTransactionResponse is not suitable for this transaction.");
                showUnknownState();
            }
        } else {
            if (transactionResponse == null) {
                Log2.info(tag, "TransactionResponse of response duplicate is null. The state of the transaction is still unknown.");
            } else {
                Log2.info(tag,
                          "TransactionResponse of response duplicate finished with " + transactionResponse.transactionState + " state. Last " +
                                  "response is " +
                                  transactionResponse.lastTransactionResponse + ". The state of the transaction is still unknown.");
            }
            showUnknownState();
        }
        processCommunicationResult(true);
    }

    /**
     * With a transaction the run ends as unknown through the background-kill path; without one an
     * InternalErrorEvent sends the user back to the overview.
     */
    void onStartError() {
        final boolean resumed = isResumed();
        if (transaction != null) {
            onBackgroundKill();
        } else {
            Log2.error(tag, "An error occurred during transaction start (database or argument error probably). No transaction exists yet so we are going to finish " +
                    "this payment. This fragment is " + (resumed ? "" : "not ") + "resumed");
            EventBusHelper.post(new InternalErrorEvent());
        }
    }

    @Override
    public void onDetach() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // EMV receipt rows are removed only when the activity is finishing or gone, not when
            // the fragment is detached for recreation.
            removeEmvReceipt(transaction);
        }
        super.onDetach();
    }

    /**
     * Refuses while the terminal is busy. Otherwise a new duplicate-receipt row replaces the
     * current transaction, its ID is set before startPaymentProcess because that method reloads
     * the row by ID, and under an API call the replaced transaction is kept as
     * originalTransaction.
     */
    void getReceiptDuplicate() {
        if (ExternalDeviceMonitor.getInstance().isTerminalBusy()) {
            Log2.warn(tag, "Terminal is busy, unable to get receipt duplicate!");
            showTerminalBusy();
            return;
        }
        Log2.verbose(tag, "Getting receipt duplicate for transaction " + transaction);
        removeEmvReceipt(transaction);
        receiptBuilder.clearValues(true);
        getReceiptCollection().clear();
        Transaction duplicateReceipt = TerminalTransactionFactory.getInstance().createDuplicateReceipt();
        transactionStore.create(duplicateReceipt);
        receiptBuilder.clearValues(true);
        getReceiptCollection().clear();
        if (isCallByApi && originalTransaction == null) {
            originalTransaction = transaction;
        }
        transaction = duplicateReceipt;
        if (pendingLocation != null) {
            persistPendingLocation();
        }
        transactionIdDb = duplicateReceipt.getId();
        StateLayoutModel stateLayoutModel = getStateFactory().inProcessLayout(getResources());
        changeFragment(PaymentShowMessageFragment.newInstance(getWaitMessage(), stateLayoutModel, getAmountText()));
        startPaymentProcess();
    }

    /**
     * Unregisters, resets and releases keep-awake; when called through the API it also returns
     * RESULT_FIRST_USER with the current transaction.
     */
    public void finishPayment() {
        unregisterFromBus();
        reset();
        ExternalTerminalController.getInstance().setKeepAwake(false);
        if (getPaymentActivity().isCalledByApi()) {
            getPaymentActivity().returnApiResult(Activity.RESULT_FIRST_USER, transaction);
        }
    }

    @Override
    protected int getErrorActionCode() {
        return 400;
    }

    /**
     * Posts PaymentCommonMarker, which onErrorInBackground answers by storing the transaction as
     * UNKNOWN.
     */
    void onBackgroundKill() {
        final boolean resumed = isResumed();
        Log2.error(tag, "An error occurred when the app was in the background (OS killed the app probably). This transaction could not be " +
                "finished properly and we will act as it ends in unknown state. This fragment is " + (resumed ? "" : "not ") + "resumed");
        EventBusHelper.post(new PaymentCommonMarker());
    }

    @Override
    public void onLocationUnavailable() {
        Log2.verbose(tag, "Location request failed. No location will be provided and registering another listener is disabled for this session.");
        // Only disables future registration; a listener that is already registered is not removed
        // here.
        registerForLocation = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = SmartPosApp.getContext();
        transactionStore = new TransactionProvider(appContext);
        // The request data is read only while it is still unset; the "transaction_request"
        // argument is checked with Objects.requireNonNull, and a request without a payment method
        // leaves transactionRequestData null.
        if (this.transactionRequestData == null) {
            Objects.requireNonNull(getArguments());
            TransactionRequest request = getArguments().getParcelable("transaction_request");
            Objects.requireNonNull(request);
            this.transactionRequestData = request.getPaymentMethod() == null ? null : request.getSelectedPaymentConfig();
            this.kooperativaPayment = request.getSyncParams();
            this.defaultReference = request.getVirtualAccountId();
        }
        if (savedInstanceState != null) {
            Log2.verbose(tag, "onCreate when save instance state is not null");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log2.verbose(tag, "onActivityCreated with savedInstanceState " + savedInstanceState);
        final PaymentView baseActivity = (PaymentView) getBaseActivity();
        isCallByApi = baseActivity.isCalledByApi();

        // A fresh start is deferred through message code 2; when the bundle is null but a
        // transaction is already loaded neither branch runs and the running payment continues.
        if (savedInstanceState == null && transaction == null) {
            Log2.verbose(tag, "No transaction has been started yet and no savedInstanceState is supplied. New transaction will start using pause handler");
            createMessage(2).sendToTarget();
        } else if (savedInstanceState != null) {
            try {
                transactionIdDb = savedInstanceState.getInt("transactionIdDb", -1);
                loadTransaction();
                if (savedInstanceState.containsKey("originalTransactionIdDb")) {
                    int originalTransactionId = savedInstanceState.getInt("originalTransactionIdDb");
                    originalTransaction = transactionStore.findById(originalTransactionId);
                }
                receiptBuilder = savedInstanceState.getParcelable("receiptBuilder");
                reverseId = StringUtils.toStringOr(savedInstanceState.getString("reverseId"), reverseId);
                receiptCollection = savedInstanceState.getParcelable("receiptProcessor");
                stateFactory = savedInstanceState.getParcelable("transactionStateFactory");
                registerForLocation = savedInstanceState.getBoolean("registerForLocation", true);
                communicationFinishedReceived = savedInstanceState.getBoolean("communicationFinishedReceived", false);
                // The listener comes back only for a financial transaction that is not pending and
                // only if location was not disabled earlier.
                if (transaction.isFinancial() && !transaction.isPending() && registerForLocation) {
                    baseActivity.addLocationListener(this);
                }
            } catch (CannotPerformTransaction cannotPerformTransaction) {
                Log2.verbose(tag,
                             "Cannot load transaction with id=" + transactionIdDb + " or activity is null. Transaction cannot be performed",
                             cannotPerformTransaction);
                setInternalErrorState();
            }
        }
        // After recreation the shown child fragment is taken from the container, since
        // currentFragment itself is not saved.
        currentFragment = (TitledFragment) getBaseActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Many of these codes are the ones this class hands out elsewhere: 1, 102, 103 and 104 to
        // the state factory and receipt fragment, 100 and 101 to the delayed screens, 10 to 12 to
        // the fragment factory, 201 and 202 to the update dialog, 300 to the duplicate fragment,
        // 400 and 401 to the error paths.
        baseActivity.onMessage(uiHandler.obtainMessage(1));
        baseActivity.onMessage(uiHandler.obtainMessage(102));
        baseActivity.onMessage(uiHandler.obtainMessage(103));
        baseActivity.onMessage(uiHandler.obtainMessage(104));
        baseActivity.onMessage(uiHandler.obtainMessage(100));
        baseActivity.onMessage(uiHandler.obtainMessage(101));
        baseActivity.onMessage(uiHandler.obtainMessage(12));
        baseActivity.onMessage(uiHandler.obtainMessage(11));
        baseActivity.onMessage(uiHandler.obtainMessage(10));
        baseActivity.onMessage(uiHandler.obtainMessage(200));
        baseActivity.onMessage(uiHandler.obtainMessage(201));
        baseActivity.onMessage(uiHandler.obtainMessage(202));
        baseActivity.onMessage(uiHandler.obtainMessage(300));
        baseActivity.onMessage(uiHandler.obtainMessage(400));
        baseActivity.onMessage(uiHandler.obtainMessage(401));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The row is written first because restoring reads it back by ID through loadTransaction
        // rather than from the bundle.
        transactionStore.update(transaction);
        outState.putInt("transactionIdDb", transactionIdDb);
        if (originalTransaction != null) {
            outState.putInt("originalTransactionIdDb", originalTransaction.getId());
        }
        outState.putBoolean("registerForLocation", registerForLocation);
        outState.putBoolean("communicationFinishedReceived", communicationFinishedReceived);
        outState.putString("reverseId", reverseId);
        outState.putParcelable("receiptBuilder", receiptBuilder);
        outState.putParcelable("receiptProcessor", getReceiptCollection());
        outState.putParcelable("transactionStateFactory", stateFactory);
    }

    /**
     * API callers get RESULT_OK with originalTransaction when a duplicate replaced it, else the
     * current transaction; other callers go to the dashboard with FLAG_ACTIVITY_CLEAR_TOP.
     * IllegalStateException and NullPointerException raised on the way are swallowed.
     */
    void finishCallByApi() {
        try {
            unregisterFromBus();
            if (isCallByApi) {
                Transaction transactionToSend = originalTransaction != null ? originalTransaction : transaction;
                Log2.verbose(tag, "Called by API. Sending TransactionDone event. OriginalTransaction is " + (originalTransaction == null ? "" : "not ")
                        + "null. Using " + transactionToSend);
                getPaymentActivity().returnApiResult(Activity.RESULT_OK, transactionToSend);
            } else {
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (IllegalStateException | NullPointerException e) {
            //ignored
        }
    }

    void repeatTransaction() {
        Log2.verbose(tag, "Repeat transaction " + transaction);
        // SALE and REFUND go back to the overview to pick a payment method again; other types are
        // copied with a new document header into a new row that is then started. A null
        // transaction or type also returns to the overview.
        if (transaction != null && transaction.getTransactionType() != null) {
            switch (transaction.getTransactionType()) {
                case SALE:
                case REFUND:
                    Log2.verbose(tag, "Repeat transaction of type " + transaction.getTransactionType() + ". Going back to Overview to allow choose " +
                            "another payment method");
                    returnToOverview();
                    return;
                default:
                    // A busy terminal blocks the repeat and only shows a dialog, leaving the
                    // current transaction in place.
                    if (ExternalDeviceMonitor.getInstance().isTerminalBusy()) {
                        Log2.warn(tag, "Terminal is busy, unable to repeat the transaction " + transaction);
                        showTerminalBusy();
                        return;
                    }
                    Log2.verbose(tag, "Repeat transaction of type " + transaction.getTransactionType() + ". Creating transaction copy.");
                    try {
                        removeEmvReceipt(transaction);
                        Transaction repeatedTransaction = PaymentTransactionFactory.copyWithHeader(transaction, new DocumentHeaderProvider(appContext));
                        transactionStore.create(repeatedTransaction);
                        receiptBuilder.clearValues(true);
                        getReceiptCollection().clear();
                        this.transaction = repeatedTransaction;
                        if (pendingLocation != null) {
                            persistPendingLocation();
                        }
                        transactionIdDb = repeatedTransaction.getId();
                        startPaymentProcess();
                    } catch (TransactionFactory.DocumentHeaderException e) {
                        Log2.verbose(tag, "An error occurred when creating DocumentHeader for transaction " + transaction, e);
                        setInternalErrorState();
                    }
            }
        } else {
            Log2.verbose(tag, "Repeat transaction when transaction is null or has no TransactionType. Going back to Overview");
            returnToOverview();
        }
    }

    void openContacts() {
        startActivity(new Intent(getActivity(), ContactsActivity.class));
    }

    /**
     * Called when the communication with the terminal has finished. Handled only once per transaction.
     */
    @Subscribe
    public void onCommunicationFinished(final XPayEFTCommunicationFinished message) {
        if (communicationFinishedReceived) {
            Log2.warn(tag, "onCommunicationFinished received but not for the first time. Ignoring " + transaction);
            return;
        }
        // The flag is set before processing, so the bus event that follows the direct call from
        // onNotificationTransactionRequestRefused is ignored.
        communicationFinishedReceived = true;
        final boolean resumed = isResumed();
        Log2.verbose(tag, "onCommunicationFinished and message=" + message + ". This fragment " + (resumed ? "is" : "is not") + " resumed");
        processCommunicationResult(false);
    }

    /**
     * Called when the terminal asks for a card or signature confirmation.
     */
    @Subscribe
    public void onConfirmEventRequest(final XPayConfirmationRequest message) {
        // Late confirmation requests for a transaction whose isPending() is true are dropped.
        if (transaction.isPending()) {
            Log2.warn(tag,
                      "onConfirmEventRequest with XPayConfirmationRequest '" + message + "' but this transaction is already in final state " + transaction);
            return;
        }
        boolean resumed = isResumed();
        Log2.verbose(tag, "onConfirmEventRequest with XPayConfirmationRequest " + message + " when fragment " + (resumed ? "is" : "is not") + " " +
                "resumed.");
        if (resumed) {
            StateLayoutModel stateLayoutModel;
            switch (message.confirmationType) {
                case CARD:
                    stateLayoutModel = getStateFactory().inProcessLayout(getResources());
                    changeFragment(getFragmentFactory().createConfirmationFragment(message, stateLayoutModel, getAmountText()));
                    break;
                case SIGNATURE:
                    stateLayoutModel = getStateFactory().inProcessLayout(getResources());
                    final ShowMessageEvent event =
                            new ShowMessageEvent(System.identityHashCode(this), "", stateLayoutModel);
                    onShowMessage(event);
                    // The payment ID from the terminal is passed to the sign fragment as fname.
                    String fname = transaction.getPaymentIdCard();
                    changeFragment(getFragmentFactory().createSignFragment(stateLayoutModel, getAmountText(), fname));
                    GoogleAnalyticsScreen.Screen.SALE_SIGNATURE_DRAWING.sendScreen(getActivity());
                    break;
                default:
                    Log2.warn(tag, "Unsupported XPayConfirmationType " + message.confirmationType);
            }
        } else {
            // In the background the request is handed to addEvent instead of opening a fragment.
            addEvent(message);
        }
    }

    @Subscribe
    public void onErrorInBackground(final PaymentCommonMarker message) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "Got ErrorInBackground when this fragment is " + (resumed ? "" : "not ") + "resumed");
        // The UNKNOWN state is stored right away, even when the screen update has to wait for a
        // resume.
        transaction.setState(XPayTransactionState.UNKNOWN);
        transactionStore.update(transaction);
        if (resumed) {
            showUnknownState();
        } else {
            addEvent(message);
        }
    }

    @Subscribe
    public void onInternalError(final InternalErrorEvent event) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "Got InternalError when this fragment is " + (resumed ? "" : "not ") + "resumed");
        // The transaction may not exist yet here, since onStartError posts this event exactly when
        // it is null.
        if (transaction != null) {
            transaction.setState(XPayTransactionState.UNKNOWN);
            transactionStore.update(transaction);
        }
        if (resumed) {
            returnToOverview();
        } else {
            addEvent(event);
        }
    }

    @Subscribe
    public void onNotificationTransactionRequestRefused(final ArpMessageEvent event) {
        XPayTransactionResponse transactionResponse = new XPayTransactionResponse(event.getMessage().getTransactionType());
        transactionResponse.transactionState = XPayTransactionState.DECLINED;
        onTransactionResponse(transactionResponse);
        onCommunicationFinished(new XPayEFTCommunicationFinished());
    }

    @Subscribe
    public void onObtainResponseDuplicate(ObtainResponseDuplicateEvent event) {
        final boolean resumed = isResumed();
        Log2.debug(tag, "Got event " + event + " when this fragment is " + (resumed ? "" : "not ") + "resumed");
        if (resumed) {
            // The fragment leaves the bus before the duplicate receipt fragment with code 300 is
            // added, so terminal events of the duplicate query do not reach this transaction's
            // handlers.
            unregisterFromBus();
            getBaseActivity().addFragment(DuplicateReceiptFragment.newInstance(300));
        } else {
            addEvent(event);
        }
    }

    /**
     * Stores a receipt received from the terminal.
     *
     * @param receipt the receipt received from the terminal
     */
    @Subscribe
    public void onReceiptEventRequest(final CardResult receipt) {
        // Receipts for a transaction whose isPending() is true are ignored; others are collected
        // regardless of whether the fragment is resumed.
        if (transaction.isPending()) {
            Log2.warn(tag, "onReceiptEventRequest with Receipt '" + receipt + "' but this transaction is already in final state " + transaction);
            return;
        }
        Log2.verbose(tag, "onIcmpReceiptEventRequest with Receipt '" + receipt + "'. This fragment " + (isResumed() ? "is" : "is not") + " resumed");
        getReceiptCollection().addReceipt(receipt, transaction, transactionStore, receiptBuilder);
    }

    /**
     * Shows the fragment for the given transaction state.
     *
     * @param event keeps state info
     */
    @Subscribe
    public void onSetState(TransactionStateHolder event) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "onSetState with TransactionState '" + event + "'. This fragment " + (resumed ? "is" : "is not") + " resumed");
        if (resumed) {
            // The state fragment replaces the current child and receives the transaction's
            // formatted amount.
            changeFragment(getStateFactory().createFragment(event.state, getResources(), getAmountText()));
            GoogleAnalyticsScreen.Screen.SALE_RESULT_STATE.sendScreen(getActivity());
        } else {
            addEvent(event);
        }
    }

    /**
     * Shows a dialog with the given title and message.
     */
    @Subscribe
    public void onShowDialog(ShowMessageDialog event) {
        final boolean resumed = isResumed();
        Log2.debug(tag, "Got event " + event + " when this fragment is " + (resumed ? "" : "not ") + "resumed");
        if (resumed) {
            // Uses the event's title, message and icon ID; a zero icon ID is what
            // handleApprovedTransaction passes.
            ActionDialog dialog = ActionDialog.create(event.title, event.message, event.iconId);
            getBaseActivity().showDialog(dialog);
        } else {
            addEvent(event);
        }
    }

    @Subscribe
    public void onShowMessage(ShowMessageEvent event) {
        // Only messages posted with this instance's identity hash are shown; others belong to
        // another payment fragment.
        if (System.identityHashCode(this) != event.targetHash) {
            Log2.warn(tag, "Got ShowMessage '" + event + "' with different targetHash. Ignoring this event");
            return;
        }
        if (!isResumed()) {
            Log2.verbose(tag, "Fragment is not resumed when showMessage '" + event + "' called. Delaying the message");
            addEvent(event);
            return;
        }
        CharSequence message = event.text;
        StateLayoutModel model = event.model;
        // While the transaction is not pending, an existing PaymentShowMessageFragment is updated
        // in place and any other fragment is replaced by a new one. Otherwise a state fragment for
        // the transaction's state is shown with the unknown layout applied and the message set on
        // it.
        if (!transaction.isPending()) {
            String amount = getAmountText();
            if (currentFragment instanceof PaymentShowMessageFragment) {
                Log2.verbose(tag, "Showing message '" + message + "' on current fragment " + currentFragment);
                MessageDisplay display = (MessageDisplay) currentFragment;
                display.updateState(model, amount);
                display.setMessage(message);
            } else {
                Log2.verbose(tag, "Showing message '" + message + "' on new PaymentCardShowMessageFragment");
                changeFragment(PaymentShowMessageFragment.newInstance(message, model, amount));
            }
        } else {
            TransactionStateFragment fragment = getStateFactory().createFragment(transaction.getState(), getResources(), getAmountText());
            Log2.verbose(tag, "Showing message '" + message + "' on new fragment " + fragment);
            changeFragment(fragment);
            GoogleAnalyticsScreen.Screen.SALE_RESULT_STATE.sendScreen(getActivity());
            fragment.updateState(getStateFactory().unknownLayout(getResources()), getAmountText());
            fragment.setMessage(message);
        }
    }

    @Subscribe
    public void onShowReceiptOnScreen(ReceiptToShow showReceipt) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "Got event " + showReceipt + " + when the fragment is " + (resumed ? "" : "not ") + "resumed");
        if (resumed) {
            // The receipt list must hold at least one receipt, since the first one goes straight
            // to the activity; the fragment gets the approved layout, the "hide_share_button"
            // argument and the codes 100, 101, 102 and 1.
            final List<TransactionReceipt> receipts = showReceipt.receipts;
            getPaymentActivity().showReceipt(receipts.get(0));
            final ReceiptFragment receiptFragment;
            StateLayoutModel stateLayoutModel = getStateFactory().approvedLayout(getResources());
            ReceiptTypeEnum receiptType = showReceipt.type;
            Objects.requireNonNull(getArguments());
            receiptFragment = ReceiptFragment.newInstance(receipts,
                                                          receiptType,
                                                          stateLayoutModel,
                                                          getAmountText(),
                                                          getArguments().getBoolean("hide_share_button"),
                                                          100,
                                                          101,
                                                          102,
                                                          1);
            changeFragment(receiptFragment);
        } else {
            addEvent(showReceipt);
        }
    }

    @Subscribe
    public void onTerminalUpdateEvent(TerminalUpdateEvent event) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "onTerminalUpdateEvent with event '" + event + "'. This fragment " + (resumed ? "is" : "is not") + " resumed");
        if (resumed) {
            // ASK_UPDATE opens the update dialog with action codes 201 and 202, DO_UPDATE starts
            // the update at once, and any other state does nothing.
            if (event.getState() == TerminalUpdate.ASK_UPDATE) {
                final androidx.appcompat.app.AppCompatDialogFragment dialog = CloseBathUpdateHelper.buildCloseBatchDialog(getResources(), 201, 202);
                getBaseActivity().showDialog(dialog);
            } else if (event.getState() == TerminalUpdate.DO_UPDATE) {
                onTerminalUpdateAction(TerminalUpdate.DO_UPDATE);
            }
        } else {
            addEvent(event);
        }
    }

    @Subscribe
    public void onTransactionProgressEvent(XPayTransactionProgress progressEvent) {
        // Ignored once transaction.isPending() is true; otherwise the terminal's transaction ID
        // always replaces the stored one.
        if (transaction.isPending()) {
            Log2.warn(tag, "onTransactionProgressEvent '" + progressEvent + "' but this transaction is already in final state " + transaction);
            return;
        }
        boolean resumed = isResumed();
        Log2.verbose(tag, "onTransactionProgressEvent '" + progressEvent + "'. This fragment " + (resumed ? "is" : "is not") + " resumed");
        transaction.setPaymentIdCard(progressEvent.transactionId);
        // E.g. an amount of 1250 cents against a 10.00 total stores a tip of 2.50; when the
        // transaction has no total calculateTipDelta returns null, which is stored as the tip.
        if (isNotVoidTransaction(progressEvent.amount)) {
            transaction.setTipAmount(calculateTipDelta(progressEvent.amount));
        }
        transactionStore.update(transaction);
    }

    @Subscribe
    public void onTransactionResponse(XPayTransactionResponse transactionResponse) {
        // Responses are dropped when no transaction is loaded, when transaction.isPending() is
        // true, or when the response type differs from the transaction type.
        if (transaction == null) {
            Log2.warn(tag, "onTransactionResponse with XPayTransactionResponse '" + transactionResponse + "' but this transaction is null");
            return;
        }
        if (transaction.isPending()) {
            Log2.warn(tag, "onTransactionResponse with XPayTransactionResponse '" + transactionResponse + "' but " +
                    "this transaction is already in final state " + transaction.getState());
            return;
        }
        if (!transaction.getTransactionType().equals(transactionResponse.transactionType)) {
            Log2.warn(tag,
                      "onTransactionResponse with XPayTransactionResponse '" + transactionResponse + "' but " +
                              "this transaction is a different transactionType than " + transaction.getTransactionType().name());
            return;
        }
        boolean resumed = isResumed();
        Log2.verbose(tag, "onTransactionResponse with XPayTransactionResponse '" + transactionResponse + "'. This fragment " +
                (resumed ? "is" : "is not") + " resumed");
        final XPayTransactionState resolvedXPayTransactionState = resolveTransactionState(transactionResponse);
        transaction.setState(resolvedXPayTransactionState);
        transaction.setResponseCode(transactionResponse.responseCode);
        transaction.setResponseCodeDescriptions(transactionResponse.description);
        transaction.setBatchId(transactionResponse.batchNumber);
        transaction.setDeviceId(transactionResponse.terminalId);
        transaction.setAid(transactionResponse.cardAid);
        transaction.setTransactionResponseDate(transactionResponse.getTransactionDate());
        transaction.setPan(transactionResponse.truncatedPAN);
        transaction.setAuthCode(transactionResponse.authorizationCode);
        transaction.setCardType(transactionResponse.cardBrand);
        transaction.setCardExpiration(transactionResponse.cardExpiration);
        // The variable symbol is overwritten only when the terminal sends a merchant reference
        // number.
        if (transactionResponse.merchantReferenceNumber != null) {
            transaction.setVariableSymbol(transactionResponse.merchantReferenceNumber);
        }
        if (isNotVoidTransaction(transactionResponse.amount)) {
            transaction.setTipAmount(calculateTipDelta(transactionResponse.amount));
        }
        transaction.setPaymentToken(transactionResponse.paymentToken);
        // A null stan keeps the ID already set by onTransactionProgressEvent instead of erasing
        // it.
        if (transactionResponse.stan != null) {
            transaction.setPaymentIdCard(transactionResponse.stan);
        } else {
            Log2.warn(tag, "stan in the response was null. This ID was not set in transaction to prevent overriding value " +
                    "from TransactionId event. Current value is '" + transaction.getPaymentIdCard() + "'");
        }
        // Approved handling runs before the row is stored, so receipt and update data from the
        // processor are saved with the response fields.
        handleApprovedTransaction(transactionResponse.terminalId);
        transactionStore.update(transaction);
        // The result screen comes through onSetState, which defers it to addEvent when the
        // fragment is not resumed.
        markPendingResume();
        onSetState(new TransactionStateHolder(resolvedXPayTransactionState));
    }

    @Subscribe
    public void onTransactionShowMessage(ProgressMessage event) {
        if (transaction == null) {
            Log2.warn(tag, "onTransactionShowMessage with XPayProgressMessage '" + event + "' but this transaction is null");
            return;
        }
        if (transaction.isPending()) {
            Log2.warn(tag, "onTransactionShowMessage with XPayProgressMessage '" + event + "' but " +
                    "this transaction is already in final state " + transaction);
            return;
        }
        boolean resumed = isResumed();
        Log2.verbose(tag, "onTransactionShowMessage with message '" + event.text + "'. This fragment " +
                (resumed ? "is" : "is not") + " resumed");
        // Terminal text is shown through onShowMessage with the in-process layout, so the hash
        // check and background deferral apply as for any posted message.
        onShowMessage(new ShowMessageEvent(System.identityHashCode(this), event.text, getStateFactory().inProcessLayout(getResources())));
    }

    @Subscribe
    public void showRepeatPayment(RepeatPaymentEvent event) {
        final boolean resumed = isResumed();
        Log2.verbose(tag, "onSetState with TransactionState '" + event + "'. This fragment " + (resumed ? "is" : "is not") + " resumed");
        if (resumed) {
            StateLayoutModel stateLayoutModel;
            // Any state other than DECLINED or CONNECTION_ERROR throws IllegalStateException,
            // since only those two have a repeat layout.
            if (event.state == XPayTransactionState.DECLINED) {
                stateLayoutModel = getStateFactory().declinedLayout(getResources());
            } else if (event.state == XPayTransactionState.CONNECTION_ERROR) {
                stateLayoutModel = getStateFactory().connectionErrorLayout(getResources());
            } else {
                throw new IllegalStateException("Repeat payment is supported only for DECLINED or CONNECTION_ERROR transactions. Supplied state was " +
                                                        event.state);
            }
            // The repeat button is made visible on the layout before it is sent to the current
            // fragment.
            stateLayoutModel.setRepeatVisibility(View.VISIBLE);
            sendToFragment(stateLayoutModel, getAmountText());
        } else {
            addEvent(event);
        }
    }

}
