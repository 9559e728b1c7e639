/*
 * Hosts the sale overview. It creates or restores an OverviewPresenter, gives it the transaction
 * options from the launching intent, and forwards most of the view's calls straight to it. Dialogs
 * and the presenter report back through integer message codes that onHandlerMessage dispatches:
 * for example, 111100 starts a device block check whose completion goes back to the presenter, and
 * 111000 leaves the screen through finishView. The presenter is parcelled into the saved state and
 * must be there on restore. A sticky device-status event for the configured device address stops
 * the fragment's refresh.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.gcp.AccountItem;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.SettingsMcmActivity;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;

import org.greenrobot.eventbus.Subscribe;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Sale overview screen. The presenter holds the state, and message codes from dialogs and the
 * presenter are routed through onHandlerMessage.
 */
@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_OVERVIEW)
public class NewOverviewActivity extends BaseActivity implements OverviewView {

    /**
     * Holds the screen state; it is Parcelable and saved under the "model" key.
     */
    private OverviewPresenter model;
    /**
     * Whatever resolveFragment last returned; it is cast to NewOverviewFragment only after an
     * instanceof check.
     */
    private Object fragment;

    public static Intent createIntent(Context context, TransactionOptions transactionOptions) {
        Intent intent = new Intent(context, NewOverviewActivity.class);
        // The same key is read in onSetupState.
        intent.putExtra("overviewActivityParams", transactionOptions);
        return intent;
    }

