/*
 * Base for scanning screens. It reports a cancelled result when the user goes back, and keeps the
 * activity registered on the event bus only between onResume and onPause.
 */
package com.telbelia.mpos.scan;

import android.content.Intent;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.ui.activity.BaseActivity;

/**
 * Activity for scanning code
 */
public abstract class ScanBaseActivity extends BaseActivity {

    @Override public void onBackPressed() {
        Intent intent = new Intent();
        // The result is set before super.onBackPressed because that call finishes the activity.
        setResult(RESULT_CANCELED,intent);
        super.onBackPressed();
    }

    @Override public void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
    }

    @Override protected void onResume() {
        super.onResume();
        EventBusHelper.register(this);
    }
}
