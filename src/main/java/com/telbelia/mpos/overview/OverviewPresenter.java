/*
 * Keeps the state of the overview screen for one transaction request and runs the step from that
 * screen into a payment. init must come first: it supplies the context and dialog factory, and on
 * a first start also the options, symbol and discount; it then loads VAT rates in the background
 * and fills the account list. Setters change the TransactionRequest behind getTransaction and call
 * notifyListeners, and the variable and specific symbols go through validateVariableSymbol, which
 * can also check them against the selected account. onPaymentMethodChosen validates and starts a
 * PaymentHandler, directly or on an AsyncTask, and the outcome lands either in pendingTransaction,
 * with a copy of resultMessage sent, or in pendingDialog, which the view consumes through
 * createIntent or takeDialog. The parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.gcp.AccountItem;
import com.telbelia.mpos.gcp.AccountItem.AccountType;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentHandler;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.payment.PaymentMethods;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

import static com.telbelia.mpos.model.transaction.Discount.Type.RELATIVE;
import static com.telbelia.mpos.overview.VariableSymbolValidity.VariableSymbolValidityEnum.SYMBOLS_MISHMASH;
import static com.telbelia.mpos.overview.VariableSymbolValidity.VariableSymbolValidityEnum.VALID;
import static com.telbelia.mpos.overview.VariableSymbolValidity.VariableSymbolValidityEnum.WRONG_FORMAT;
import static java.math.BigDecimal.ZERO;
import static java.util.Collections.unmodifiableList;

/**
 * Parcelable state of the overview for one transaction request. context, dialogFactory,
 * vatProvider, variableSymbolValidator, validationFailed, paymentInProgress and variableSymbolRetries are
 * not parcelled. After recreation they start from their defaults until init sets the first two
 * again.
 */
class OverviewPresenter extends ObservableModel {

    /**
     * Read once when the presenter is built; isVariableSymbolRequired uses this copy, while other
     * checks call SmartPosApp.getProfile() again.
     */
    private final ProfileSettings profile = SmartPosApp.getProfile();
    /**
     * Sorted VAT rates from the background load; replaced as a whole when that load finishes.
     */
    private final ArrayList<VatItem> vatList = new ArrayList<>();
    private final ArrayList<AccountItem> accountList = new ArrayList<>();

    private VatItem selectedVat = VatItem.DEFAULT;
    private AccountItem selectedAccount = AccountItem.EMPTY;
    private TransactionOptions overviewState;
    private Message resultMessage;
    private boolean transactionLaunched;
    private boolean smartPosBlocked;
    private Transaction pendingTransaction;
    private DialogBuilder pendingDialog;
    private String variableSymbol;
    private VariableSymbolValidity variableSymbolValidity;
    private VariableSymbolValidity accountValidity;
    private String specificSymbol;
    private VariableSymbolValidity specificSymbolValidity;
    /**
     * Counts payment presses with a fund account when account validation is on, and is reset to 0
     * for other accounts. A fund account whose number check fails blocks only the press where this
     * is 1: that press sets it to 2, the next press makes it 3, and the check then no longer
     * applies.
     */
    private int variableSymbolRetries = 0;
    private boolean discountApplied;
    private VatItemProvider vatProvider;
    private Context context;
    private OverviewDialogFactory dialogFactory;
    private boolean validationFailed;
    private boolean cashReceiptRequested;
    private boolean paymentInProgress;
    private VariableSymbolValidator variableSymbolValidator;

    OverviewPresenter() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be matched
     * in the other.
     */
    private OverviewPresenter(Parcel in) {
        overviewState = in.readParcelable(TransactionOptions.class.getClassLoader());
        resultMessage = in.readParcelable(Message.class.getClassLoader());
        in.readTypedList(vatList, VatItem.CREATOR);
        in.readTypedList(accountList, AccountItem.CREATOR);
        selectedVat = in.readParcelable(VatItem.class.getClassLoader());
        selectedAccount = in.readParcelable(VatItem.class.getClassLoader());
        transactionLaunched = in.readByte() != 0;
        smartPosBlocked = in.readByte() != 0;
        pendingTransaction = in.readParcelable(Transaction.class.getClassLoader());
        pendingDialog = in.readParcelable(DialogBuilder.class.getClassLoader());
        variableSymbol = in.readString();
        variableSymbolValidity = in.readParcelable(VariableSymbolValidity.class.getClassLoader());
        accountValidity = in.readParcelable(VariableSymbolValidity.class.getClassLoader());
        specificSymbol = in.readString();
        specificSymbolValidity = in.readParcelable(VariableSymbolValidity.class.getClassLoader());
        discountApplied = in.readByte() != 0;
        cashReceiptRequested = in.readByte() != 0;
    }

