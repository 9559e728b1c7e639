/*
 * Callback that receives the BaseActivity it should act on.
 */
package com.telbelia.mpos.dashboard;

import com.telbelia.mpos.ui.activity.BaseActivity;

public interface ActivityAction {
    void onAction(BaseActivity baseActivity);
}
