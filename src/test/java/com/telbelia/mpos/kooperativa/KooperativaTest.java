/*
 * Tests for the KOOP1 payment QR and the KNZ receipt sync, using only the app's own classes. The
 * first test builds the payment intent from a KOOP1 QR, sends its TransactionRequest through a
 * Parcel, and checks that the sync ids come out intact and that a KOOP1 code without X-TID is
 * rejected. The second test turns on KNZ support in the profile through reflection, opens the
 * dashboard, runs the sync service in the same thread, and checks the retry bar it shows after a
 * sync that could not send.
 */
package com.telbelia.mpos.kooperativa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.telbelia.mpos.api.url.ResponseUrlBuilder;
import com.telbelia.mpos.api.url.UrlParams;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.kooperativa.params.SyncParams;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.profile.ProfileSettings;
import com.telbelia.mpos.scan.QRPaymentException;
import com.telbelia.mpos.scan.QrRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import securetrading.mpos.trust.R;

/**
 * Kooperativa (KNZ) as far as the callers define it: a KOOP1 payment QR carries its ids to the
 * payment, and the dashboard shows the KNZ sync status with a retry. No KNZ backend is named, so
 * every sync ends unsent.
 */
@RunWith(RobolectricTestRunner.class)
public class KooperativaTest {

    /**
     * Payment QR whose X-TYP, X-ID and X-TID fields mark it as KOOP1 and carry the request id 42
     * and the transaction id T-77.
     */
    private static final String KOOP_QR = "SPD*1.0*ACC:CZ5708000000000002226222*AM:450.00*CC:CZK*X-TYP:KOOP1*X-ID:42*X-TID:T-77";

    @Test
    public void koopQrCarriesItsIdsThroughTheParcelAndNeedsThem() throws Exception {
        // Goes from the QR text to a request and then to the intent that opens the payment
        // overview, as scanning would.
        Intent intent = new ResponseUrlBuilder(QrRequest.QrRequestFactory.create(KOOP_QR).buildRequest(false), new UrlParams())
                .createIntent(RuntimeEnvironment.getApplication());
        TransactionRequest request = intent.<TransactionOptions>getParcelableExtra("overviewActivityParams").getTransactionRequest();
        // The request is written to a Parcel and read back, so the assertions check what survives
        // when the request is passed between screens.
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SyncParams params = TransactionRequest.CREATOR.createFromParcel(parcel).getSyncParams();

        assertEquals("KOOP1", params.getRequestType());
        // The card payment sends X-TID as its reference.
        assertEquals("T-77", params.getTransactionId());
        // X-ID is parsed as a number and becomes the request id as a Long.
        assertEquals(Long.valueOf(42), params.getRequestId());
        assertEquals("CZ5708000000000002226222", params.getAccount());

        try {
            // Removing X-TID has to make create throw QRPaymentException, because a KOOP1 payment
            // needs its transaction id.
            QrRequest.QrRequestFactory.create(KOOP_QR.replace("*X-TID:T-77", ""));
            fail("a KOOP1 payment without X-TID");
        } catch (QRPaymentException expected) {
            // shown to the user as the QR error
        }
    }

    @Test
    public void unsentKnzReceiptsShowARetryBarOnTheDashboard() throws Exception {
        // knzSupported is set on the live profile through reflection, since the test turns it on
        // without a setter.
        Field knz = ProfileSettings.class.getDeclaredField("knzSupported");
        knz.setAccessible(true);
        knz.set(SmartPosApp.getProfile(), true);
        // The wizard is marked as done so that the dashboard itself opens.
        AppPreferences.getInstance().setWizardRequired(false);
        AppPreferences.getInstance().saveOldAppVersionCode();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView bar = dashboard.findViewById(R.id.warning_text2);
        // Before any sync has run, the warning bar is hidden.
        assertEquals(View.GONE, bar.getVisibility());

        // As a KOOP1 payment starts it: the receipts cannot be sent.
        Intent payment = KNZSynchronizationService.createIntent(dashboard);
        // onHandleIntent is called directly, so the sync runs to completion on the test thread
        // before the looper is idled.
        Robolectric.buildService(KNZSynchronizationService.class, payment).create().get().onHandleIntent(payment);
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar's text is the send-error string filled in with NO_BACKEND, the reason the
        // service reports when there is nowhere to send to.
        assertEquals(dashboard.getString(R.string.koop_send_error, KNZSynchronizationService.NO_BACKEND), bar.getText().toString());
        // The last sync time is recorded even though the sync failed.
        assertTrue(new SyncState(dashboard).getLastSyncTime() > 0);

        // A tap sends again.
        while (shadowOf(dashboard).getNextStartedService() != null) {
            // services the dashboard started before
        }
        bar.performClick();
        Intent retry = shadowOf(dashboard).getNextStartedService();
        assertEquals(KNZSynchronizationService.class.getName(), retry.getComponent().getClassName());
        // After the tap the bar switches to the sending text while the retry runs.
        assertEquals(dashboard.getString(R.string.koop_sending), bar.getText().toString());
    }
}
