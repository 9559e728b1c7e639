package com.telbelia.mpos.wizard;

import com.telbelia.mpos.database.ShopItemProvider;

/**
 * A wizard step saves its fields into WizardData, returning how many steps to move, and applies
 * WizardData through a ShopItemProvider.
 */
public interface WizardStep {

    void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider);

    int saveState(WizardData wizardData);

}
