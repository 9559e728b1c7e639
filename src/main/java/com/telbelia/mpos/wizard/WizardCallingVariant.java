/*
 * Calling variant that wizard steps check to adjust their title, selection and buttons.
 */
package com.telbelia.mpos.wizard;

public enum WizardCallingVariant {

  WIZARD_FIRST,

  ONLY_FRAGMENT
}
