package com.telbelia.mpos.overview;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.gcp.AccountItem;
import com.telbelia.mpos.model.inventory.VatItem;

import java.math.BigInteger;

/**
 * Screen contract for the overview. The fragment passes user input to it, and it
 * also takes discount, payment button and filter events.
 */
interface OverviewView extends ModelObservable<OverviewPresenter>, DiscountLayout.DiscountChangeListener, PaymentButtons.PaymentSelectionListener, PaymentMethodFilter.FilterContext {


    void selectAccount(AccountItem account);

    void selectVat(VatItem vat);

    void setVariableSymbol(String variableSymbol);

    void setDocumentNumber(BigInteger documentNumber);

    void setSpecificSymbol(String specificSymbol);


    void revalidateSymbol(boolean isVariableSymbol);

    void showDescriptionDialog();

    void clearTransactionLaunched();
}
