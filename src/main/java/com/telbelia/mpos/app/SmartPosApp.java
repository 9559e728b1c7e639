/*
 * Application object that sets up the app at process start and gives static access to the context,
 * profile, preferences, analytics and host connection. onCreate installs a security provider and
 * saves the previous uncaught-exception handler. It then publishes the instance and profile and
 * runs initAll, whose steps depend on both being set. It also runs version migrations when the
 * stored version code differs from the current one. After that it listens for preference changes:
 * host-related keys rebuild the cached host connection and post a HostUrlChangedEvent, and other
 * keys refresh the language, analytics, device-block and close-batch state.
 */
package com.telbelia.mpos.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.api.url.ApiRequestActivity;
import com.telbelia.mpos.appnew.WhatsNewActivity;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.calculator.CalculatorActivity;
import com.telbelia.mpos.checkout.CheckoutActivity;
import com.telbelia.mpos.cloud.AccountInfoActivity;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.CloudSynchronizationSummaryActivity;
import com.telbelia.mpos.contacts.ContactsActivity;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.inventory.BarcodeScannerActivity;
import com.telbelia.mpos.inventory.InventoryGroupManagementActivity;
import com.telbelia.mpos.inventory.NewInventoryActivity;
import com.telbelia.mpos.inventory.NewInventoryItemActivity;
import com.telbelia.mpos.inventory.PickupAttachedArticleActivity;
import com.telbelia.mpos.logging.FileLogWrapper;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.mpos.payment.cash.PaymentCashActivity;
import com.telbelia.mpos.printing.AndroidPrintingFrameworkActivity;
import com.telbelia.mpos.printing.PrintDialogActivity;
import com.telbelia.mpos.printing.SettingsPrintingActivity;
import com.telbelia.mpos.printing.SettingsScannerActivity;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.profile.EndpointIps;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.scan.QuickQRActivity;
import com.telbelia.mpos.security.PasscodeLockManager;
import com.telbelia.mpos.settings.cards.SettingsCardReaderActivity;
import com.telbelia.mpos.transactions.history.TransactionDetailsActivity;
import com.telbelia.mpos.transactions.history.TransactionsListActivity;
import com.telbelia.mpos.transactions.sales.SalesActivity;
import com.telbelia.mpos.ui.activity.FileExplorer;
import com.telbelia.mpos.ui.activity.PaymentMcmActivity;
import com.telbelia.mpos.ui.activity.SettingsActivity;
import com.telbelia.mpos.ui.activity.SettingsAppInfoActivity;
import com.telbelia.mpos.ui.activity.SettingsCashActivity;
import com.telbelia.mpos.ui.activity.SettingsDeviceApiBackendActivity;
import com.telbelia.mpos.ui.activity.SettingsDiscountActivity;
import com.telbelia.mpos.ui.activity.SettingsFavouritePaymentMethodsActivity;
import com.telbelia.mpos.ui.activity.SettingsGoogleAnalyticsActivity;
import com.telbelia.mpos.ui.activity.SettingsMcmActivity;
import com.telbelia.mpos.ui.activity.SettingsMcmBackendActivity;
import com.telbelia.mpos.ui.activity.SettingsPaymentMethodsActivity;
import com.telbelia.mpos.ui.activity.SettingsPmgServerActivity;
import com.telbelia.mpos.ui.activity.SettingsSaleActivity;
import com.telbelia.mpos.ui.activity.SettingsShopActivity;
import com.telbelia.mpos.ui.activity.SettingsVariableSymbolActivity;
import com.telbelia.mpos.ui.fragment.SettingsMcmFragment;
import com.telbelia.mpos.update.TerminalUpdateActivity;
import com.telbelia.mpos.util.CloseBatchTracker;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.FileUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.sdk.mpos.DirectApiLocations;
import com.telbelia.sdk.mpos.XPayHostEnvironmentType;
import com.telbelia.sdk.mpos.bus.HostUrlChangedEvent;
import com.telbelia.sdk.mpos.model.HostSenderUrl;
import com.telbelia.sdk.mpos.model.XPayHostSettings;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import securetrading.mpos.trust.R;

