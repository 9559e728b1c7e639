/*
 * Ties a CalculatorState to the transaction being entered. Key presses and currency picks update
 * it and notify listeners, and calculate turns the expression into the request's amount. The
 * offered currencies are read once per process from the profile's currency codes. The model
 * survives activity recreation as a parcel of state, currency and request, and initialize sets the
 * context again on each setup.
 */
package com.telbelia.mpos.calculator;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.scan.ScanFeatures;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class CalculatorViewModel extends ObservableModel {

    public static final Parcelable.Creator<CalculatorViewModel> CREATOR = new Parcelable.Creator<CalculatorViewModel>() {
        @Override
        public CalculatorViewModel createFromParcel(Parcel in) {
            return new CalculatorViewModel(in);
        }

        @Override
        public CalculatorViewModel[] newArray(int size) {
            return new CalculatorViewModel[size];
        }
    };
    /**
     * Shared by all instances and read-only. A code that is not an integer makes class
     * initialization fail with the parse error.
     */
    private static final List<XPayCurrency> currencies;

    static {
        CharSequence[] codes = SmartPosApp.getProfile().getCurrencyCodes();
        XPayCurrency[] available = new XPayCurrency[codes.length];
        for (int i = 0; i < codes.length; i++) {
            available[i] = XPayCurrency.fromValue(Integer.parseInt(codes[i].toString()));
        }
        currencies = Collections.unmodifiableList(Arrays.asList(available));
    }

    private final CalculatorState state;
    /**
     * Not parceled. Only isCameraAvailable reads it, so initialize must run before that call.
     */
    private Context context;
    private XPayCurrency currency;
    private TransactionRequest transactionRequest;

    CalculatorViewModel() {
        state = new CalculatorState();
    }

    private CalculatorViewModel(Parcel parcel) {
        state = parcel.readParcelable(CalculatorState.class.getClassLoader());
        String currencyName = parcel.readString();
        // Read in the order writeToParcel writes; a null name restores no currency.
        currency = currencyName != null ? XPayCurrency.valueOf(currencyName) : null;
        transactionRequest = parcel.readParcelable(TransactionRequest.class.getClassLoader());
    }

    List<XPayCurrency> getCurrencies() {
        return currencies;
    }

    void pressButton(ButtonType type, String currentExpression, SelectionCursors selection, char operator) {
        // The on-screen text replaces the stored expression first, so each button acts on what the
        // user currently sees.
        state.setExpression(currentExpression);
        final boolean updated = type.apply(state, selection, operator);
        if (updated) {
            notifyListeners();
        }
    }

    void setCurrency(XPayCurrency currency) {
        // Choosing the same currency again does nothing. transactionRequest must already be set,
        // which is why initialize assigns it before choosing a currency.
        if (this.currency != currency) {
            this.currency = currency;
            transactionRequest.setAmountAndCurrency(transactionRequest.getAmount(), currency);
            CurrencyPrefs.setDefaultCurrencyIfUnset(currency);
            notifyListeners();
        }
    }

    public void initialize(boolean newState, Context context, TransactionRequest transactionRequest) {
        this.context = context;
        // A restored model keeps its parceled request and currency; only the context is refreshed.
        if (!newState) {
            return;
        }
        this.transactionRequest = transactionRequest;
        // A stored default currency wins. If there is no default and exactly one currency is
        // offered, that one is chosen; otherwise none is set until the user picks one.
        if (CurrencyPrefs.hasDefaultCurrency()) {
            setCurrency(XPayCurrency.fromValue(CurrencyPrefs.getDefaultCurrencyCode()));
        } else if (getCurrencies().size() == 1) {
            setCurrency(getCurrencies().get(0));
        }
    }

    @Override
    public ObservableModel snapshot() {
        // Returns this same instance, not a copy.
        return asViewModel();
    }

    void calculate() throws NumberFormatException, ArithmeticException {
        // evaluate replaces the text with its result, so "2÷3" becomes "0.67". hasValidAmount then
        // requires a value above zero, so "0" or "1-5" throw.
        final boolean ok = state.evaluate() && hasValidAmount();
        if (!ok) {
            throw new NumberFormatException("Invalid expression '" + state + "'");
        }
        try {
            BigDecimal total = new BigDecimal(state.toString());
            DecimalHelper.checkMaxPrice(total);
            this.transactionRequest.setAmountAndCurrency(total, currency);
            if (!CurrencyPrefs.hasDefaultCurrency()) {
                CurrencyPrefs.setDefaultCurrencyIfUnset(getCurrency());
            }
        } finally {
            // Listeners are told even when the amount is rejected, because evaluate may already
            // have changed the text.
            notifyListeners();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CalculatorViewModel asViewModel() {
        return this;
    }

    String getExpressionText() {
        return state.toString();
    }

    XPayCurrency getCurrency() {
        return currency;
    }

    boolean hasValidAmount() {
        if (!state.isValid()) {
            return false;
        }
        BigDecimal evaluate = state.evaluateExpression();
        return evaluate != null && evaluate.compareTo(BigDecimal.ZERO) > 0;
    }

    boolean isCameraAvailable() {
        return ScanFeatures.isQuickQrPaymentEnabled(context);
    }

    boolean hasCurrency() {
        return currency != null;
    }

    SelectionCursors getSelection() {
        return state.getSelection();
    }

    public TransactionRequest getTransactionRequest() {
        return transactionRequest;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(state, flags);
        // The currency name is written, or null while no currency has been picked.
        dest.writeString(currency != null ? currency.name() : null);
        dest.writeParcelable(transactionRequest, flags);
    }
}
