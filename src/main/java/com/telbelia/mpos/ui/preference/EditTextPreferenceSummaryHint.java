package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Preference whose summary defaults to the hint of the edit box when the summary is missing.
 */
public class EditTextPreferenceSummaryHint extends EditTextPreference {

    public EditTextPreferenceSummaryHint(Context context) {
        super(context);
    }

    public EditTextPreferenceSummaryHint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSummary(CharSequence summary) {
        CharSequence summaryToUse = summary;
        // A null or empty summary is replaced by the EditText hint, which is passed on as is, even
        // when null.
        if (summary == null || summary.length() == 0) {
            // Fill in with the hint
            summaryToUse = getEditText().getHint();
        }
        super.setSummary(summaryToUse);
    }

}
