package com.telbelia.mpos.kooperativa;

import com.telbelia.mpos.ui.activity.BaseActivity2;

public class SettingsKNZBackendActivity extends BaseActivity2 {

    /**
     * Override of the BaseActivity2 hook. The form data arrives untyped as Object.
     */
    @Override
    protected Object buildSettings(Object formData) {
        return null;
    }
}
