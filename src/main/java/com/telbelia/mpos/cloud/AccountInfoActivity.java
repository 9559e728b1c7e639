/*
 * Hosts the cloud account screen, creating a new AccountInfoFragment only when no saved fragment
 * is passed in.
 */
package com.telbelia.mpos.cloud;

import com.telbelia.mpos.ui.activity.BaseActivity;

public class AccountInfoActivity extends BaseActivity {

    @Override
    protected Object resolveFragment(Object stateFragment) {
        if (stateFragment == null) {
            return new AccountInfoFragment();
        }
        return stateFragment;
    }
}
