/*
 * Drives the setup wizard the way a user would, through the Robolectric activity controller.
 * Helpers find the page shown in the fragment container, look up views in it and click Continue,
 * idling the main looper after each action so fragment transactions and animations finish. The
 * long test follows the launcher flow from the dashboard's for-result start through the language,
 * country, cloud, payment, shop, receipt and VAT pages, then checks the stored preferences and
 * database rows. The other tests cover Continue after Back, opening only the receipt page from
 * shop settings, and a stored country code that CountryEnum no longer has.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.ui.activity.SettingsActivity;
import com.telbelia.mpos.ui.activity.SettingsShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import securetrading.mpos.trust.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the first-run wizard, from the launcher through every page to the dashboard, and the
 * receipt format page on its own (Settings, Shop, Receipt format).
 */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    /**
     * Returns the visible fragment in the container; if more than one matches, the last one in the
     * manager's list wins, because the loop keeps overwriting.
     */
    private static Fragment shownFragment(WizardActivity activity) {
        // Page changes are animated; the hidden page goes away once the animation has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Fragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getId() == R.id.fragment_container) {
                shown = fragment;
            }
        }
        return shown;
    }

    private static Class<?> shownPage(WizardActivity activity) {
        // Null when no page is visible, so assertEquals reports null instead of throwing.
        Fragment shown = shownFragment(activity);
        return shown == null ? null : shown.getClass();
    }

    /** A view of the page shown (hidden pages keep their views, ids can repeat), else of the activity. */
    private static <T extends View> T view(ActivityController<WizardActivity> wizard, int id) {
        // Searching the shown page first avoids a same-id view in a hidden page, which an
        // activity-wide lookup could return first.
        T view = shownFragment(wizard.get()).getView().findViewById(id);
        return view != null ? view : wizard.get().findViewById(id);
    }

    private static void type(ActivityController<WizardActivity> wizard, int id, String text) {
        ((EditText) view(wizard, id)).setText(text);
    }

    private static void click(ActivityController<WizardActivity> wizard, int id) {
        view(wizard, id).performClick();
        // Click handlers may post fragment changes, and idling runs them before the next lookup.
        ShadowLooper.idleMainLooper();
    }

    /** Continue, then the page it leads to. */
    private static Class<?> next(ActivityController<WizardActivity> wizard) {
        click(wizard, R.id.continueBtn);
        return shownPage(wizard.get());
    }

    @Test
    public void firstRunFromTheLauncherStoresTheShopAndEndsOnTheDashboard() {
        Context app = RuntimeEnvironment.getApplication();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The dashboard opened from the launcher starts the wizard for a result; building the
        // wizard from that captured intent ties its result to the dashboard.
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class, started.intent).setup();
        // A first run opens on the language page.
        assertEquals(WizardLanguageSettingsFragment.class, shownPage(wizard.get()));

        // Picking a language (the second, Čeština) applies it at once and rebuilds the screen.
        click(wizard, 2);
        assertEquals(WizardCountrySettingsFragment.class, next(wizard));
        // Country radio buttons use the enum ordinal as their view id, so UK's ordinal selects UK.
        click(wizard, CountryEnum.UK.ordinal());
        // No cloud account: with the e-mail left empty Continue passes the cloud pages.
        assertEquals(WizardCloudLoginFragment.class, next(wizard));
        assertEquals(WizardCloudBranchFragment.class, next(wizard));
        assertEquals(WizardPaymentMethodFragment.class, next(wizard));
        // Cash only, so the card reader and Masterpass pages are left out.
        click(wizard, R.id.cash_checkbox);
        assertEquals(WizardWorkshopSettingsFragment.class, next(wizard));
        type(wizard, R.id.editCompanyName, "Corner Shop Ltd");
        type(wizard, R.id.editBranch, "High Street");
        type(wizard, R.id.editStreet, "1 High Street");
        type(wizard, R.id.editCity, "Leeds");
        type(wizard, R.id.editPostalCode, "LS1 1AA");
        type(wizard, R.id.editICO, "12345678");
        // All six shop fields are filled before Continue, because they are checked in storage
        // below.
        assertEquals(WizardReceiptFormatSettingsFragment.class, next(wizard));
        type(wizard, R.id.receipt_footer_1, "Thank you");
        assertEquals(WizardVATSettingsFragment.class, next(wizard));
        // The 20% rate is changed to 19%.
        ViewGroup rows = view(wizard, R.id.vat_list_view);
        // The rows are scanned for a rate text starting with "20"; clicking that row opens the
        // rate dialog, which the idle then shows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rate = rows.getChildAt(i).findViewById(R.id.text_value);
            if (rate.getText().toString().startsWith("20")) {
                rate.performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // getLatestDialog gives the most recently shown dialog, here the one the rate click
        // opened.
        AlertDialog rateDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rateDialog.findViewById(R.id.vat_rate)).setText("19");
        // The positive button puts the new value into the list before Continue stores the rates.
        rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Continue on the VAT page is the last step: the wizard finishes with RESULT_OK instead of
        // showing another page.
        click(wizard, R.id.continueBtn);

        assertTrue(wizard.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard.get()).getResultCode());
        // Robolectric does not deliver results by itself, so the result is handed to the
        // dashboard, which must then stay open.
        shadowOf(dashboard).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(dashboard.isFinishing());

        // "cs" was saved by the language click at the start.
        assertEquals("cs", LocaleHelper.getSavedLanguage(app));
        AppPreferences preferences = AppPreferences.getInstance();
        assertEquals(CountryEnum.UK, preferences.getCompanyCountry());
        assertTrue(preferences.isCashPaymentEnabled());
        // Choosing cash only leaves card payments off.
        assertFalse(preferences.isCardsActivated());
        assertEquals("12345678", preferences.getCompanyIco());
        ShopItem shop = new ShopItemProvider(app).getFirst();
        assertEquals("Corner Shop Ltd", shop.getCompanyName());
        assertEquals("High Street", shop.getBranchName());
        assertEquals("1 High Street", shop.getStreet());
        assertEquals("Leeds", shop.getCity());
        assertEquals("LS1 1AA", shop.getZipCode());
        // The message argument prints the lists on failure; the company name must be among the
        // receipt's top lines, and the footer among its bottom lines.
        assertTrue(shop.getTopLines().toString(), shop.getTopLines().contains("Corner Shop Ltd"));
        assertTrue(shop.getBottomLines().toString(), shop.getBottomLines().contains("Thank you"));
        List<Integer> rates = new ArrayList<>();
        for (VatItem vat : new VatItemProvider(app).findAll()) {
            rates.add(vat.getValue().intValue());
        }
        // 19 replaced 20 and 5 is still there; intValue drops any fraction, so 19.00 counts as 19.
        assertTrue(rates.toString(), rates.contains(19) && rates.contains(5) && !rates.contains(20));
        // The country's own rates are unchanged.
        assertEquals(0, BigDecimal.valueOf(20).compareTo(CountryEnum.UK.getVatItems().get(1).getValue()));
    }

    @Test
    public void continueStillWorksOnAPageShownAgainAfterBack() {
        // With WIZARD_FIRST the very first Continue already leads to the country page.
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class,
                WizardActivity.createIntent(RuntimeEnvironment.getApplication(), WizardCallingVariant.WIZARD_FIRST)).setup();
        assertEquals(WizardCountrySettingsFragment.class, next(wizard));
        // After Back, Continue on the page shown again must still move forward, twice in a row.
        wizard.get().onBackPressed();
        assertEquals(WizardCountrySettingsFragment.class, next(wizard));
        assertEquals(WizardCloudLoginFragment.class, next(wizard));
    }

    @Test
    public void receiptFormatFromShopSettingsSavesTheHeader() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each settings list is a fragment tagged main_fragment; calling onPreferenceTreeClick
        // acts like a tap and starts the next activity, which the shadow captures.
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("main_fragment");
        list.onPreferenceTreeClick(list.findPreference("prefShop"));
        SettingsShopActivity shopSettings = Robolectric.buildActivity(SettingsShopActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        list = (PreferenceFragmentCompat) shopSettings.getSupportFragmentManager().findFragmentByTag("main_fragment");
        list.onPreferenceTreeClick(list.findPreference("prefReceiptFormatSettings"));
        // The intent started by shop settings opens the wizard directly on the receipt format
        // page.
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class,
                shadowOf(shopSettings).getNextStartedActivity()).setup();
        assertEquals(WizardReceiptFormatSettingsFragment.class, shownPage(wizard.get()));

        type(wizard, R.id.receipt_header_1, "Corner Shop Ltd");
        click(wizard, R.id.continueBtn);

        // Opened from settings, the wizard ends after this one page instead of moving on.
        assertTrue(wizard.get().isFinishing());
        // The first header line is stored as the first top line of the first shop row.
        assertEquals("Corner Shop Ltd", new ShopItemProvider(RuntimeEnvironment.getApplication()).getFirst().getTopLines().get(0));
    }

    @Test
    public void countryPageFallsBackToOtherForACountryNoLongerListed() {
        Context app = RuntimeEnvironment.getApplication();
        // A company country stored by an earlier version whose country this one no longer lists.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("company_country", "SVK").apply();

        // createIntent with a fragment class opens the wizard on that page.
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class,
                WizardActivity.createIntent(app, WizardCountrySettingsFragment.class)).setup();

        assertEquals(WizardCountrySettingsFragment.class, shownPage(wizard.get()));
        RadioGroup countries = view(wizard, R.id.countries_group);
        // The checked id equals OTHER's ordinal, because the buttons use ordinals as ids.
        assertEquals(CountryEnum.OTHER.ordinal(), countries.getCheckedRadioButtonId());
        // The fallback also rewrites the stored preference, which now reads OTHER.
        assertEquals(CountryEnum.OTHER, AppPreferences.getInstance().getCompanyCountry());
    }
}
