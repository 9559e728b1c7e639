/*
 * Runs the sale checkout screen around one CheckoutModel, built from the launching intent's
 * "transaction_request" on a fresh start or read back from the "model" entry that
 * onSaveInstanceState writes. Fragments reach the model only through this activity as a
 * CheckoutView, registering ModelListener callbacks. Panel, drawer, search, quantity and
 * back-press actions are forwarded to model calls. Dialog results and the camera-switch request
 * come back as handler messages with the MSG_ codes. The barcode screen is a
 * CheckoutBarcodeFragment pushed on the back stack, and onBackStackChanged flips the model between
 * checkout and scanning modes, while event bus registration lasts from onRestoreState to
 * onDestroy.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.inventory.CacheHolderFragment;
import com.telbelia.mpos.inventory.ImageCache;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.NumberInputDialog;
import com.telbelia.mpos.ui.fragment.ScannerFragment;
import com.telbelia.sdk.mpos.util.Log2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_PURCHASE)
public class CheckoutActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, CheckoutView, ScannerFragment.CameraPermissionListener {

    /**
     * Message codes handled in onHandlerMessage. The quantity and leave dialogs are given these
     * codes so that their results come back through the message handler.
     */
    private static final int MSG_FINISH = -2004353024;
    private static final int MSG_DIALOG_RESULT_QUANTITY = -2004353023;
    private static final int MSG_DIALOG_RESULT_END_SALE = -2004353022;
    private static final int MSG_REFRESH = -2004353021;
    /**
     * Not handed to a dialog; onCameraPermissionRevoked posts it so the back sequence runs in a
     * later handler pass.
     */
    private static final int MSG_CHECKOUT_SWITCH = -2004353020;

    /**
     * Set in onSetupState; the callbacks below dereference it without null checks, so it must
     * exist before any of them run.
     */
    private CheckoutModel model;
    /**
     * Obtained from the fragment manager in onSetupState; getImageCache hands out its imageCache.
     */
    private CacheHolderFragment cacheHolder;

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the model is built from the intent; otherwise the
        // saved model is reused.
        if (savedInstanceState == null) {
            model = new CheckoutModel((TransactionRequest) getIntent().getParcelableExtra("transaction_request"));
        } else {
            model = savedInstanceState.getParcelable("model");
            if (model == null) {
                // A restore without the saved model fails here, because the rest of the activity
                // cannot run without one.
                throw new NullPointerException(
                        "savedInstanceState does not contain CheckoutModel. " + savedInstanceState);
            }
        }

        cacheHolder = CacheHolderFragment.getOrAdd(getSupportFragmentManager());

        // The first argument is true only on a fresh start; the end-sale and refresh codes are
        // given to the model so it can route results back through onHandlerMessage.
        model.init(savedInstanceState == null, this, MSG_DIALOG_RESULT_END_SALE, MSG_REFRESH);
    }

    @Override
    protected Object resolveFragment(Object id) {
        // A null id yields a new CheckoutPanelFragment; any other id is returned unchanged.
        return id == null ? new CheckoutPanelFragment() : id;
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Makes the barcode fragment's push and pop reach onBackStackChanged, which switches the
        // model's mode.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        super.onRestoreState(savedInstanceState);
        onMessage(getMessageHandler().obtainMessage(MSG_FINISH));
        onMessage(getMessageHandler().obtainMessage(MSG_DIALOG_RESULT_QUANTITY));
        onMessage(getMessageHandler().obtainMessage(MSG_DIALOG_RESULT_END_SALE));
        onMessage(getMessageHandler().obtainMessage(MSG_REFRESH));
        onMessage(getMessageHandler().obtainMessage(MSG_CHECKOUT_SWITCH));

        // Paired with the unregister in onDestroy; because onCloudSynchronizationStarted is
        // sticky, a ResetEvent posted before this call is still delivered on registration.
        EventBusHelper.register(this);
    }

    @Override
    public void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_FINISH:
                finish();
                break;
            case MSG_DIALOG_RESULT_END_SALE:
                break;
            case MSG_DIALOG_RESULT_QUANTITY: {
                // msg.obj must be an Object[] with the GoodsItem first, and the dialog currently
                // shown must be the NumberInputDialog, since its amount is read back here.
                final GoodsItem item = ( GoodsItem ) ((Object[]) msg.obj)[0];
                setArticleQuantity(item, ((NumberInputDialog) getFragmentHelper().getDialog()).getAmount());
                break;
            }
            case MSG_REFRESH: {
                refreshBasket();
                break;
            }
            case MSG_CHECKOUT_SWITCH: {
                // Runs the full onBackPressed sequence, which also removes the scanner fragment
                // while on the barcode screen.
                goBack();
                break;
            }
            default:
                // Any code not listed here is left to the base activity.
                super.onHandlerMessage(msg);
        }
    }

    private void refreshBasket() {
        // CheckoutBarcodeFragment.onChanged resumes the camera when the model reports
        // isScanPending.
        model.setScanPending();
    }

    @Override
    public void addListener(ModelListener<CheckoutModel> modelListener) {
        model.addListener(modelListener);
    }

    @Override public void onPanelSlide(View view, float v) {
        model.updatePanelSliding(v);
    }

    @Override public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                              SlidingUpPanelLayout.PanelState currentState) {
        // The raw state is stored first; the cases below then set the open fraction or close the
        // panel.
        model.setPanelState(currentState);

        // EXPANDED sets the open fraction to 1. HIDDEN and COLLAPSED both close the panel in
        // the model.
        switch (currentState) {
            case EXPANDED:
                model.updatePanelOpen(1);
                break;
            case HIDDEN:
            case COLLAPSED:
                model.closePanel();
                break;
        }
    }

    @Override
    public void onDrawerSlide(View view, float v) {
        // The drawer's slide offset is passed as the open fraction, from 0 when closed to 1 when
        // fully open.
        model.updatePanelOpen(v);
    }

    @Override
    public void onArticleGroupChecked(ArticleGroupItem articleGroup, boolean isChecked) {
        // An uncheck event is ignored, so the model keeps its last selected group.
        if( isChecked ) {
            model.setSelectedGroup(articleGroup);
        }
    }

    @Override
    public void onArticleGroupSelected(ArticleGroupItem articleGroup) {
        // not used here
    }

    @Override
    public void removeListener(ModelListener<CheckoutModel> modelListener) {
        model.removeListener(modelListener);
    }

    @Override
    public void showQuantityDialog(GoodsItem article) {
        // The dialog is prefilled with the current quantity and given the unit's decimal places
        // plus both result codes.
        final BigDecimal currentQuantity = model.getQuantity(article);

        NumberInputDialog dialog = CheckoutDialogs.createQuantityDialog(this, article,
                article.getMeasurementUnit().getDecimalPlaces(), model.isAttached(article),
                MSG_DIALOG_RESULT_QUANTITY,
                MSG_DIALOG_RESULT_END_SALE,
                currentQuantity);

        getFragmentHelper().showDialog(dialog);

        GoogleAnalyticsScreen.Screen.SALE_SELECT_QUANTITY.sendScreen(this);
    }

    /**
     * Only the difference from the current value is applied. Example: getQuantity returns 2 and
     * newAmount is 5, so applyQuantity receives 3. If newAmount equals it, nothing is applied.
     */
    @Override
    public void setArticleQuantity(GoodsItem article, BigDecimal newAmount) {
        final BigDecimal currentQuantity = model.getQuantity(article);
        final BigDecimal difference = newAmount.subtract(currentQuantity);

        // compareTo ignores scale, so a difference of 0.00 counts as zero although it is not
        // equals() to ZERO; a drop from 4 to 1 sends -3.
        if (BigDecimal.ZERO.compareTo(difference) != 0) {
            changeArticleQuantity(article, difference);
        }
    }

    @Override
    public void showArticleDetail(GoodsItem article) {
        ArticleItemDetailDialogFragment dialog = CheckoutDialogs.createDetailDialog(article);

        getFragmentHelper().showDialog( dialog );

        GoogleAnalyticsScreen.Screen.SALE_BASKET_ITEM_DETAIL.sendScreen(this);
    }

    @Override
    public void changeArticleQuantity(GoodsItem article, BigDecimal amount) {
        // amount is a change relative to the current quantity, not a new total.
        model.applyQuantity(article, amount);
    }


    @Override
    public void setSearchQuery(String query) {
        model.setSearchQuery(query);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the panel is being dragged, a new touch sequence is swallowed at ACTION_DOWN;
        // other actions still pass through.
        if (model.isPanelDragging()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // There is no return here, so the same press continues into the checks below.
        if (model.isBarcodeScreen()) {
            removeScannerFragment();
        }

        // Each following step undoes one layer and returns, so one press handles only the
        // innermost: open panel, back-stack entry, pending refresh, then active search.
        if (model.isPanelOpen()) {
            model.closePanel();
            return;
        }

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Popping the barcode entry leaves the count at 0, so onBackStackChanged shows the
            // checkout list again.
            getSupportFragmentManager().popBackStack();
            return;
        }

        if (model.isRefreshPending()) {
            model.consumeRefresh();
            return;
        }

        if (model.isSearchActive()) {
            model.setSearchActive(false);
            return;
        }

        // With nothing payable the screen closes without asking.
        if (!model.canPay()) {
            finish();
            return;
        }

        // The leave dialog carries MSG_FINISH, so confirming it finishes the activity through
        // onHandlerMessage.
        final ActionDialog actionDialog = CheckoutDialogs.createLeaveDialog(this, MSG_FINISH);
        getFragmentHelper().showDialog(actionDialog);
        return;
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_checkout_drawer;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one onSetupState reads on restore.
        outState.putParcelable("model", model);
    }

    @Override
    public void openOverview() {
        // The model is prepared before its transaction is read into the overview options.
        model.prepareTransaction();
        startActivity(NewOverviewActivity.createIntent(
                this,
                new TransactionOptions.TransactionOptionsBuilder()
                        .withTransactionRequest(model.getTransaction())
                        .withTitleId(R.string.dashboard_sale)
                        .build()
        ));
    }

    @Override
    public void startSearch() {
        model.setSearchActive(true);
    }

    @Override
    public void stopSearch() {
        model.setSearchActive(false);
    }

    @Override
    public void openBarcodeScanner() {
        // Added on top of the container with a named back-stack entry, so back pops it and
        // onBackStackChanged switches the model to scanning mode.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,
                        new CheckoutBarcodeFragment(), "checkoutBarcodeFragment")
                .addToBackStack("checkoutBarcodeFragment")
                .commit();
        GoogleAnalyticsScreen.Screen.SALE_CODE_READER.sendScreen(this);
    }

    @Override
    public void goBack() {
        // The on-screen back action shares the hardware back path.
        onBackPressed();
    }

    @Override
    public void clearBasket() {
        // A pending refresh is consumed. Otherwise, an open panel is closed first,
        // and then a new refresh is requested.
        if (model.isRefreshPending()) {
            model.consumeRefresh();
        } else {
            if(model.isPanelOpen()) {
                model.closePanel();
            }

            model.requestRefresh();
        }
    }

    @Override
    public void onTitleClick() {
        model.openPanel();
    }

    @Subscribe
    public void onCodeScanned(ScannedBarcode scannedBarcode) {
        Log2.debug("BaseActivity", "Scanned barcode text '" + scannedBarcode.value + "'. Type " + scannedBarcode.format);

        // Only the text goes to the model; the format is used just for logging.
        model.scanBarcode(scannedBarcode.value);
    }

    private ScannerFragment findScannerFragment() {
        // The tag matches the one CheckoutBarcodeFragment uses when adding the scanner; null while
        // no scanner has been added.
        return (ScannerFragment) getSupportFragmentManager().findFragmentByTag("barcode_scan_fragment");
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Closing the drawer consumes the refresh that opening it requested.
        model.consumeRefresh();

        // The keyboard is hidden using the drawer's window token, with no flags.
        hideKeyboard(findViewById(R.id.drawer_layout).getWindowToken());
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        GoogleAnalyticsScreen.Screen.SALE_BASKET.sendScreen(this);

        model.requestRefresh();
    }

    @Override
    public ImageCache getImageCache() {
        return cacheHolder.imageCache;
    }

    @Override
    public void onCameraPermissionRevoked() {
        // The scanner is flagged before MSG_CHECKOUT_SWITCH is queued, so the back sequence that
        // removes it runs later rather than inside this callback.
        final ScannerFragment scannerFragment = findScannerFragment();
        if (scannerFragment != null) {
            scannerFragment.markBeingRemoved();
        }
        getMessageHandler().sendEmptyMessage(MSG_CHECKOUT_SWITCH);
    }

    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent event) {
        // The three cloud events all route to refreshIfCloud; the model decides whether anything
        // is refreshed.
        model.refreshIfCloud();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent event) {
        model.refreshIfCloud();
    }

    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent event) {
        model.refreshIfCloud();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the registration made in onRestoreState.
        EventBusHelper.unregister(this);
    }

    private void hideKeyboard(IBinder windowToken) {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    private void removeScannerFragment() {
        ScannerFragment scannerFragment = findScannerFragment();
        if (scannerFragment != null) {
            Log2.verbose("BaseActivity", "remove \u2192 scannerFragment will be remove");
            // commit is asynchronous, so the scanner is removed later on the main thread, not
            // before the checks that follow in onBackPressed.
            getSupportFragmentManager().beginTransaction().remove(scannerFragment).commit();
        }
    }

    @Override
    public void onDrawerStateChanged(int i) {
    }

    @Override
    public void onBackStackChanged() {
        // The barcode fragment is the only entry this activity pushes, so a count of 0 means the
        // checkout list is showing.
        if ( getSupportFragmentManager().getBackStackEntryCount() == 0 ) {
            model.showCheckout();
        } else {
            model.showBarcodeScanning();
        }
    }

}