    private AsyncTask<Void, Void, Bundle> createDataLoadTask() {
        return new AsyncTask<Void, Void, Bundle>() {

            // Captured when the task is created, on the calling thread, so doInBackground does not
            // read preferences itself.
            final VatItemProvider vatProvider = getVatProvider();
            final String lastUsedVat = AppPreferences.getInstance().getLastUsedVat();

            @Override
            protected Bundle doInBackground(Void... params) {
                Bundle bundle = new Bundle(2);

                List<VatItem> all = vatProvider.findAll();
                // A null result from the provider becomes an empty list, so the bundle always
                // carries "all".
                ArrayList<VatItem> list = all == null ? new ArrayList<VatItem>() : new ArrayList<>(all);
                bundle.putParcelableArrayList("all", list);

                // A default VAT is picked only for a transaction with neither basket nor items:
                // the last used rate if its code is still found, else the rate with the highest
                // value.
                if (!getTransaction().hasBasket() && !getTransaction().hasItems()) {
                    VatItem latest = vatProvider.findByCode(lastUsedVat);
                    bundle.putParcelable("defaultVat", latest == null ? vatProvider.findMaxByValue() : latest);
                }
                return bundle;
            }

            @Override
            protected void onPostExecute(Bundle data) {
                ArrayList<VatItem> all = data.getParcelableArrayList("all");
                if (all != null) {
                    // Clears before adding so a repeated load does not duplicate rates; the list
                    // is sorted by VatItem's natural order.
                    vatList.clear();
                    Collections.sort(all);
                    vatList.addAll(all);
                }

                final VatItem defaultVat = data.getParcelable("defaultVat");
                if (defaultVat != null) {
                    // setVat also records the choice as last used VAT, so the next load starts
                    // from it.
                    setVat(defaultVat);
                }
                notifyListeners();
            }
        };
    }

    private void refreshAccounts() {
        accountList.clear();
        accountList.addAll(AccountItem.defaultAccounts());
        notifyListeners();
    }

    /**
     * Created lazily on first use; the min and max lengths are fixed at that moment, and later
     * preference or editability changes do not reach this instance.
     */
    private VariableSymbolValidator getVariableSymbolValidator() {
        if (variableSymbolValidator == null) {
            variableSymbolValidator = new VariableSymbolValidator(context, getVariableSymbolMinLength(), getVariableSymbolMaxLength());
        }
        return variableSymbolValidator;
    }

    /**
     * Example: a sale opened from the dashboard gets the payment title, and any refund request
     * gets the refund title whatever the options said.
     */
    private int getTransactionTitle(Transaction request) {
        int transactionTitle = overviewState.getPaymentActivityTitleId();

        if (transactionTitle == R.string.dashboard_sale) {
            transactionTitle = R.string.title_activity_payment;
        }

        if (request.isRefund()) {
            transactionTitle = R.string.refund;
        }
        return transactionTitle;
    }

    /**
     * When double checking is on, the other symbol is passed so the validator can compare the two;
     * otherwise it gets null.
     */
    private VariableSymbolValidity validateVariableSymbol(String value, String specificSymbol) {
        VariableSymbolValidator helper = getVariableSymbolValidator();

        VariableSymbolValidity validity = helper.validate(value, isDoubleCheckedVariableSymbol() ? StringUtils.toStringSafe
                (specificSymbol, false) : null);

        // With account validation, a missing account is reported only through accountValidity and
        // leaves the symbol result VALID, while a failed account number check turns the symbol
        // result into WRONG_FORMAT. For a fund account that failure is applied only when
        // variableSymbolRetries is 1.
        if (SmartPosApp.getProfile().vsAccountValidationSupported) {
            accountValidity = null;
            if (validity.validity == VALID) {
                if (selectedAccount.getAccountType() == AccountType.NONE) {
                    accountValidity = new VariableSymbolValidity(WRONG_FORMAT, context.getString(R.string
                            .select_account));
                } else if (!selectedAccount.isValidNumber(value) && (!selectedAccount.isFund() || variableSymbolRetries == 1)) {
                    validity = new VariableSymbolValidity(WRONG_FORMAT, context.getString(R.string.variable_symbol_error));

                    if (variableSymbolRetries == 1) {
                        variableSymbolRetries = 2;
                    }
                }
            }
        }

        // Only a VALID result reaches the transaction, and it is stored in both validity fields;
        // when called for the specific symbol, the text written as variable symbol is the specific
        // symbol.
        if (validity.validity == VALID) {
            getTransaction().setVariableSymbol(value);
            specificSymbolValidity = validity;
            variableSymbolValidity = validity;
        }
        return validity;
    }

