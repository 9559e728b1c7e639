package com.telbelia.cloud.merchantportal;

import android.content.Context;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wrapper class for creating instances of the {@link AeviMerchantPortalManager} and the {@link AeviMerchantPortalManagerBlocking}.
 * Before any instances can be retrieved, the singleton <code>MerchantPortal</code> instance needs to be obtained through the
 * <code>getInstance()</code> method.
 * <br>
 * There are three steps to setting up the <code>MerchantPortal</code>:
 * <ol>
 * <li> - Retrieve an instance to the singleton object through the <code>getInstance</code> method.</li>
 * <li> - Set an {@link OnStateChange} listener to be called when the user needs to be asked to log in.</li>
 * <li> - Call {@link #init(Context, String, String, String)} to set up the stored tokens and the request factories.</li>
 * </ol>
 * Note that the <code>init</code> method should only be called once. If an attempt is made to call the <code>init</code>
 * method a second time, an {@link java.lang.IllegalStateException} will be thrown.
 * <br>Use {@link #isRequireLogin()} to check whether the stored tokens are missing.
 */
public class MerchantPortal {

    private static final String TAG = "MerchantPortal";
    /**
     * Created lazily by getInstance and never replaced once set.
     */
    private static volatile MerchantPortal ourInstance;

    private String appId;
    private AeviIdentityManagementRequestsFactoryImpl factoryIdm;
    private AeviMerchantPortalRequestsFactoryImpl factoryMp;
    private String idmUrl;

    /**
     * Set once by init. getAndSet there makes a second init call throw, even when two calls race.
     */
    private AtomicBoolean init = new AtomicBoolean(false);
    private IdmToken idmToken;
    private OnStateChange listener = null;
    private String merchantPortalUrl;
    private SecurityUtils securityUtils;
    private boolean debug = false;

    private MerchantPortal() {}

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet, so later calls
     * skip synchronization.
     */
    public static MerchantPortal getInstance() {
        if (ourInstance == null) {
            synchronized (MerchantPortal.class) {
                if (ourInstance == null) { ourInstance = new MerchantPortal(); }
            }
        }
        return ourInstance;
    }

    /**
     * Rebuilds both request factories from the current appId and URLs. Managers returned earlier
     * keep the factories they were built with.
     */
    private void initManagerFactory() {
        factoryMp = new AeviMerchantPortalManagerFactory(appId).createRequestsFactory(merchantPortalUrl);
        factoryIdm = new AeviIdentityManagementManagerFactory().createRequestsFactory(idmUrl);
    }

    /**
     * Notifies the listener that the user should log in again.
     */
    private void requireLogin() {
        if (listener != null) {
            listener.onRequireLogin();
        } else {
            // With no listener set, the login request is dropped and only logged in debug mode.
            if (isDebug()) { Log.e(TAG, "Listener is not set"); }
        }
    }

    /**
     * Change URL for Identity and Merchant Portal service.
     * This method can be called only after <code>init</code> call.
     * @param merchantPortalUrl - merchant portal url
     * @param idmUrl - identity management url
     */
    public void changeUrl(String merchantPortalUrl, String idmUrl) {
        // Calling this before init throws, because appId and the token store are set only by init.
        if (!init.get()) { throw new IllegalStateException("First call init"); }
        this.merchantPortalUrl = merchantPortalUrl;
        this.idmUrl = idmUrl;
        initManagerFactory();
    }

    /**
     * Call only after init, which creates idmToken and securityUtils. Tokens are cleared in memory
     * and in storage before the listener is told to log in.
     */
    public void clearIdmTokens() {
        if (isDebug()) { Log.d(TAG, "Clear IdM tokens"); }
        idmToken.clearTokens();
        securityUtils.clearToken();
        securityUtils.clearRefreshToken();
        requireLogin();
    }

    /**
     * @return appId parameter
     */
    protected String getAppId() {
        return appId;
    }

    /**
     * Returns an instance of an asynchronous <code>MerchantPortalManager</code> that can be used to call the APIs.
     * The {@link #init(Context, String, String, String)}  method should be call before calling this method!
     *
     * @return asynchronous <code>MerchantPortalManager</code>
     * @see AeviMerchantPortalManager
     * @see #init(Context, String, String, String)
     */
    public AeviMerchantPortalManager getFactory() {
        // Returns a new manager on every call, bound to the factories current at that moment.
        // Before init both factories are null.
        return new AsyncAeviMerchantPortalManager(factoryMp, factoryIdm);
    }

    /**
     * Returns an instance of an blocking <code>MerchantPortalManager</code> that can be used to call the APIs.
     * The {@link #init(Context, String, String, String)}  method should be call before calling this method!
     *
     * @return blocking <code>MerchantPortalManager</code>
     * @see AeviMerchantPortalManagerBlocking
     * @see #init(Context, String, String, String)
     */
    public AeviMerchantPortalManagerBlocking getFactoryBlocking() {
        return new BlockingAeviMerchantPortalManager(factoryMp, factoryIdm);
    }

    /**
     * @return IdmToken
     */
    protected IdmToken getIdmToken() {
        return idmToken;
    }

    /**
     * This method should be called only once. Call this method before first use merchant portal class.
     * @param context - activity context
     * @param appId   - application identifier
     * @param merchantPortalUrl - merchant portal url
     * @param idmUrl - identity management url
     */
    public void init(Context context, String appId, String merchantPortalUrl, String idmUrl)
        throws GeneralSecurityException {
        // The flag is set before any setup runs, so if a later step throws, init stays marked and
        // any further call is still rejected.
        if (init.getAndSet(true)) {
            throw new IllegalStateException("Init can only be called once");
        }
        this.merchantPortalUrl = merchantPortalUrl;
        this.idmUrl = idmUrl;
        this.appId = appId;
        // The token store must exist before the IdmToken is seeded from the persisted tokens.
        securityUtils = new SecurityUtils(context);
        // Create IdmToken and set tokens from internal memory
        idmToken = IdmToken.builder()
                           .withToken(securityUtils.getToken())
                           .withRefreshToken(securityUtils.getRefreshToken())
                           .build();
        // The factories are built last because initManagerFactory reads appId and both URLs, which
        // are set above.
        initManagerFactory();
        // This logs only if setDebugMode(true) was called before init.
        if (isDebug()) { Log.d(TAG, "Init OK " + toString()); }
    }

    protected boolean isDebug() {
        return debug;
    }

    /**
     * To decide whether the user is logged in, the token and the refresh token of {@link #getIdmToken()} are checked.
     *
     * @return {@code true} if either token is {@code null} or empty. {@code false} otherwise.
     * @see #getIdmToken()
     */
    public boolean isRequireLogin() {
        // Login is needed unless both tokens are non-null and non-empty. Call only after init,
        // since idmToken is null before then.
        return idmToken.getToken() == null || idmToken.getToken().length() == 0 ||
               idmToken.getRefreshToken() == null || idmToken.getRefreshToken().length() == 0;
    }

    /**
     * Call this method before the init method so that its debug output is logged too.
     * @param debug - true for debug mode
     */
    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    /**
     * Save tokens in memory and through {@link SecurityUtils}.
     * @param token - access token
     * @param refreshToken - refresh token
     */
    protected void setIdmTokens(String token, String refreshToken) {
        // Memory is updated first, so the new tokens are used even if persisting fails below. If
        // only the refresh-token save fails, storage holds the new access token alone.
        idmToken.setTokens(token, refreshToken);
        if (isDebug()) { Log.d(TAG, "Set tokens " + idmToken.toString()); }
        try {
            securityUtils.saveToken(token);
            securityUtils.saveRefreshToken(refreshToken);
        } catch (GeneralSecurityException e) {
            // A save failure is not rethrown and is logged only in debug mode.
            if (isDebug()) { Log.e(TAG, "Save token exception", e); }
        }
    }

    /**
     * Set listener for get information about when the user is need to be asked to log in to the portal.
     * @param listener the implementation of the <code>MerchantPortal.OnStateChange</code> interface.
     */
    public void setStateChangeListener(OnStateChange listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "MerchantPortal{" + "appId='" + appId + '\'' + ", merchantPortalUrl='" + merchantPortalUrl + '\'' +
               ", idmUrl='" + idmUrl + '\'' + ", idmToken=" + idmToken + '}';
    }

    public interface OnStateChange {
        void onRequireLogin();
    }
}
