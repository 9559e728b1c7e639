/*
 * Static gate in front of the MerchantPortal factory calls. Each request first checks the login
 * state, then validates its arguments, and only then starts the request, whose result arrives
 * through the given callback. A method returns false and sends nothing when the login state is
 * wrong for it. It throws InvalidParameterException when the callback or a required string is
 * missing, and returns true once the request is handed to the factory. Login state is shared
 * between CloudPreferences and the MerchantPortal singleton.
 */
package com.telbelia.mpos.cloud;

import com.telbelia.cloud.merchantportal.AccountsResponse;
import com.telbelia.cloud.merchantportal.BranchesResponse;
import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.ConfigurationNames;
import com.telbelia.cloud.merchantportal.IdmEmptyResponse;
import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.cloud.merchantportal.OnAeviIdmResponseCallback;
import com.telbelia.cloud.merchantportal.OnAeviResponseCallback;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.security.InvalidParameterException;

public class MerchantPortalHelper {

    private static final String LOG_TAG = Log2.shortTagOf(MerchantPortalHelper.class);

    private MerchantPortalHelper() {
    }

    /**
     * Logged in means both that the stored flag is set and that the portal does not currently ask
     * for a new login; either one alone is not enough.
     */
    public static boolean isLoggedIn() {
        CloudPreferences cloudPreferences = CloudPreferences.getInstance();
        return cloudPreferences.isLoggedIn() && !MerchantPortal.getInstance().isRequireLogin();
    }

    /**
     * The reverse of the other requests: this runs only while not logged in and returns false
     * otherwise. Whether the login is kept long-term comes from CloudPreferences, not from the
     * caller, and this method does not set the stored login flag.
     */
    public static boolean authorize(OnAeviIdmResponseCallback<IdmEmptyResponse> onAeviResponseCallback, String userId, String password) {
        if (isLoggedIn()) {
            Log2.debug(LOG_TAG, "Trying to authorize since already logged.");
            return false;
        }
        // Argument errors are thrown only after the login check, so a caller in the wrong login
        // state with bad arguments gets false, not an exception.
        if (onAeviResponseCallback == null || StringUtils.isEmpty(userId) || StringUtils.isEmpty(password)) {
            Log2.error(LOG_TAG, "No callback or credentials specified for authorize!");
            throw new InvalidParameterException("No callback or credentials specified!");
        }

        Log2.info(LOG_TAG, "Authorize attempt with userId " + userId);
        MerchantPortal.getInstance().getFactory().authorize(onAeviResponseCallback,
                userId,
                password,
                CloudPreferences.getInstance().isLongTermValidity());
        return true;
    }

    /**
     * The login name sent with the request is the one stored in CloudPreferences; the caller only
     * gives the account id.
     */
    public static boolean selectAccount(OnAeviResponseCallback<BranchesResponse> onAeviResponseCallback, String accountId) {
        if (!isLoggedIn()) {
            Log2.debug(LOG_TAG, "Trying to select account since not logged.");
            return false;
        }
        if (onAeviResponseCallback == null || StringUtils.isEmpty(accountId)) {
            Log2.error(LOG_TAG, "No callback or credentials specified for select account!");
            throw new InvalidParameterException("No callback or credentials specified!");
        }

        Log2.info(LOG_TAG, "Attempt select account with account Id " + accountId);
        MerchantPortal.getInstance().getFactory().selectAccount(onAeviResponseCallback,
                CloudPreferences.getInstance().getMerchantPortalLogin(),
                accountId);

        return true;
    }

    /**
     * The branch id must be non-empty, while the username is passed to the factory as given,
     * including null or empty.
     */
    public static boolean getConfigurations(OnAeviResponseCallback<ConfigurationNames> onAeviResponseCallback, String branchId, String username) {
        if (!isLoggedIn()) {
            Log2.debug(LOG_TAG, "Trying to get configuration since not logged.");
            return false;
        }
        if (onAeviResponseCallback == null) {
            Log2.error(LOG_TAG, "No callback specified for get configuration!");
            throw new InvalidParameterException("No callback specified!");
        }
        if (StringUtils.isEmpty(branchId)) {
            Log2.error(LOG_TAG, "No branch id specified for get configurations");
            throw new InvalidParameterException("No branch id specified!");
        }

        Log2.info(LOG_TAG, "Get configuration attempt");
        MerchantPortal.getInstance().getFactory().getConfigurations(onAeviResponseCallback, branchId, username);

        return true;
    }

    /**
     * Requires a non-empty configuration name; the result arrives as a Configuration in the
     * callback.
     */
    public static boolean getConfiguration(OnAeviResponseCallback<Configuration> onAeviResponseCallback, String configurationName) {
        if (!isLoggedIn()) {
            Log2.debug(LOG_TAG, "Trying to get configuration since not logged.");
            return false;
        }
        if (onAeviResponseCallback == null) {
            Log2.error(LOG_TAG, "No callback specified for get configuration!");
            throw new InvalidParameterException("No callback specified!");
        }
        if (StringUtils.isEmpty(configurationName)) {
            Log2.error(LOG_TAG, "No configuration name specified for get configuration!");
            throw new InvalidParameterException("No configuration name specified!");
        }

        Log2.info(LOG_TAG, "Get configuration attempt");
        MerchantPortal.getInstance().getFactory().getConfiguration(onAeviResponseCallback, configurationName);

        return true;
    }

    /**
     * The callback and the account id are checked separately, so the thrown message tells which
     * one is missing.
     */
    public static boolean getBranches(OnAeviResponseCallback<BranchesResponse> onAeviResponseCallback, String accountId) {
        if (!isLoggedIn()) {
            Log2.debug(LOG_TAG, "Trying to get branches since not logged.");
            return false;
        }
        if (onAeviResponseCallback == null) {
            Log2.error(LOG_TAG, "No callback specified for get branches!");
            throw new InvalidParameterException("No callback specified!");
        }
        if (StringUtils.isEmpty(accountId)) {
            Log2.error(LOG_TAG, "No account id specified for get branches");
            throw new InvalidParameterException("No account id specified!");
        }

        Log2.info(LOG_TAG, "Get configuration attempt");
        MerchantPortal.getInstance().getFactory().getBranches(onAeviResponseCallback, accountId);

        return true;
    }

    /**
     * The username is required here, and a missing callback and a missing username raise the same
     * message.
     */
    public static boolean getAccounts(OnAeviResponseCallback<AccountsResponse> onAeviResponseCallback, String username) {
        if (!isLoggedIn()) {
            Log2.debug(LOG_TAG, "Trying to get account since not logged.");
            return false;
        }
        if (onAeviResponseCallback == null || StringUtils.isEmpty(username)) {
            Log2.error(LOG_TAG, "No callback or credentials specified for get accounts!");
            throw new InvalidParameterException("No callback or credentials specified!");
        }

        Log2.info(LOG_TAG, "Attempt get accounts with username " + username);
        MerchantPortal.getInstance().getFactory().getAccounts(onAeviResponseCallback, username);

        return true;
    }

    /**
     * Stores the login after a successful IDM authorize. The portal tokens are left untouched.
     */
    public static void markLoggedIn() {
        CloudPreferences.getInstance().setLoggedIn(true);
    }

    /**
     * Clears the stored login and the "cloud synchronized" state and drops the portal's IDM tokens.
     */
    public static void logout() {
        // Clearing this flag alone is enough for isLoggedIn to report false from this point.
        CloudPreferences.getInstance().setLoggedIn(false);
        CloudPreferences.getInstance().setCloudSynchronized(false);
        MerchantPortal.getInstance().clearIdmTokens();
    }
}
