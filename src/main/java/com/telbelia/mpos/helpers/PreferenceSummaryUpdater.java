/*
 * Turns preference summaries into templates that show each preference's current value. The
 * constructor walks the screen, recursing into groups, and calls updateSummary on every leaf. The
 * first call for a preference caches its original summary as the template, so later updates
 * rebuild from it rather than from the last shown text. A template may start with a {fallback}
 * part, plain text or an @string/ resource name, used for %s when the value is empty; that part is
 * then stripped.
 */
package com.telbelia.mpos.helpers;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class PreferenceSummaryUpdater {

    private static final int RESOURCE_PREFIX_LENGTH = "@string/".length();

    /**
     * Keyed by preference; holds each template exactly as first read, before any formatting.
     */
    final Map<Preference, CharSequence> originalSummaries = new HashMap<>();

    private final Context context;

    public PreferenceSummaryUpdater(PreferenceScreen preferenceScreen) {
        this.context = preferenceScreen.getContext();

        for (int i = 0; i < preferenceScreen.getPreferenceCount(); ++i) {
            Preference preference = preferenceScreen.getPreference(i);
            visitPreference(preference);
        }
    }

    private String formatSummary(String summary, CharSequence value) {

        String arg;
        if (StringUtils.isEmpty(value)) {
            // Needs a closing brace after position 0; otherwise the fallback is "???".
            if (summary.startsWith("{") && summary.indexOf('}') > 0) {
                arg = summary.substring(1, summary.indexOf('}'));

                if (arg.startsWith("@string/")) {
                    String resourceName = arg.substring(RESOURCE_PREFIX_LENGTH);
                    int resId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
                    arg = context.getString(resId);
                }

            } else {
                arg = "???";
            }
        } else {
            arg = value.toString();
        }

        return String.format(summary, arg);
    }

    private void visitPreference(Preference preference) {
        if (preference instanceof PreferenceGroup) {

            PreferenceGroup group = (PreferenceGroup) preference;

            for (int i = 0; i < group.getPreferenceCount(); ++i) {
                Preference child = group.getPreference(i);
                visitPreference(child);
            }

        } else {

            // Explicit initial update of the summary:
            updateSummary(preference);
        }
    }

    private void storeOriginalSummary(Preference preference, CharSequence summary) {

        originalSummaries.put(preference, summary);
    }

    private void cacheOriginalSummary(Preference preference) {

        if (!originalSummaries.containsKey(preference)) {
            storeOriginalSummary(preference, StringUtils.toStringSafe(preference.getSummary(), false));
        }
    }

    private void applySummary(Preference preference, CharSequence rawValue) {
        String finalSummary = buildSummary(preference, rawValue);
        // An empty result clears the summary instead of showing a blank line.
        preference.setSummary(StringUtils.isEmpty(finalSummary) ? null: finalSummary);
    }

    private String buildSummary(Preference preference, CharSequence value) {
        
        // Retrieve stored original summary:
        String summary = StringUtils.toStringSafe(originalSummaries.get(preference), false);
        
        // Example: template "{@string/none}Host: %s" with no value formats to "{@string/none}Host:
        // " plus that resource's text, then loses everything up to the first '}', leaving "Host: "
        // plus the text; with value "abc" it becomes "Host: abc".
        if (summary.contains("%s")) {
            // Apply formatting:
            summary = formatSummary(summary, value);
        }
        
        // Remove the {...} part:
        String result = (summary.indexOf('}') > 0) ? summary.substring(summary.indexOf('}') + 1): summary;

        // Overrides the template for list preferences: the shown entry, or empty and so no summary
        // when nothing is selected.
        if (preference instanceof ListPreference) {
            // ListPreference: ignore the summary and always use the value

            result = (value == null) ? "" : value.toString();
        }
        
        return result;
    }
    
    public void updateSummary(Preference preference) {
        
        if (preference == null) {
            return; // safety
        }
        
        // Must run before applySummary so the template exists on first use.
        cacheOriginalSummary(preference);

        CharSequence value = null;
        if (preference instanceof ListPreference) {
            value = ((ListPreference) preference).getEntry();

        } else if (preference instanceof EditTextPreference) {
            value = ((EditTextPreference) preference).getValue();
        }
	 
        applySummary(preference, value);
    }

    /**
     * Relies on a template cached by an earlier updateSummary call, such as the one made from the
     * constructor; shows the given value instead of the stored one.
     */
    public void updateSummaryWithValue(Preference preference, CharSequence value) {
        applySummary(preference, value);
    }
}
