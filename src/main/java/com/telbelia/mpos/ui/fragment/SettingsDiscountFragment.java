/*
 * Shows the default discount setting. It refreshes summaries as stored values change and attaches
 * a validator to the discount field. The validator accepts only whole numbers from 0 to 99 and
 * removes a leading zero while the user types.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.telbelia.mpos.helpers.PreferenceInputValidator;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

public class SettingsDiscountFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceSummaryUpdater preferenceHelper;
    /**
     * Spelled exactly as in the XML and storage, so the lookup in onCreate finds the preference.
     */
    private static final CharSequence DISCOUNT_PREF_KEY = "prefDefaultDiscout";

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_discount);

        preferenceHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        EditTextPreference discountPreference = (EditTextPreference) findPreference(DISCOUNT_PREF_KEY);
        new DiscountInputValidator(discountPreference);
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_default_discount;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference loggingPreference = findPreference(key);
        preferenceHelper.updateSummary(loggingPreference);
    }

    /**
     * Each rule break is reported as an InvalidException carrying a localized warning. For
     * example, "" or "abc" gives the unknown warning, "100" gives the high warning and "-5" gives
     * the low warning.
     */
    private class DiscountInputValidator extends PreferenceInputValidator {

        public DiscountInputValidator(EditTextPreference editTextPreference) {
            super(editTextPreference);
        }

        @Override
        public void validate(@Nullable CharSequence input) throws InvalidException {
            if (StringUtils.isEmpty(input)) {
                throw new InvalidException(getString(R.string.settings_discount_warning_unknown));
            } else {
                try {
                    int discount = Integer.parseInt(input.toString());
                    // The range exceptions are not NumberFormatException, so they pass through the
                    // catch below with their own messages.
                    if (discount < 0) {
                        throw new InvalidException(getString(R.string.settings_discount_warning_low));
                    }

                    if (discount > 99) {
                        throw new InvalidException(getString(R.string.settings_discount_warning_high));
                    }
                } catch (NumberFormatException exception) {
                    // simply show the unknown warning
                    throw new InvalidException(getString(R.string.settings_discount_warning_unknown));
                }
            }
        }

        /**
         * Each call removes one leading zero when more characters follow, and skips the base
         * validation on that call. For example, "05" becomes "5" with the cursor at the end. A
         * lone "0" is kept and validated.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            String discountText = StringUtils.objectToString(editable, false);
            if ((discountText.startsWith("0")) && (discountText.length() > 1)) {
                editText.setText(discountText.substring(1));
                editText.setSelection(editText.getText().length());
            } else {
                super.afterTextChanged(editable);
            }
        }
    }
}
