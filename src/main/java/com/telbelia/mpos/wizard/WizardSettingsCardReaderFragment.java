package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telbelia.mpos.database.ShopItemProvider;

import securetrading.mpos.trust.R;

/**
 * Wizard step for the payment terminal: pairing and activating the card reader. Activating it is what marks cards as ready, after which the first-run wizard is no longer needed. It shows the same settings screen as the settings menu
 * (SettingsCardReaderFragment), which stores every change itself, so applyTo has nothing left to save.
 */
public class WizardSettingsCardReaderFragment extends BaseWizardFragment {

    private static final String SETTINGS_TAG = "wizard_settings_cardreader";

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData state, LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.fragment_inner_container);
        // Added once; after recreation the child fragment manager restores it.
        if (getChildFragmentManager().findFragmentByTag(SETTINGS_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_inner_container, new com.telbelia.mpos.settings.cards.SettingsCardReaderFragment(), SETTINGS_TAG)
                    .commit();
        }
        return content;
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_settings_payment_cards;
    }

    @Override
    public int saveState(WizardData wizardData) {
        return 1;
    }

    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider) {
    }
}
