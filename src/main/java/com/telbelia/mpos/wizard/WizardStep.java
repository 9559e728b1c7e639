package com.telbelia.mpos.wizard;

import com.telbelia.mpos.database.ShopItemProvider;

/**
 * A wizard step applies WizardData through a ShopItemProvider and derives a result code from it.
 */
public interface WizardStep {

    void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider);

    int getResultCode(WizardData wizardData);

}
