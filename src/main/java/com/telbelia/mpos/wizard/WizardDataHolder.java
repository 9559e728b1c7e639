/*
 * Keeps one WizardData for the process, shared by every caller of getInstance. The holder is
 * created on first use and starts with an empty WizardData, which setData replaces wholesale.
 */
package com.telbelia.mpos.wizard;

import com.telbelia.sdk.mpos.util.Log2;

class WizardDataHolder {

    private static final String logTag = Log2.shortTagOf(WizardDataHolder.class);

    private static WizardDataHolder instance = null;

    private WizardData data = new WizardData();

    public static WizardDataHolder getInstance() {
        if (instance == null) {
            instance = new WizardDataHolder();
        }
        return instance;
    }

    public void setData(WizardData data) {
        this.data = data;
    }

    public WizardData getData() {
        return data;
    }
}
