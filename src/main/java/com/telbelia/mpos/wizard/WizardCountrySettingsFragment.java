/*
 * Lets the user pick the company country from radio buttons built from the app profile, and keeps
 * the stored country, VAT rates and default currency in step with that choice. A radio change goes
 * through onCheckedChanged. When isDicVisible holds and goods carry non-default VAT rates,
 * askVatRateUpdate shows a confirm dialog whose result comes back as message 222 or 111 through
 * SettingsHandler to onDialogResult; otherwise onCountryChanged runs at once. onCountryChanged
 * tells the host activity and, while resumed, saves and applies the wizard state, which may
 * rebuild the VAT table. With cloud sync on, the buttons are disabled and cloud events rerun a
 * sync whose onSyncComplete adopts the country held in AppPreferences.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.core.CoreConfig;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.view.CloudEmptyView;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

import securetrading.mpos.trust.R;

public class WizardCountrySettingsFragment extends BaseWizardFragment
    implements RadioGroup.OnCheckedChangeListener, CloudSyncRunnable.CloudSyncCallback, WizardStep {

    private static final String LOG_TAG = Log2.shortTagOf(WizardCountrySettingsFragment.class);

    @BindView(R.id.cloud_warning_text) View cloudSynchronizedWarning;
    @BindView(R.id.warning_text) View warningText;
    @BindView(R.id.countries_group) RadioGroup countriesRadioGroup;
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(android.R.id.empty) CloudEmptyView synchronizationInProgressLayout;

    /**
     * Receives the VAT dialog results and passes them to onDialogResult.
     */
    private SettingsHandler handler = new SettingsHandler(this);
    /**
     * True between onResume and onPause; onCountryChanged writes and applies wizard state only
     * while it is true.
     */
    private boolean resumed = false;
    /**
     * Turned off around programmatic radio checks, so onCheckedChanged ignores the change they
     * trigger and does not treat it as a user choice.
     */
    private boolean listening = true;
    /**
     * Current country; its ordinal is also the id of its radio button.
     */
    private CountryEnum selectedCountry;
    /**
     * True once applyTo has run on this instance; saveState checks it.
     */
    private boolean wizardFinished = false;

    /**
     * Read once when the fragment object is created, so a later change to cloud sync is not seen
     * by this instance.
     */
    private final boolean cloudEnabled = CloudPreferences.getInstance().isCloudSynchronized();

    /**
     * Reads the country pair stored by askVatRateUpdate. Confirm applies the switch with a VAT
     * update pending and drops the old name. Cancel drops the new name and puts the radio group
     * back on the old country.
     */
    private void onDialogResult(Message msg) {
        WizardData wizardData = host.getState(WizardCountrySettingsFragment.class);
        CountryEnum oldSelectedCountry = CountryEnum.valueOf(wizardData.getString("oldSelectedCountry"));
        CountryEnum newSelectedCountry = CountryEnum.valueOf(wizardData.getString("newSelectedCountry"));
        switch (msg.what) {
            // confirmed in the VAT rate dialog
            case 222:
                wizardData.putBoolean("requestToUpdateVatRates", true);
                wizardData.putString("oldSelectedCountry", null);
                onCountryChanged(oldSelectedCountry, newSelectedCountry);
                break;
            // cancelled in the VAT rate dialog
            case 111:
                wizardData.putBoolean("requestToUpdateVatRates", false);
                wizardData.putString("newSelectedCountry", null);
                selectedCountry = oldSelectedCountry;
                // With listening off, this check does not re-enter onCheckedChanged and raise the
                // dialog again.
                listening = false;
                countriesRadioGroup.check(oldSelectedCountry.ordinal());
                listening = true;
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the VAT table for a country. Goods with a non-default rate have their VAT item
     * cleared first, then all rates are deleted, the default rate is recreated, and the country's
     * rates that WizardVATSettingsFragment counts as active are added.
     */
    private void updateVatRates(CountryEnum countryEnum) {
        InventoryItemProvider inventoryItemProvider = ((WizardActivity) getActivity()).getInventoryItemProvider();
        for (GoodsItem item : inventoryItemProvider.getByVatNot(VatItem.DEFAULT)) {
            item.clearVatItem();
            inventoryItemProvider.update(item);
        }
        VatItemProvider vatItemProvider = ((WizardActivity) getActivity()).getVatItemProvider();
        vatItemProvider.deleteAll();
        vatItemProvider.create(VatItem.DEFAULT);
        for (VatItem countryVatItem : countryEnum.getVatItems()) {
            if (WizardVATSettingsFragment.isVatItemActive(countryVatItem)) {
                Log2.verbose(LOG_TAG,
                    "Vat rate " + countryVatItem.getValue().toString() + "% added to DB, because it is country vat rate.");
                vatItemProvider.create(countryVatItem);
            }
        }
    }

    /**
     * Refreshes the warning and notifies the host activity, which must implement
     * CountryChangeListener. Only while resumed, it writes company_country from selectedCountry
     * (not from the argument), the old and new names and requestToUpdateVatRates true, then saves
     * and applies them at once.
     */
    private void onCountryChanged(CountryEnum oldSelectedCountry, CountryEnum newSelectedCountry) {
        Log2.verbose(LOG_TAG,
            "countriesSpinner->onItemSelected. Country was changed from " + oldSelectedCountry + " to " + newSelectedCountry);
        updateWarningVisibility();
        ((CountryChangeListener) getActivity()).onCountryChanged(oldSelectedCountry, newSelectedCountry);
        if (resumed) {
            WizardData wizardData = host.getState(this.getClass());
            wizardData.putString("company_country", selectedCountry.name());
            wizardData.putBoolean("requestToUpdateVatRates", true);
            wizardData.putString("newSelectedCountry", newSelectedCountry.name());
            wizardData.putString("oldSelectedCountry", oldSelectedCountry.name());
            saveState(wizardData);
            applyTo(wizardData, host.getCompanyRepository());
        }
    }

    private void updateWarningVisibility() {
        boolean isOther = selectedCountry == CountryEnum.OTHER;
        // Visible only for OTHER without cloud sync. OTHER with cloud off gives VISIBLE; OTHER
        // with cloud on, or any other country, gives GONE.
        int otherVisibility = (cloudEnabled || !isOther) ? View.GONE : View.VISIBLE;
        warningText.setVisibility(otherVisibility);
        if (isOther) {
            // Posted so the scroll runs after layout, when warningText's bottom reflects its new
            // visibility.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, warningText.getBottom());
                }
            });
        }
    }

    /**
     * Does nothing without cloud sync. Otherwise it runs a CloudSyncRunnable, with this fragment
     * as its callback, on AsyncTask's background executor, and shows an error dialog if creating
     * it throws SQLException.
     */
    private void refreshVatRates() {
        if (cloudEnabled) {
            try {
                AsyncTask.execute(new CloudSyncRunnable(this, synchronizationInProgressLayout));
            }
            catch (SQLException se) {
                getBaseActivity().showDialog(ErrorDialogs.createErrorDialog(getActivity()).build());
            }
        }
    }

    /**
     * Stores the old and new country names first so that onDialogResult can read them. The dialog
     * is shown only when isDicVisible is true and at least one goods item has a non-default VAT
     * rate. Returns true when the dialog is up, which tells the caller to defer the change until
     * the result arrives.
     */
    private boolean askVatRateUpdate(CountryEnum oldSelectedCountry, CountryEnum newSelectedCountry) {
        WizardActivity activity = (WizardActivity) getActivity();
        List<GoodsItem> changedVatItems = activity.getInventoryItemProvider().getByVatNot(VatItem.DEFAULT);
        WizardData wizardData = host.getState(WizardCountrySettingsFragment.class);
        wizardData.putString("newSelectedCountry", newSelectedCountry.name());
        wizardData.putString("oldSelectedCountry", oldSelectedCountry.name());
        if (activity.isDicVisible() && !changedVatItems.isEmpty()) {
            final ActionDialog dialog = ActionDialog.create(getString(R.string.country_change_affected_vat_rates_title),
                getString(R.string.country_change_affected_vat_rates_description), 0, 222, 111,
                R.string.confirm, R.string.cancel);
            // Not cancelable, so only its confirm (222) or cancel (111) button closes it.
            dialog.setCancelable(false);
            getBaseActivity().showDialog(dialog);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Runs after a cloud sync. If the country saved in AppPreferences differs, it becomes the
     * selection through onCountryChanged, and the radio group is moved with listening off, so no
     * dialog or second change follows.
     */
    @Override
    public void onSyncComplete() {
        CountryEnum countryEnum = AppPreferences.getInstance().getCompanyCountry();
        if (selectedCountry != countryEnum) {
            CountryEnum oldSelectedCountry = selectedCountry;
            selectedCountry = countryEnum;
            onCountryChanged(oldSelectedCountry, countryEnum);
            listening = false;
            countriesRadioGroup.check(countryEnum.ordinal());
            listening = true;
        }
    }

    @Override
    public int getTitleResId() {
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.select_country_settings;
        }
        else {
            return super.getTitleResId();
        }
    }

    @Override
    public int saveState(WizardData wizardData) {
        // In the first-run wizard, before applyTo and while no currency code is configured, the
        // default currency follows the current selection on every save.
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST && !wizardFinished && StringUtils.isEmpty(CoreConfig.currencyCode)) {
            CurrencyPrefs.setDefaultCurrencyFromCountry(selectedCountry);
        }

        // The country is stored only once the radio group has been bound.
        if (countriesRadioGroup != null) {
            wizardData.putString("company_country", selectedCountry.name());
            Log2.verbose(LOG_TAG, "store(WizardData). Storing " + selectedCountry);
        }
        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData wizardData, LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_select_country, container, false);
        ButterKnife.bind(this, view);

        // Empty state means a first visit, so the host's country is the starting choice.
        if (wizardData.isEmpty()) {
            selectedCountry = host.getCountry();
            Log2.verbose(LOG_TAG, "onCreateView -> wizardData are empty. Selected county set to default: " + selectedCountry);
        }

        // Each button's id is the country's ordinal, which onCheckedChanged maps back through
        // CountryEnum.values(). Under cloud sync the buttons are disabled, so only onSyncComplete
        // changes the country.
        for (CountryEnum country : SmartPosApp.getProfile().getCountries()) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.fragment_wizard_radiobutton, countriesRadioGroup, false);
            countriesRadioGroup.addView(radioButton);
            radioButton.setText(CountryEnum.OTHER == country ?
                getContext().getString(R.string.countryOther) : country.toString());
            radioButton.setId(country.ordinal());
            radioButton.setEnabled(!cloudEnabled);
        }

        // On a first visit the listener is attached before the initial check, so onCheckedChanged
        // runs once: company_country is still null, takes the selected name, then equals it, so no
        // change is reported. On a revisit the check comes first, so restoring the stored country
        // fires nothing.
        if (wizardData.isEmpty()) {
            countriesRadioGroup.setOnCheckedChangeListener(this);
            countriesRadioGroup.check(selectedCountry == null ? -1 : selectedCountry.ordinal());
            Log2.verbose(LOG_TAG, "onCreateView -> wizardData are empty. Selected county set to " + selectedCountry);
        }
        else {
            String countryName = wizardData.getString("company_country");
            Log2.verbose(LOG_TAG, "onCreateView -> wizardData are not empty. Selected county set to " + countryName);
            selectedCountry = CountryEnum.valueOf(countryName);
            countriesRadioGroup.check(selectedCountry.ordinal());
            countriesRadioGroup.setOnCheckedChangeListener(this);
        }
        updateWarningVisibility();
        // Registered here and unregistered in onDestroyView, so cloud events reach only a fragment
        // with a live view.
        EventBusHelper.register(this);
        cloudSynchronizedWarning.setVisibility(cloudEnabled ? View.VISIBLE : View.GONE);
        if (cloudEnabled) {
            refreshVatRates();
        }
        return view;
    }

    /**
     * Saves the chosen country to AppPreferences. In ONLY_FRAGMENT mode a pending request rebuilds
     * VAT rates for newSelectedCountry. In the first-run wizard the default currency follows the
     * country when none is configured.
     */
    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider) {
        // From now on saveState no longer sets the default currency.
        wizardFinished = true;
        CountryEnum countryEnum = CountryEnum.valueOf(wizardData.getString("company_country"));
        AppPreferences.getInstance().setCompanyCountry(countryEnum);
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            if (wizardData.getBoolean("requestToUpdateVatRates")) {
                CountryEnum newCountry = CountryEnum.valueOf(wizardData.getString("newSelectedCountry"));
                updateVatRates(newCountry);
            }
        }
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST && StringUtils.isEmpty(CoreConfig.currencyCode)) {
            CurrencyPrefs.setDefaultCurrencyFromCountry(countryEnum);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHelper.unregister(this);
    }

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    // Hands the dialog result messages to the hosting activity.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Each message targets SettingsHandler, so one sent later with code 111 or 222 reaches
        // onDialogResult, matching the dialog codes in askVatRateUpdate.
        super.onActivityCreated(savedInstanceState);
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(111));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(222));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (!listening) {
            return;
        }
        CountryEnum oldSelectedCountry = selectedCountry;
        // Uses the group's checked id rather than checkedId, and depends on ids being country
        // ordinals.
        selectedCountry = CountryEnum.values()[countriesRadioGroup.getCheckedRadioButtonId()];
        WizardData wizardData = host.getState(WizardCountrySettingsFragment.class);
        // The first change seeds company_country with the new choice, so that choice becomes the
        // baseline instead of counting as a change.
        if (wizardData.getString("company_country") == null) {
            wizardData.putString("company_country", selectedCountry.name());
        }
        CountryEnum oldCountry = CountryEnum.valueOf(wizardData.getString("company_country"));
        // The pick is compared with the stored company_country, not with the previous selection,
        // so a pick that matches the stored country reports nothing.
        if (selectedCountry != oldCountry) {
            // While the dialog is up, selectedCountry already holds the new value and the change
            // waits for onDialogResult.
            if (askVatRateUpdate(oldSelectedCountry, selectedCountry)) {
                return;
            }
            else {
                onCountryChanged(oldSelectedCountry, selectedCountry);
            }
        }
    }

    /**
     * All three bus events rerun the cloud refresh. The sticky ResetEvent is also delivered on
     * registration if one was posted earlier.
     */
    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent busEvent) {
        refreshVatRates();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent pingEvent) {
        refreshVatRates();
    }

    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent resetEvent) {
        refreshVatRates();
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive. Messages that
     * arrive after it is collected are logged and dropped.
     */
    private static class SettingsHandler extends Handler {

        private final WeakReference<WizardCountrySettingsFragment> fragmentRef;

        public SettingsHandler(WizardCountrySettingsFragment handlerParent) {
            fragmentRef = new WeakReference<>(handlerParent);
        }

        @Override
        public void handleMessage(Message msg) {
            WizardCountrySettingsFragment fragment = fragmentRef.get();

            if (fragment == null) {
                Log2.warn(LOG_TAG, "WizardCountrySettingsFragment was garbage collected. Ignoring message " + msg);
                return;
            }
            fragment.onDialogResult(msg);
        }
    }

    /**
     * The host activity must implement this, because onCountryChanged casts getActivity() to it.
     */
    interface CountryChangeListener {
        void onCountryChanged(CountryEnum oldSelectedCountry, CountryEnum newSelectedCountry);
    }


}
