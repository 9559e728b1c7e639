package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telbelia.mpos.database.ShopItemProvider;

import securetrading.mpos.trust.R;

/**
 * Wizard step for Masterpass (MCM) payments: the bank, merchant and activation settings. It shows the same settings screen as the settings menu
 * (SettingsMcmFragment), which stores every change itself, so applyTo has nothing left to save.
 */
public class WizardSettingsMcmFragment extends BaseWizardFragment {

    private static final String SETTINGS_TAG = "wizard_settings_mcm";

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData state, LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.fragment_inner_container);
        // Added once; after recreation the child fragment manager restores it.
        if (getChildFragmentManager().findFragmentByTag(SETTINGS_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_inner_container, new com.telbelia.mpos.ui.fragment.SettingsMcmFragment(), SETTINGS_TAG)
                    .commit();
        }
        return content;
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_settings_mcm;
    }

    @Override
    public int saveState(WizardData wizardData) {
        return 1;
    }

    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider) {
    }
}
