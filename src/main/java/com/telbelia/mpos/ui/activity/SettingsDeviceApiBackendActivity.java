/*
 * Hosts SettingsDeviceApiFragment, reusing a retained fragment after recreation.
 */
package com.telbelia.mpos.ui.activity;

import com.telbelia.mpos.ui.fragment.SettingsDeviceApiFragment;

public class SettingsDeviceApiBackendActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object retainedFragment) {
        return retainedFragment != null ? retainedFragment : new SettingsDeviceApiFragment();
    }

}
