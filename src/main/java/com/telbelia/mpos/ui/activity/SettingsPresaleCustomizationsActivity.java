/*
 * Hosts the presale customizations fragment, reusing a given fragment or creating a new one.
 */
package com.telbelia.mpos.ui.activity;

import com.telbelia.mpos.ui.fragment.PresaleCustomizationsFragment;

public class SettingsPresaleCustomizationsActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object fragment) {
        return fragment != null ? fragment : new PresaleCustomizationsFragment();
    }

}
