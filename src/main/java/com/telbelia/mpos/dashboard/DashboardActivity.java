/*
 * Runs the dashboard of the point-of-sale app. It hosts the navigation drawer fragment, owns a
 * parcelable DashboardModel and a DashboardStatusPresenter, and turns DashboardActions calls into
 * launches of sale, refund, reversal, close batch, connection test, QR and other screens, mostly
 * with a TransactionRequest extra. onSetupState creates or restores the model, then picks the
 * first-run wizard, a launcher shortcut or the WhatsNew screen. onRestoreState passes the message
 * ids to onMessage and registers for EventBus events, and dialog buttons and internal steps come
 * back as handler message ids that onHandlerMessage routes. Each resume refreshes the model, may
 * start the cloud login wizard, checks the terminal status, may start a device block check and
 * reapplies the drawer colours and logo.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.api.url.ApiTransactionRequest;
import com.telbelia.mpos.api.url.ResponseUrlBuilder;
import com.telbelia.mpos.api.url.UrlParams;
import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.appnew.WhatsNewActivity;
import com.telbelia.mpos.calculator.CalculatorActivity;
import com.telbelia.mpos.calculator.CalculatorDialogs;
import com.telbelia.mpos.calculator.RefundActivity;
import com.telbelia.mpos.checkout.CheckoutActivity;
import com.telbelia.mpos.cloud.AccountInfoActivity;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.CloudSynchronizationSummaryActivity;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.contacts.ContactsActivity;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.ActivityRestarter;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.inventory.NewInventoryActivity;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.mpos.reversal.ReverseActivity;
import com.telbelia.mpos.scan.QRPaymentException;
import com.telbelia.mpos.scan.QrRequest;
import com.telbelia.mpos.scan.QuickQRActivity;
import com.telbelia.mpos.task.DeviceApiClient;
import com.telbelia.mpos.transactions.history.TransactionsListActivity;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.SettingsActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.CheckBoxDialogFragment;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCallingVariant;
import com.telbelia.mpos.wizard.WizardCloudBranchFragment;
import com.telbelia.mpos.wizard.WizardCloudConfigFragment;
import com.telbelia.mpos.wizard.WizardCloudLoginFragment;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Set;

import securetrading.mpos.trust.R;

/**
 * Acts as the DashboardActions target for its fragments, which reach the model's listener list
 * through addDashboardListener and removeDashboardListener. It is also a shared preference
 * listener that forwards block, out-of-date and terminal list changes to the model.
 */
@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.OTHER_DASHBOARD)
public class DashboardActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DashboardActions {

    /**
     * Request code for the first-run wizard. onActivityResult handles it and passes other request
     * codes to the superclass, except a QR scan that did not return RESULT_OK.
     */
    private static final int WIZARD_REQUEST = 100;

    /**
     * Handler message ids used as dialog button results and internal steps. onHandlerMessage has a
     * case for all but MESSAGE_OPEN_TRANSACTIONS and
     * MESSAGE_REPEAT_EXTERNAL_PAYMENT_CANCEL_ACTION, which go to super.onHandlerMessage.
     */
    private static final int MESSAGE_OPEN_QR_SCANNER = 2;
    private static final int MESSAGE_OPEN_TRANSACTIONS = 3;
    private static final int MESSAGE_QR_SCANED = 4;
    private static final int MESSAGE_SHOW_UNSUPPORTED_ANDROID_VERSION_ALREADY_SHOWN = 5;
    /**
     * The later ids are the consecutive values 268435457 to 268435463. Every id here must stay
     * distinct, since one switch in onHandlerMessage dispatches on all of them.
     */
    private static final int MESSAGE_REPEAT_EXTERNAL_PAYMENT_CANCEL_ACTION = 268435457;
    private static final int MESSAGE_OPEN_CLOSE_BATCH = 268435458;
    private static final int MESSAGE_AUTHENTICATE_FINISHED = 268435459;
    private static final int MESSAGE_RESUME_FINISHED = 268435460;
    private static final int MESSAGE_UNSUPPORTED_TERMINAL_ALREADY_SHOWN = 268435461;
    private static final int MESSAGE_STATUS_CHANGED = 268435462;
    private static final int MESSAGE_LOGOUT = 268435463;

    /**
     * Drawer fragment set by resolveFragment. While it is set, onOptionsItemSelected forwards menu
     * items to it.
     */
    private Fragment contentFragment;

    /**
     * Screen state created or restored in onSetupState and written to the instance state in
     * onSaveInstanceState. Most actions and listener calls go through it.
     */
    private DashboardModel model;

