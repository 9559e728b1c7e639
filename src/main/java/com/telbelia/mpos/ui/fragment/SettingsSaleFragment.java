/*
 * Builds the sale settings screen: the default currency list is filled from the profile's currency
 * names and codes, and the discount, reference number and currency entries are removed according
 * to profile flags and feature booleans. A LocationSettingsChecker tied to the location services
 * entry is created on the first resume, asked to check and connect on every resume, and
 * disconnected in onDestroy. Clicks open the discount and reference number activities, send an
 * analytics screen for the currency entry, or ask for fine location permission before resolving
 * location settings. While resumed, changed preferences get their summaries refreshed.
 */
package com.telbelia.mpos.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.settings.cards.LocationSettingsChecker;
import com.telbelia.mpos.ui.activity.SettingsDiscountActivity;
import com.telbelia.mpos.ui.activity.SettingsVariableSymbolActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class SettingsSaleFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback
{
    private static final String TAG = Log2.shortTagOf(SettingsSaleFragment.class);

    /**
     * Held so updateCurrencyPreference can set its value on every resume.
     */
    private ListPreference currencyPreference;
    private PreferenceSummaryUpdater helper;
    /**
     * Created lazily in onResume once an activity is available; it stays null if the XML has no
     * location services entry, and every use checks for null.
     */
    private LocationSettingsChecker cardsController;
    private Preference locationServicesPreference;
    private Handler handler = new Handler(this);

    private void updatePreferenceSummary(Preference preference)
    {
        helper.updateSummary(preference);
    }

    private void removePreference(PreferenceScreen prefScreen, Preference preference)
    {
        if (prefScreen != null && preference != null)
        {
            prefScreen.removePreference(preference);
        }
    }

    /**
     * The permission is requested through the activity with request code 1, so the result is
     * delivered to the activity's onRequestPermissionsResult; this class has no permission-result
     * handler. resolveSettings is called here only when the permission is already granted.
     */
    private void requestLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(getActivity(),
                            new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            },
                    1);
        }
        else
        {
            cardsController.resolveSettings(getActivity());
        }
    }

    /**
     * A stored default currency wins; without one, a profile with exactly one currency code uses
     * that code. For example, no stored default and codes of length 1 selects codes[0], while no
     * default and several codes leaves the list untouched.
     */
    private void updateCurrencyPreference()
    {
        if (CurrencyPrefs.hasDefaultCurrency() || SmartPosApp.getProfile().getCurrencyCodes().length == 1)
        {
            String currencyCode = CurrencyPrefs.hasDefaultCurrency() ? String.valueOf(CurrencyPrefs.getDefaultCurrencyCode())
                    : String.valueOf(SmartPosApp.getProfile().getCurrencyCodes()[0]);
            currencyPreference.setValue(currencyCode);
            helper.updateSummary(currencyPreference);
        }
    }

    private void setupPreferences()
    {
        // The helper has to exist before updateCurrencyPreference runs below, because that method
        // uses it.
        helper = new PreferenceSummaryUpdater(getPreferenceScreen());

        currencyPreference = (ListPreference) findPreference("prefDefaultCurrencyCode");
        // Names and codes are matched by index, so the profile has to return both arrays in the
        // same order and with the same length.
        currencyPreference.setEntries(SmartPosApp.getProfile().getCurrencyNames());
        currencyPreference.setEntryValues(SmartPosApp.getProfile().getCurrencyCodes());
        updateCurrencyPreference();

        if (!SmartPosApp.getProfile().discountEnabled)
        {
            PreferenceScreen salePrefs = (PreferenceScreen) findPreference("prefSettingsSale");
            removePreference(salePrefs, findPreference("prefDiscountSubmenu"));
        }

        // The reference number entry is removed if either this feature flag or the profile flag
        // below is off; when both are off, the second lookup finds nothing and removePreference
        // ignores the null.
        if (!getResources().getBoolean(R.bool.feature_configurable_variable_symbol))
        {
            PreferenceScreen salePrefs = (PreferenceScreen) findPreference("prefSettingsSale");
            removePreference(salePrefs, findPreference("prefReferenceNumber"));
        }

        if (!SmartPosApp.getProfile().variableSymbolEnabled)
        {
            PreferenceScreen salePrefs = (PreferenceScreen) findPreference("prefSettingsSale");
            removePreference(salePrefs, findPreference("prefReferenceNumber"));
        }

        // The currencyPreference field still refers to the removed preference, so
        // updateCurrencyPreference keeps setting its value on resume.
        if (!getResources().getBoolean(R.bool.feature_default_currency_change))
        {
            PreferenceScreen salePrefs = (PreferenceScreen) findPreference("prefSettingsSale");
            removePreference(salePrefs, findPreference("prefDefaultCurrencyCode"));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The checker needs the activity and the location preference, so it is built here on the
        // first resume rather than in onCreate.
        if (cardsController == null && locationServicesPreference != null)
        {
            cardsController = new LocationSettingsChecker(locationServicesPreference, getActivity());
        }
        if (cardsController != null) cardsController.checkAndConnect(getActivity());

        // Re-run on each resume so a default currency changed elsewhere is shown on return.
        updateCurrencyPreference();
    }

    @Override
    public void onPause()
    {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Released before super.onDestroy().
        if (cardsController != null) cardsController.disconnect();
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

    }

    @Override
    public int getTitleResId()
    {
        return R.string.settings_sale;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_sale);
        locationServicesPreference = getPreferenceScreen().findPreference("prefLocationServices");
        setupPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        // The currency entry only sends its analytics screen and returns false without calling
        // super.
        if ("prefDefaultCurrencyCode".equals(preference.getKey()))
        {
            GoogleAnalyticsScreen.Screen.SETTINGS_DEFAULT_CURRENCY.sendScreen(requireActivity());
            return false;
        }

        // No early return: after the permission request, the checks below run and the click ends
        // in super.onPreferenceTreeClick.
        if ("prefLocationServices".equals(preference.getKey()))
        {
            requestLocationPermission();
        }

        if ("prefDiscountSubmenu".equals(preference.getKey()))
        {
            startActivity(new Intent(getActivity(), SettingsDiscountActivity.class));
            return false;
        }

        if ("prefReferenceNumber".equals(preference.getKey()))
        {
            startActivity(new Intent(getActivity(), SettingsVariableSymbolActivity.class));
            return false;
        }

        //handle set cursor to end for edittext methods
        if (preference instanceof EditTextPreference)
        {
            // Moving the selection to the text length places the cursor after the current value
            // before the base class handles the click.
            EditText editText = ((EditTextPreference) preference).getEditText();
            editText.setSelection(editText.length());
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Returning false lets the Handler fall back to its own handleMessage for any message.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // For keys not on this screen findPreference returns null, which is passed to the helper
        // as is.
        Preference preference = findPreference(key);
        updatePreferenceSummary(preference);
    }

}