    @Override
    protected Object resolveFragment(Object current) {
        // Keeps an existing fragment, as after recreation, and creates one only when none is
        // given.
        if (current == null) current = new NewOverviewFragment();
        fragment = current;
        return current;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);
        if (savedInstanceState == null) {
            model = new OverviewPresenter();
        } else {
            // On recreation the presenter comes back from the bundle written in
            // onSaveInstanceState instead of being rebuilt.
            model = savedInstanceState.getParcelable("model");
            if (model == null) {
                throw new IllegalStateException("Model not saved in savedInstanceState "+savedInstanceState);
            }
        }
        // Code 111000 is given to the presenter. onHandlerMessage maps it to finishView.
        Message deviceCheckMessage = obtainHandlerMessage(111000);
        // The connection status is read once here and passed to init.
        boolean externalConnected = ExternalDeviceMonitor.getInstance().getExternalDeviceState().status == XPayExternalDeviceStatus
                .CONNECTED;
        // The first argument tells the presenter whether this is a fresh start. The dialog factory
        // gets codes 101111, -1 and 111100, which onHandlerMessage maps to opening settings, doing
        // nothing and running the device block check.
        model.init(savedInstanceState == null, this, new OverviewDialogFactory(101111, -1, 111100),
                getIntent().<TransactionOptions>getParcelableExtra("overviewActivityParams"),
                deviceCheckMessage, externalConnected);
    }

    @Override
    public void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case 111100:
                checkDeviceBlock();
                break;
            case 101010:
                // Expects msg.obj to be an Object array with the old description first and an item
                // list second; any other shape throws ClassCastException.
                Object[] descriptionArgs = (Object[]) msg.obj;
                String oldDescription = (String) descriptionArgs[0];
                List itemList = (List) descriptionArgs[1];
                model.setDescription(oldDescription, itemList);
                break;
            case 101111:
                Intent intent = new Intent(this, SettingsMcmActivity.class);
                startActivity(intent);
                break;
            case 111000:
                finishView();
                break;
            // Handled the same way as a matching device-status event: the fragment's refresh is
            // stopped.
            case 268435462:
                if (fragment != null && fragment instanceof NewOverviewFragment) {
                    ((NewOverviewFragment) fragment).stopRefresh();
                }
                break;
            case 100100:
                Object[] args = (Object[]) msg.obj;
                // Payload of the other-methods dialog: the chosen method first. A null method is
                // ignored.
                PaymentMethodEnum method = (PaymentMethodEnum) args[0];
                if (method != null) {
                    onPaymentMethodSelected(method);
                }
                break;
            // -1 is the negative action given to both dialogs and is consumed with no effect.
            case -1:
                break;
            default:
                // Codes not listed here go to BaseActivity.
                super.onHandlerMessage(msg);
                break;
        }
    }

    private void finishView() {
        Intent intent = model.createIntent();
        // A call from the API returns its result to the caller and closes. A sale starts the next screen and
        // stays in the stack.
        if (model.isCalledByApi()) {
            setResult(RESULT_OK, intent);
            finish();
        } else {
            startActivity(intent);
        }
    }

    private void checkDeviceBlock() {
        // Marked before the asynchronous check starts; the presenter hears back when either
        // callback arrives.
        model.markPaymentInProgress();
        DeviceBlockChecker.sendDeviceApiCheck(new BlockCheckListener() {
            // Shared by both outcomes, so an error and a response both end in
            // onDeviceBlockChecked, and the response content is not inspected.
            void onCheckFinished() {
                model.onDeviceBlockChecked();
            }

            @Override
            public void onError() {
                onCheckFinished();
            }

            @Override
            public void onResult(DeviceApiResponse response) {
                onCheckFinished();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onSetupState, which throws if this entry is missing.
        outState.putParcelable("model", model);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // Passes each of the seven codes that onHandlerMessage handles to onMessage, then
        // registers for event-bus events, which onDestroy undoes.
        onMessage(obtainHandlerMessage(111100));
        onMessage(obtainHandlerMessage(101010));
        onMessage(obtainHandlerMessage(100100));
        onMessage(obtainHandlerMessage(101111));
        onMessage(obtainHandlerMessage(111000));
        onMessage(obtainHandlerMessage(-1));
        onMessage(obtainHandlerMessage(268435462));
        // Because the subscription is sticky, registering delivers the last posted device status
        // right away.
        EventBusHelper.register(this);
    }

    @Override
    public void addListener(ModelListener<OverviewPresenter> listener) {
        model.addListener(listener);
    }

    @Override
    public void removeListener(ModelListener<OverviewPresenter> listener) {
        model.removeListener(listener);
    }

    @Override
    public void selectAccount(AccountItem accountItem) {
        model.setAccount(accountItem);
    }

    @Override
    public void selectVat(VatItem vatItem) {
        model.setVat(vatItem);
    }

    @Override
    public void revalidateSymbol(boolean isVariableSymbol) {
        model.revalidateSymbol(isVariableSymbol);
    }

    @Override
    public boolean isAmountNegative() {
        return model.isAmountNegative();
    }

    @Override
    public boolean isCalledByApi() {
        return model.isCalledByApi();
    }

    @Override
    public void showDescriptionDialog() {
        ArrayList sortedItems = new ArrayList<>(model.getDescriptionHistory());
        // The description dialog returns code 101010 on confirm and -1 on cancel.
        showDialog(new PaymentDescriptionDialog.PaymentDescriptionDialogBuilder()
                .setPositiveAction(101010)
                .setNegativeAction(-1)
                .setCurrentValue(model.getDescription())
                .setHistory(sortedItems));
        GoogleAnalyticsScreen.Screen.SALE_PAYMENT_DESCRIPTIONS.sendScreen(this);
    }

    @Override
    public void clearTransactionLaunched() {
        model.clearTransactionLaunched();
    }

    @Override
    public void setSpecificSymbol(String specificSymbol) {
        model.setSpecificSymbol(specificSymbol);
    }

    @Override
    public void setVariableSymbol(String variableSymbol) {
        model.setVariableSymbol(variableSymbol);
    }

    @Override
    public void setDocumentNumber(BigInteger documentNumber) {
        model.setDocumentNumber(documentNumber);
    }

    @Override
    public void onOverflowMethodsSelected(ArrayList<PaymentMethodEnum> overflowPayments) {
        // The chosen method comes back as code 100100, which calls onPaymentMethodSelected.
        showDialog(new OtherPaymentMethodsDialog.Builder().setNegativeAction(-1).setPositiveAction(overflowPayments,
                100100));
    }

    @Override
    public void onDiscountChanged(Discount discount, boolean empty) {
        model.setDiscount(discount, empty);
    }

    @Override
    public boolean isCardHidden() {
        return model.isCardHidden();
    }

    @Override
    public boolean isMcmHidden() {
        return model.isMcmHidden();
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethodEnum methodEnum) {
        // Hides the keyboard from the focused view before the presenter gets the method; with no
        // focused view this step is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow
                    (view.getWindowToken(), 0);
        }

        model.onPaymentMethodChosen(methodEnum);
    }

    @Override
    public void onBackPressed() {
        // Only API callers receive a result; the normal back handling runs afterwards.
        if (isCalledByApi()) {
            // Backing out of an API call reports RESULT_CANCELED with the launching intent.
            setResult(RESULT_CANCELED, getIntent());
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true)
    public void onExternalDeviceState(DeviceStatusEvent deviceStatus) {
        // Events for devices other than the stored address are ignored.
        boolean matching = deviceStatus.deviceAddress.equals(AppPreferences.getInstance().getIcmpDeviceAddress());

        if (!matching) return;

        if (fragment != null && fragment instanceof NewOverviewFragment) {
            ((NewOverviewFragment) fragment).stopRefresh();
        }
    }

    /**
     * The same screen under its own activity class; its intent uses the same extra key, so
     * onSetupState reads the options unchanged.
     */
    public static class DirectRefundOverviewActivity extends NewOverviewActivity {

        public static Intent createRefundIntent(Context context, TransactionOptions transactionOptions) {
            Intent intent = new Intent(context, DirectRefundOverviewActivity.class);
            intent.putExtra("overviewActivityParams", transactionOptions);
            return intent;
        }
    }
}
