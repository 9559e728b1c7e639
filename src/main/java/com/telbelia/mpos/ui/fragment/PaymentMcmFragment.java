/*
 * Drives a QR-code payment screen: it loads the transaction, shows its price and a QR code of the
 * pairing URL or payment ID, and polls for status while resumed. A Timer posts
 * TransactionStatusRequest events every three seconds. Each MasterpassStatusResponse from EventBus
 * is matched by payment ID, reloads the transaction from TransactionProvider and sets its XPay
 * state. It then calls updateState, which maps a local TransactionState onto the label,
 * background, QR, progress bar and buttons. A status still open after checkingEndDate becomes a
 * reversal. Approval leads to inventory reporting and either a cash receipt or the approved view.
 * Request, transaction, dates and last view state are carried across recreation in the
 * saved-instance bundle.
 */
package com.telbelia.mpos.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import org.greenrobot.eventbus.Subscribe;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.ReceiptLogoProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.database.VatProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.QrCodeGenerator;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.kooperativa.KnzReceiptTask;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.payment.CannotPerformTransaction;
import com.telbelia.mpos.receipt.ReceiptData;
import com.telbelia.mpos.receipt.ReceiptFormatter;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.helper.IndexedClickListener;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.ReceiptHelper;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.bus.event.mcmobile.MasterpassStatusResponse;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionStatusRequest;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import securetrading.mpos.trust.R;

public class PaymentMcmFragment extends TitledFragment implements BasePaymentActivity.PaymentLocationListener {

    private static final String LOG_TAG = Log2.shortTagOf(PaymentMcmFragment.class);

    /**
     * Created lazily by getTransactionManager and cleared in onDestroy; most paths reassign it
     * from getTransactionManager before use.
     */
    private TransactionProvider transactionManager;
    private VatProvider locationProvider;
    /**
     * Last fix from the location listener. It is attached to the transaction at start if already
     * known, and again on every later change.
     */
    private TransactionLocation location;
    private PaymentView paymentActivity;

    /**
     * Built once per fragment instance in onCreateView. It is null if there was nothing to encode
     * or encoding failed, and updateState then sets a null image.
     */
    private Bitmap qrBitmap;
    /**
     * Cleared by onLocationUnavailable and read only in onCreateView, so a recreated view does not
     * register the listener again.
     */
    private boolean locationRetryAllowed = true;
    /**
     * Last state applied to the views. updateState skips work when asked for the same state, and
     * the value is saved as lastState.
     */
    private TransactionState transactionState;
    private IndexedClickListener stateClickListener;
    private boolean calledByApi;
    private TransactionRequest transactionRequest;
    private Transaction transaction;

    @BindView(R.id.text_price) TextView price;
    @BindView(R.id.text_transaction_id)  TextView trId;
    @BindView(R.id.layout_state) LinearLayout stateLayout;
    @BindView(R.id.ico_pay_right) ImageView right;
    @BindView(R.id.lbl_state) TextView state;
    @BindView(R.id.image_qr) ImageView qrImage;
    @BindView(R.id.btn_payment_repeat) Button repeatPayment;
    @BindView(R.id.loadingProgressBar) ProgressBar progressBar;

    /**
     * Moment after which a status that is still open is treated as a reversal. It is now plus the
     * default timeout on a fresh start, and restored from the bundle otherwise.
     */
    private Date checkingEndDate;
    private Timer timer;
    /**
     * Transaction date plus the default timeout, computed at the first processed status and
     * carried across recreation.
     */
    private Date timeoutDate;
    private InventoryItemProvider inventoryItemProvider;
    private ActionButtonFactory actionButtonFactory;

