/*
 * Shows the wizard step where cash, card and MCM payment acceptance is switched on or off, and
 * keeps three boolean flags in step with the checkboxes. createContentView loads the flags from
 * wizard data or preferences, then configureCheckbox hides, forces or presets each box. setChecked
 * calls onCheckedChanged, which updates the matching flag and calls persistSelection. Only between
 * onResume and onPause does persistSelection run saveState, which writes the flags and toggles the
 * card reader and MCM steps, and then applyTo, which copies the keys into AppPreferences.
 */
package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class WizardPaymentMethodFragment extends BaseWizardFragment implements CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = Log2.shortTagOf(WizardCountrySettingsFragment.class);

    @BindView(R.id.credit_cards_checkbox)
    CheckBox cardsCheckbox;
    @BindView(R.id.mcm_checkbox)
    CheckBox mcmCheckbox;
    @BindView(R.id.cash_checkbox)
    CheckBox cashCheckbox;

    boolean mcmSelected;
    boolean cardsSelected;
    boolean cashSelected;

    /**
     * Feature and force values are boolean resources. A feature value of false hides the box and
     * returns before a listener is attached. Its flag then never changes from the loaded value,
     * yet saveState still saves it.
     */
    private void configureCheckbox(CheckBox checkbox, boolean value, int enabledVariable, int forcedVariable) {
        if (!getResources().getBoolean(enabledVariable)) {
            Log2.verbose(LOG_TAG, "Checkbox '" + checkbox.getText() + "' is disabled in the application profile. Removing from the screen");
            checkbox.setVisibility(View.GONE);
            return;
        }

        // The listener must be attached before setChecked so the preset or forced value reaches
        // the flag. CompoundButton notifies only on a real state change, so an unchanged box
        // leaves the flag as loaded.
        checkbox.setOnCheckedChangeListener(this);

        if (getResources().getBoolean(forcedVariable)) {
            Log2.verbose(LOG_TAG, "Checkbox '" + checkbox.getText() + "' is forced in the application profile. Selecting and disabling it");
            checkbox.setChecked(true);
            // The box is disabled so the user can't clear it. The flag becomes true through
            // onCheckedChanged when setChecked changes the state.
            checkbox.setEnabled(false);
        } else {
            Log2.verbose(LOG_TAG, "Checkbox '" + checkbox.getText() + "' is ordinary checkbox. Setting it " + (value ? "checked" : "not checked"));
            checkbox.setChecked(value);
        }
    }

    /**
     * Only while resumed, so programmatic changes at other times update the flags but are not
     * saved. saveState must run first because applyTo reads the values it puts into wizard
     * data.
     */
    private void persistSelection() {
        if (resumed) {
            WizardData wizardData = host.getState(getClass());
            saveState(wizardData);
            applyTo(wizardData, host.getCompanyRepository());
        }
    }

    /**
     * Starts false, so the setChecked calls made while building the view are not saved.
     */
    private boolean resumed = false;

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
     * The return value is always 1. A null mcmCheckbox means the views are unbound, and then
     * nothing is written.
     */
    @Override
    public int saveState(WizardData wizardData) {
        // Collect gathered information
        if (mcmCheckbox != null) {
            wizardData.putBoolean("payment_method_cash", cashSelected);
            wizardData.putBoolean("payment_method_cards", cardsSelected);
            wizardData.putBoolean("payment_method_mcm", mcmSelected);

            // Disable scenarios when needed
            if (host == null) {
                // Requires the activity to implement WizardHost, or the cast throws.
                host = (WizardHost) getActivity();
            }
            // Checked cards pass REMOVE for the card reader step, and unchecked cards pass ADD.
            // For example, cards off and MCM on gives ADD for WizardSettingsCardReaderFragment and
            // REMOVE for WizardSettingsMcmFragment.
            if (isVisible()) {
                host.startScenario(cardsSelected ? ScenarioBlacklist.REMOVE : ScenarioBlacklist.ADD,
                        WizardSettingsCardReaderFragment.class);
                host.startScenario(mcmSelected ? ScenarioBlacklist.REMOVE : ScenarioBlacklist.ADD, WizardSettingsMcmFragment.class);
            }
        }
        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant,
                                     WizardData wizardData,
                                     LayoutInflater inflater,
                                     ViewGroup container,
                                     Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wizard_payment_method, container, false);
        ButterKnife.bind(this, v);

        // Any content in wizardData counts as a previous visit, so all three flags are read from
        // their keys.
        if (!wizardData.isEmpty()) {
            // Restoring
            cashSelected = wizardData.getBoolean("payment_method_cash");
            cardsSelected = wizardData.getBoolean("payment_method_cards");
            mcmSelected = wizardData.getBoolean("payment_method_mcm");
        } else {
            // Loading things for the first time
            AppPreferences appPreferences = AppPreferences.getInstance();
            cashSelected = appPreferences.isCashPaymentEnabled();
            cardsSelected = appPreferences.isCardsActivated();
            // MCM starts selected only when the profile supports it and the preference is on.
            // Support with the preference off gives false.
            mcmSelected = SmartPosApp.getProfile().mcmSupported && appPreferences.isMcmActivated();
        }
        configureCheckbox(cashCheckbox, cashSelected, R.bool.feature_cash_support, R.bool.force_cash);
        configureCheckbox(cardsCheckbox, cardsSelected, R.bool.feature_card_support, R.bool.force_card_method);
        configureCheckbox(mcmCheckbox, mcmSelected, R.bool.feature_mcm_support, R.bool.force_mcm_method);
        return v;
    }

    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider) {
        AppPreferences preferences = AppPreferences.getInstance();
        // Reads the keys saveState writes.
        preferences.setCashActivated(wizardData.getBoolean("payment_method_cash"));
        preferences.setCardsActivated(wizardData.getBoolean("payment_method_cards"));
        preferences.setMcmActivated(wizardData.getBoolean("payment_method_mcm"));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Compares references to the bound fields to find which box fired. If none matches, no
        // flag changes, but persistSelection still runs.
        if (buttonView == cashCheckbox) {
            Log2.verbose(LOG_TAG, "onCheckedChanged->Cash acceptance " + (isChecked ? "allowed" : "disabled"));
            cashSelected = isChecked;
        } else if (buttonView == cardsCheckbox) {
            Log2.verbose(LOG_TAG, "onCheckedChanged->Cards acceptance " + (isChecked ? "allowed" : "disabled"));
            cardsSelected = isChecked;
        } else if (buttonView == mcmCheckbox) {
            Log2.verbose(LOG_TAG, "onCheckedChanged->MCM acceptance " + (isChecked ? "allowed" : "disabled"));
            mcmSelected = isChecked;
        }

        persistSelection();
    }
}