    /**
     * Created on first use by getDialogProvider. It supplies the not-connected and
     * unsupported-terminal dialogs shown by runAction.
     */
    private DefaultDialogProvider dialogProvider;

    /**
     * Built in onSetupState and handed to the model. refreshMenuState calls its checkTimeout, and
     * onDestroy unregisters it and drops the reference.
     */
    private DashboardStatusPresenter statusPresenter;

    /**
     * Tracks whether the please-wait message is up, so showProgress acts only on a change.
     */
    private boolean progressShown;
    /**
     * The running device block check, if any. onRetainCustomNonConfigurationInstance returns it
     * and onSetupState reads it back, so a check started before a rotation still counts as busy
     * afterwards. The check's listener sets it back to null on result or error.
     */
    private DeviceApiClient blockCheckTask;

    static {
        // Allows vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Creates the provider once and reuses it for later dialogs.
     */
    private DialogProvider getDialogProvider() {
        if (dialogProvider == null) {
            dialogProvider = new DefaultDialogProvider();
        }
        return dialogProvider;
    }

    /**
     * Idle means ExternalDeviceMonitor does not report the terminal busy. runAction tests this
     * only after isTerminalConnected.
     */
    private boolean isTerminalIdle() {
        return !ExternalDeviceMonitor.getInstance().isTerminalBusy();
    }

    /**
     * Compares the monitor's current device state with CONNECTED. Any other status counts as not
     * connected.
     */
    private boolean isTerminalConnected() {
        return ExternalDeviceMonitor.getInstance().getExternalDeviceState().status == XPayExternalDeviceStatus.CONNECTED;
    }

    /**
     * Logs out of the merchant portal and hides the please-wait message. The logout message shows
     * that message just before calling this, so it is shown and hidden within one handler step.
     */
    private void clearCloudSyncState() {
        MerchantPortalHelper.logout();
        showProgress(false);
    }

    /**
     * Builds the intent for a launcher shortcut. The enum name travels as the launcher_shortcut
     * extra, and onSetupState turns it back with LauncherShortcut.valueOf, which throws
     * IllegalArgumentException for a name matching no constant. FLAG_ACTIVITY_CLEAR_TOP brings an
     * existing dashboard in the task to the top instead of stacking a new one.
     */
    public static Intent createShortcutIntent(Context context, LauncherShortcut shortcut) {
        return new Intent(context, DashboardActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("launcher_shortcut", shortcut.name());
    }

    @Override
    protected Object resolveFragment(Object retainedFragment) {
        // With no retained fragment, a new NavigationDrawerFragment is created and gets the launch
        // intent's extras as its arguments, including any launcher_shortcut extra. A retained one
        // is reused as is, and either way it becomes contentFragment.
        if (retainedFragment == null) {
            retainedFragment = new NavigationDrawerFragment();
            ((NavigationDrawerFragment) retainedFragment).setArguments(getIntent().getExtras());
        }
        contentFragment = ((Fragment) retainedFragment);
        return retainedFragment;
    }

    /**
     * Deletes temporary photos first, then decodes the image at the uri through the content
     * resolver. Any exception is logged and null is returned, so callers must accept a missing
     * bitmap.
     */
    private Bitmap loadBitmap(Uri uri) {
        PhotoUtils.deleteTempPhotos(this);
        //Creating bitmap (parsing uri to bitmap)
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            Log2.error("BaseActivity", "An error occurred during obtaining image from uri '" + uri + "' using content resolver." + e);
        }
        return bitmap;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        // A fresh start creates a new model. A recreation must find the parcel stored under the
        // model key by onSaveInstanceState, otherwise the check below throws.
        model = savedInstanceState == null ? new DashboardModel() : savedInstanceState.<DashboardModel>getParcelable("model");

        if (model == null) {
            throw new IllegalStateException("No model set. Model is null");
        }

        // model.init receives this activity, the presenter and this activity again, so the
        // presenter has to be created first.
        statusPresenter = new DashboardStatusPresenter(this);
        model.init(this, statusPresenter, this);

        // Picks up a block check retained from the previous instance, or null on a fresh start.
        blockCheckTask = ((DeviceApiClient) getLastCustomNonConfigurationInstance());

        // Start cloud sync service, which will check if there is some pending request in the queue.
        if (CloudPreferences.getInstance().isCloudSynchronized()) {
            Log2.debug("BaseActivity", "Cloud is synchronized - starting service to check if there is some old requests.");
            startService(CloudSynchronizationService.createStoredEventsIntent(this));
        }

        // When the wizard is needed, it starts for a result under WIZARD_REQUEST and the shortcut
        // and WhatsNew steps are skipped. This path still reaches saveOldAppVersionCode below.
        if (AppPreferences.getInstance().isWizardNeeded()) {
            Log2.debug("BaseActivity", "Wizard is required - starting wizard activity.");
            startActivityForResult(WizardActivity.createIntent(this, WizardCallingVariant.WIZARD_FIRST), WIZARD_REQUEST);

        } else {
            // A recreated activity returns here, before the shortcut, WhatsNew and the version
            // save, so those run only on a fresh creation.
            if (savedInstanceState != null) {
                return;
            }

            // A launcher shortcut runs its action and returns, which also skips WhatsNew and
            // saveOldAppVersionCode.
            if (getIntent().hasExtra("launcher_shortcut")) {
                String shortcutName = getIntent().getStringExtra("launcher_shortcut");
                assert shortcutName != null;
                LauncherShortcut sh = LauncherShortcut.valueOf(shortcutName);
                sh.execute(this);
                return;
            }

            // WhatsNew is shown for the stored previous version code only when that code is not
            // 4300 and WhatsNewActivity has pages for it. Otherwise the method returns and the
            // current version code is not saved here.
            int appVersion = AppPreferences.getInstance().getOldAppVersionCode();
            if (appVersion == 4300 || !WhatsNewActivity.hasPagesFor(appVersion)) {
                return;
            }
            Log2.debug("BaseActivity", "Starting WhatsNew activity.");
            startActivity(WhatsNewActivity.newIntent(this, appVersion));
        }
        // Reached only after the wizard was started or WhatsNew was shown.
        AppPreferences.getInstance().saveOldAppVersionCode();
    }

    /**
     * Opens ReverseActivity for the given id and method, passing false as its last argument.
     */
    private void startReverseAction(String lastTransactionId, PaymentMethodEnum method) {
        Log2.verbose("BaseActivity", "Starting reverse action with args: " + "lastId='" + lastTransactionId + '\'' + ", paymentMethod=" + method);
        startActivity(ReverseActivity.createIntent(this, method, lastTransactionId, false));
    }

    @Override
    public void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_OPEN_QR_SCANNER:
                openQrScanner();
                break;
            // The scanned text arrives in msg.obj, posted by onActivityResult for request code 1.
            // handleQrCode then runs it through the QR request factory.
            case MESSAGE_QR_SCANED:
                String code = ((String) msg.obj);
                handleQrCode(code);
                break;
            case MESSAGE_RESUME_FINISHED:
                onScreenReady();
                break;
            case MESSAGE_OPEN_CLOSE_BATCH:
                startCloseBatchPaymentAction();
                break;
            // Sent after the wizard finishes with RESULT_OK. It opens WhatsNew with the fixed
            // version code 3500 instead of the stored one.
            case MESSAGE_AUTHENTICATE_FINISHED:
                Log2.debug("BaseActivity", "Starting WhatsNew activity for showing Google Analytics warning.");
                startActivity(WhatsNewActivity.newIntent(this, 3500));
                break;
            // Positive button of the old OS warning. Clearing this preference makes the condition
            // in onRestoreState false, so the warning is not shown on later fresh starts.
            case MESSAGE_SHOW_UNSUPPORTED_ANDROID_VERSION_ALREADY_SHOWN:
                AppPreferences.getInstance().setUnsupportedAndroidVersionDialogShown(false);
                break;
            // No break: after keep-awake is turned off, control falls through to
            // MESSAGE_STATUS_CHANGED and the menu state is refreshed as well.
            case MESSAGE_UNSUPPORTED_TERMINAL_ALREADY_SHOWN:
                ExternalTerminalController.getInstance().setKeepAwake(false);
            case MESSAGE_STATUS_CHANGED:
                refreshMenuState();
                break;
            // Logout shows the please-wait message, logs out of the merchant portal, hides the
            // message and refreshes the model. When the profile forces cloud login, the three-step
            // cloud wizard starts right away.
            case MESSAGE_LOGOUT:
                Log2.verbose("BaseActivity", "Logout LOGOUT_ACTION");
                showProgress(true);
                clearCloudSyncState();
                model.refresh();

                if (SmartPosApp.getProfile().cloudLoginForced) {
                    startWizardScenario();
                }
                break;
            default:
                super.onHandlerMessage(msg);
                break;
        }
    }

    @Override
    public void addDashboardListener(DashboardModel.DashboardListener listener) {
        model.addListener(listener);
    }

    /**
     * Shows or hides the please-wait message only when the requested state differs from
     * progressShown. For example, showProgress(true) twice shows one message, and
     * showProgress(false) with nothing shown never calls dismissDialog.
     */
    private void showProgress(boolean shown) {
        if (progressShown != shown) {
            progressShown = shown;
            if (shown) {
                getFragmentHelper().showMessage(getString(R.string.please_wait));
            } else {
                getFragmentHelper().dismissDialog();
            }
        }
    }

    @Override
    protected void requestStoragePermissionIfNeeded(AppPreferences appPreferences) {
        // While the first-run wizard is pending, the storage permission request is skipped.
        if (appPreferences.isWizardNeeded()) {
            Log2.debug("BaseActivity", "Skipping SD card permission request because wizard is going to be displayed.");
        } else {
            super.requestStoragePermissionIfNeeded(appPreferences);
        }
    }

    /**
     * The OS release string fills the warning text. The positive button sends
     * MESSAGE_SHOW_UNSUPPORTED_ANDROID_VERSION_ALREADY_SHOWN back to onHandlerMessage.
     */
    private void showOldOsWarning() {
        String text = getString(R.string.dialog_warning_old_os, Build.VERSION.RELEASE);
        final String dontShow = getString(R.string.dont_show_warning);
        showDialog(new CheckBoxDialogFragment.CheckBoxDialogBuilder()
                .setCheckBoxText(dontShow)
                .setMessage(text)
                .setPositiveButton(R.string.ok, MESSAGE_SHOW_UNSUPPORTED_ANDROID_VERSION_ALREADY_SHOWN)
                .create());
    }

    private void showUnsupportedTerminalDialog() {
        // The terminal name is fixed in the text, and the single button is given 0 as its message
        // id.
        String text = getString(R.string.dialog_warning_unsupported_terminal, "Ingenico ICMP");
        showDialog(new ActionDialog.MessageDialogBuilder()
                .setMessage(text)
                .setNegativeButton(R.string.ok, 0)
                .create());
    }

    /**
     * Starts a block check through DeviceBlockChecker only when shouldStartBlockCheck allows it,
     * and keeps the returned client in blockCheckTask.
     */
    private void startDeviceBlockCheck() {
        if (shouldStartBlockCheck()) {
            blockCheckTask = DeviceBlockChecker.sendDeviceApiCheck(new BlockCheckListener() {

                // Clearing the field on either outcome lets a later resume start a new check.
                private void clearTask() {
                    blockCheckTask = null;
                }

                @Override
                public void onError() {
                    clearTask();
                }

                @Override
                public void onResult(DeviceApiResponse result) {
                    clearTask();
                }
            });
        }
    }

    /**
     * True when no check is running (none stored, or the stored one is not busy), the device is
     * marked blocked and isRetryDue returns false. For example, a blocked device with a finished
     * task and no retry due starts a check; an unblocked device never does.
     */
    private boolean shouldStartBlockCheck() {
        return (blockCheckTask == null || !blockCheckTask.isBusy())
                && (DeviceBlockChecker.isBlocked() && (!DeviceBlockChecker.isRetryDue()));
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        // Each of the eleven message ids is obtained from the handler and passed once to onMessage
        // before the activity registers with EventBus.
        onMessage(getMessageHandler().obtainMessage(MESSAGE_REPEAT_EXTERNAL_PAYMENT_CANCEL_ACTION));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_OPEN_CLOSE_BATCH));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_AUTHENTICATE_FINISHED));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_RESUME_FINISHED));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_UNSUPPORTED_TERMINAL_ALREADY_SHOWN));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_STATUS_CHANGED));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_LOGOUT));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_OPEN_QR_SCANNER));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_OPEN_TRANSACTIONS));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_QR_SCANED));
        onMessage(getMessageHandler().obtainMessage(MESSAGE_SHOW_UNSUPPORTED_ANDROID_VERSION_ALREADY_SHOWN));
        // Registering delivers the sticky DeviceStatusEvent to onExternalDeviceState; onDestroy
        // unregisters.
        EventBusHelper.register(this);

        // The old OS warning needs all three conditions: API level below KITKAT, a fresh creation
        // and the preference still true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && savedInstanceState == null &&
                AppPreferences.getInstance().isUnsupportedAndroidVersionDialogShown()) {
            showOldOsWarning();
        }

        // On a fresh creation with the ICMP device type, the unsupported terminal dialog is shown
        // every time. Unlike the OS warning, no preference stops it.
        if (savedInstanceState == null && AppPreferences.getInstance().isIcmpDeviceType()) {
            Log2.warn("BaseActivity", "Show dialog unsupported terminal");
            showUnsupportedTerminalDialog();
        }
    }

    @Override
    public void removeDashboardListener(DashboardModel.DashboardListener listener) {
        model.removeListener(listener);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the running block check, or null, to the next instance across a configuration
        // change.
        return blockCheckTask;
    }

    @Override
    public void openRefund() {

        // Only the busy state is checked here. Connection is not checked, unlike the actions that
        // go through runAction.
        if (ExternalDeviceMonitor.getInstance().isTerminalBusy()) {
            Log2.warn("BaseActivity", "Terminal is busy, unable to start refund action!");
            DashboardDialogs.showBusyDialog(this);
            return;
        }

        final Intent intent = new Intent(this, RefundActivity.class);
        // Refund request with an unspecified analytics payment type, no payment method and the
        // currently attached inventory items.
        intent.putExtra("transaction_request", new TransactionRequest(XPayTransactionType.REFUND,
                GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, null, getInventoryItems()));
        startActivity(intent);
    }

    @Override
    public void openAccountInfo() {
        startActivity(new Intent(this, AccountInfoActivity.class));
    }

    @Override
    public void openInventorySale() {
        // Inventory sale opens checkout and quick sale opens the calculator. Both send a SALE
        // request with the attached items and differ only in the target screen and the analytics
        // payment type.
        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.putExtra("transaction_request", new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.SALE, null, getInventoryItems()));
        startActivity(intent);
    }

    @Override
    public void openQuickSale() {
        Intent intent = new Intent(this, CalculatorActivity.class);
        intent.putExtra("transaction_request", new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, getInventoryItems()));
        startActivity(intent);
    }

    @Override
    public void openInventory() {
        Intent intent = new Intent(this, NewInventoryActivity.class);
        startActivity(intent);
    }

    @Override
    public void openTransactions() {
        startActivity(new Intent(this, TransactionsListActivity.class));
    }

    @Override
    public void openCloudSynchronization() {
        startActivity(new Intent(this, CloudSynchronizationSummaryActivity.class));
    }

    /**
     * Reads the attached inventory items fresh on each call, so every request carries the items
     * attached when the action starts.
     */
    private Set<GoodsItem> getInventoryItems() {
        return new InventoryItemProvider(this).getAttachedItems();
    }

    @Override
    public void openCloseBatch() {
        runAction("close batch", new ActivityAction() {
            @Override
            public void onAction(BaseActivity activity) {
                // Reached through runAction, so the confirm dialog appears only for a connected,
                // idle terminal. The dialog gets MESSAGE_OPEN_CLOSE_BATCH, which onHandlerMessage
                // turns into startCloseBatchPaymentAction. It also gets
                // MESSAGE_REPEAT_EXTERNAL_PAYMENT_CANCEL_ACTION, which has no case there and goes
                // to the superclass.
                activity.showDialog(DashboardDialogs.closeBatchDialog(activity, MESSAGE_OPEN_CLOSE_BATCH, MESSAGE_REPEAT_EXTERNAL_PAYMENT_CANCEL_ACTION).build());
            }
        });
    }

    @Override
    public void openConnectionTest() {
        runAction("test link", new ActivityAction() {
            @Override
            public void onAction(BaseActivity activity) {
                // Connection test: a HANDSHAKE card request and a handshake transaction from the
                // model open the card payment screen. The transaction's id goes in
                // transactionIdDb, and the title is the connection test string.
                TransactionRequest transactionRequest = new TransactionRequest(XPayTransactionType.HANDSHAKE,
                        GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, PaymentMethodEnum.CARD, getInventoryItems());

                Transaction transaction = model.createHandshakeTransaction();
                Intent intent = new Intent(activity, PaymentCardActivity.class);
                intent.putExtra("transactionIdDb", transaction.getId());
                intent.putExtra("transaction_request", transactionRequest);
                intent.putExtra("title", R.string.connection_test);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Reached from the close batch dialog through MESSAGE_OPEN_CLOSE_BATCH. It does not check the
     * terminal state again itself.
     */
    public void startCloseBatchPaymentAction() {
        TransactionRequest transactionRequest = new TransactionRequest(XPayTransactionType.CLOSE_BATCH,
                GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, PaymentMethodEnum.CARD, getInventoryItems());

        // Close batch reuses the card payment screen, keyed by the model's close batch transaction id.
        Transaction transaction = model.createCloseBatchTransaction();
        Intent intent = new Intent(this, PaymentCardActivity.class);
        intent.putExtra("transactionIdDb", transaction.getId());
        intent.putExtra("transaction_request", transactionRequest);
        intent.putExtra("title", R.string.close_batch);
        startActivity(intent);
    }

    @Override
    public void openReversal() {
        // A missing approved card purchase shows a warning instead. Otherwise the transaction's
        // card payment id is passed as the last transaction id to the card reversal.
        Transaction transaction = model.findLastApprovedCardPurchase();
        if (transaction != null) {
            startReverseAction(transaction.getPaymentIdCard(), PaymentMethodEnum.CARD);
        } else {
            DashboardDialogs.showReverseWarning(this);
        }
    }

    @Override
    public void openContacts() {
        startActivity(new Intent(this, ContactsActivity.class));
    }

    @Override
    public void openQrScanner() {
        // Request code 1 ties the scanner result to the first branch of onActivityResult.
        startActivityForResult(new Intent(this, QuickQRActivity.class), 1);
        GoogleAnalyticsScreen.Screen.SALE_QR_CODE_SCAN.sendScreen(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_drawer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Parses the scanned text into a QrRequest and builds the API request with false.
     * ResponseUrlBuilder, given a new UrlParams, turns that request into the intent that is
     * started.
     */
    private void handleQrCode(String code) {
        try {
            QrRequest qrRequest = QrRequest.QrRequestFactory.create(code);
            ApiTransactionRequest transactionRequest = qrRequest.buildRequest(false);
            Intent intent = new ResponseUrlBuilder(transactionRequest, new UrlParams()).createIntent(this);

            startActivity(intent);
        } catch (QRPaymentException e) {
            Log2.error("BaseActivity", e.getMessage());
            // Any QR parsing or building failure offers a retry. MESSAGE_OPEN_QR_SCANNER reopens the
            // scanner through openQrScanner. MESSAGE_OPEN_TRANSACTIONS has no case in
            // onHandlerMessage, so it goes to super.onHandlerMessage.
            showDialog(CalculatorDialogs.createRepeatPaymentDialog(this, MESSAGE_OPEN_QR_SCANNER, MESSAGE_OPEN_TRANSACTIONS).build());
        }
    }

    /**
     * Gate for terminal actions. Connected and idle runs the action at once, and connected but
     * busy shows the busy dialog. When not connected, the ICMP device type gets the
     * unsupported-terminal dialog and any other type gets the not-connected dialog.
     */
    private void runAction(String actionName, ActivityAction activityAction) {
        if (isTerminalConnected()) {
            if (isTerminalIdle()) {
                activityAction.onAction(this);
            } else {
                Log2.warn("BaseActivity", "Terminal is busy, unable to start " + actionName + " action!");
                DashboardDialogs.showBusyDialog(this);
            }
        } else {
            Log2.warn("BaseActivity", "Unable to start " + actionName + " action. Terminal is not connected, waiting for its connection");
            showDialog((AppPreferences.getInstance().isIcmpDeviceType() ? getDialogProvider().unsupportedTerminalDialog(DashboardActivity.this) :
                    getDialogProvider().notConnectedDialog(DashboardActivity.this)).build());
        }
    }

    @Override
    protected void onDestroy() {
        // After the superclass teardown, the presenter's receiver is unregistered and its listener
        // cleared before the reference is dropped. EventBus unregistration pairs with the register
        // call in onRestoreState.
        super.onDestroy();

        if (statusPresenter != null) {
            statusPresenter.unregisterReceiver();
            statusPresenter.setListener(null);
            statusPresenter = null;
        }

        EventBusHelper.unregister(this);
    }

    /**
     * Sticky, so the last posted status arrives as soon as the activity registers. Events for any
     * address other than the stored ICMP device address are ignored, and a match only triggers
     * refreshMenuState.
     */
    @Subscribe(sticky = true)
    public void onExternalDeviceState(DeviceStatusEvent deviceStatusEvent) {
        if (!deviceStatusEvent.deviceAddress.equals(AppPreferences.getInstance().getIcmpDeviceAddress())) {
            return; // Ignore for other devices!
        }
        refreshMenuState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Once the drawer fragment exists, menu items go only to it and its result is returned
        // without trying the superclass.
        if (contentFragment != null) {
            return contentFragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Order on resume: refresh the model, maybe start the cloud wizard, refresh the menu
        // state, maybe start a block check and reapply the drawer theme. It then notifies model
        // listeners with the code array {4} and lets ActivityRestarter restart the current
        // activity.
        super.onResume();
        model.refresh();

        // The cloud wizard is started on every resume while these conditions hold: cloud login
        // forced by the profile, cloud not synchronized and the first-run wizard
        // not needed.
        if (SmartPosApp.getProfile().cloudLoginForced &&
                !CloudPreferences.getInstance().isCloudSynchronized() && !AppPreferences.getInstance().isWizardNeeded()) {
            startWizardScenario();
        }

        refreshMenuState();
        startDeviceBlockCheck();

        applyDrawerTheme();
        if (model != null) {
            model.notifyListeners(new int[]{4});
        }
        reopenPaymentCardIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the model under the key that onSetupState reads back. Without it, recreation
        // throws IllegalStateException.
        outState.putParcelable("model", model);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Block and out-of-date flag changes call model.onPause, and a change to the terminal
        // information list calls model.onStop. Other keys are ignored.
        if ("prefSmartPosIsBlocked".equals(key) || "prefSmartPosOutOfDate".equals(key)) {
            model.onPause();
        } else if ("prefTerminalInformationUpdatedList".equals(key)) {
            model.onStop();
        }
    }

    /**
     * Reads an int from the app preferences, falling back to defaultValue when the key is absent.
     */
    public int getIntPreference(String prefKey, int defaultValue) {
        return SmartPosApp.getInstance().getPreferences().getInt(prefKey, defaultValue);
    }

    /**
     * Recolours the drawer on each resume. The cloud icon is sized to the xxlarge text dimension
     * and wrapped for tinting. The profile's menuBlack flag picks dark or light default colours,
     * and the icon tint, background and text colour preferences can override each default.
     */
    protected void applyDrawerTheme() {
        final int iconActualSize = getResources().getDimensionPixelSize(R.dimen.tex_size_xxlarge);
        boolean branLogoTint = getResources().getBoolean(R.bool.feature_brand_logo_color_change);
        ImageView cloudImage = findViewById(R.id.cloudImage);
        Drawable cloudDrawable = getResources().getDrawable(R.drawable.account_circle);
        cloudDrawable.setBounds(0, 0, iconActualSize, iconActualSize);
        Drawable wrappedDrawable = DrawableCompat.wrap(cloudDrawable);

        ImageView imageView = findViewById(R.id.imageView);
        Drawable brandDrawable = getResources().getDrawable(R.drawable.brand_logo);

        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        LinearLayout header = findViewById(R.id.header);
        ListView drawerList = findViewById(R.id.drawer);
        LinearLayout cloudInfo = findViewById(R.id.cloud_info);
        TextView companyTV = findViewById(R.id.company_name);
        TextView userTV = findViewById(R.id.user_name);

        // Dark variant: one background preference colours the layout, header and list alike.
        // Company and user text share one text preference but have different defaults.
        if (SmartPosApp.getProfile().menuBlack) {
            DrawableCompat.setTint(wrappedDrawable, getIntPreference("prefDashboardMenuIconTintColor",
                    getResources().getColor(R.color.gray_335)));

            relativeLayout.setBackgroundColor(getIntPreference("prefDashboardMenuBackgroundColor",
                    getResources().getColor(R.color.drawable_black)));

            header.setBackgroundColor(getIntPreference("prefDashboardMenuBackgroundColor",
                    getResources().getColor(R.color.drawable_black)));

            drawerList.setBackgroundColor(getIntPreference("prefDashboardMenuBackgroundColor",
                    getResources().getColor(R.color.drawable_black)));
            // setBackground exists from API 16; older versions use setBackgroundDrawable with the
            // same drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cloudInfo.setBackground(getResources().getDrawable(R.drawable.dashboard_menu_cloud_background_black));
            } else {
                cloudInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboard_menu_cloud_background_black));
            }

            companyTV.setTextColor(getIntPreference("prefDashboardMenuTextColor",
                    getResources().getColor(R.color.gray_315)));

            userTV.setTextColor(getIntPreference("prefDashboardMenuTextColor",
                    getResources().getColor(R.color.gray_215)));
        } else {
            DrawableCompat.setTint(wrappedDrawable, getIntPreference("prefDashboardMenuIconTintColor",
                    getResources().getColor(R.color.gray_35)));

            relativeLayout.setBackgroundColor(getIntPreference("prefDashboardMenuBackgroundColor",
                    getResources().getColor(R.color.white)));

            header.setBackgroundColor(getIntPreference("prefDashboardMenuBackgroundColor",
                    getResources().getColor(R.color.white)));

            drawerList.setBackgroundColor(getIntPreference("prefDashboardMenuBackgroundColor",
                    getResources().getColor(R.color.white)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cloudInfo.setBackground(getResources().getDrawable(R.drawable.dashboard_menu_cloud_background_white));
            } else {
                cloudInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.dashboard_menu_cloud_background_white));
            }

            companyTV.setTextColor(getIntPreference("prefDashboardMenuTextColor",
                    getResources().getColor(R.color.action_bar_background)));

            userTV.setTextColor(getIntPreference("prefDashboardMenuTextColor",
                    getResources().getColor(R.color.gray_46)));
        }

        // SRC_IN keeps the icon's shape and replaces its colour with the tint.
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_IN);
        cloudImage.setImageDrawable(wrappedDrawable);

        // A stored brand logo uri is decoded into a bitmap, and if decoding fails the image view
        // keeps what it showed before. Without a uri, the bundled brand drawable is shown.
        Uri uri = AppPreferences.getInstance().getBrandLogo();
        if (uri != null) {
            Bitmap bitmap = loadBitmap(uri);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }

        } else {
            imageView.setImageDrawable(brandDrawable);
        }

        // With the brand tint feature on, the tinted bundled drawable replaces the image set
        // above, including a custom logo bitmap. It uses a fixed colour per menu variant rather
        // than the preferences.
        if (branLogoTint) {
            brandDrawable.setBounds(0, 0, iconActualSize, iconActualSize);
            Drawable brand = DrawableCompat.wrap(brandDrawable);
            if (SmartPosApp.getProfile().menuBlack) {
                DrawableCompat.setTint(brand, getResources().getColor(R.color.gray_335));
            } else {
                DrawableCompat.setTint(brand, getResources().getColor(R.color.action_bar_background));
            }

            DrawableCompat.setTintMode(brand, PorterDuff.Mode.SRC_IN);
            imageView.setImageDrawable(brand);
        }
    }

    @Override
    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    protected void reopenPaymentCardIfNeeded() {
        // Logs only when restartCurrentActivity returns true.
        if (ActivityRestarter.restartCurrentActivity()) {
            Log2.verbose("BaseActivity", "Reopen PaymentCardActivity");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // Request code 1 is the QR scanner started by openQrScanner. Because it is not
        // WIZARD_REQUEST, the else branch below also passes it to super.onActivityResult.
        if (requestCode == 1) {
            // A cancelled or failed scan returns here, before the superclass sees the result.
            if (resultCode != RESULT_OK) {
                return;
            }
            // The code is read from the code_text extra and posted to the handler, so handleQrCode
            // runs in onHandlerMessage after this callback returns.
            Bundle extras = intentData.getExtras();
            String ean = extras.getString("code_text");
            Message msg = Message.obtain();
            msg.what = MESSAGE_QR_SCANED;
            msg.obj = ean;
            getMessageHandler().sendMessageDelayed(msg, 0);
        }

        if (requestCode == WIZARD_REQUEST) {
            switch (resultCode) {
                // RESULT_OK sends MESSAGE_AUTHENTICATE_FINISHED, which opens WhatsNew. On API 25
                // and later it also creates the dynamic launcher shortcuts.
                case RESULT_OK: // Wizard completed sequence
                    obtainHandlerMessage(MESSAGE_AUTHENTICATE_FINISHED).sendToTarget();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                        createDynamicShortcuts();
                    }
                    break;
                // Result 2 starts the first-run wizard again with no transition animation. Any
                // other code closes the dashboard.
                case 2: // Simply restart wizard
                    startActivityForResult(WizardActivity.createIntent(this, WizardCallingVariant.WIZARD_FIRST), WIZARD_REQUEST);
                    overridePendingTransition(0, 0);
                    break;
                default: // Wizard was not completed
                    Log2.info("BaseActivity", "Wizard finished with non-ok result code. Finishing this DashboardActivity");
                    finish();
                    break;

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intentData);
        }
    }

    /**
     * Starts the wizard with only the cloud login, branch and cloud config steps, in that order.
     * Unlike the first-run wizard, it is not started for a result.
     */
    public void startWizardScenario() {
        ArrayList wizardOrder = new ArrayList<>();
        wizardOrder.add(WizardCloudLoginFragment.class);
        wizardOrder.add(WizardCloudBranchFragment.class);
        wizardOrder.add(WizardCloudConfigFragment.class);
        startActivity(WizardActivity.createIntent(this, wizardOrder));
    }

    /**
     * Delegates to the presenter's timeout check. It runs on resume, on matching device status
     * events and on the status changed message.
     */
    public void refreshMenuState() {
        statusPresenter.checkTimeout();
    }
}
