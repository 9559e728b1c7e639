package com.telbelia.cloud.merchantportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonParseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The portal client library against a MockWebServer: login, token renewal, portal calls. */
@RunWith(RobolectricTestRunner.class)
public class MerchantPortalTest {

    private static final String BRANCHES = "[{\"id\":\"b1\",\"name\":\"Main street\",\"companyName\":\"Shop Ltd\"}]";

    private MockWebServer server;
    private MerchantPortal portal;
    private int loginRequests;

    @Before
    public void setUp() throws Exception {
        Field instance = MerchantPortal.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new MockWebServer();
        server.start();
        portal = MerchantPortal.getInstance();
        // Bases end in '/', as the build's default endpoints do.
        portal.init(RuntimeEnvironment.getApplication(), "app-1", server.url("/mp/").toString(), server.url("/idm/").toString());
        portal.setStateChangeListener(() -> loginRequests++);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse ok(String response) {
        return new MockResponse().setBody("{\"responseHeader\":{\"status\":\"OK\",\"errorMessages\":[]},\"response\":" + response + "}");
    }

    private static MockResponse failure(int code) {
        return new MockResponse().setBody("{\"responseHeader\":{\"status\":\"FAIL\",\"errorMessages\":[{\"code\":" + code + ",\"message\":\"x\"}]}}");
    }

    private static MockResponse tokens(String token, String refresh) {
        return new MockResponse().setBody("{\"token\":\"" + token + "\",\"refreshToken\":\"" + refresh + "\"}");
    }

    private void login() throws Exception {
        server.enqueue(tokens("jwt-1", "refresh-1"));
        portal.getFactoryBlocking().authorize("user@shop.test", "secret", true);
        server.takeRequest();
    }

    @Test
    public void loginStoresTokensEncryptedAndPortalCallsCarryThem() throws Exception {
        assertTrue(portal.isRequireLogin());
        server.enqueue(tokens("jwt-1", "refresh-1"));
        portal.getFactoryBlocking().authorize("user@shop.test", "secret", true);

        RecordedRequest authorize = server.takeRequest();
        assertEquals("/idm/api/core/external/authorize", authorize.getPath());
        assertEquals("{\"email\":\"user@shop.test\",\"password\":\"secret\",\"longTermValidity\":true}", authorize.getBody().readUtf8());
        assertFalse(portal.isRequireLogin());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String stored = prefs.getString("rgp_token_alias", null);
        assertNotNull(stored);
        assertFalse(stored.contains("jwt-1"));
        assertEquals("jwt-1", new SecurityUtils(RuntimeEnvironment.getApplication()).getToken());

        server.enqueue(ok(BRANCHES));
        BranchesResponse branches = portal.getFactoryBlocking().getBranches("acc-1");
        RecordedRequest call = server.takeRequest();
        assertEquals("/mp/api/pos/v1/secured/branch/list", call.getPath());
        assertEquals("Bearer jwt-1", call.getHeader("Authorization"));
        assertEquals("app-1", call.getHeader("appId"));
        assertEquals("{\"request\":\"acc-1\"}", call.getBody().readUtf8());
        assertEquals("Shop Ltd", branches.getBranches().get(0).getCompanyName());
    }

    @Test
    public void expiredTokenIsRenewedAndTheCallReplayed() throws Exception {
        login();
        server.enqueue(failure(1100));
        server.enqueue(tokens("jwt-2", "refresh-2"));
        server.enqueue(ok(BRANCHES));

        BranchesResponse branches = portal.getFactoryBlocking().getBranches("acc-1");

        assertEquals(1, branches.getBranches().size());
        assertEquals("Bearer jwt-1", server.takeRequest().getHeader("Authorization"));
        RecordedRequest renew = server.takeRequest();
        assertEquals("/idm/api/core/external/renew-tokens", renew.getPath());
        assertEquals("{\"refreshToken\":\"refresh-1\"}", renew.getBody().readUtf8());
        RecordedRequest replay = server.takeRequest();
        assertEquals("Bearer jwt-2", replay.getHeader("Authorization"));
        assertEquals("app-1", replay.getHeader("appId"));
        assertEquals("jwt-2", portal.getIdmToken().getToken());
        assertEquals(0, loginRequests);
    }

    @Test
    public void rejectedRenewalClearsTokensAndAsksForLogin() throws Exception {
        login();
        server.enqueue(failure(1100));
        server.enqueue(new MockResponse().setResponseCode(401));
        try {
            portal.getFactoryBlocking().getBranches("acc-1");
            fail("expected a failed response");
        } catch (AeviFailedResponseException expected) {
            // the portal's FAIL header reaches the caller
        }
        assertTrue(portal.isRequireLogin());
        assertEquals(1, loginRequests);
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("rgp_token_alias", null));
    }

    @Test
    public void portalErrorsReachTheCaller() throws Exception {
        login();
        server.enqueue(new MockResponse().setResponseCode(500));
        try {
            portal.getFactoryBlocking().getConfiguration("c1");
            fail("expected a communication failure");
        } catch (AeviCloudCommunicationException expected) {
            // non-2xx
        }
        server.enqueue(failure(103));
        try {
            portal.getFactoryBlocking().getConfiguration("c1");
            fail("expected a failed response");
        } catch (AeviFailedResponseException expected) {
            assertEquals(103, expected.getErrorMessages().get(0).getCode());
        }
        server.enqueue(ok("\"LATEST\""));
        assertEquals(ConfigurationState.LATEST, portal.getFactoryBlocking().checkConfiguration("c1", "1").getState());
        server.enqueue(ok("\"NO_SUCH_STATE\""));
        try {
            portal.getFactoryBlocking().checkConfiguration("c1", "1");
            fail("expected a parse error");
        } catch (JsonParseException expected) {
            // an unknown state is not a valid answer
        }
        assertFalse(portal.isRequireLogin());
    }

    @Test
    public void asyncCallDeliversTheParsedAccounts() throws Exception {
        login();
        server.enqueue(ok("[{\"accountId\":\"a1\",\"name\":\"Shop Ltd\",\"role\":\"OWNER\"},{\"accountId\":\"a2\",\"name\":\"Cafe\",\"role\":\"USER\"}]"));
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<AccountsResponse> result = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        portal.getFactory().getAccounts(new OnAeviResponseCallback<AccountsResponse>() {
            @Override
            public void onSuccessfulResponse(AccountsResponse response) {
                result.set(response);
                thread.set(Thread.currentThread());
                done.countDown();
            }

            @Override
            public void onFailedResponse(ResponseHeader header) {
                done.countDown();
            }

            @Override
            public void onFailure(Throwable t) {
                done.countDown();
            }
        }, "user@shop.test");

        // The answer is delivered on the main thread, as on a device.
        for (int i = 0; i < 500 && done.getCount() > 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, done.getCount());
        assertEquals(android.os.Looper.getMainLooper().getThread(), thread.get());
        assertEquals("{\"request\":\"user@shop.test\"}", server.takeRequest().getBody().readUtf8());
        List<Account> accounts = result.get().getAccounts();
        assertEquals(2, accounts.size());
        assertEquals("a2", accounts.get(1).getAccountId());
        assertEquals("Cafe", accounts.get(1).getName());
    }
}
