/*
 * Quick-sale calculator screen. It shows the sale variant of the calculator fragment. Once a
 * transaction request is ready, it opens the overview screen with VAT selection and transaction
 * descriptions enabled.
 */
package com.telbelia.mpos.calculator;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_QUICK_SALE)
public class CalculatorActivity extends BaseCalculatorActivity implements CalculatorScreen {

    @Override
    protected Object resolveFragment(Object calculatorFragment) {
        // Reuses a fragment that is passed in and creates a SaleCalculatorFragment only when given
        // null.
        return calculatorFragment == null ? new ACalculatorFragment.SaleCalculatorFragment() : calculatorFragment;
    }

    @Override
    protected void onTransactionReady(TransactionRequest transactionRequest) {
        startActivity(NewOverviewActivity.createIntent(this, new TransactionOptions.TransactionOptionsBuilder()
                .withTransactionRequest(transactionRequest)
                .withVatSelectionEnabled(true)
                .withTransactionDescriptions(true)
                .withTitleId(R.string.title_activity_checkout_list)
                .build()));
    }
}
