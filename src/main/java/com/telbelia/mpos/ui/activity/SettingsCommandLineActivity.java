/*
 * Hosts SettingsCommandLineFragment, reusing a retained instance after recreation; no title or
 * other setup is applied here.
 */
package com.telbelia.mpos.ui.activity;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.ui.fragment.SettingsCommandLineFragment;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SETTINGS_COMMAND_LINE)
public class SettingsCommandLineActivity extends BaseActivity {
    @Override
    protected Object resolveFragment(Object retainedFragment) {
        return retainedFragment != null ? retainedFragment : new SettingsCommandLineFragment();
    }
}
