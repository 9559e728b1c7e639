/*
 * Refund version of the calculator. It shows the refund calculator fragment and, once an amount is
 * ready, opens the overview screen set up for a refund.
 */
package com.telbelia.mpos.calculator;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.sdk.mpos.XPayTransactionType;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_REFUND)
public class RefundActivity extends BaseCalculatorActivity {

    @Override
    protected Object resolveFragment(Object existingFragment) {
        // A fragment kept from before recreation is reused instead of adding a second one.
        if (existingFragment == null) {
            return new ACalculatorFragment.RefundCalculatorFragment();
        }
        return existingFragment;
    }

    @Override
    protected void onTransactionReady(TransactionRequest transactionRequest) {
        // Discount and Mcm are always hidden. The card option is hidden only when the
        // card_refund_enabled resource is false, while VAT selection and descriptions stay on.
        TransactionOptions transactionOptions = new TransactionOptions.TransactionOptionsBuilder().withHideDiscount(true)
                .withHideMcm(true)
                .withHideCard(!getResources().getBoolean(R.bool.card_refund_enabled))
                .withVatSelectionEnabled(true)
                .withTransactionDescriptions(true)
                .withTransactionType(XPayTransactionType.REFUND)
                .withTitleId(R.string.refund)
                .withTransactionRequest(transactionRequest)
                .build();
        startActivity(NewOverviewActivity.createIntent(this, transactionOptions));
    }

}
