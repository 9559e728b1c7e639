package com.telbelia.mpos.wizard;

/**
 * Resolves the next step of a scenario.
 */
public interface ScenarioStepResolver {

	/**
	 * Returns the index of the step to show after fragmentIndex in the given scenario.
	 */
	int resolveNextStep(WizardScenario currentScenario, WizardActivity hosting, int fragmentIndex);
}
