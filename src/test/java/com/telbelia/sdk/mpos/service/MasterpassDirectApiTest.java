/*
 * Drives XPayMasterpassTransactionService through the bus against a StandInDirectApiServer on a
 * free local port. Both API URLs in the preferences point at that server, together with token,
 * merchant, acquirer and terminal settings. BouncyCastle is added so the keystore type and
 * signature the service uses are available on the JVM. One test registers a payment, polls its
 * status twice and reverses it. The other asks for a payment that was never registered and checks
 * the FAIL status and the stored location.
 */
package com.telbelia.sdk.mpos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.preference.PreferenceManager;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.mcmobile.MasterpassStatusResponse;
import com.telbelia.sdk.mpos.bus.event.mcmobile.ResponseStatus;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterResponse;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionStatusRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionVoidRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.VoidResponse;
import com.telbelia.sdk.mpos.standin.StandInDirectApiServer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.math.BigDecimal;
import java.security.Security;

/** Masterpass payments through the Direct API stand-in, each request signed with the app's keystore. */
@RunWith(RobolectricTestRunner.class)
public class MasterpassDirectApiTest {

    private StandInDirectApiServer server;
    private ServiceController<XPayMasterpassTransactionService> service;
    private BusRecorder bus;

    @Before
    public void setUp() throws Exception {
        // Android's platform provider supplies BKS and SHA1WithRSAEncryption; on the JVM it is BouncyCastle.
        Security.addProvider(new BouncyCastleProvider());
        // Port 0 takes a free port; getBaseUrl gives the URL stored for both locations.
        server = new StandInDirectApiServer(0);
        Application app = RuntimeEnvironment.getApplication();
        // Both locations lead to the same server, so a switch from A to B still reaches it; the
        // keys are the ones the service reads.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefMcmDirectApiUrlA", server.getBaseUrl())
                .putString("prefMcmDirectApiUrlB", server.getBaseUrl())
                .putString("prefMcmSecretToken", "token")
                .putString("prefMcmMerchantId", "merchant")
                .putString("prefMcmAquirerCode", "acquirer")
                .putString("prefMcmTerminalId", "T1")
                .commit();
        // Created after the commit, so the service sees these settings.
        service = Robolectric.buildService(XPayMasterpassTransactionService.class).create();
        bus = new BusRecorder();
    }

    @After
    public void tearDown() {
        bus.close();
        service.destroy();
        // Stopped after the service is destroyed.
        server.stop();
    }

    @Test
    public void registerCheckAndReverseAPayment() throws Exception {
        BusProvider.getBus().post(new TransactionRegisterRequest(new BigDecimal("5.00"), XPayCurrency.EUR, "detail", "ORDER-1"));
        TransactionRegisterResponse registered = bus.await(TransactionRegisterResponse.class);
        assertEquals(ResponseStatus.SUCCESS, registered.status);
        // The order number given at registration is expected back unchanged.
        assertEquals("ORDER-1", registered.orderNumber);
        assertNotNull(registered.transactionId);

        // in process while the customer pays, approved at the next poll
        BusProvider.getBus().post(new TransactionStatusRequest(registered.transactionId));
        // The test expects the first poll to report INPROCESS.
        assertEquals("INPROCESS", bus.await(MasterpassStatusResponse.class).state);
        // await returns the first matching event it finds, so the earlier INPROCESS response is
        // cleared to make the next await see only the second poll.
        bus.events.clear();
        BusProvider.getBus().post(new TransactionStatusRequest(registered.transactionId));
        MasterpassStatusResponse status = bus.await(MasterpassStatusResponse.class);
        assertEquals("APPROVED", status.state);
        // The auth code is expected to be "A" followed by the transaction id, e.g. "A17" for id
        // 17.
        assertEquals("A" + registered.transactionId, status.authCode);

        BusProvider.getBus().post(new TransactionVoidRequest(registered.transactionId));
        assertEquals(ResponseStatus.SUCCESS, bus.await(VoidResponse.class).status);
        // The server's own record of the payment must show the reversal.
        assertEquals("REVERSAL", server.getState(registered.transactionId));
    }

    @Test
    public void unknownPaymentIsAFailAfterTheBackupLocation() throws Exception {
        // Id 1 was never registered on the server.
        BusProvider.getBus().post(new TransactionStatusRequest(1L));
        assertEquals(ResponseStatus.FAIL, bus.await(MasterpassStatusResponse.class).status);
        // After the failure the stored current location is expected to be LOCATION_B.
        assertEquals("LOCATION_B", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("prefMcmCurrentBalancerLocation", null));
    }
}
