/*
 * Shows the profile's languages as radio buttons and reports the user's pick to the host. onSetup
 * reads the saved language and numbers each profile language from 1, keeping its code and name
 * under that id. createContentView turns those entries into buttons with the same ids, and
 * onCheckedChanged maps the id back to a WizardItem for the host's WizardItemListener. saveState
 * and applyTo keep no state, so the choice lives only in what the host does with the item.
 */
package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Map;

import securetrading.mpos.trust.R;

public class WizardLanguageSettingsFragment extends BaseWizardFragment
    implements RadioGroup.OnCheckedChangeListener, WizardStep {

    private final static String LOG_TAG = Log2.shortTagOf(WizardLanguageSettingsFragment.class);
    private boolean resumed = false;

    @BindView(R.id.language_group) RadioGroup languagesRadioGroup;

    private String selectedLanguage;
    /**
     * Maps a radio button id to {language code, display name}; ids follow the iteration order of
     * the profile's language map.
     */
    private SparseArray<String[]> languageEntries = new SparseArray<>();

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

    @Override
    public int getTitleResId() {
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.settings_language;
        }
        else {
            return super.getTitleResId();
        }
    }

    @Override
    public int saveState(WizardData wizardData) {
        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData wizardData, LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_select_language, container, false);
        ButterKnife.bind(this, view);

        // Only entries that onSetup has already added become buttons.
        for (int i = 0; i < languageEntries.size(); i++) {
            int id = languageEntries.keyAt(i);
            String[] entry = languageEntries.get(id);
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.fragment_wizard_radiobutton, languagesRadioGroup, false);
            radioButton.setId(id);
            radioButton.setText(entry[1]);
            // The button is checked before it joins the group, and the listener is set only after
            // the loop, so marking the saved language does not call onCheckedChanged.
            radioButton.setChecked(entry[0].equals(selectedLanguage));
            languagesRadioGroup.addView(radioButton);
        }

        languagesRadioGroup.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider) {
    }

    @Override
    protected void onSetup() {
        super.onSetup();
        selectedLanguage = LocaleHelper.getSavedLanguage(SmartPosApp.getContext());
        // Ids run 1, 2, 3 and so on, so none equals -1, RadioGroup's value for no selection; a
        // repeat call puts the same ids again and overwrites them.
        int id = 1;
        for (Map.Entry<String, String> entry : SmartPosApp.getProfile().getLanguageNames().entrySet()) {
            String languageCode = entry.getKey();
            String languageName = entry.getValue();
            languageEntries.put(id, new String[]{languageCode, languageName});
            id++;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is a key from languageEntries; for example, the second language in the profile
        // has id 2. The host must implement WizardItemListener, because it is cast to that type.
        String[] entry = languageEntries.get(checkedId);
        String languageCode = entry[0];
        String languageName = entry[1];
        ((WizardItemListener) host).onItemSelected(new WizardItem(languageName, languageCode));
    }
}