import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.error;
import static com.telbelia.sdk.mpos.util.Log2.setDelegate;
import static com.telbelia.sdk.mpos.util.Log2.shortTagOf;
import static com.telbelia.sdk.mpos.util.Log2.verbose;
import static com.telbelia.sdk.mpos.util.Log2.warn;

public class SmartPosApp extends MultiDexApplication implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                Thread.UncaughtExceptionHandler {

    private static final String tag = shortTagOf(SmartPosApp.class);

    /**
     * Assigned in onCreate; getInstance and getContext return null before then.
     */
    private static SmartPosApp instance;
    /**
     * Resolved from the app_profile string resource in onCreate and null until then, so anything
     * calling getProfile(), such as initAll, must run afterwards.
     */
    private static ProfileSettings profile;

    public boolean initialized = false;

    /**
     * Holds the handler that was the default before this application replaced it;
     * uncaughtException passes crashes on to it after logging.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * The file logging delegate currently installed in Log2; setupLogger closes it and replaces
     * it.
     */
    private FileLogWrapper smartPosLogWrapper;
    private File logFile;
    /**
     * Built with the no-argument Handler constructor in the application constructor, so it is
     * bound to the looper of the thread that creates the application, and actions queued through
     * scheduleAction run on that thread.
     */
    private Handler handler;

    /**
     * Built lazily by getHostConnection and discarded in onSharedPreferenceChanged whenever a
     * host-related key changes.
     */
    private XPayHostSettings cachedHostConnection;

    public SmartPosApp() {
        handler = new Handler();
    }

    /**
     * Runs from onCreate only after instance and profile are assigned; several steps read
     * getProfile() fields or call getInstance() and would throw NullPointerException if run
     * earlier.
     */
    private void initAll() {
        initSecurity();
        initBalancerLocation();
        setupLogger();
        initDirectApiUrls();
        updateAnalyticsCollection();
        initMerchantCloud();
        initPlatformServices();
    }

    private void initSecurity() {
        // init must run before the policy is fetched and given the activity names from
        // getActivityClassNames.
        PasscodeLockManager.getInstance().init(this);
        PasscodeLockManager.getInstance().getPasscodeLockPolicy().setPasscodes(getActivityClassNames());
    }

    private String getLogFileName() {
        // The fixed prefix plus the profile's packageSuffix, so each profile gets a different file
        // name.
        return "smartPOS_logs" + getProfile().packageSuffix;
    }

    private void initPlatformServices() {
        ServiceScheduler scheduler = ServiceScheduler.getInstance();
        // MCM services start here only when the profile supports MCM, the user has activated it,
        // and the device runs below API 26 (Android O).
        if (getProfile().mcmSupported && AppPreferences.getInstance().isMcmActivated() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            scheduler.startMcmServices(getApplicationContext());
        }

        if (scheduler.isReversalEnabled()) {
            scheduler.scheduleReversalAlarm(getApplicationContext(), 0);
        }

        if (FeatureFlags.isReadyForTransactions()) {
            // Called only to create the monitor singleton; the returned instance is not used here.
            ExternalDeviceMonitor.getInstance();
        }
    }

