/*
 * Hosts the contacts screen: it creates ContactsFragment, owns the ContactsModel and acts as
 * ContactsCallback for the fragment and the contact views. onSetupState creates the model fresh or
 * reads it back from the saved bundle, then initialises it; onSaveInstanceState writes it back
 * under the same key. The handler's message codes double as the picker's request codes: code 1
 * selects a profile, and code 2 returns to the dashboard unless a profile is already selected.
 */
package com.telbelia.mpos.contacts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.ShareUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.OTHER_SELECT_CONTACT)
public class ContactsActivity extends BaseActivity implements ContactsCallback {

    /**
     * Holds the activity weakly, so a queued message does not keep a destroyed activity alive.
     */
    private final ContactsHandler handler = new ContactsHandler(this);

    private ContactsModel model;

    private void selectEntry(ContactEntry entry) {
        model.selectEntry(entry);
    }

    /**
     * Dismissing the picker keeps the user here if a profile is already shown; only with no
     * selection does the screen give way to the dashboard.
     */
    private void returnToDashboard() {
        if (model.hasSelection()) {
            return;
        }
        // pop the whole back stack
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Intent toDashboard = new Intent(this, DashboardActivity.class);
        // CLEAR_TOP closes activities above an existing dashboard in the task instead of stacking
        // a new one on top.
        toDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(toDashboard);
    }

    @Override
    protected Object resolveFragment(Object savedFragment) {
        return (savedFragment == null) ? new ContactsFragment() : savedFragment;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);
        // A fresh start builds an empty model; a restart must find it under 'model', the key
        // onSaveInstanceState uses.
        model = savedInstanceState == null ? new ContactsModel() : savedInstanceState.getParcelable("model");
        if (model == null) {
            throw new IllegalStateException("No model available - model is null");
        }
        // Passes true only for a fresh start, so a restored model keeps its parcelled contacts and
        // only reloads the profile list.
        model.initialize(savedInstanceState == null, this);
    }

    @Override
    public void addListener(ContactsModel.ModelListener listener) {
        model.addListener(listener);
    }

    @Override
    public void sendEmail(String emailAddress) {
        ShareUtils.ShareIntentBuilder builder = new ShareUtils.ShareIntentBuilder()
                .setEmailAddresses(new String[]{emailAddress});
        // A false result from share shows a no-email-client toast.
        if (!ShareUtils.share(this, getString(R.string.send_email), builder)) {
            Toast.makeText(SmartPosApp.getInstance(), getString(R.string.error_no_email_client_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        // Sends both picker codes through onMessage once state is restored.
        onMessage(this.handler.obtainMessage(ContactsHandler.RESTORE_SELECT_CONTACT));
        onMessage(this.handler.obtainMessage(ContactsHandler.RESTORE_RETURN_TO_DASHBOARD));
    }

    @Override
    public void removeListener(ContactsModel.ModelListener listener) {
        model.removeListener(listener);
    }

    @Override
    public void dialNumber(String number) {
        Uri callUri = Uri.parse("tel:" + number);
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, callUri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SmartPosApp.getInstance(), getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", this.model);
    }



    @Override
    public void showContactPicker() {
        ContactDialogs.show(this, model.getSortedEntries(),
                ContactsHandler.RESTORE_SELECT_CONTACT,
                ContactsHandler.RESTORE_RETURN_TO_DASHBOARD);
    }

    private static class ContactsHandler extends Handler {

        public static final int RESTORE_SELECT_CONTACT = 1;
        public static final int RESTORE_RETURN_TO_DASHBOARD = 2;

        private final WeakReference<ContactsActivity> activityRef;

        public ContactsHandler(ContactsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactsActivity activity = activityRef.get();
            if (activity == null) {
                Log2.verbose("ContactsActivity#H", "ContactsActivity instance was garbage collected. Ignoring " + msg);
                return;
            }
            if (msg.what == RESTORE_SELECT_CONTACT) {
                // Expects msg.obj to be an Object[] whose first element is the chosen
                // ContactEntry.
                activity.selectEntry((ContactEntry) ((Object[]) msg.obj)[0]);
            } else if (msg.what == RESTORE_RETURN_TO_DASHBOARD) {
                activity.returnToDashboard();
            }
        }
    }

}
