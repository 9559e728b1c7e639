/*
 * Checks on the calling thread whether configuration is synced, then switches to the host
 * activity's UI thread to notify the callback and show or hide the sync placeholder. Fragment and
 * view are held weakly, so a queued run does not keep them alive and does nothing once the
 * fragment or its activity is gone.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telbelia.mpos.cloud.SyncStateChecker;
import com.telbelia.mpos.ui.view.CloudEmptyView;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

import securetrading.mpos.trust.R;

class CloudSyncRunnable implements Runnable {

    interface CloudSyncCallback {
        void onSyncComplete();

        Activity getHostActivity();
    }

    private final WeakReference<CloudEmptyView> viewRef;
    private final WeakReference<CloudSyncCallback> fragmentRef;

    private final SyncStateChecker cloudSync;

    CloudSyncRunnable(CloudSyncCallback fragment, CloudEmptyView emptyView) throws SQLException {
        this.viewRef = new WeakReference<>(emptyView);
        this.fragmentRef = new WeakReference<>(fragment);
        this.cloudSync = new SyncStateChecker(fragment.getHostActivity());
    }

    @Override
    public void run() {
        // Computed before switching threads, so the check runs on whatever thread executes this
        // Runnable, such as AsyncTask's executor.
        final boolean synced = cloudSync.isConfigurationSynced();
        final CloudSyncCallback fragment = fragmentRef.get();
        final Activity activity = fragment == null ? null : fragment.getHostActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (synced) {
                        fragment.onSyncComplete();
                    }

                    CloudEmptyView view = viewRef.get();

                    if (view != null) {
                        // Synced hides the placeholder, otherwise it is shown; visibility is
                        // written only when it differs from the current one.
                        int target = synced ? View.GONE : View.VISIBLE;

                        if (view.getVisibility() != target) {
                            view.setVisibility(target);
                        }

                        // While not synced, the placeholder's drawable is set to the sync
                        // animation again on every run.
                        if (!synced) {
                            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.merchant_portal_sync_black_vector_animation);
                            view.setDrawable(drawable);
                        }
                    }
                }
            });
        }
    }
}