    /**
     * A failed result clears transactionLaunched, so another payment button press is accepted
     * again.
     */
    private void handlePaymentResult(PaymentHandler.PaymentResult paymentResult) {
        paymentInProgress = false;
        transactionLaunched = paymentResult.isSuccessful();
        if (transactionLaunched) {
            pendingTransaction = paymentResult.getTransaction();
            // Sends a copy, so resultMessage stays usable as a template for later results.
            Message.obtain(resultMessage).sendToTarget();
        } else {
            pendingDialog = paymentResult.getDialog();
        }

        notifyListeners();
    }

    private void runPaymentAsync(final PaymentHandler handler) {
        new AsyncTask<Void, Void, PaymentHandler.PaymentResult>() {

            @Override
            protected void onPreExecute() {
                // While this is true, hasDialog and takeDialog report the progress dialog from
                // the factory.
                paymentInProgress = true;
                notifyListeners();
            }

            @Override
            protected void onPostExecute(PaymentHandler.PaymentResult paymentResult) {
                handlePaymentResult(paymentResult);
            }

            // Runs off the main thread; the result is handled back on the main thread in
            // onPostExecute.
            @Override
            protected PaymentHandler.PaymentResult doInBackground(Void... params) {
                return handler.startPayment(context, getTransaction(), dialogFactory);
            }

        }.execute();
    }

    /**
     * With force true an unchanged value is ignored; revalidateSymbol passes false so the same
     * text is validated again.
     */
    private void onVariableSymbolChanged(boolean force, String value) {
        if (force && TextUtils.equals(variableSymbol, value)) {
            return;
        }
        variableSymbol = value;
        variableSymbolValidity = validateVariableSymbol(value, specificSymbol);
        notifyListeners();
    }

    private VatItemProvider getVatProvider() {
        if (vatProvider == null) {
            vatProvider = new VatItemProvider(context);
        }
        return vatProvider;
    }

    private int getVariableSymbolMinLength() {
        // No minimum length applies while the symbol is not editable.
        return isVariableSymbolNotEditable() ? 0 : AppPreferences.getInstance().getVariableSymbolMinLength();
    }

    private void onSpecificSymbolChanged(boolean force, String value) {
        if (force && TextUtils.equals(specificSymbol, value)) {
            return;
        }
        specificSymbol = value;
        specificSymbolValidity = validateVariableSymbol(value, StringUtils.toStringSafe(variableSymbol, false));
        notifyListeners();
    }

    boolean hasCustomerEmail() {
        return !StringUtils.isEmpty(getTransaction().getCustomerEmail());
    }

    String getCustomerEmail() {
        String customerEmail = getTransaction().getCustomerEmail();
        if (customerEmail == null) {
            // Throws for null only. An empty reference passes here even though hasCustomerEmail
            // reports false for it.
            throw new IllegalStateException("No customerEmail specified. Check with #hasCustomerEmail() first");
        }
        return customerEmail;
    }

    /**
     * Once the profile enables symbols, one is required if a symbol is already set or the
     * preference says symbols are used.
     */
    boolean isVariableSymbolRequired() {
        if (!profile.variableSymbolEnabled) {
            return false;
        }

        return !StringUtils.isEmpty(getVariableSymbol()) || AppPreferences.getInstance().isVariableSymbolUsed();
    }

    /**
     * Reads a resource through context, so init must have run first.
     */
    boolean isDoubleCheckedVariableSymbol() {
        return isVariableSymbolRequired() && context.getResources().getBoolean(R.bool.feature_double_checked_variable_symbol);
    }

