/*
 * Screen that asks the user to confirm reversing one transaction. createIntent packs a VOID
 * request and the attached inventory items into ReverseParams. onSetupState builds or restores a
 * ReverseModel with a payment-method controller, and ReverseFragment shows the model and calls
 * confirm or cancel through the ReverseView callbacks. Once a reversal is prepared, an API caller
 * gets the result intent back and the screen finishes; otherwise the result intent is started as
 * the next screen.
 */
package com.telbelia.mpos.reversal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Set;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_REVERSAL)
public class ReverseActivity extends BaseActivity implements ReverseView {

    private ReverseModel model;

    public static Intent createIntent(
            Context context,
            PaymentMethodEnum paymentMethod,
            String transactionId, boolean calledByApi) {
        // Items attached in the inventory at the time of the call travel with the void request.
        final Set<GoodsItem> items = new InventoryItemProvider(context).getAttachedItems();
        TransactionRequest request = new TransactionRequest(XPayTransactionType.VOID, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, paymentMethod, items);
        ReverseParams params = new ReverseParams(request, transactionId, calledByApi);
        return new Intent(context, ReverseActivity.class).putExtra("reverse_params", params);
    }

    /**
     * Only CARD has a controller; any other method throws, which aborts setup in onSetupState.
     */
    private ReverseController createReverseController(PaymentMethodEnum paymentMethod, String transactionId) {
        switch (paymentMethod) {
            case CARD:
                return new CardReverseController(transactionId);
            default:
                throw new IllegalArgumentException("Only CARD can process reversal. Supplied " + paymentMethod);
        }
    }

    @Override
    public void cancel() {
        onBackPressed();
    }

    @Override
    protected Object resolveFragment(Object params) {
        // Returns a new ReverseFragment when params is null, otherwise returns params unchanged.
        return params == null ? new ReverseFragment() : params;
    }

    @Override
    public void confirm() {
        // tryReverse returns false when the terminal is unavailable or the amount is too large;
        // the model then holds a dialog for the fragment to show, and the screen stays open.
        if (model.tryReverse()) {
            if (model.isCalledByApi()) {
                setResult(RESULT_OK, model.createResultIntent());
                finish();
            } else {
                startActivity(model.createResultIntent());
            }
        }
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);
        // On recreation the model comes back from the saved bundle with its params and
        // transactions, and initialize then only reattaches the context and controller.
        model = savedInstanceState == null ? new ReverseModel() : savedInstanceState.getParcelable("model");
        final ReverseParams params = getIntent().getParcelableExtra("reverse_params");
        model.initialize(savedInstanceState == null, this, params, createReverseController(params.getPaymentMethod(), params.getTransactionId()));

        if (model.isCalledByApi() && !model.hasTransaction()) {
            Log2.warn("BaseActivity", "This overview was called by API but the transaction (ID='"
                    + params.getTransactionId() + "') does not exist. Bailing out with ApiRequestActivity.ERROR_RESULT");
            // RESULT_FIRST_USER tells an API caller the transaction id matched nothing; the other
            // branch starts as RESULT_CANCELED until confirm replaces it with RESULT_OK.
            setResult(RESULT_FIRST_USER, new Intent());
            finish();
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
    }

    @Override
    public void addListener(ModelListener<ReverseModel> modelListener) {
        model.addListener(modelListener);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
    }

    @Override
    public void removeListener(ModelListener<ReverseModel> modelListener) {
        model.removeListener(modelListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
    }
}
