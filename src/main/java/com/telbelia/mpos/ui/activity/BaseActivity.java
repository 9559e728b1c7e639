/*
 * Hosts one main fragment in a shared container and routes button and dialog results through a
 * pausable message handler. onCreate sets the layout, registers two handler messages and restores
 * handler state. It then asks the subclass's resolveFragment which fragment to show, using either
 * the support or the framework fragment manager. deliverResult looks up the Message that onMessage
 * registered for an event number, registers a fresh copy and sends the old one with the params
 * attached. The resumed flag, set in onResumeFragments and cleared in onPause, decides whether a
 * finished headless fragment is removed at once or queued in a static list until the next resume.
 */
package com.telbelia.mpos.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.SyncDialogHelper;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.core.WritePermissionAskingStatus;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.dashboard.LauncherShortcut;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.settings.cards.activation.MessageHandler;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.CloseBatchTracker;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.wizard.ReceiptFooterBuilder;
import com.telbelia.sdk.mpos.model.ConnectivityNotification;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import securetrading.mpos.trust.R;

public abstract class BaseActivity extends AppCompatActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener,
    ResultCallback {

    private static final String[] writePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Bound by ButterKnife in setContentView, so it is null until the layout has been set;
     * getCurrentFragment reads its id.
     */
    @BindView(R.id.fragment_container) protected View fragmentContainer;
    /**
     * Created in the instance initializer, paused in onPause and flushed in onResumeFragments; its
     * state is saved in onSaveInstanceState and restored in onCreate.
     */
    private final MessageHandler messageHandler;
    protected final String logTag = "BaseActivity";
    protected final String mainFragmentTag = "main_fragment";
    /**
     * True only between onResumeFragments and onPause; onFragmentFinished uses it to decide
     * whether a removal can be committed now.
     */
    private boolean resumed;
    private DialogHelper fragmentHelper;
    private static final ExternalTerminalController controller = ExternalTerminalController.getInstance();

    /**
     * Maps Message#what to the last Message registered through onMessage. It is created lazily, so
     * null means nothing has been registered yet and deliverResult only logs.
     */
    private SparseArray<Message> callbacks;

    //fragments that finished while the activity was not resumed; they are removed in onResumeFragments
    private static final List<WeakReference<MessageBusFragment>> finishedFragments = new ArrayList<>();

    /**
     * Holds the context exactly as the framework handed it in, before LocaleHelper wraps it in
     * attachBaseContext.
     */
    public Context baseContext;

    /**
     * The handler holds its callback weakly, so the activity keeps it alive.
     */
    private final MessageHandler.MessageCallback messageCallback = new MessageHandler.MessageCallback() {
        @Override
        public void onMessage(Message msg) {
            onHandlerMessage(msg);
        }

        @Override
        public boolean handleWhilePaused(Message msg) {
            // Delegates to the overridable handleWhilePaused below, which returns false unless a
            // subclass overrides it.
            return BaseActivity.this.handleWhilePaused(msg);
        }
    };

    {
        // ResultCallback.onMessage registers a message, so the handler's callbacks go to
        // onHandlerMessage and handleWhilePaused instead.
        messageHandler = new MessageHandler(messageCallback);
    }

    /**
     * Subclass hook that picks the container's fragment, given the one currently shown (null on a
     * fresh start). Returning the same instance leaves the screen as it is, and a result that is
     * neither a support nor a framework Fragment is ignored.
     */
    protected abstract Object resolveFragment(Object current);

    /**
     * Replaces the container contents through the framework fragment manager under
     * mainFragmentTag, passing the launching intent's extras as the fragment's arguments.
     */
    private void showFragment(Fragment newFragment) {
        newFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment, mainFragmentTag).commit();
    }

    /**
     * Support-library counterpart of showFragment, with the same tag and the same intent extras as
     * arguments.
     */
    private void showSupportFragment(androidx.fragment.app.Fragment newFragment) {
        newFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment, mainFragmentTag).commit();
    }

    private void showFragmentFor(Object currentFragment) {
        Object newFragment = resolveFragment(currentFragment);
        // Identity check: when a recreated activity's restored fragment is still the right one, no
        // transaction is made.
        if(newFragment == currentFragment) {
            return;
        }
        // Support fragments are checked first; null or any other type matches neither branch, so
        // nothing is shown.
        if (newFragment instanceof androidx.fragment.app.Fragment) {
            showSupportFragment((androidx.fragment.app.Fragment) newFragment);
        } else if (newFragment instanceof Fragment) {
            showFragment((Fragment) newFragment);
        }
    }

    protected Object getCurrentFragment() {
        // Looks in the support fragment manager first and falls back to the framework one;
        // fragmentContainer must already be bound, that is, setContentView must have run.
        androidx.fragment.app.Fragment supportFragment = getSupportFragmentManager().findFragmentById(fragmentContainer.getId());
        if (supportFragment != null) {
            return supportFragment;
        }
        return getFragmentManager().findFragmentById(fragmentContainer.getId());
    }

    /**
     * Hook run in onCreate after handler state is restored and before the first fragment is
     * chosen; savedInstanceState is null on a fresh start.
     */
    protected void onSetupState(final Bundle savedInstanceState) {

    }

    /**
     * Publishes a sale shortcut only when the inventory feature flag is on, and always a
     * calculator shortcut. ShortcutManager needs API 25, which onCreate checks before calling
     * this.
     */
    protected void createDynamicShortcuts() {

        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        List<ShortcutInfo> shortcuts = new ArrayList<>();

        if (getResources().getBoolean(R.bool.feature_inventory_support)) {
            ShortcutInfo inventory = new ShortcutInfo.Builder(this, "sale")
                .setShortLabel(getString(R.string.dashboard_sale))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_sale_96_dashboard))
                .setIntent(DashboardActivity.createShortcutIntent(this, LauncherShortcut.INVENTORY_SALE))
                .build();
            shortcuts.add(inventory);
        }

        ShortcutInfo calculator = new ShortcutInfo.Builder(this, "calculator")
            .setShortLabel(getString(R.string.dashboard_calc))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_calculator_96_dashboard))
            .setIntent(DashboardActivity.createShortcutIntent(this, LauncherShortcut.QUICK_SALE))
            .build();
        shortcuts.add(calculator);
        // setDynamicShortcuts replaces any earlier set, so repeated onCreate calls do not stack
        // duplicates.
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    @Override
    public final void deliverResult(int eventNumber, Object... params) {
        if (callbacks == null) {
            Log2.warn(logTag, "onButton called when no callback registered. Event number=" + eventNumber + ", params: " + Arrays.toString(params));
        } else {
            Message cache = callbacks.get(eventNumber);
            if (cache != null) {
                // Example: if event 5 was registered, a fresh Message with what 5 from the same
                // handler is registered first, because sendToTarget hands the cached one to the
                // handler and it cannot be reused. The cached one then carries params as obj.
                onMessage(cache.getTarget().obtainMessage(cache.what));
                cache.obj = params;
                cache.sendToTarget();
            } else {
                Log2.warn(logTag, "onButton called and no callback registered for it. Event number=" + eventNumber + ", params: " + Arrays.toString(params));
            }
        }
    }

    /**
     * Receives every message the handler dispatches through messageCallback; it is empty here and
     * is overridden to act on the what codes a subclass registered.
     */
    public void onHandlerMessage(Message message) {

    }

    public void showDialog(AppCompatDialogFragment dialog) {
        getFragmentHelper().showDialog(dialog);
    }

    /**
     * Prompts only when the permission is missing and the stored status is NOT_ASKED_YET or
     * PERMISSION_GRANTED; the latter covers a recorded grant that no longer holds. Any other
     * stored status means no prompt.
     */
    protected void requestStoragePermissionIfNeeded(AppPreferences preferences) {
        if (!FileUtils.hasStoragePermission()) {
            WritePermissionAskingStatus writePermissionStatus = preferences.getWritePermissionStatus();
            Log2.debug(logTag, "WRITE_EXTERNAL_STORAGE permission not granted. Current asking status is " + writePermissionStatus);
            switch (writePermissionStatus) {
                case NOT_ASKED_YET:
                case PERMISSION_GRANTED:
                    // Request code 136 is matched in onRequestPermissionsResult, which stores the
                    // outcome.
                    ActivityCompat.requestPermissions(
                        this,
                        writePermissions,
                        136);
                    break;
                default:

                    break;
            }
        } else {
            // With the permission held, the status is stored as granted only when
            // FileUtils.isPOrLater() is false; otherwise the stored status stays as it was.
            if(!FileUtils.isPOrLater()) {
                preferences.setWritePermissionStatus(WritePermissionAskingStatus.PERMISSION_GRANTED);
            }
        }
    }

    public void showDialog(DialogBuilder dialogBuilder) {
        showDialog(dialogBuilder.build());
    }

    /**
     * A finished headless fragment is removed now only if the activity is resumed and the commit
     * succeeds. Otherwise it is queued weakly for onResumeFragments, and the short-circuit means
     * no removal is even tried while paused.
     */
    public void onFragmentFinished(MessageBusFragment fragment) {
        Log2.verbose(logTag, "on BaseControllerFragment " + fragment.getClass().getSimpleName() + " done. The activity is " + (resumed ? "resumed" : "paused"));
        if (!resumed || !removeFragment(fragment)) {
            Log2.warn(logTag, "The fragment '" + fragment + "' is going to be removed in next onResume");
            finishedFragments.add(new WeakReference<>(fragment));
        }
    }

    /**
     * Removes the current support fragment and places expected in the container in one
     * transaction; a framework fragment found by getCurrentFragment is not removed here.
     */
    public void showTitledFragment(TitledFragment expected) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Object fragment = getCurrentFragment();
        if (fragment instanceof androidx.fragment.app.Fragment) {

            transaction.remove((androidx.fragment.app.Fragment) fragment);

        }
        transaction.replace(R.id.fragment_container, expected, mainFragmentTag).commit();
    }

    @Override
    protected void attachBaseContext(Context framework) {
        // The raw framework context is kept in baseContext, while the activity itself runs on the
        // context returned by LocaleHelper.applySavedLanguage, so its resources follow the saved
        // language.
        this.baseContext = framework;
        super.attachBaseContext(LocaleHelper.applySavedLanguage(framework));
    }

    /**
     * Hook run in onCreate after the main fragment is chosen; savedInstanceState may be null.
     */
    protected void onRestoreState(final Bundle savedInstanceState) {

    }

    /**
     * Adds a view-less fragment tagged with its simple class name. If the commit throws
     * IllegalStateException, the error is logged and the fragment is not added.
     */
    public void addFragment(MessageBusFragment messageBusFragment) {
        try {
            getSupportFragmentManager().beginTransaction().add(messageBusFragment, messageBusFragment.getClass().getSimpleName()).commit();
        } catch (IllegalStateException ise) {
            Log2.error(logTag, ise.getMessage() + " occurred during committing BaseControllerFragment " + messageBusFragment);
        }
    }

    /**
     * Answers the handler's handleWhilePaused query through messageCallback; returns false unless
     * overridden.
     */
    public boolean handleWhilePaused(Message message) {
        return false;
    }

    /**
     * Registers the message as the template for its what code, replacing any earlier one. A
     * message without a target is rejected because deliverResult sends through that target.
     */
    @Override
    public final void onMessage(Message message) {
        if (callbacks == null) {
            // The 10 is only an initial capacity; the array grows as more codes are registered.
            callbacks = new SparseArray<>(10);
        }
        if(message.getTarget() == null) {
            throw new IllegalArgumentException("Message '" + message + "' has no target specified");
        }
        //to detect coding mistake, i.e. same message#what is registered but it has another handler
        Message oldMessage = callbacks.get(message.what);
        // Reusing a what code with a different handler is only logged; the new message still
        // replaces the old one below.
        if (oldMessage != null && !message.getTarget().equals(oldMessage.getTarget())) {
            String calledClassName = message.getTarget().getClass().getName();
            Handler oldMessageTarget = oldMessage.getTarget();
            String oldTarget = oldMessageTarget == null? "[null]": oldMessageTarget.getClass().getName();
            Log2.warn(logTag, "Registering duplicate message '" + message + "' because there is already registered message '" + oldMessage + "'" +
                " with the same #what number and different handlers: " +
                "callbackTarget: '" + calledClassName + "' and oldMessageTarget: '"+  oldTarget + "'");
        }
        callbacks.put(message.what, message);
    }

    /**
     * Messages from here target messageHandler, so registering them with onMessage routes their
     * results to onHandlerMessage.
     */
    public Message obtainHandlerMessage(int code) {
        return messageHandler.obtainMessage(code);
    }

    @Override protected void onResumeFragments() {
        super.onResumeFragments();
        // The handler is resumed and flushed before resumed is set and before queued fragment
        // removals are retried.
        messageHandler.resumeAndFlush();
        resumed = true;
        //process fragments that finished when activity was not resumed
        if (!finishedFragments.isEmpty()) {
            Log2.verbose(logTag, "Processing fragments that finished when this activity was not resumed: " + finishedFragments);
            // Referents already collected come back null and are dropped. A removal that fails
            // here stays queued, so the owning activity can retry it when it resumes.
            Iterator<WeakReference<MessageBusFragment>> iterator = finishedFragments.iterator();
            while (iterator.hasNext()) {
                MessageBusFragment finished = iterator.next().get();
                // Example: with three queued entries, where one referent was collected, one
                // removal succeeds and one throws, only the failed one is left in the list.
                if (finished == null || removeFragment(finished)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A subclass may return another layout, but it must contain R.id.fragment_container, which the
     * binding requires.
     */
    protected int getLayoutResId() {
        return R.layout.activity_just_fragment;
    }

    /**
     * Returns false when the commit throws IllegalStateException; onFragmentFinished and
     * onResumeFragments then keep the fragment queued.
     */
    public boolean removeFragment(MessageBusFragment finishingFragment) {
        try {
            getSupportFragmentManager().beginTransaction().remove(finishingFragment).commit();
            return true;
        } catch (IllegalStateException e) {
            Log2.warn(logTag, "Unable to remove fragment '" + finishingFragment + "' from fragment manager. " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed can throw IllegalStateException once the fragment manager has saved
        // its state; it is logged and the press is dropped.
        try {
            super.onBackPressed();
        } catch (final IllegalStateException ise) {
            Log2.warn(logTag, "Menu home button pressed when not resumed " + ise.getMessage());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyncDialogHelper.registerDialogReceiver(this);

        controller.startTerminalService();

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // setContentView binds fragmentContainer, which getCurrentFragment needs further down.
        setContentView(getLayoutResId());

        // Registers two handler codes so deliverResult can route them, before any saved handler
        // state is restored.
        onMessage(messageHandler.obtainMessage(34952));
        onMessage(messageHandler.obtainMessage(34951));
        if (savedInstanceState != null) {
            messageHandler.restoreState(savedInstanceState);
        }
        // Shortcuts are published only once the wizard is no longer needed and on API 25 or later,
        // where ShortcutManager exists.
        if (!AppPreferences.getInstance().isWizardNeeded()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                createDynamicShortcuts();
            }
        }
        onSetupState(savedInstanceState);
        // A fresh start asks resolveFragment with null; a recreated activity passes the fragment
        // the manager restored, which resolveFragment may keep.
        if (savedInstanceState == null) {
            showFragmentFor(null);
        } else {
            this.showFragmentFor(getCurrentFragment());
        }

        onRestoreState(savedInstanceState);
        requestStoragePermissionIfNeeded(AppPreferences.getInstance());
        createNotificationChannel();
    }

    @Override protected void onDestroy() {
        // Unregisters the receiver that onCreate registered, before the superclass tears down.
        SyncDialogHelper.unregisterDialogReceiver(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button, enabled in onCreate, behaves like back, including its
        // IllegalStateException guard.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so preference changes are handled only between
        // onResume and onPause.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        messageHandler.pause();
        // From here until onResumeFragments, finished fragments are queued instead of being
        // removed.
        resumed = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 136) {
            // An empty grantResults, as when the request is cancelled, counts as a rejection; on a
            // grant the logger is set up again.
            boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            AppPreferences.getInstance().setWritePermissionStatus(
                result ? WritePermissionAskingStatus.PERMISSION_GRANTED : WritePermissionAskingStatus.PERMISSION_REJECTED);
            if (result) {
                SmartPosApp.getInstance().setupLogger();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override protected void onResume() {
        super.onResume();
        sendAnalyticsScreen();
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        startMcmServicesIfActivated();
    }

    @Override protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the handler's state so onCreate can hand it back through restoreState.
        messageHandler.saveState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only the language key is acted on. The old locale is read before the new language is
        // applied, so adjustReceiptLanguage gets the locale it switches from. recreate() only
        // schedules the restart, so the lines after it still run on this instance.
        if ("prefLanguageCode".equals(key)) {
            Locale currentLocale = LocaleHelper.getCurrentLocale(getBaseContext());
            SmartPosApp.getInstance().initialized = true;
            LocaleHelper.applySavedLanguage(this);
            recreate();
            boolean vatTaxpayer = AppPreferences.getInstance().isVatTaxpayer();
            int maxCharactersPerLine = getResources().getInteger(R.integer.max_characters_per_line_at_receipt);
            ReceiptFooterBuilder receiptFooterBuilder = new ReceiptFooterBuilder(this, maxCharactersPerLine);
            receiptFooterBuilder.adjustReceiptLanguage(null, currentLocale, vatTaxpayer);
            CloseBatchTracker.getInstance().updateNotification();
        }
    }

    /**
     * Created on first use and bound to this activity's support fragment manager.
     */
    public DialogHelper getFragmentHelper() {
        if (fragmentHelper == null) {
            fragmentHelper = new DialogHelper(getSupportFragmentManager());
        }
        return fragmentHelper;
    }

    private void sendAnalyticsScreen() {
        GoogleAnalyticsScreen.Screen screenToSend = getAnalyticsScreen();
        if (screenToSend != null) {
            screenToSend.sendScreen(this);
        }
    }

    private GoogleAnalyticsScreen.Screen getAnalyticsScreen() {
        // Reads the annotation from the runtime class, so each subclass declares its own screen;
        // without the annotation nothing is sent.
        GoogleAnalyticsScreen googleAnalyticsScreen = this.getClass().getAnnotation(GoogleAnalyticsScreen.class);
        return googleAnalyticsScreen != null ? googleAnalyticsScreen.value() : null;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Starts MCM services on Android O and higher when they are supported and activated.
     */
    protected void startMcmServicesIfActivated() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceScheduler serviceScheduler = ServiceScheduler.getInstance();
            if (SmartPosApp.getProfile().mcmSupported && AppPreferences.getInstance().isMcmActivated()) {
                serviceScheduler.startMcmServices(getApplicationContext());
            }
        }
    }

    /**
     * Sets the SDK's connectivity notification on Android O and higher if none has been set yet.
     */
    protected void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (com.telbelia.sdk.mpos.XPaySdk.getInstance().getConnectivityNotification() == null) {
                ConnectivityNotification connectivityNotification = new ConnectivityNotification()
                    .setContentTitle(getResources().getString(R.string.connectivity_notification_title))
                    .setChannelName(getResources().getString(R.string.connectivity_notification_channel_name)).setEnabled(true);
                com.telbelia.sdk.mpos.XPaySdk.getInstance().setConnectivityNotification(connectivityNotification);
            }
        }
    }

    /**
     * Repeats the analytics screen send that onResume does.
     */
    protected void onScreenReady() {
        sendAnalyticsScreen();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding after the layout is inflated lets fragmentContainer resolve; every
        // setContentView call binds again.
        ButterKnife.bind(this);
    }
}
