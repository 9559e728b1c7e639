/*
 * Runs the app's cloud jobs against a local portal created by PortalStandIn with demo data,
 * started before each test and stopped after it. Each test logs in, either through the wizard
 * pages or directly through MerchantPortalHelper. It then runs CloudSynchronizationService by
 * building it and calling onHandleIntent on the test thread, so the job ends before the
 * assertions. Answers that arrive through the main looper are delivered by idleUntil. Results are
 * read on both sides: the app's stores and preferences, and the events, configurations and request
 * paths the portal recorded.
 */
package com.telbelia.mpos.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.telbelia.cloud.merchantportal.IdmEmptyResponse;
import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.cloud.merchantportal.OnAeviIdmResponseCallback;
import com.telbelia.cloud.merchantportal.standin.PortalStandIn;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.TextInputDialog;
import com.telbelia.mpos.wizard.BaseWizardFragment;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCloudBranchFragment;
import com.telbelia.mpos.wizard.WizardCloudConfigFragment;
import com.telbelia.mpos.wizard.WizardCloudLoginFragment;
import com.telbelia.mpos.wizard.WizardCountrySettingsFragment;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import securetrading.mpos.trust.R;

/**
 * Cloud jobs against the portal stand-in: log in, download and apply a configuration, upload a
 * sale (stored first, retried when the network comes back).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSynchronizationTest {

    /**
     * Started in setUp and stopped in tearDown. Some tests also stop it midway to make requests
     * fail.
     */
    private PortalStandIn portal;
    /**
     * The running application cast to SmartPosApp. It is the context for intents, providers and
     * services.
     */
    private SmartPosApp app;

    @Before
    public void setUp() throws Exception {
        app = (SmartPosApp) RuntimeEnvironment.getApplication();
        portal = PortalStandIn.withDemoData();
        // The address is read back from getUrl after start, so no test hard-codes where the portal
        // listens.
        portal.start(0);
        // A trailing slash is added here, while the retry test passes the same base without one to
        // changeUrl.
        pointPortalAt(portal.getUrl() + "/");
    }

    /** Types the portal and identity server URL on the app's cloud endpoint screen, which switches the running client. */
    static void pointPortalAt(String url) {
        // Builds a new CloudFakeSettings for every call. The screen stores each field as its text
        // changes, as CloudScreensTest shows, so typing both fields is enough and nothing is saved
        // afterwards.
        CloudFakeSettings screen = Robolectric.buildActivity(CloudFakeSettings.class).setup().get();
        ((EditText) screen.findViewById(R.id.backend_primary_url)).setText(url);
        ((EditText) screen.findViewById(R.id.idm_primary_url)).setText(url);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** Async portal answers arrive on the main thread, as on a device: run it until the condition holds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds. Each round sleeps so background work can
        // post its result, then runs that result on the main looper. The final assertTrue turns a
        // timeout into a failure instead of letting the test go on.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void confirmDialog(WizardActivity activity) {
        // Idling first lets pending fragment transactions add the dialog before the fragments are
        // searched.
        ShadowLooper.idleMainLooper();
        // Every ActionDialog found gets a positive click through its own onClick, without touching
        // a button view.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActionDialog) {
                ((ActionDialog) fragment).onClick(((ActionDialog) fragment).getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        }
        // Runs what the confirmation posted, such as the next page or a started job.
        ShadowLooper.idleMainLooper();
    }

    private static void pickFirst(WizardActivity activity) throws InterruptedException {
        // The radio group is taken from whichever page is shown at this moment, so the same helper
        // serves both the branch page and the configuration page.
        RadioGroup group = shown(activity).getView().findViewById(R.id.config_radio_group);
        // Waits for exactly one option. With the demo data there is one branch and one
        // configuration, and a portal offering more would make this wait time out.
        idleUntil(() -> group.getChildCount() == 1);
        group.getChildAt(0).performClick();
        // The load button is clicked on the page shown after the choice.
        shown(activity).getView().findViewById(R.id.load_configuration).performClick();
    }

    /**
     * Returns the last visible fragment whose id is fragment_container, or null while none is
     * visible. Conditions that use instanceof treat that null as false.
     */
    private static Fragment shown(WizardActivity activity) {
        Fragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getId() == R.id.fragment_container) {
                shown = fragment;
            }
        }
        return shown;
    }

    @Test
    public void wizardCloudPagesLogInAndApplyTheChosenConfiguration() throws Exception {
        // The pages the dashboard opens (DashboardActivity.startWizardScenario).
        ArrayList<Class<? extends BaseWizardFragment>> pages = new ArrayList<>();
        // The order of this list is the order in which the wizard shows the pages.
        pages.add(WizardCloudLoginFragment.class);
        pages.add(WizardCloudBranchFragment.class);
        pages.add(WizardCloudConfigFragment.class);
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, WizardActivity.createIntent(app, pages)).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.email)).setText(PortalStandIn.DEMO_USER);
        ((EditText) activity.findViewById(R.id.password)).setText(PortalStandIn.DEMO_PASSWORD);
        // The login answer arrives asynchronously, so the wait below runs the main looper until
        // the branch page is shown.
        activity.findViewById(R.id.btn_login).performClick();
        // The only account is picked at once and the branch page follows.
        idleUntil(() -> shown(activity) instanceof WizardCloudBranchFragment);
        assertTrue(MerchantPortalHelper.isLoggedIn());
        // Account "a1" is stored without any choice being made, because it is the only account.
        assertEquals("a1", CloudPreferences.getInstance().getCurrentAccountId());

        pickFirst(activity);
        idleUntil(() -> shown(activity) instanceof WizardCloudConfigFragment);
        // Choosing the configuration leads to two confirmations: the first right away, the second
        // once its articles are stored.
        pickFirst(activity);
        confirmDialog(activity);
        // A non-empty inventory shows that the downloaded configuration has been applied.
        idleUntil(() -> !new InventoryItemProvider(app).getAllAlphabetical().isEmpty());
        confirmDialog(activity);

        ShopItem shop = new ShopItemProvider(app).getFirst();
        assertEquals("Demo Shop Ltd", shop.getCompanyName());
        assertEquals("b1", shop.getBranchId());
        assertEquals("Main street", shop.getBranchName());
        assertEquals("Brno", shop.getCity());
        // The rates are normalised with stripTrailingZeros because BigDecimal.equals compares
        // scale. A stored 21.00 is not equal to 21, but stripped it becomes 21 and contains finds
        // it. The assertion message prints the list.
        List<BigDecimal> rates = new ArrayList<>();
        for (VatItem vat : new VatItemProvider(app).findAll()) {
            rates.add(vat.getValue().stripTrailingZeros());
        }
        assertTrue(rates.toString(), rates.contains(new BigDecimal("21")) && rates.contains(new BigDecimal("15")));
        List<GoodsItem> goods = new InventoryItemProvider(app).getAllAlphabetical();
        assertEquals(2, goods.size());
        // getAllAlphabetical sorts by text, so Croissant comes before Espresso.
        assertEquals("Croissant", goods.get(0).getText());
        assertEquals("Espresso", goods.get(1).getText());
        // compareTo ignores scale, so 32.00 matches a stored 32.0 or 32, which equals would not.
        assertEquals(0, new BigDecimal("32.00").compareTo(goods.get(0).getPrice()));
        assertEquals("22222222-2222-2222-2222-222222222222", goods.get(0).getUid());
        assertEquals("A-2", goods.get(0).getAnr());
        assertEquals("Demo", CloudPreferences.getInstance().getCurrentConfigurationName());
        assertTrue(CloudPreferences.getInstance().isCloudSynchronized());
        // The wizard ends on the dashboard.
        assertEquals(DashboardActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void logIn() throws InterruptedException {
        // The callback result has to leave an anonymous class whose captured locals must be
        // effectively final. So the latch records that an answer came, and the one-element array
        // carries whether it succeeded.
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ok = new boolean[1];
        // The boolean that authorize returns is asserted true before any waiting starts.
        assertTrue(MerchantPortalHelper.authorize(new OnAeviIdmResponseCallback<IdmEmptyResponse>() {
            @Override
            public void onSuccessfulResponse(IdmEmptyResponse response) {
                ok[0] = true;
                done.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                // onFailure releases the latch without setting ok, so a failed login fails at
                // assertTrue(ok[0]) instead of waiting out the full timeout.
                done.countDown();
            }
        }, PortalStandIn.DEMO_USER, PortalStandIn.DEMO_PASSWORD));
        idleUntil(() -> done.getCount() == 0);
        assertTrue(ok[0]);
        // Called only after a successful answer, so later jobs run as a logged-in client.
        MerchantPortalHelper.markLoggedIn();
    }

    private void runService(Intent intent) {
        // create() only sets the service up. Calling onHandleIntent directly runs the job
        // synchronously on the test thread.
        CloudSynchronizationService service = Robolectric.buildService(CloudSynchronizationService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private void downloadDemoConfiguration() throws Exception {
        logIn();
        // The configuration download is sent only after logIn has succeeded.
        runService(CloudSynchronizationService.createGetConfigurationIntent(app, PortalStandIn.DEMO_CONFIGURATION_ID));
    }

    /**
     * Builds an approved CZK cash sale dated now, with the amount parsed from the string, so
     * "45.00" keeps two decimal places. Callers change the payment method or the signature
     * afterwards.
     */
    static Transaction cashSale(String amount) {
        Transaction sale = new Transaction();
        sale.setAmount(new BigDecimal(amount));
        sale.setCurrencyCode(XPayCurrency.CZK);
        sale.setDate(new Date());
        sale.setPaymentMethod(PaymentMethodEnum.CASH);
        sale.setTransactionType(XPayTransactionType.SALE);
        sale.setState(XPayTransactionState.APPROVED);
        return sale;
    }

    @Test
    public void saleIsStoredUploadedAndRetried() throws Exception {
        downloadDemoConfiguration();
        Transaction sale = cashSale("45.00");
        TransactionEventParcel parcel = new TransactionEventParcel(sale, new CashReceiptAmounts());

        // Offline: the event stays stored and a retry waits for the network.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network means the device reports being offline.
        network.setActiveNetworkInfo(null);
        // Both URLs point to an address where nothing listens, so any send attempt fails as well.
        MerchantPortal.getInstance().changeUrl("http://127.0.0.1:9", "http://127.0.0.1:9");
        runService(CloudSynchronizationService.createTransactionIntent(app, parcel));
        SavedEventProvider records = new SavedEventProvider(app);
        // The offline attempt leaves exactly one unprocessed record, and the portal has received
        // nothing.
        assertEquals(1, records.getUnprocessed().size());
        assertTrue(portal.getEvents().isEmpty());

        // The network comes back, meanwhile the portal's token has expired: the app renews it and
        // sends the stored event again.
        MerchantPortal.getInstance().changeUrl(portal.getUrl(), portal.getUrl());
        // The tokens from the earlier logIn become invalid, so the retry must go through
        // renew-tokens.
        portal.expireTokens();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Drains the services recorded earlier, so the one fetched after the broadcast is the one
        // the broadcast started. The empty loop body is all that is needed.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receivers for the broadcast, which record a new service start.
        ShadowLooper.idleMainLooper();
        // If no service was started, a null Intent is handed to runService.
        runService(shadowOf(app).getNextStartedService());

        // A successful upload removes the record altogether, not just marks it processed.
        assertTrue(records.getAll().isEmpty());
        assertEquals(1, portal.getEvents().size());
        assertTrue(portal.getRequestPaths().toString(), portal.getRequestPaths().contains("/api/core/external/renew-tokens"));
        JsonObject event = portal.getEvents().get(0);
        JsonObject finalAmount = event.getAsJsonObject("sale").getAsJsonObject("finalAmount");
        // The amount is sent in minor units: 45.00 CZK becomes 45.00 × 100 = 4500.
        assertEquals(4500, finalAmount.get("longValue").getAsLong());
        assertEquals("CZK", finalAmount.get("currency").getAsString());
        // The branch id "b1" comes from the configuration downloaded at the start of the test.
        assertEquals("b1", event.getAsJsonObject("sale").get("branchId").getAsString());
        // The event's uid must be the sale's own guid.
        assertEquals(sale.getGuid(), event.getAsJsonObject("sale").get("uid").getAsString());
        assertEquals("CASH", event.getAsJsonArray("payments").get(0).getAsJsonObject().get("paymentType").getAsString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // images decode as on a device: a missing file gives no bitmap
    public void cardSaleWhoseSignatureFileIsMissingIsUploadedWithoutSignature() throws Exception {
        downloadDemoConfiguration();
        Transaction sale = cashSale("99.00");
        // The cash sale helper is reused with the payment method switched to card.
        sale.setPaymentMethod(PaymentMethodEnum.CARD);
        // signed on the terminal, but no signature file was kept on this device
        sale.setSignatureFileName("1");

        // Sent while the portal is reachable, so no retry step is needed.
        runService(CloudSynchronizationService.createTransactionIntent(app, new TransactionEventParcel(sale, new CashReceiptAmounts())));

        assertTrue(new SavedEventProvider(app).getAll().isEmpty());
        assertEquals(1, portal.getEvents().size());
        JsonObject payment = portal.getEvents().get(0).getAsJsonArray("payments").get(0).getAsJsonObject();
        assertEquals("CARD", payment.get("paymentType").getAsString());
        // The field is present as an empty string, not left out.
        assertEquals("", payment.get("cardholderSignature").getAsString());
    }

    @Test
    public void localDataIsUploadedAsAConfiguration() throws Exception {
        downloadDemoConfiguration();
        // The configuration page is opened on its own, after a configuration was already
        // downloaded.
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, WizardActivity.createIntent(app, WizardCloudConfigFragment.class)).setup().get();
        ShadowLooper.idleMainLooper();
        // Drains earlier service starts, so the start read later belongs to the save.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts
        }

        // The config page's menu (DEBUG builds) saves the local data under the name typed in its dialog.
        RoboMenu menu = new RoboMenu(activity);
        // onCreatePanelMenu fills the RoboMenu as the options menu would be filled. The item is
        // then found by its title "Save config" and clicked.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Save config".contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
            }
        }
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TextInputDialog) {
                // The dialog's text is cast to Editable and replaced in place, so the name is
                // exactly "Copy".
                Editable name = (Editable) ((TextInputDialog) fragment).getText();
                name.replace(0, name.length(), "Copy");
            }
        }
        // Confirming the name dialog records the service start that the next line runs.
        confirmDialog(activity);
        runService(shadowOf(app).getNextStartedService());

        assertTrue(new SavedEventProvider(app).getAll().isEmpty());
        JsonObject saved = null;
        // The saved configuration is found by name. If none is named "Copy", saved stays null and
        // the next line throws.
        for (JsonObject configuration : portal.getConfigurations().values()) {
            if ("Copy".equals(configuration.get("name").getAsString())) {
                saved = configuration;
            }
        }
        assertEquals("b1", saved.get("branchId").getAsString());
        // Two articles, two VAT rates and country CZE: the data taken from the demo download, now
        // sent back.
        assertEquals(2, saved.getAsJsonArray("inventory").size());
        assertEquals(2, saved.getAsJsonArray("vats").size());
        assertEquals("CZE", saved.getAsJsonObject("merchantConfiguration").get("country").getAsString());
    }

    @Test
    public void failedConfigurationDownloadStaysPending() throws Exception {
        logIn();
        SyncStateChecker checker = new SyncStateChecker(app);
        // Right after login, before any download, the checker reports the configuration as synced.
        assertTrue(checker.isConfigurationSynced());
        // Stopping the portal makes the download below fail.
        portal.stop();

        runService(CloudSynchronizationService.createGetConfigurationIntent(app, PortalStandIn.DEMO_CONFIGURATION_ID));

        // The failed download leaves the configuration marked unsynced and clears the cloud
        // synchronized flag.
        assertFalse(checker.isConfigurationSynced());
        assertFalse(CloudPreferences.getInstance().isCloudSynchronized());
    }

    @Test
    public void failedConfigurationDownloadKeepsTheStoredData() throws Exception {
        downloadDemoConfiguration();
        portal.stop();

        runService(CloudSynchronizationService.createGetConfigurationIntent(app, PortalStandIn.DEMO_CONFIGURATION_ID));

        // The failed download leaves the two articles and two VAT rates from the earlier download
        // in place.
        assertEquals(2, new InventoryItemProvider(app).getAllAlphabetical().size());
        assertEquals(2, new VatItemProvider(app).findAll().size());
    }

    @Test
    public void countryPageTakesTheCountryADownloadBrings() throws Exception {
        downloadDemoConfiguration();
        // The shop settings' country page is open while the next download arrives.
        WizardActivity activity = Robolectric.buildActivity(WizardActivity.class,
                WizardActivity.createIntent(app, WizardCountrySettingsFragment.class)).setup().get();
        ShadowLooper.idleMainLooper();
        RadioGroup countries = activity.findViewById(R.id.countries_group);
        // The radio button ids equal CountryEnum ordinals, so the checked id names the country.
        // CZE comes from the demo download.
        assertEquals(CountryEnum.CZE.ordinal(), countries.getCheckedRadioButtonId());

        // On the portal the shop has moved to the United Kingdom.
        portal.getConfigurations().get(PortalStandIn.DEMO_CONFIGURATION_ID)
                .getAsJsonObject("merchantConfiguration").addProperty("country", "GBR");
        Intent download = CloudSynchronizationService.createGetConfigurationIntent(app, PortalStandIn.DEMO_CONFIGURATION_ID);
        // Built through a ServiceController rather than runService, so the service can be
        // destroyed afterwards.
        ServiceController<CloudSynchronizationService> sync = Robolectric.buildService(CloudSynchronizationService.class, download).create();
        sync.get().onHandleIntent(download);
        // the finished service tells the open page, which then reads the stored country
        sync.destroy();
        // "GBR" on the portal becomes CountryEnum.UK. The wait runs the main looper until the open
        // page shows it.
        idleUntil(() -> countries.getCheckedRadioButtonId() == CountryEnum.UK.ordinal());

        // The stored company country is UK as well, not only the radio selection.
        assertEquals(CountryEnum.UK, AppPreferences.getInstance().getCompanyCountry());
    }
}
