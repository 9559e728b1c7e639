/*
 * Opens the cloud screens under Robolectric and checks their effect on CloudPreferences,
 * MerchantPortal and the saved-event store. Where a user would tap to open a screen, the test taps
 * the same view and reads the Intent Robolectric recorded instead of starting the target. It then
 * builds the target activity from that Intent. dashboardWithDrawer sets up preferences and a
 * permission, builds a dashboard and copies its drawer titles. The pending-list test calls it
 * twice, before and after a sale is stored, and borrows pointPortalAt and cashSale from
 * CloudSynchronizationTest.
 */
package com.telbelia.mpos.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCloudLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

/** The cloud screens: account info with logout, the endpoint switcher, the pending-sync list from the drawer, the sync dialog. */
@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest {

    /**
     * Every value is stored before any screen is built, because the account screen shows them as
     * soon as it is set up.
     */
    @Test
    public void accountInfoShowsTheStoredNamesAndLogsOut() {
        CloudPreferences preferences = CloudPreferences.getInstance();
        preferences.setMerchantPortalLogin("user@shop.test");
        preferences.setCurrentAccountName("Demo Shop Ltd");
        preferences.setCurrentBrancheName("Main street");
        preferences.setCurrentConfigurationName("Demo");
        preferences.setLoggedIn(true);
        preferences.setCloudSynchronized(true);

        // The dashboard's drawer shows the cloud user; a tap opens the account info.
        DashboardActivity dashboard = dashboardWithDrawer(new ArrayList<>());
        // Robolectric does not launch the target here. getNextStartedActivity returns the Intent
        // that the click asked to start.
        dashboard.findViewById(R.id.cloud_info).performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), opened.getComponent().getClassName());

        // Building from the recorded Intent passes on whatever extras the dashboard put into it.
        AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("user@shop.test", ((TextView) activity.findViewById(R.id.user_account_name)).getText().toString());
        assertEquals("Demo Shop Ltd", ((TextView) activity.findViewById(R.id.company_name)).getText().toString());
        assertEquals("Main street", ((TextView) activity.findViewById(R.id.branch_name)).getText().toString());
        assertEquals("Demo", ((TextView) activity.findViewById(R.id.configuration_name)).getText().toString());

        activity.findViewById(R.id.logout).performClick();
        ShadowLooper.idleMainLooper();
        // Keeps the last DialogFragment among the added fragments. If the logout click added none,
        // dialog stays null and the cast below throws.
        androidx.fragment.app.DialogFragment dialog = null;
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.fragment.app.DialogFragment) {
                dialog = (androidx.fragment.app.DialogFragment) fragment;
            }
        }
        ((android.content.DialogInterface.OnClickListener) dialog)
                .onClick(dialog.getDialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        // Runs the work the positive click posted before the flags are read.
        ShadowLooper.idleMainLooper();

        // Confirming logout must clear both the login and the synchronization flags and leave the
        // portal client requiring a new login.
        assertFalse(preferences.isLoggedIn());
        assertFalse(preferences.isCloudSynchronized());
        assertTrue(MerchantPortal.getInstance().isRequireLogin());
    }

    @Test
    public void endpointSwitcherStoresOnlyValidUrls() {
        // Opened from the wizard login page's menu (non-production builds).
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, WizardActivity.createIntent(RuntimeEnvironment.getApplication(), WizardCloudLoginFragment.class)).setup().get();
        // clickMenuItem returns true only when the click on the settings item is handled. The
        // Intent recorded next then opens CloudFakeSettings.
        assertTrue(shadowOf(wizard).clickMenuItem(R.id.settings));
        CloudFakeSettings activity = Robolectric.buildActivity(CloudFakeSettings.class, shadowOf(wizard).getNextStartedActivity()).setup().get();
        // The identity URL is read before any edit, so the last assertion can show that changing
        // only the primary field leaves it unchanged.
        String idm = CloudPreferences.getInstance().getImdUrl();

        ((EditText) activity.findViewById(R.id.backend_primary_url)).setText("not a url");
        // There is no save step: the screen reacts to text changes. Here an invalid value must not
        // reach getMerchantPortalUrl.
        assertFalse("not a url".equals(CloudPreferences.getInstance().getMerchantPortalUrl()));

        ((EditText) activity.findViewById(R.id.backend_primary_url)).setText("http://127.0.0.1:8085/");
        // A valid URL is stored exactly as typed, trailing slash included.
        assertEquals("http://127.0.0.1:8085/", CloudPreferences.getInstance().getMerchantPortalUrl());
        assertEquals(idm, CloudPreferences.getInstance().getImdUrl());
    }

    /** The drawer's items of a new dashboard, by title, as the drawer lists them. */
    private static DashboardActivity dashboardWithDrawer(List<String> titles) {
        // Every dashboard this helper builds starts with the wizard flag off and the current app
        // version code saved.
        AppPreferences.getInstance().setWizardRequired(false);
        AppPreferences.getInstance().saveOldAppVersionCode();
        // Robolectric grants no runtime permissions by default, so WRITE_EXTERNAL_STORAGE is
        // granted for the dashboard's permission checks to pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Runs the work posted during setup before the drawer adapter is read.
        ShadowLooper.idleMainLooper();
        ListView drawer = dashboard.findViewById(R.id.drawer);
        // Appends to the caller's list rather than a new one, so the caller gets both the titles
        // and the dashboard. The list is never cleared here, which is why the drawer test clears
        // it before its second call.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(drawer.getAdapter().getItem(i).toString());
        }
        return dashboard;
    }

    @Test
    public void drawerOpensThePendingListWithTheCloudOnly() throws Exception {
        List<String> titles = new ArrayList<>();
        dashboardWithDrawer(titles);
        String title = RuntimeEnvironment.getApplication().getString(R.string.title_activity_cloud_events);
        // With no saved event yet, the drawer has no entry for the pending list.
        assertFalse(titles.contains(title));

        // A sale sent while no portal listens stays stored.
        CloudSynchronizationTest.pointPortalAt("http://127.0.0.1:9");
        // The sale is sent with the synchronized flag on. Because the portal address was just
        // pointed where nothing listens, the event stays in SavedEventProvider.
        CloudPreferences.getInstance().setCloudSynchronized(true);
        Intent intent = CloudSynchronizationService.createTransactionIntent(RuntimeEnvironment.getApplication(),
                new TransactionEventParcel(CloudSynchronizationTest.cashSale("45.00"), new CashReceiptAmounts()));
        // create() only sets the service up. onHandleIntent is then called on the test thread, so
        // the send attempt is over before the next line runs.
        CloudSynchronizationService service = Robolectric.buildService(CloudSynchronizationService.class, intent).create().get();
        service.onHandleIntent(intent);
        assertEquals(1, new SavedEventProvider(RuntimeEnvironment.getApplication()).getAll().size());

        titles.clear();
        // A new dashboard is built so its drawer is filled with the stored event already present.
        DashboardActivity dashboard = dashboardWithDrawer(titles);
        ListView drawer = dashboard.findViewById(R.id.drawer);
        // Clicks the item at the position the title has in the copied list, with a null view and
        // an id of 0. If the entry were missing, indexOf would give -1.
        drawer.performItemClick(null, titles.indexOf(title), 0);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CloudSynchronizationSummaryActivity.class.getName(), opened.getComponent().getClassName());

        CloudSynchronizationSummaryActivity activity = Robolectric.buildActivity(CloudSynchronizationSummaryActivity.class, opened).setup().get();
        // The records load on an AsyncTask thread and reach the list through the main looper:
        // a header and the sale.
        RecyclerView list = activity.findViewById(R.id.list_transactions);
        // Polls at most 100 times with 20 ms sleeps, about 2 seconds, until at least two rows
        // exist.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exactly two rows: the header and the one stored sale.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void syncDialogBroadcastIsShownByTheNewestActivityOnly() {
        // This first instance is set up and left running but not kept, so two AccountInfoActivity
        // instances exist when the broadcast is sent.
        Robolectric.buildActivity(AccountInfoActivity.class).setup();
        AccountInfoActivity top = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        SyncDialogHelper.sendDialogBroadcast(RuntimeEnvironment.getApplication(), "Synchronization finished", "The configuration Demo was downloaded.");
        ShadowLooper.idleMainLooper();

        // Only one dialog may be shown in total, so the older activity must not show a copy of its
        // own.
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's context wraps the activity that created it. Comparing the base context with
        // top by identity shows that the newest activity showed it.
        assertTrue(((android.content.ContextWrapper) dialog.getContext()).getBaseContext() == top);
        assertEquals("The configuration Demo was downloaded.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