    @Override
    public void onResume() {
        super.onResume();

        // java.util.Timer cannot be restarted after cancel, so each resume creates a new one. The
        // first poll runs after 1 s and then every 3 s, on the timer's own thread.
        StatusPollTask statusPollTask = new StatusPollTask();
        timer = new Timer();
        timer.schedule(statusPollTask, 1000, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_payment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBusHelper.register(this);
        View rootView = inflater.inflate(R.layout.fragment_payment_mcm_qr, container, false);
        ButterKnife.bind(this, rootView);

        // The host activity receives the transaction before the view is filled, through the
        // paymentActivity set in onAttach.
        notifyActivity();

        assert transactionRequest.getCurrency() != null;
        // The price shown is the VAT total of the selected payment config, in the request's
        // currency.
        String priceStr = DisplayFormatter.formatPrice(transactionRequest.getSelectedPaymentConfig().getVatTotal(), transactionRequest.getCurrency());

        price.setText(priceStr);

        try {
            startPayment();

            // The location listener is added only for a financial, non-pending transaction, and
            // only while no earlier location request has failed.
            if (transaction.isFinancial() && !transaction.isPending() && locationRetryAllowed) {
                paymentActivity.addLocationListener(this);
            }
        } catch (CannotPerformTransaction e) {
            e.printStackTrace();
            // Without a transaction there is nothing to show or receive status events for.
            EventBusHelper.unregister(this);
            return rootView;
        }

        // qrBitmap lives as long as this fragment instance, so the code is encoded again only in a
        // new instance.
        if (qrBitmap == null) {
            Object qrText = getArguments().getString("master_pass_pairing_url");

            // A missing or empty pairing URL falls back to the payment ID.
            if (StringUtils.isEmpty(StringUtils.objectToString(qrText, true))) {
                Log2.verbose(LOG_TAG, "Masterpass pairing url not specified (null or empty). PaymentID will be encoded as QR code.");
                qrText = transaction.getPaymentId();
            }

            qrBitmap = createQrBitmap(qrText);
        }

        // Only a fresh start shows CREATED, fixes checkingEndDate and schedules the alarm. On
        // recreation the restored dates and the saved view state are used instead.
        if (savedInstanceState == null) {
            updateState(TransactionState.CREATED);

            // Example: a default timeout of 120000 ms started at 10:00:00 gives checkingEndDate
            // 10:02:00 and passes 150000 ms to the scheduler.
            Calendar timeoutCalendar = Calendar.getInstance();
            int timeout = DirectApiSettings.getInstance().getDefaultTimeoutMillis(getActivity());
            timeoutCalendar.add(Calendar.MILLISECOND, timeout);
            checkingEndDate = timeoutCalendar.getTime();

            // Fires 30 seconds after the checking timeout
            ServiceScheduler.getInstance().scheduleReversalAlarm(getActivity().getApplicationContext(), timeout + 30000);
        } else {
            restoreState(savedInstanceState);
        }

        return rootView;
    }

    private Bitmap createQrBitmap(Object qrText) {
        // Returns null both when there is nothing to encode and when the generator throws, so
        // callers can tell the cases apart only from the log.
        if (qrText == null) {
            Log2.error(LOG_TAG, "Cannot create qr for transaction " + transaction.getId() + ". It does not have pairing URL nor payment ID." +
                              "Both values are null.");
            return null;
        }

        Log2.debug(LOG_TAG, "Creating QR using value '" + qrText + "'");
        // The generator is sized from the mcm_qr_size dimension in pixels. The value is encoded as
        // its string form, so a Long payment ID becomes its decimal digits.
        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(getResources().getDimensionPixelSize(R.dimen.mcm_qr_size));
        try {
            return qrCodeGenerator.encode(qrText.toString());
        } catch (Exception e) {
            Log2.verbose(LOG_TAG, "Cannot create QR for " + qrText, e);
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement PaymentView; otherwise this cast throws ClassCastException on
        // attach.
        paymentActivity = (PaymentView) context;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Each fix replaces the previous location and is attached and saved at once, unless
        // attachLocation finds no transaction or a pending one.
        location = new TransactionLocation(loc);
        attachLocation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        paymentActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the provider means getTransactionManager builds a new one if an event still
        // arrives later.
        transactionManager = null;
        // Unregistering may already have happened in declineTransaction, expireTransaction,
        // approval or a failed start, so an IllegalArgumentException from a second unregister is
        // swallowed.
        try {
            EventBusHelper.unregister(this);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
    }

    @Override
    public void onLocationUnavailable() {
        Log2.verbose(LOG_TAG, "Location request failed. No location will be provided and registering another listener is disabled for this session.");
        locationRetryAllowed = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionButtonFactory = new ActionButtonFactory();

        // A fresh start reads the request from the arguments, asks the activity whether it was
        // started by API and loads the transaction by its database ID. Recreation takes all three
        // from the bundle.
        if (savedInstanceState == null) {
            transactionRequest = getArguments().getParcelable("transaction_request");
            calledByApi = ((PaymentView) getActivity()).isCalledByApi();

            int transactionIdDb = getArguments().getInt("transactionIdDb");
            transaction = getTransactionManager().findById(transactionIdDb);
        } else {
            transactionRequest = savedInstanceState.getParcelable("transaction_request");
            calledByApi = savedInstanceState.getBoolean("called_by_api");
            transaction = savedInstanceState.getParcelable("transaction");
            // -1 marks an absent end date, because onSaveInstanceState writes that key only when
            // the date exists. timeoutDate uses a key check for the same reason.
            long date = savedInstanceState.getLong("transaction_end_checking_date", -1);
            if (date >= 0) {
                checkingEndDate = new Date(date);
            }

            if (savedInstanceState.containsKey("transaction_timeout_date")) {
                timeoutDate = new Date(savedInstanceState.getLong("transaction_timeout_date"));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // TransactionState is an enum and therefore Serializable; restoreState reads it back under
        // lastState.
        outState.putSerializable("lastState", transactionState);
        outState.putParcelable("transaction_request", transactionRequest);
        outState.putBoolean("called_by_api", calledByApi);
        outState.putParcelable("transaction", transaction);
        if (checkingEndDate != null) {
            outState.putLong("transaction_end_checking_date", checkingEndDate.getTime());
        }

        if (timeoutDate != null) {
            outState.putLong("transaction_timeout_date", timeoutDate.getTime());
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // A null state means none was applied yet, so the views stay as inflated.
        TransactionState state = (TransactionState) savedInstanceState.getSerializable("lastState");
        if (state != null) {
            updateState(state);
        }
    }

    @OnClick (R.id.btn_payment_repeat)
    public void onButton(View view) {
        if (view.getId() == R.id.btn_payment_repeat) {
            // Finishing is skipped once the fragment is detached and paymentActivity has been
            // cleared.
            if (paymentActivity != null) {
                paymentActivity.finishPayment();
            }
        }
    }

    @Subscribe
    public void onXPayMasterpassStatusResponse(MasterpassStatusResponse event) {
        Log2.verbose(LOG_TAG, "Got XPayMasterpassStatusResponse " + event + ". Current transaction has PaymentId=" + transaction.getPaymentId());
        // Responses with no ID, or for another payment ID, are ignored and leave the stored
        // transaction untouched.
        if (event.transactionId == null || !event.transactionId.equals(transaction.getPaymentId())) {
            Log2.warn(LOG_TAG, "transactionIDs do not match! Event='" + event.transactionId + "'; transaction='" + transaction.getPaymentId() + "'");
            return;
        }
        transactionManager = getTransactionManager();

        // The in-memory transaction is replaced by the stored row, so every change below is made
        // on the database copy and saved back to it.
        transaction = transactionManager.findMcmById(transaction.getPaymentId());

        if (transaction.isPending()) {
            // final decision was made. No need to process further statuses
            Log2.verbose(LOG_TAG, "Transaction is already in final state. Canceling timer (if exists).");
            if (timer != null) {
                timer.cancel();
            }
        }

        String status;
        // A response with no state still checks the deadline. Once checkingEndDate has passed, the
        // transaction is declined as a reversal; either way it is saved and processing stops.
        if (event.state != null && !event.state.isEmpty()) {
            status = event.state;
        } else {
            if (new Date().after(checkingEndDate)) {
                declineTransaction(true);
            }
            transactionManager.update(transaction);
            return;
        }

        if (status.length() <= 0) {
            return;
        }

        Log2.verbose(LOG_TAG, "Processing transaction status '" + status + "'");

        notifyActivity();
        // valueOf is case-sensitive and throws IllegalArgumentException for unknown names, so
        // status must spell an XPayTransactionState constant exactly, even though the checks below
        // ignore case.
        transaction.setState(XPayTransactionState.valueOf(status));

        // Computed only once, so a restored timeoutDate is kept. The base is the transaction's own
        // date, not the current time.
        if (timeoutDate == null) {
            Calendar timeoutCalendar = Calendar.getInstance();
            timeoutCalendar.setTime(transaction.getDate());
            int timeout = DirectApiSettings.getInstance().getDefaultTimeoutMillis(getActivity());
            timeoutCalendar.add(Calendar.MILLISECOND, timeout);

            timeoutDate = timeoutCalendar.getTime();
        }

        boolean approved = false;

        // EXPIRED and DECLINED stop events and polling through expireTransaction and
        // declineTransaction. ASSIGNED and INPROCESS only change the view. APPROVED stops event
        // delivery and marks the result, leaving the view to the approval step at the end. Any
        // other status changes nothing here.
        if (status.equalsIgnoreCase("EXPIRED")) {
            expireTransaction();
        } else {
            if (status.equalsIgnoreCase("ASSIGNED")) {
                updateState(TransactionState.ASSIGNED);
            } else if (status.equalsIgnoreCase("INPROCESS")) {
                updateState(TransactionState.IN_PROCESS);
            } else if (status.equalsIgnoreCase("APPROVED")) {
                EventBusHelper.unregister(this);
                transaction.setAuthCode(event.authCode);
                transaction.setReversal(false);

                approved = true;
            } else if (status.equalsIgnoreCase("DECLINED")) {
                declineTransaction(false);
            }
        }
        
        // Any status other than APPROVED, EXPIRED or DECLINED that arrives after checkingEndDate
        // becomes a reversal. Example: with checkingEndDate at 10:02:00, an INPROCESS response at
        // 10:02:05 calls declineTransaction(true), which sets REVERSAL and shows the reversal
        // label.
        if (!status.equalsIgnoreCase("APPROVED")) {
            if (!status.equalsIgnoreCase("EXPIRED")
                && !status.equalsIgnoreCase("DECLINED")) {
                Date now = new Date();
                if (now.after(checkingEndDate)) {
                    declineTransaction(true);
                }
            }
        }

        // For these outcomes the document number is cleared and the header saved. EXPIRED shows up
        // here because valueOf already set it; expireTransaction does not change the XPay state.
        if (transaction.getState() == XPayTransactionState.DECLINED
            || transaction.getState() == XPayTransactionState.REVERSAL
            || transaction.getState() == XPayTransactionState.EXPIRED) {

            if (transaction.getDocumentHeader() != null) {
                transaction.getDocumentHeader().setDocumentNumber(null);
                DocumentHeaderProvider provider = new DocumentHeaderProvider(getActivity());
                provider.update(transaction.getDocumentHeader());
            }
        }

        // Saved on every processed status, before any cloud event, receipt task or receipt.
        transactionManager.update(transaction);

        if (transaction.isPending()) {
            CashReceiptAmounts cra = transactionRequest.getSelectedPaymentConfig();
            // Cloud events go only for types in TRANSACTION_TYPES. The Kooperativa receipt
            // task runs only when the profile enables it and the acquirer reference is KOOP1.
            if (PaymentView.TRANSACTION_TYPES.contains(transaction.getTransactionType())) {
                TransactionEventParcel tp = new TransactionEventParcel(transaction, cra);
                paymentActivity.sendCloudTransactionEvent(tp);
            }

            SyncParams syncParams = transactionRequest.getSyncParams();

            if (SmartPosApp.getProfile().knzSupported && syncParams != null && "KOOP1".equals(syncParams.getRequestType())) {
                paymentActivity.sendKooperativaReceipt(new KnzReceiptTask(syncParams, transaction, cra));
            }

            // The analytics screen is sent for every transaction reaching this branch, whatever
            // its type or acquirer.
            GoogleAnalyticsScreen.Screen.SALE_RESULT_STATE.sendScreen(getActivity());
        }

        // On approval the activity gets the final transaction, and the request's items are
        // reported to inventory. With cash receipts enabled, a receipt is rendered, stored on the
        // transaction and shown by the activity, and the view is not switched to APPROVED.
        // Otherwise the APPROVED view with its close action is shown.
        if (approved) {
            paymentActivity.setTransaction(transaction);

            reportInventoryItems(transactionRequest);

            if (isCashReceiptEnabled()) {
                ReceiptData receiptData = createReceiptData();
                TransactionReceipt cashReceipt = createReceipt(receiptData);
                saveReceipt(cashReceipt);

                paymentActivity.showReceipt(cashReceipt);
            } else {
                updateState(TransactionState.APPROVED);
            }
        }
    }

    private TransactionReceipt createReceipt(ReceiptData receiptData) {
        TransactionReceipt receipt = new TransactionReceipt();
        receipt.setType(ReceiptTypeEnum.CASH_RECEIPT.getValue());
        receipt.setText(receiptData.render(getActivity()));
        ReceiptLogoProvider receiptLogoDao = new ReceiptLogoProvider(getActivity());
        // The logo is attached only when the receipt-logo preference is on; otherwise it is set to
        // null.
        receipt.setLogo(AppPreferences.getInstance().isReceiptLogo() ? receiptLogoDao.getCurrent() : null);
        return receipt;
    }

    private void saveReceipt(TransactionReceipt transactionReceipt) {
        // The receipt is added to the in-memory transaction and the whole transaction is written
        // back.
        transaction.addReceipt(transactionReceipt);
        getTransactionManager().update(transaction);
    }

    private void reportInventoryItems(TransactionRequest transactionRequest) {
        transactionRequest.reportItems(getInventoryItemProvider());
    }

    private InventoryItemProvider getInventoryItemProvider() {
        if (inventoryItemProvider == null) {
            inventoryItemProvider = new InventoryItemProvider(getActivity());
        }
        return inventoryItemProvider;
    }

    private ReceiptData createReceiptData() {
        // Line width comes from the activity's view context, so the rendered text fits the receipt
        // width. The content comes from the first shop item, the transaction and the selected
        // amounts.
        int maxCharsPerLine = ReceiptHelper.getMaxCharactersPerLine(paymentActivity.getViewContext());
        ReceiptData receiptData = new ReceiptData(maxCharsPerLine);
        ShopItemProvider shopItemProvider = new ShopItemProvider(getActivity());
        ShopItem shopItem = shopItemProvider.getFirst();

        CashReceiptAmounts cra = transactionRequest.getSelectedPaymentConfig();
        ReceiptFormatter.fillReceipt(getActivity(), receiptData, shopItem, transaction, cra);
        return receiptData;
    }

    private void updateState(TransactionState state) {
        // Asking for the current state again does nothing, so a second decline keeps the label set
        // by the first.
        if (transactionState == state) {
            return;
        }

        // default config
        String label;
        // Every state starts from the declined background, hidden QR, no arrow, no repeat button
        // and a visible progress bar, then overrides only what differs.
        Drawable background = ContextCompat.getDrawable(getActivity(),
                   R.drawable.state_layout_background_declined);
        int qrVisibility = View.INVISIBLE;
        int rightVisibility = View.GONE;
        int repeatVisibility = View.GONE;
        int progressBarVisibility = View.VISIBLE;

        // The payment ID is shown under the state except in IN_PROCESS and CONNECTION_ERROR, which
        // blank it.
        Long transactionId = transaction.getPaymentId();
        String transactionIdText = StringUtils.objectToString(transactionId, false);


        // mutual state config
        switch (state) {
            case IN_PROCESS:
                label = getString(R.string.transaction_state_inprocess).toUpperCase();
                background = ContextCompat.getDrawable(getActivity(),
                        R.drawable.state_layout_background_inprocess);
                transactionIdText = "";
                break;
            case CREATED:
                label = getString(R.string.transaction_state_created).toUpperCase();
                background = ContextCompat.getDrawable(getActivity(),
                        R.drawable.state_layout_background_inprocess);
                qrVisibility = View.VISIBLE;
                break;
            case APPROVED:
                label = getString(R.string.transaction_state_approved).toUpperCase();
                background = ContextCompat.getDrawable(getActivity(),
                        R.drawable.state_layout_background_approved);
                // The four outcome states (APPROVED, CONNECTION_ERROR, DECLINED, EXPIRED) install
                // the close-with-result listener. The waiting states leave stateClickListener as
                // it was, so on a fresh instance the layout gets a null listener.
                stateClickListener = actionButtonFactory.create(321);

                qrVisibility = View.VISIBLE;
                progressBarVisibility = View.GONE;
                rightVisibility = View.VISIBLE;
                break;
            case CONNECTION_ERROR:
                label = getString(R.string.transaction_state_connection_error).toUpperCase();
                stateClickListener = actionButtonFactory.create(321);

                transactionIdText = "";
                progressBarVisibility = View.GONE;
                repeatVisibility = View.VISIBLE;
                rightVisibility = View.VISIBLE;
                break;
            case DECLINED:
                // A reversal set by declineTransaction(true) uses the reversal label instead of
                // the declined one.
                label = getString(transaction.isReversal()? R.string.transaction_state_reversal : R.string.transaction_state_declined).toUpperCase();
                stateClickListener = actionButtonFactory.create(321);

                progressBarVisibility = View.GONE;
                repeatVisibility = View.VISIBLE;
                qrVisibility = View.VISIBLE;
                rightVisibility = View.VISIBLE;
                break;
            case ASSIGNED:
                label = getString(R.string.transaction_state_assigned).toUpperCase();
                background = ContextCompat.getDrawable(getActivity(),
                        R.drawable.state_layout_background_inprocess);
                qrVisibility = View.VISIBLE;
                break;
            case EXPIRED:
                label = getString(R.string.transaction_state_expired).toUpperCase();
                stateClickListener = actionButtonFactory.create(321);

                progressBarVisibility = View.GONE;
                repeatVisibility = View.VISIBLE;
                qrVisibility = View.VISIBLE;
                rightVisibility = View.VISIBLE;
                break;
            default:
                throw new IllegalArgumentException("Not supported transaction state " + state);
        }

        this.state.setText(label);
        ViewCompat.setBackground(stateLayout, background);
        progressBar.setVisibility(progressBarVisibility);
        right.setVisibility(rightVisibility);
        stateLayout.setOnClickListener(stateClickListener);
        qrImage.setVisibility(qrVisibility);
        qrImage.setImageBitmap(qrBitmap);
        trId.setText(transactionIdText);
        repeatPayment.setVisibility(repeatVisibility);

        transactionState = state;
    }

    /**
     * Stops event delivery and polling before marking the result. A reversal gives XPay state
     * REVERSAL and a plain decline gives DECLINED. Both show the DECLINED view and differ only in
     * label.
     */
    private void declineTransaction(boolean transactionReversal) {
        EventBusHelper.unregister(this);
        if (timer != null) {
            timer.cancel();
        }

        transaction.setReversal(transactionReversal);
        transaction.setState(transactionReversal ? XPayTransactionState.REVERSAL : XPayTransactionState.DECLINED);
        updateState(TransactionState.DECLINED);
    }

    /**
     * Leaves the XPay state as already set from the status, clears the reversal flag, stops events
     * and polling and shows the EXPIRED view.
     */
    private void expireTransaction() {
        EventBusHelper.unregister(this);

        transaction.setReversal(false);

        if (timer != null) {
            timer.cancel();
        }

        updateState(TransactionState.EXPIRED);
    }

    /**
     * API callers get RESULT_OK with the transaction whatever its state; otherwise the app goes
     * back to the dashboard. Nothing happens once detached.
     */
    private void closeWithResult() {
        if (paymentActivity != null) {
            if (calledByApi) {
                paymentActivity.returnApiResult(Activity.RESULT_OK, transaction);
            } else {
                paymentActivity.finishToDashboard();
            }
        }
    }

    private void startPayment() throws CannotPerformTransaction {
        // transaction is checked first because attachLocation and setTransaction both use it.
        if (transaction == null) {
            throw new CannotPerformTransaction("transaction == null");
        }

        if (location != null) {
            attachLocation();
        }

        // This check comes after attachLocation, so a known location is still saved to the
        // transaction when no activity is attached.
        if (paymentActivity == null) {
            throw new CannotPerformTransaction("paymentActivity == null");
        }

        paymentActivity.setTransaction(transaction);
    }

    private void attachLocation() {
        transactionManager = getTransactionManager();

        // Nothing is attached to a missing transaction or to one that reports isPending.
        if (transaction == null || transaction.isPending()) {
            return;
        }

        transaction.attachLocation(location, transactionManager, getLocationProvider());

        transactionManager.update(transaction);
    }

    private VatProvider getLocationProvider() {
        if (locationProvider == null) {
            BaseActivity context = getBaseActivity();
            locationProvider = new VatProvider(context.getApplicationContext());
        }
        return locationProvider;
    }

    private boolean isCashReceiptEnabled() {
        // Cash receipts need the feature_cash_receipt_support resource flag and a session not
        // started by API.
        boolean featureEnabled = getResources().getBoolean(R.bool.feature_cash_receipt_support);
        return featureEnabled && !calledByApi;
    }

    private void notifyActivity() {
        paymentActivity.setTransaction(transaction);
    }

    private TransactionProvider getTransactionManager() {
        if (transactionManager == null) {
            // Built on the context from SmartPosApp, not on the fragment's activity.
            transactionManager = new TransactionProvider(SmartPosApp.getContext());
        }
        return transactionManager;
    }

    private void requestPaymentStatus() {
        // No status request is made without a transaction or its payment ID.
        if (transaction == null || transaction.getPaymentId() == null) {
            return;
        }
        // Runs on the Timer thread, not the main thread.
        EventBusHelper.post(new TransactionStatusRequest(transaction.getPaymentId()));
    }

    /**
     * View states of this screen, kept apart from the XPayTransactionState stored on the
     * transaction.
     */
    private enum TransactionState {
        IN_PROCESS, CREATED, ASSIGNED, CONNECTION_ERROR, DECLINED, EXPIRED, APPROVED
    }

    class StatusPollTask extends TimerTask {

        @Override
        public void run() {
            requestPaymentStatus();
        }
    }

    /**
     * Maps an action id to a click listener: 0 gives null, 321 gives a listener that calls
     * closeWithResult, and any other id throws IllegalArgumentException.
     */
    private class ActionButtonFactory {

        IndexedClickListener create(int id) {
            if (id == 0) {
                return null;
            }

            IndexedClickListener listener = null;
            switch (id) {

                case 321:
                    listener = new IndexedClickListener(321) {
                        @Override
                        public void onClick(View v) {
                            closeWithResult();
                        }
                    };
                    break;

                default:
                    throw new IllegalArgumentException("Not supported id " + id);
            }

            return listener;
        }
    }

}