    boolean isVariableSymbolNotEditable() {
        return overviewState.isVariableSymbolNotEditable();
    }

    void clearTransactionLaunched() {
        transactionLaunched = false;
        notifyListeners();
    }

    /**
     * Example: with a preference maximum of 10 and a preset, non-editable symbol of 12 characters,
     * the limit becomes 12 so the preset value still fits.
     */
    int getVariableSymbolMaxLength() {
        int maxLength = AppPreferences.getInstance().getVariableSymbolMaxLength();
        if (isVariableSymbolNotEditable()) {
            maxLength = Math.max(maxLength, StringUtils.toStringSafe(getVariableSymbol(), false).length());
        }
        return maxLength;
    }

    String getVariableSymbol() {
        return variableSymbol;
    }

    String getSpecificSymbol() {
        return specificSymbol;
    }

    /**
     * Each of these error getters returns null when no validation has run yet or the last result
     * was cleared.
     */
    CharSequence getVariableSymbolError() {
        return variableSymbolValidity == null ? null : variableSymbolValidity.message;
    }

    CharSequence getSpecificSymbolError() {
        return specificSymbolValidity == null ? null : specificSymbolValidity.message;
    }

    CharSequence getAccountError() {
        return accountValidity == null ? null : accountValidity.message;
    }

    public OverviewPresenter self() {
        return this;
    }

    boolean hasDialog() {
        return paymentInProgress || pendingDialog != null;
    }

    boolean isPaymentInProgress() {
        return paymentInProgress;
    }

    /**
     * While in progress, a new progress dialog is built on every call and pendingDialog is left in
     * place; otherwise pendingDialog is handed out once and cleared.
     */
    DialogBuilder takeDialog() {
        if (paymentInProgress) {
            return dialogFactory.createProgressDialog(context);
        } else {
            final DialogBuilder dialog = pendingDialog;
            if (dialog == null) {
                throw new IllegalStateException("No dialog specified. Check first with #hasDialog()");
            }

            pendingDialog = null;

            return dialog;
        }
    }

    boolean isCardHidden() {
        return overviewState.isHideCard();
    }

    boolean isMcmHidden() {
        return overviewState.isHideMcm();
    }

    boolean isSmartPosBlocked() {
        return smartPosBlocked;
    }

    XPayCurrency getCurrency() {
        return getTransaction().getCurrency();
    }

    public List<VatAmount> getVatAmounts() {
        return unmodifiableList(getTransaction().getPaymentConfigs());
    }

    BigInteger getDocumentNumber() {
        return getTransaction().getOriginalDocumentNumber();
    }

    List<PaymentMethodEnum> getPaymentMethods() {
        return PaymentMethods.getEnabledMethods();
    }

    /**
     * One-shot read: reports the last validation failure and resets the flag.
     */
    boolean takeValidationFailed() {
        boolean result = validationFailed;
        validationFailed = false;
        return result;
    }

    /**
     * @param selectedAccount the selected Account to use
     */
    void setAccount(AccountItem selectedAccount) {
        // Guava's Objects.equal treats two nulls as equal. A real change moves the transaction's
        // virtual account id and revalidates the variable symbol against the new account.
        boolean changed = !com.google.common.base.Objects.equal(this.selectedAccount, selectedAccount);
        if (changed) {
            Log2.verbose("ContentValues", "Changing transaction Account from " + this.selectedAccount + " to " + selectedAccount);
            getTransaction().setVirtualAccountId(selectedAccount.getVirtualId());
            this.selectedAccount = selectedAccount;
            variableSymbolValidity = validateVariableSymbol(variableSymbol, specificSymbol);
            notifyListeners();
        }
    }

    /**
     * @param selectedVat the selected VAT to use
     */
    void setVat(VatItem selectedVat) {
        // Updates the rate on the transaction and stores the choice as last used VAT; passing the
        // same VAT again changes nothing.
        boolean changed = !com.google.common.base.Objects.equal(this.selectedVat, selectedVat);
        if (changed) {
            Log2.verbose("ContentValues", "Changing transaction VAT from " + this.selectedVat + " to " + selectedVat);

            getTransaction().setVatRate(selectedVat.getValue());
            this.selectedVat = selectedVat;
            AppPreferences.getInstance().setLastUsedVat(selectedVat);
            notifyListeners();
        }
    }

