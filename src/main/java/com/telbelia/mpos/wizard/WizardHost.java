/*
 * Contract a hosting activity fulfils for wizard steps: navigation, per-step state, scenario
 * control, and shared access to the company repository and country.
 */
package com.telbelia.mpos.wizard;

import android.view.View;

import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.ui.dialog.ResultCallback;

/**
 * The host that hosts wizard steps, then providing the facilities to navigate and inter-communicate between those fragments.
 */
public interface WizardHost extends ResultCallback {

	void goNext();

	void goBack();

	void showMessage(final String message);

	View getContentView();

	void showNavigation();

	void hideNavigation();

	void startScenario(ScenarioBlacklist skipWhenVisited, Class<? extends BaseWizardFragment> scenarioStartFragment);

	void updateScenario();

	void finishWizard();

	WizardCallingVariant getCallingVariant();

	ShopItemProvider getCompanyRepository();

	/**
	 * BaseWizardFragment passes its own runtime class, so each step class maps to one state
	 * object.
	 */
	WizardData getState(Class<? extends BaseWizardFragment> fragment);

	/**
	 * The workshop step calls this with 1 after persisting its fields.
	 */
	void saveAndAdvanceBy(int steps);

	CountryEnum getCountry();
	
	void onWizardFinishing();

	boolean isDicVisible();
}