    private void initDirectApiUrls() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Seeds both direct API URLs from the profile's MasterPass IPs only when URL A is absent.
        // In that case an existing B value is overwritten as well, and once A exists neither value
        // is touched again.
        if (!preferences.contains("prefMcmDirectApiUrlA")) {
            EndpointIps endpointIps = getProfile().getMasterPassIps();
            preferences.edit().putString("prefMcmDirectApiUrlA", endpointIps.getPrimaryIp()).apply();
            preferences.edit().putString("prefMcmDirectApiUrlB", endpointIps.getSecondaryIp()).apply();
        }
    }

    private void initBalancerLocation() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing balancer location defaults to the name of LOCATION_A; an existing value is
        // kept.
        if (preferences.getString("prefMcmCurrentBalancerLocation", null) == null) {
            preferences.edit().putString("prefMcmCurrentBalancerLocation", DirectApiLocations.LOCATION_A.name()).apply();
        }
    }

    /**
     * Fully qualified names of the activities passed to the passcode lock policy in initSecurity;
     * an activity missing from this list is not handed to that policy.
     */
    private String[] getActivityClassNames() {
        return new String[] {
            CalculatorActivity.class.getName(),
            DashboardActivity.class.getName(),
            CheckoutActivity.class.getName(),
            ContactsActivity.class.getName(),
            NewInventoryActivity.class.getName(),
            NewInventoryItemActivity.class.getName(),
            InventoryGroupManagementActivity.class.getName(),
            PickupAttachedArticleActivity.class.getName(),
            SettingsGoogleAnalyticsActivity.class.getName(),
            PaymentCardActivity.class.getName(),
            PaymentMcmActivity.class.getName(),
            SettingsActivity.class.getName(),
            SettingsCardReaderActivity.class.getName(),
            SettingsPmgServerActivity.class.getName(),
            SettingsMcmActivity.class.getName(),
            SettingsMcmBackendActivity.class.getName(),
            SalesActivity.class.getName(),
            TransactionDetailsActivity.class.getName(),
            TransactionsListActivity.class.getName(),
            PaymentCashActivity.class.getName(),
            NewOverviewActivity.class.getName(),
            SettingsPrintingActivity.class.getName(),
            WizardActivity.class.getName(),
            FileExplorer.class.getName(),
            BarcodeScannerActivity.class.getName(),
            QuickQRActivity.class.getName(),
            ApiRequestActivity.class.getName(),
            SettingsCashActivity.class.getName(),
            SettingsFavouritePaymentMethodsActivity.class.getName(),
            SettingsDeviceApiBackendActivity.class.getName(),
            SettingsDiscountActivity.class.getName(),
            PrintDialogActivity.class.getName(),
            TerminalUpdateActivity.class.getName(),
            AndroidPrintingFrameworkActivity.class.getName(),
            WhatsNewActivity.class.getName(),
            CloudSynchronizationSummaryActivity.class.getName(),
            SettingsVariableSymbolActivity.class.getName(),
            AccountInfoActivity.class.getName(),
            SettingsShopActivity.class.getName(),
            SettingsPaymentMethodsActivity.class.getName(),
            SettingsScannerActivity.class.getName(),
            SettingsAppInfoActivity.class.getName(),
            SettingsSaleActivity.class.getName()
        };
    }

    /**
     * Falls back to the profile's build type. A prefServerCertificate value that exactly matches a
     * BuildType constant name overrides it. valueOf is case-sensitive, so a stored "uat_test" is
     * rejected, a warning is logged and the profile type is kept; the same happens when the key is
     * unset. DEBUG and UAT_TEST map to UAT, and every other build type maps to PRODUCTION.
     */
    private XPayHostEnvironmentType getHostEnvironment() {
        BuildType buildType = getProfile().buildType;
        String buildTypeName = PreferenceManager.getDefaultSharedPreferences(this).getString("prefServerCertificate", "");
        try {
            buildType = BuildType.valueOf(buildTypeName);
        } catch (IllegalArgumentException e) {
            warn(tag, "Unknown BuildType for value '" + buildTypeName + "'. Using '" + buildType + "'");
        }
        switch (buildType) {
            case DEBUG:
            case UAT_TEST:
                return XPayHostEnvironmentType.UAT;
            default:
                return XPayHostEnvironmentType.PRODUCTION;
        }
    }

    /**
     * Deduplicates by actionId: while a message with that id is still queued, further calls are
     * ignored, so the first action and its delay win. Once the queued action has run, the id is
     * free again. For example, TerminalInfoTransaction retries with id 1 and 10000 ms, so repeated
     * busy checks within those ten seconds queue only one retry.
     */
    public void scheduleAction(int actionId, Runnable action, int delay) {
        if (!handler.hasMessages(actionId)) {
            debug(tag, "Scheduling an action " + action + " to be executed in " + delay + " ms");
            // Message.obtain with a Runnable makes it the message callback, so the handler runs
            // the action itself when the message is delivered; what carries the id that
            // hasMessages checks.
            Message message = Message.obtain(handler, action);
            message.what = actionId;
            handler.removeMessages(actionId);
            handler.sendMessageDelayed(message, delay);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The saved language is applied to the base context before the application attaches to it,
        // so resources resolved through this context use that locale from the start.
        super.attachBaseContext(LocaleHelper.applySavedLanguage(base));
    }

    public void updateAnalyticsCollection() {
        // Collection stays off unless the preference is explicitly true; onSharedPreferenceChanged
        // applies later changes to the same key.
        boolean isCollectingData = getPreferences().getBoolean("prefGoogleAnalyticsCollectData", false);
        getAnalytics().setAnalyticsCollectionEnabled(isCollectingData);
    }

    public void initMerchantCloud() {
        // Profiles without cloud support skip the merchant portal entirely.
        if (!getProfile().cloudEnabled) {
            return;
        }

        MerchantPortal merchantPortal = MerchantPortal.getInstance();
        merchantPortal.setDebugMode(false);
        try {
            String apiKey = CloudPreferences.getInstance().getMerchantPortalUrl();
            String apiSecret = CloudPreferences.getInstance().getImdUrl();
            merchantPortal.init(getContext(), SmartPosApp.getAndroidId(getContext()), apiKey, apiSecret);
        } catch (GeneralSecurityException e) {
            error(tag, "Init Merchant Cloud exception", e);
        }

        merchantPortal.setStateChangeListener(new MerchantPortal.OnStateChange() {
            @Override
            public void onRequireLogin() {
                debug(tag, "Require login");
                CloudPreferences.getInstance().setLoginChanged(false);
            }
        });
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static FirebaseAnalytics getAnalytics() {
        // Relies on getInstance, so it is usable only after onCreate has set the instance.
        return FirebaseAnalytics.getInstance(getInstance());
    }

    public static Context getContext() {
        // The same object as getInstance, typed as Context; null before onCreate.
        return instance;
    }

    public static SmartPosApp getInstance() {
        return instance;
    }

    public static ProfileSettings getProfile() {
        return profile;
    }

    public File getLogFile() {
        // Built once and cached, so the path reflects the cache directory and profile as they were
        // at the first call.
        if (logFile == null) {
            logFile = new File(FileUtils.getCacheDirectory(), getLogFileName());
        }
        return logFile;
    }

    public void setupLogger() {
        // The existing wrapper is closed before a new one is created. Calling this again, which
        // the warning below expects an activity to do once storage permission is granted,
        // therefore does not leave the previous wrapper open.
        if (smartPosLogWrapper != null) {
            smartPosLogWrapper.close();
            smartPosLogWrapper = null;
        }

        if (FileUtils.hasStoragePermission()) {
            try {
                // The field is assigned before setDelegate receives it; if the constructor throws
                // IOException, the field stays null.
                setDelegate(smartPosLogWrapper = new FileLogWrapper());
                debug(FileLogWrapper.logTag, smartPosLogWrapper.describe());
            } catch (IOException e) {
                // Uses android.util.Log directly, so this message reaches logcat without going
                // through the Log2 delegate.
                Log.e(tag, "Cannot set SmartPosLogWrapper. Logging will be performed using logcat only.", e);
            }
        } else {
            warn(tag, "Unable to set up logger. No permission granted. Waiting for an activity to manage that");
        }
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Synchronized so that concurrent callers build the cached settings only once. With no host
     * address, it returns simulator settings for a fixed local address without caching them, so
     * each call rereads the preferences until an address is saved.
     */
    public synchronized XPayHostSettings getHostConnection() {
        if (cachedHostConnection == null) {
            AppPreferences prefs = AppPreferences.getInstance();
            if (StringUtils.isEmpty(prefs.getHostAddress())) {
                return new XPayHostSettings("192.168.1.2", 80, false, XPayHostEnvironmentType.SIMULATOR);
            }

            int port = prefs.getHostPort();
            // Below API 19 (KitKat) only port 11186 is swapped. For example, a saved 11186
            // connects to 11183 on API 18 and stays 11186 on API 19.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && port == 11186) {
                port = 11183; // older devices use the old production port
                debug(tag, "Changed to old production port");
            }

            HostSenderUrl hostSenderUrl = new HostSenderUrl(prefs.getHostAddress(), port, prefs.isHostSsl(), getHostEnvironment());

            // The backup URL reuses the primary's port, TLS flag and environment; only the address
            // differs.
            if (StringUtils.isEmpty(prefs.getHostAddressBackup())) {
                cachedHostConnection = new XPayHostSettings(hostSenderUrl);
            } else {
                HostSenderUrl hostSenderUrlBackup = new HostSenderUrl(prefs.getHostAddressBackup(), port, prefs.isHostSsl(), getHostEnvironment());
                cachedHostConnection = new XPayHostSettings(hostSenderUrl, hostSenderUrlBackup);
            }
        }
        return cachedHostConnection;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Startup order matters here: the security provider comes first, then Firebase, then crash
     * handling, then the static instance and profile, then initAll, and only then the preference
     * listener and the update check.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Asks Google Play services to update the security provider. It then builds a TLSv1.2
            // context with the default key managers, trust managers and randomness, and creates an
            // engine from it. Any of the listed failures is logged and startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException |
                 NoSuchAlgorithmException | KeyManagementException e) {
            error(tag, "Google Play will install latest OpenSSL exception." + e.getMessage());
        }

        // Firebase is initialized before initAll, whose updateAnalyticsCollection obtains
        // FirebaseAnalytics.
        FirebaseApp.initializeApp(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The previous default handler is saved before this application replaces it, so
        // uncaughtException can pass crashes on to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // instance and profile must be set before initAll, whose steps call getProfile() and
        // getInstance().
        SmartPosApp.instance = this;
        SmartPosApp.profile = ProfileSettings.getProfile(this, getString(R.string.app_profile));

        initAll();
        debug(tag, String.format("Application version: %s (%s)", "4.3.0", 4300));
        // Registered only after initAll, so the defaults initAll writes into preferences do not
        // trigger onSharedPreferenceChanged. SharedPreferences holds listeners weakly; the static
        // instance field keeps this application reachable, so the registration stays in effect.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Any stored version code other than 4300 counts as an update, including a higher one. The
        // device check runs first, then the migrations in the order getMigrations returns them.
        // For example, a stored 3900 runs the blocks for below 3950, below 3954 and below 4000.
        // The backend task timestamp is then reset to 0 and 4300 is stored, so this block does not
        // repeat on the next start.
        int lastSavedVersionCode = AppPreferences.getInstance().getBackendTaskLastVersion();
        if (4300 != lastSavedVersionCode) {
            debug(tag, "Last saved versionCode '" + lastSavedVersionCode +
                       "' does not match the current versionCode '4300'. Seems like an update");
            DeviceBlockChecker.sendDeviceApiCheck((BlockCheckListener) null);

            for (VersionMigrations.Migration migration : new VersionMigrations().getMigrations(lastSavedVersionCode, 4300)) {
                migration.migrate(this);
            }

            AppPreferences.getInstance().setBackendTaskLastSuccess(0L);
            AppPreferences.getInstance().setBackendTaskLastVersion(4300);
        }

        // Refreshes the close-batch notification on every start, not only after updates.
        CloseBatchTracker.getInstance().updateNotification();

        try {
            // A failure to remove old exports is logged and does not stop startup.
            FileUtils.deleteOldExports(this);
        } catch (IOException e) {
            error(tag, "Unable to delete files in the export directory.");
        }
    }

    /**
     * Each comparison puts the literal first, so it stays false rather than throwing when key is
     * null. Whichever branch runs, resetMcmActivation is called with the key at the end.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("prefHostAddress".equals(key) || "prefHostAddressBackup".equals(key) || "prefHostPort".equals(key) ||
                "prefHostSsl".equals(key) || "prefServerCertificate".equals(key)) {
            // The cache is cleared first so getHostConnection rebuilds from the new values instead
            // of returning the old object. With an empty host address, the uncached simulator
            // settings it returns are stored in the cache here and returned by later calls until
            // another host key changes.
            cachedHostConnection = null;
            cachedHostConnection = getHostConnection();
            // As used here, getUrl(true) is the primary URL and getUrl(false) the backup. The
            // event carries both addresses and ports when a backup exists, otherwise only the
            // primary; TLS and environment always come from the primary.
            HostSenderUrl primaryHostSenderUrl = cachedHostConnection.getUrl(true);

            if (cachedHostConnection.hasBackupUrl()) {
                HostSenderUrl backupHostSenderUrl = cachedHostConnection.getUrl(false);
                EventBusHelper.post(new HostUrlChangedEvent(primaryHostSenderUrl.address, primaryHostSenderUrl.port, backupHostSenderUrl.address,
                                                                backupHostSenderUrl.port, primaryHostSenderUrl.tls, primaryHostSenderUrl.environment));
            } else {
                EventBusHelper.post(new HostUrlChangedEvent(primaryHostSenderUrl.address, primaryHostSenderUrl.port, primaryHostSenderUrl.tls,
                                                                primaryHostSenderUrl.environment));
            }
            
        } else if ("prefLanguageCode".equals(key)) {
            DisplayFormatter.clearCache();
            LocaleHelper.applySavedLanguage(SmartPosApp.getInstance());
        } else if ("prefTerminalIdOfActiveExternalDevice".equals(key)) {
            verbose(tag, "TerminalID or terminal type has changed. Checking state of blocking using DeviceAPI");
            // A change of the active terminal repeats the block check that onCreate runs after
            // updates, and refreshes the close-batch notification.
            DeviceBlockChecker.sendDeviceApiCheck((BlockCheckListener) null);
            CloseBatchTracker.getInstance().updateNotification();
        } else if ("prefIcmpActivatedDeviceAddress".equals(key)) {
            // Only a non-null new address is forwarded; removing the key yields null and leaves
            // the close-batch tracker untouched.
            String newMacAddress = sharedPreferences.getString(key, null);
            if (newMacAddress != null) {
                verbose(tag, "Terminal MAC address has changed to '" + newMacAddress + "'. Try to reset closeBatch date");
                CloseBatchTracker.getInstance().onTerminalAddressChanged(newMacAddress);
            }
        } else if ("prefCloseBatchNotifyInterval".equals(key) || "prefCloseBatchSystemNotificationEnabled".equals(key)) {
            CloseBatchTracker.getInstance().updateNotification();
        } else if ("prefGoogleAnalyticsCollectData".equals(key)) {
            // Mirrors updateAnalyticsCollection, reading the same key with the same false default.
            boolean isCollectingData = sharedPreferences.getBoolean(key, false);
            getAnalytics().setAnalyticsCollectionEnabled(isCollectingData);
            verbose(tag, "Collection anonymous statistics is now " + (isCollectingData ? "enabled" : "disabled"));
        }
        
        // Runs for every changed key, whichever branch above handled it.
        SettingsMcmFragment.resetMcmActivation(key);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Logging is wrapped so that a failure while logging cannot stop the crash from reaching
        // the saved handler.
        try {
            error(tag, "UncaughtExceptionHandler just caught " + e, e);
        } catch (Throwable ignored) {
            // ignored
        }
        // Passes the crash to the handler saved in onCreate, so the previous default handling
        // still applies.
        defaultExceptionHandler.uncaughtException(thread, e);
    }
}
