package com.telbelia.mpos.wizard;

/**
 * An interface that provides callbacks used in <code>WizardCountrySettingsFragment</code>.
 */
public interface WizardCountryCallbacks extends WizardCountrySettingsFragment.CountryChangeListener {

	/**
	 * The host is itself a listener and also forwards country changes to registered listeners.
	 */
	void addCountryListener(WizardCountrySettingsFragment.CountryChangeListener listener);

	void removeCountryListener(WizardCountrySettingsFragment.CountryChangeListener listener);
}
