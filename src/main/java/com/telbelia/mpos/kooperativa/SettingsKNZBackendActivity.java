package com.telbelia.mpos.kooperativa;

import com.telbelia.mpos.ui.activity.BaseActivity;

public class SettingsKNZBackendActivity extends BaseActivity {

    /**
     * Override of the BaseActivity hook. The form data arrives untyped as Object.
     */
    @Override
    protected Object resolveFragment(Object formData) {
        return null;
    }
}
