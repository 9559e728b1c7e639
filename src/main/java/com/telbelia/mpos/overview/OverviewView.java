package com.telbelia.mpos.overview;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.gcp.AccountItem;
import com.telbelia.mpos.model.inventory.VatItem;

import java.math.BigInteger;

/**
 * Screen contract for the overview. The presenter drives it through show and hide calls, and it
 * also takes discount, payment button and filter events.
 */
interface OverviewView extends ModelObservable<OverviewPresenter>, DiscountLayout.DiscountChangeListener, PaymentButtons.PaymentSelectionListener, PaymentMethodFilter.FilterContext {


    void showAccount(AccountItem account);

    void showVat(VatItem vat);

    void showVariableSymbol(String variableSymbol);

    void showAmount(BigInteger amount);

    void showDescription(String description);


    void showVatEnabled(boolean valueWasApplied);

    void showPaymentDialog();

    void hidePaymentDialog();
}
