/*
 * Edits the minimum and maximum length of the variable symbol as two integer text preferences that
 * constrain each other. Each preference gets a RangeInputValidator that rejects empty, non-numeric
 * or out-of-range input, and input that would cross the other preference's stored value. A
 * comparator decides the crossing rule, and a BoundsLabels supplies the interval quoted in error
 * messages, reading the other preference lazily. Summaries refresh through
 * PreferenceSummaryUpdater while the screen is resumed.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;

import androidx.preference.Preference;

import com.telbelia.mpos.helpers.PreferenceInputValidator;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.util.StringUtils;

import java.util.Comparator;

import securetrading.mpos.trust.R;

public class VariableSymbolSettingsFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private PreferenceSummaryUpdater helper;
    /**
     * Text bounds used only in error messages; the numeric check in validate uses the literals 0
     * and 40 separately, so both places must change together.
     */
    private static final String minValue = String.valueOf(0);
    private static final String maxValue = String.valueOf(40);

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
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public int getTitleResId() {
        return R.string.title_variable_symbol;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_variable_symbol);

        final EditTextPreference minVSPreference = (EditTextPreference) findPreference("prefVariableSymbolMinLength");
        final EditTextPreference maxVSPreference = (EditTextPreference) findPreference("prefVariableSymbolMaxLength");
        // Gives a positive result when the new minimum exceeds the stored maximum: min 12 against
        // max 10 gives 2, which is rejected, while equal values give 0 and pass. The subtraction
        // stays small because validate checks the 0..40 range first.
        RangeInputValidator minVSInputValidator = new RangeInputValidator(minVSPreference, maxVSPreference, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return lhs - rhs;
            }
        }, new BoundsLabels() {
            @Override
            public String getMinBound() {
                return minValue;
            }

            @Override
            public String getMaxBound() {
                // Read at message time, so the quoted upper bound is the maximum as currently
                // stored.
                return maxVSPreference.getValue();
            }
        });

        // rhs minus lhs is positive when the new maximum is below the stored minimum: max 5
        // against min 8 gives 3, which is rejected. The both-zero case returns 1, so a maximum of
        // 0 is always rejected: against min 0 it hits that case, and against any larger minimum
        // the difference is positive.
        RangeInputValidator maxVSInputValidator = new RangeInputValidator(maxVSPreference, minVSPreference, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                if (rhs == 0 && lhs == 0)
                    return 1;
                return rhs - lhs;
            }
        }, new BoundsLabels() {
            @Override
            public String getMinBound() {
                String mL = minVSPreference.getValue();
                // Shows 1 rather than 0 as the lower bound, since a maximum of 0 never passes the
                // comparator above.
                if ("0".equals(mL))
                    mL = "1";
                return mL;
            }

            @Override
            public String getMaxBound() {
                return maxValue;
            }
        });

        // Created after the XML load so the helper wraps the populated screen.
        helper = new PreferenceSummaryUpdater(getPreferenceScreen());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference aPreference = findPreference(key);
        helper.updateSummary(aPreference);
    }

    /**
     * Supplies only the interval text for messages; validation itself does not read these values.
     */
    private interface BoundsLabels {

        String getMinBound();

        String getMaxBound();
    }

    /**
     * Validates one of the two lengths against fixed limits and against the other preference, with
     * the direction of that check set by the comparator passed in.
     */
    private class RangeInputValidator extends PreferenceInputValidator {

        private final EditTextPreference otherPreference;
        private final Comparator<Integer> comparator;
        private final BoundsLabels labels;

        RangeInputValidator(EditTextPreference activeSetting, EditTextPreference otherSetting,
                            Comparator<Integer> comparator, BoundsLabels labels) {
            super(activeSetting);
            this.otherPreference = otherSetting;
            this.comparator = comparator;
            this.labels = labels;
        }

        private String getMinBound() {
            return labels.getMinBound();
        }

        private String getMaxBound() {
            return labels.getMaxBound();
        }

        @Override
        public void validate(CharSequence text) throws InvalidException {
            if (StringUtils.isEmpty(text)) {
                throw new InvalidException((VariableSymbolSettingsFragment.this.getString(R.string.warning_enter_number_in_interval, getMinBound(), getMaxBound())));
            }
            try {
                int newSetting = Integer.parseInt(text.toString());
                // Parses the other preference's stored value, so if that value is missing or not a
                // number the NumberFormatException below turns it into the interval message.
                int otherSetting = Integer.parseInt(otherPreference.getValue());

                if (newSetting < 0 || newSetting > 40) {
                    throw new InvalidException((VariableSymbolSettingsFragment.this.getString(R.string.warning_enter_number_in_interval, getMinBound(), getMaxBound())));
                }

                // Runs only after the range check has passed, so both operands are known to lie in
                // 0..40.
                if (comparator.compare(newSetting, otherSetting) > 0) {
                    throw new InvalidException(VariableSymbolSettingsFragment.this.getString(R.string.reference_number_wrong_range));
                }
            } catch (NumberFormatException e) {
                throw new InvalidException((VariableSymbolSettingsFragment.this.getString(R.string.warning_enter_number_in_interval, getMinBound(), getMaxBound())));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Removes one leading zero when more digits follow, so "07" becomes "7" with the
            // cursor moved to the end; a lone "0" is kept. The superclass handling is skipped for
            // that edit.
            String str = StringUtils.toStringSafe(s, false);
            if (str.startsWith("0") && str.length() > 1) {
                editText.setText(str.substring(1));
                editText.setSelection(editText.getText().length());
            } else {
                super.afterTextChanged(s);
            }
        }
    }
}
