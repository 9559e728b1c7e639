/*
 * Hosts the calculator. It owns one CalculatorViewModel, created on a fresh start or restored from
 * the saved-state bundle, and passes each CalculatorScreen call from its views to that model. The
 * launching intent must carry a TransactionRequest parcel. Once calculate succeeds, subclasses get
 * the request with the entered amount through onTransactionReady. Number format and arithmetic
 * failures from the model are shown as warning dialogs instead of being thrown.
 */
package com.telbelia.mpos.calculator;

import android.os.Bundle;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.sdk.mpos.XPayCurrency;

public abstract class BaseCalculatorActivity extends BaseActivity implements CalculatorScreen {

    private CalculatorViewModel model;

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);
        // A null bundle means a fresh start. Otherwise the model must come back under the same
        // "model" key that onSaveInstanceState writes.
        if(savedInstanceState == null) {
            model = new CalculatorViewModel();
        } else {
            model = savedInstanceState.getParcelable("model");
            if (model == null) {
                throw new IllegalStateException("No model found in saved state " + savedInstanceState);
            }
        }
        TransactionRequest transactionRequest = getIntent().getParcelableExtra("transaction_request");
        if (transactionRequest == null) {
            throw new IllegalStateException("No transactionRequest found in extras " + getIntent().getExtras());
        }
        // A restored model keeps its parceled request and currency, so the intent's request only
        // seeds a fresh model.
        model.initialize(savedInstanceState == null, this, transactionRequest);
    }

    @Override
    public void addListener(ModelListener<CalculatorViewModel> listener) {
        model.addListener(listener);
    }

    @Override
    public void pressButton(ButtonType type, String currentExpression, SelectionCursors selection, char operator) {
        try {
            model.pressButton(type, currentExpression, selection, operator);
        } catch (NumberFormatException e) {
            CalculatorDialogs.showInvalidPriceDialog(this);
        }
    }

    protected abstract void onTransactionReady(TransactionRequest transactionRequest);

    @Override
    public void selectCurrency(XPayCurrency currency) {
        model.setCurrency(currency);
    }

    @Override
    public void removeListener(ModelListener<CalculatorViewModel> listener) {
        model.removeListener(listener);
    }

    @Override
    public void calculate() {
        try {
            // onTransactionReady runs only when calculate returns normally, so subclasses never
            // receive a rejected amount.
            model.calculate();
            onTransactionReady(model.getTransactionRequest());
        } catch (NumberFormatException e) {
            CalculatorDialogs.showInvalidPriceDialog(this);
        } catch (ArithmeticException e) {
            CalculatorDialogs.showPriceTooBigDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
    }
}