    /**
     * discountApplied is always stored, but listeners hear of it only when the discount itself
     * differs from the transaction's.
     */
    void setDiscount(Discount discount, boolean discountApplied) {
        this.discountApplied = discountApplied;

        if (!com.google.common.base.Objects.equal(discount, getTransaction().getDiscount())) {
            getTransaction().setDiscount(discount);

            notifyListeners();
        }
    }

    void onPaymentMethodChosen(PaymentMethodEnum paymentMethodSelected) {
        Log2.debug("ContentValues", "User has chosen payment by " + paymentMethodSelected);

        // Blocks a second button press. The flag is cleared by a failed payment or by
        // clearTransactionLaunched.
        if (transactionLaunched) {
            Log2.warn("ContentValues", "One of payment buttons was already pressed. Ignoring this event. Pressed button " +
                                   paymentMethodSelected);
            return;
        }

        final ProfileSettings profile = SmartPosApp.getProfile();
        // Without an account, in a profile that lists accounts, the user is asked to pick one and
        // no validation runs.
        if (profile.accountsListSupported && selectedAccount.getAccountType().equals(AccountType.NONE)) {
            pendingDialog = dialogFactory.createSelectAccountDialog(context);
            notifyListeners();
            return;
        }

        if (profile.vsAccountValidationSupported) {
            // Clearing the cached results makes validateVariableSymbolInput validate again with
            // the current account.
            variableSymbolValidity = null;
            accountValidity = null;
            if (selectedAccount.isFund()) {
                variableSymbolRetries++;
            } else {
                variableSymbolRetries = 0;
            }
        }

        VariableSymbolValidity status = validateVariableSymbolInput();
        validationFailed = status.validity != VALID;

        if (validationFailed) {
            Log2.warn("ContentValues", "Variable symbol is not valid, its state is " + status.validity);
            // A mismatch dialog is queued only when the specific symbol has text; otherwise the
            // failure shows only through the flag and the field errors.
            if (status.validity == SYMBOLS_MISHMASH && isDoubleCheckedVariableSymbol()) {
                final boolean filled = specificSymbol != null && specificSymbol.length() > 0;
                if (filled) {
                    pendingDialog = dialogFactory.createVariableSymbolMismatchDialog(context);
                }
            }
            notifyListeners();
        } else {
            // Set before the handler runs, so a second press while an async payment is running is
            // ignored.
            transactionLaunched = true;

            final PaymentHandler handler = paymentMethodSelected.createPaymentExecutor();

            // Network payments run on an AsyncTask; others run here on the calling thread, without
            // marking a payment in progress.
            if (handler.requiresNetwork()) {
                runPaymentAsync(handler);
            } else {
                handlePaymentResult(handler.startPayment(context, getTransaction(), dialogFactory));
            }
        }
    }

    void setVariableSymbol(String value) {
        if (!isVariableSymbolNotEditable()) {
            onVariableSymbolChanged(true, value);
        }
    }

    /**
     * The description history is saved even when the description itself did not change.
     */
    void setDescription(String description, List<String> descriptions) {
        if (!com.google.common.base.Objects.equal(getTransaction().description, description)) {
            getTransaction().description = description;
            Log2.verbose("ContentValues", "Setting transaction descriptions to '" + description + "'.");
            notifyListeners();
        }
        AppPreferences.getInstance().savePaymentDescriptionHistory(descriptions);
    }

    void setDocumentNumber(BigInteger documentNumber) {
        if (!com.google.common.base.Objects.equal(getTransaction().getOriginalDocumentNumber(), documentNumber)) {
            getTransaction().setOriginalDocumentNumber(documentNumber);
            notifyListeners();
        }
    }

    /**
     * The variable symbol is passed through toStringSafe; the specific symbol is passed as stored.
     */
    void revalidateSymbol(boolean isVariableSymbol) {
        if (isVariableSymbol) {
            onVariableSymbolChanged(false, StringUtils.toStringSafe(variableSymbol, false));
        } else {
            onSpecificSymbolChanged(false, specificSymbol);
        }
    }

