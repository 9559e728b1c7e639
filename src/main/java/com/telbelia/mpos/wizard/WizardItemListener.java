/*
 * Callback that receives the WizardItem a user selected.
 */
package com.telbelia.mpos.wizard;

public interface WizardItemListener {

    void onItemSelected(WizardItem item);

}
