/*
 * Builds the payment methods settings screen from XML, then removes the MCM and cash entries when
 * their feature flags are off. The favourite payment methods entry is shown only while more than
 * one PaymentMethodEnum value reports its checker as enabled, and this is checked again on every
 * resume. Clicks on the favourite, MCM and cash entries start their own activities; any other
 * click goes to the base class after the cursor of an edit-text entry is moved to its end. While
 * resumed, changed preferences get their summaries refreshed.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.activity.SettingsCashActivity;
import com.telbelia.mpos.ui.activity.SettingsFavouritePaymentMethodsActivity;
import com.telbelia.mpos.ui.activity.SettingsMcmActivity;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class SettingsPaymentMethodsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback
{
    private static final String TAG = Log2.shortTagOf(SettingsPaymentMethodsFragment.class);

    /**
     * Created in setupPreferences, which onCreate calls, before the listener is registered in
     * onResume.
     */
    private PreferenceSummaryUpdater helper;
    /**
     * Created with this fragment as its callback when the fragment is constructed; handleMessage
     * declines every message.
     */
    private Handler handler = new Handler(this);

    private void updatePreferenceSummary(Preference preference)
    {
        helper.updateSummary(preference);
    }

    /**
     * A null screen or preference makes this a no-op, so a key missing from the XML does not
     * throw.
     */
    private void removePreference(PreferenceScreen prefScreen, Preference preference)
    {
        if (prefScreen != null && preference != null)
        {
            prefScreen.removePreference(preference);
        }
    }

    /**
     * Counts enabled payment methods and returns as soon as a second one is found. For example,
     * with checkers reporting false, true, true it returns true at the third value; with zero or
     * one enabled method the loop ends and false is returned.
     */
    private boolean hasMultiplePaymentMethods()
    {
        int supportedPmCount = 0;
        for (PaymentMethodEnum paymentMethod : PaymentMethodEnum.values())
        {
            if (paymentMethod.createChecker().isEnabled())
            {
                supportedPmCount++;
                if (supportedPmCount > 1)
                {
                    return true;
                }
            }
        }

        // Only reached with a count of zero or one, so this always yields false.
        return supportedPmCount > 1;
    }

    private void setupPreferences()
    {
        helper = new PreferenceSummaryUpdater(getPreferenceScreen());

        //remove mcm if it's not needed
        if (!getResources().getBoolean(R.bool.feature_mcm_support))
        {
            Preference mcmSupport = findPreference("prefMCM");
            PreferenceScreen settingsPaymentMethodsScreen = (PreferenceScreen) findPreference("prefSettingsPaymentMethods");
            removePreference(settingsPaymentMethodsScreen, mcmSupport);
        }

        //remove cash if it's not needed
        if (!getResources().getBoolean(R.bool.feature_cash_support))
        {
            Preference cashPm = findPreference("prefCash");
            PreferenceScreen settingsPaymentMethodsScreen = (PreferenceScreen) findPreference("prefSettingsPaymentMethods");
            removePreference(settingsPaymentMethodsScreen, cashPm);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Recomputed on every resume, so a method enabled or disabled elsewhere changes this
        // entry's visibility when the user returns.
        findPreference("prefFavouritePaymentMethods").setVisible(hasMultiplePaymentMethods());
    }

    @Override
    public void onPause()
    {
        // Unregistered before super.onPause(), the mirror of registering after super.onResume().
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {

    }

    @Override
    public int getTitleResId()
    {
        return R.string.settings_payment_methods;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_payment_methods);
        // Runs after addPreferencesFromResource() has been given the screen's XML, because every lookup by key in
        // setupPreferences needs those preferences.
        setupPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        Intent intent;
        // The three keyed entries start their activity and return false without calling super.
        if ("prefFavouritePaymentMethods".equals(preference.getKey()))
        {
            intent = new Intent(getActivity(), SettingsFavouritePaymentMethodsActivity.class);
        }
        else if ("prefMCM".equals(preference.getKey()))
        {
            intent = new Intent(getActivity(), SettingsMcmActivity.class);
        } else if ("prefCash".equals(preference.getKey()))
        {
            intent = new Intent(getActivity(), SettingsCashActivity.class);
        }
        else
        {
            //handle set cursor to end for edittext methods
            if (preference instanceof EditTextPreference)
            {
                EditText editText = ((EditTextPreference) preference).getEditText();
                editText.setSelection(editText.length());
            }

            return super.onPreferenceTreeClick(preference);
        }

        startActivity(intent);
        return false;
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
