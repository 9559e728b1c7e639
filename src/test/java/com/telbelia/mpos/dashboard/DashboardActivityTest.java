/*
 * Tests DashboardActivity after startPastTheWizard has cleared the wizard flag, saved the app
 * version code and granted storage permission. Each test taps tiles or calls an open* method, then
 * reads the next started intent from the activity's shadow. Where nothing may start, it looks
 * instead for a dialog fragment through shownDialog. In those cases no intent may have been
 * started at all.
 */
package com.telbelia.mpos.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.telbelia.mpos.checkout.CheckoutActivity;
import com.telbelia.mpos.contacts.ContactsActivity;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.scan.QuickQRActivity;
import com.telbelia.mpos.transactions.history.TransactionsListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import securetrading.mpos.trust.R;

/**
 * The home screen: its tiles show icon and label and open the sale and the history, the toolbar's
 * contacts item opens the contacts, a scanned payment QR opens its overview, and terminal actions
 * without a connected terminal end in a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private DashboardActivity dashboard;

    @Before
    public void startPastTheWizard() {
        // Preferences and the permission are set before the activity is built, since setup() runs
        // it from onCreate through onResume in one call.
        AppPreferences.getInstance().setWizardRequired(false);
        AppPreferences.getInstance().saveOldAppVersionCode();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Runs whatever the start posted to the main looper, before any test inspects the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tilesOpenTheSaleAndTheHistory() {
        ViewGroup row1 = dashboard.findViewById(R.id.dashboard_grid_1);
        ViewGroup row2 = dashboard.findViewById(R.id.dashboard_grid_2);
        // Two tiles per row. The sale tile is first in row 1 and the history tile is first in row
        // 2.
        assertEquals(2, row1.getChildCount());
        assertEquals(2, row2.getChildCount());

        row1.getChildAt(0).performClick();
        Intent sale = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), sale.getComponent().getClassName());
        // The checkout intent must carry a transaction_request extra.
        assertTrue(sale.hasExtra("transaction_request"));

        row2.getChildAt(0).performClick();
        Intent history = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TransactionsListActivity.class.getName(), history.getComponent().getClassName());
    }

    @Test
    public void tilesShowTheirLabelBelowTheIconInsideTheTile() {
        // For every tile in both rows: the label is shown and not empty, the icon has height and
        // ends at or above the label's top, and the label ends within the tile's height.
        for (int row : new int[]{R.id.dashboard_grid_1, R.id.dashboard_grid_2}) {
            ViewGroup tiles = dashboard.findViewById(row);
            for (int i = 0; i < tiles.getChildCount(); i++) {
                View tile = tiles.getChildAt(i);
                TextView label = tile.findViewById(R.id.label);
                View image = tile.findViewById(R.id.image);
                assertTrue(label.isShown() && label.getText().length() > 0);
                assertTrue(image.getHeight() > 0 && image.getBottom() <= label.getTop());
                assertTrue(label.getHeight() > 0 && label.getBottom() <= tile.getHeight());
            }
        }
    }

    @Test
    public void contactsOpenTheContactsScreenAndReverseWithoutAPaymentWarns() {
        // Called directly instead of through the toolbar menu item.
        dashboard.openContacts();
        Intent contacts = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());

        dashboard.openReversal();
        // Idling lets the dialog's fragment transaction be posted before shownDialog looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Reversal with no payment to reverse starts no screen and shows a dialog fragment
        // instead.
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        assertNotNull(shownDialog());
    }

    @Test
    public void connectionTestWithoutATerminalShowsADialogInsteadOfPaying() {
        // No terminal is connected in this test, so the connection test must end in a dialog
        // rather than a payment screen.
        dashboard.openConnectionTest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        assertNotNull(shownDialog());
    }

    @Test
    public void scannedPaymentQrOpensTheOverview() {
        dashboard.openQrScanner();
        // The scanner's intent is kept, because receiveResult uses it to match the result to the
        // request the dashboard made.
        Intent scan = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(QuickQRActivity.class.getName(), scan.getComponent().getClassName());

        // The scanned text is handed over in the code_text extra, as the scanner screen returns
        // it.
        Intent result = new Intent().putExtra("code_text", "SPD*1.0*ACC:CZ5708000000000002226222*AM:450.00*CC:CZK");
        shadowOf(dashboard).receiveResult(scan, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        Intent overview = shadowOf(dashboard).getNextStartedActivity();
        // A payment QR result must lead on to the overview screen.
        assertEquals(NewOverviewActivity.class.getName(), overview.getComponent().getClassName());
    }

    private AppCompatDialogFragment shownDialog() {
        // Pending transactions are run first, so a dialog shown with show() is already among the
        // attached fragments.
        dashboard.getSupportFragmentManager().executePendingTransactions();
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppCompatDialogFragment) {
                return (AppCompatDialogFragment) fragment;
            }
        }
        // Null when no dialog fragment is attached; the tests then fail on assertNotNull.
        return null;
    }
}