    /**
     * Context, dialog factory and result message are set on every call, since context and factory
     * are not parcelled. On later starts the rest comes from the parcel, so nothing else is
     * touched.
     */
    void init(boolean firstStart, Context context, OverviewDialogFactory dialogFactory, TransactionOptions overviewState, Message
            resultHandlerMsg, boolean cashReceiptRequested) {
        this.context = context;
        this.dialogFactory = dialogFactory;
        this.resultMessage = Message.obtain(resultHandlerMsg);
        if (!firstStart) {
            return;
        }
        this.overviewState = overviewState;
        this.cashReceiptRequested = cashReceiptRequested;
        this.variableSymbol = overviewState.getTransactionRequest().getVariableSymbol();
        this.smartPosBlocked = AppPreferences.getInstance().isSmartPosBlocked();

        // The default relative discount is set only when the profile enables discounts,
        // preferences use them, the options do not hide them and the total is not negative.
        if (!isDiscountAllowed()) {
            Discount discount = new Discount(new BigDecimal(CurrencyPrefs.getDefaultDiscount()), RELATIVE);
            getTransaction().setDiscount(discount);
        }

        // Must follow the overviewState assignment, since the task reads getTransaction().
        createDataLoadTask().execute();

        if (SmartPosApp.getProfile().accountsListSupported) {
            refreshAccounts();
        }
    }

    /**
     * Example: a total of -5 makes this true, so init sets no default discount.
     */
    boolean isDiscountAllowed() {
        return !SmartPosApp.getProfile().discountEnabled ||
                !AppPreferences.getInstance().isUseDiscount() ||
                overviewState.isHideDiscount() ||
                isAmountNegative();
    }

    void setSpecificSymbol(String value) {
        if (!isVariableSymbolNotEditable()) {
            if (isDoubleCheckedVariableSymbol()) {
                onSpecificSymbolChanged(true, value);
            }
        }
    }

    /**
     * Listeners receive this live instance, not a copy.
     */
    @Override
    public ObservableModel snapshot() {
        return self();
    }

    boolean isAmountNegative() {
        return getTotal().compareTo(ZERO) < 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * VAT is offered only with the VAT feature resource on, preferences marking a VAT taxpayer,
     * and a screen not opened through the API.
     */
    boolean isVatSupported() {
        return context.getResources().getBoolean(R.bool.feature_vat_support) &&
                AppPreferences.getInstance().isVatTaxpayer() &&
                !isCalledByApi();
    }

    boolean isVatSelectionEnabled() {
        return overviewState.isVatSelectionEnabled();
    }

    List<String> getDescriptionHistory() {
        return unmodifiableList(AppPreferences.getInstance().getPaymentDescriptionHistory());
    }

    String getDescription() {
        return getTransaction().description;
    }

    List<VatItem> getVatList() {
        return unmodifiableList(vatList);
    }

    List<AccountItem> getAccountList() {
        return unmodifiableList(accountList);
    }

    boolean isCalledByApi() {
        return overviewState.isCalledByApi();
    }

    /**
     * Consumes pendingTransaction, so a second call without a new successful payment throws. The
     * executor comes from the transaction's own payment method and gets both the request and the
     * resulting transaction.
     */
    Intent createIntent() {
        if (pendingTransaction == null) {
            throw new IllegalStateException("No transaction to execute is set");
        }

        Transaction tx = pendingTransaction;

        pendingTransaction = null;

        int transactionTitle = getTransactionTitle(tx);

        return tx.getPaymentMethod().createPaymentExecutor().getIntent(context, getTransaction(), tx, transactionTitle);
    }

    TransactionRequest getTransaction() {
        return overviewState.getTransactionRequest();
    }

    /**
     * Reuses the cached result when present and validates only when it is null; in double-check
     * mode a variable symbol error is returned before the specific symbol is looked at.
     */
    VariableSymbolValidity validateVariableSymbolInput() {
        if (!isVariableSymbolRequired()) {
            return new VariableSymbolValidity(VALID, null);
        } else if (isVariableSymbolNotEditable()) {
            return new VariableSymbolValidity(VALID, null);
        }

        VariableSymbolValidity variableSymbolValidity = this.variableSymbolValidity;
        if (variableSymbolValidity == null) {
            variableSymbolValidity = validateVariableSymbol(StringUtils.toStringSafe(this.variableSymbol, false), StringUtils
                    .toStringSafe(this.specificSymbol, false));
        }
        this.variableSymbolValidity = variableSymbolValidity;

        if (isDoubleCheckedVariableSymbol()) {
            if (variableSymbolValidity.validity != VALID) {
                return variableSymbolValidity;
            }

            // Often already set, since validateVariableSymbol also stores a VALID variable symbol
            // result here.
            VariableSymbolValidity specificSymbolValidity = this.specificSymbolValidity;
            if (specificSymbolValidity == null) {
                specificSymbolValidity = validateVariableSymbol(StringUtils.toStringSafe(this.specificSymbol, false), StringUtils.toStringSafe
                        (this.variableSymbol, false));
            }
            this.specificSymbolValidity = specificSymbolValidity;
            return specificSymbolValidity;
        } else {
            return variableSymbolValidity;
        }
    }

    void markPaymentInProgress() {
        paymentInProgress = true;
        notifyListeners();
    }

    /**
     * Ends the in-progress state, so takeDialog hands out the queued dialog instead of a progress
     * dialog.
     */
    void onDeviceBlockChecked() {
        paymentInProgress = false;

        final boolean smartPosBlocked = AppPreferences.getInstance().isSmartPosBlocked();

        // Queues the blocked dialog or the not-blocked dialog, and mirrors the blocked flag into
        // smartPosBlocked.
        pendingDialog = smartPosBlocked ? dialogFactory.getBlockedDialog(context) : dialogFactory
                .createNotBlockedDialog(context);

        if (smartPosBlocked != this.smartPosBlocked) {
            this.smartPosBlocked = smartPosBlocked;
        }

        notifyListeners();
    }

    /**
     * Shown only for refunds not opened through the API, and only with the cash receipt feature
     * on.
     */
    boolean isDocumentNumberVisible() {
        return !isCalledByApi() &&
                overviewState.getTransactionType() == XPayTransactionType.REFUND &&
                context.getResources().getBoolean(R.bool.feature_cash_receipt_support);
    }

    /**
     * Call only after isDocumentNumberVisible returns true.
     */
    boolean isDocumentNumberReadOnly() {
        if (!isDocumentNumberVisible()) {
            throw new IllegalStateException("Original DocumentNumber should not be displayed at all");
        }
        return overviewState.isOrigDocNumberReadOnly();
    }

    public Discount getDiscount() {
        return getTransaction().getDiscount();
    }

    boolean isDiscountApplied() {
        return discountApplied;
    }

    BigDecimal getTotal() {
        return getTransaction().getAmount();
    }

    BigDecimal getTotalWithVat() {
        return getTransaction().getAmountDue();
    }

    /**
     * Field order must match the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(overviewState, flags);
        dest.writeParcelable(resultMessage, flags);
        dest.writeTypedList(vatList);
        dest.writeTypedList(accountList);
        dest.writeParcelable(selectedVat, flags);
        dest.writeParcelable(selectedAccount, flags);
        dest.writeByte(transactionLaunched ? (byte) 1 : (byte) 0);
        dest.writeByte(smartPosBlocked ? (byte) 1 : (byte) 0);
        dest.writeParcelable(pendingTransaction, flags);
        dest.writeParcelable(pendingDialog, flags);
        dest.writeString(variableSymbol);
        dest.writeParcelable(variableSymbolValidity, flags);
        dest.writeParcelable(accountValidity, flags);
        dest.writeString(specificSymbol);
        dest.writeParcelable(specificSymbolValidity, flags);
        dest.writeByte(discountApplied ? (byte) 1 : (byte) 0);
        dest.writeByte(cashReceiptRequested ? (byte) 1 : (byte) 0);
    }

    boolean isDescriptionVisible() {
        return !isCalledByApi() &&
                overviewState.isTransactionDescriptionsEnabled() &&
                context.getResources().getBoolean(R.bool.feature_cash_receipt_support);
    }

    VatItem getVat() {
        return selectedVat;
    }

    AccountItem getAccount() {
        return selectedAccount;
    }

    /**
     * A restored presenter still needs init, with firstStart false, before it can use context or
     * the dialog factory.
     */
    public static final Parcelable.Creator<OverviewPresenter> CREATOR = new Parcelable.Creator<OverviewPresenter>() {
        @Override
        public OverviewPresenter createFromParcel(Parcel source) {
            return new OverviewPresenter(source);
        }

        @Override
        public OverviewPresenter[] newArray(int size) {
            return new OverviewPresenter[size];
        }
    };
}
