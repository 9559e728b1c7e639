/*
 * Reads and writes the cloud, merchant-portal and current-selection settings in the app's
 * SharedPreferences under fixed string keys. A single instance is created on the first getInstance
 * call; some methods use its cached preferences, while others fetch them from SmartPosApp on each
 * call. In production builds the portal and identity URLs always come from the build type's
 * defaults, whereas other builds allow a stored override. Setting the login or the account id also
 * records whether the value differs from the stored one, and those change flags read true until
 * they are first written.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.util.StringUtils;

public class CloudPreferences {

    /**
     * Evaluated once when the class loads, from the app profile's build type; any non-production
     * build counts as debug.
     */
    public static final boolean isDebugBuild = SmartPosApp.getProfile().buildType != BuildType.PRODUCTION;
    private static CloudPreferences instance;

    private final SharedPreferences preferences;

    private CloudPreferences(Context context) {
        this.preferences = ((SmartPosApp) context.getApplicationContext()).getPreferences();
    }

    /**
     * Lazily creates the singleton from the application instance; later calls return the same
     * object.
     */
    public static CloudPreferences getInstance() {
        if (instance == null) {
            instance = new CloudPreferences(SmartPosApp.getInstance());
        }
        return instance;
    }

    public void setLoginChanged(boolean isChanged) {
        SmartPosApp.getInstance().getPreferences().edit().putBoolean("merchant_portal_login_is_change", isChanged).apply();
    }

    private void setAccountChanged(boolean isChanged) {
        SmartPosApp.getInstance().getPreferences().edit().putBoolean("merchant_portal_account_is_change", isChanged).apply();
    }

    public void setMerchantPortalUrl(String url) {
        preferences.edit().putString("merchant_portal_url", url).apply();
    }

    public void setLongTermValidity(boolean longTermValidity) {
        preferences.edit().putBoolean("long_term_validity", longTermValidity).apply();
    }

    public String getMerchantPortalUrl() {
        // This is the default endpoint for the current build type, and also the fallback when no
        // override is stored.
        String production = SmartPosApp.getProfile().buildType.defaultMerchantPortalEndpoint.merchantPortal;

        // Production ignores any value saved with setMerchantPortalUrl.
        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            return production;
        }

        return preferences.getString("merchant_portal_url", production);
    }

    public void setImdUrl(String url) {
        preferences.edit().putString("imd_url", url).apply();
    }

    /**
     * Set after a successful login at the identity server, cleared at logout.
     */
    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean("merchant_portal_logged_in", loggedIn).apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("merchant_portal_logged_in", false);
    }

    public void setCloudSynchronized(boolean cloudSynchronized) {
        SmartPosApp.getInstance().getPreferences().edit().putBoolean("is_cloud_synchronized", cloudSynchronized).apply();
    }

    public void setMerchantPortalLogin(String login) {
        // The comparison must run before the write so that it sees the previous login. For
        // example, with "a" stored, setting "b" sets the flag true, while setting "b" again sets
        // it false. equalsNullSafe lets a first login compare against null.
        setLoginChanged(!StringUtils.equalsNullSafe(login, getMerchantPortalLogin()));
        preferences.edit().putString("merchant_portal_login", login).apply();
    }

    public boolean isLongTermValidity() {
        // Defaults to true when the key was never written.
        return preferences.getBoolean("long_term_validity", true);
    }

    public String getImdUrl() {
        // Follows the same rule as getMerchantPortalUrl, using the build type's identity endpoint.
        String production = SmartPosApp.getProfile().buildType.defaultMerchantPortalEndpoint.idm;

        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            return production;
        }

        return preferences.getString("imd_url", production);
    }

    public void setCurrentConfigurationName(String currentConfigurationName) {
        SmartPosApp.getInstance().getPreferences().edit().putString("current_configuration_name", currentConfigurationName).apply();
    }

    public String getMerchantPortalLogin() {
        return preferences.getString("merchant_portal_login", null);
    }

    public void setCurrentConfigurationId(String currentConfigurationId) {
        SmartPosApp.getInstance().getPreferences().edit().putString("current_configuration_id", currentConfigurationId).apply();
    }

    public void setCurrentAccountId(String currentAccountId) {
        // Uses the same pattern as setMerchantPortalLogin: compare with the stored id first, then
        // overwrite it.
        setAccountChanged(!StringUtils.equalsNullSafe(currentAccountId, getCurrentAccountId()));
        SmartPosApp.getInstance().getPreferences().edit().putString("current_account_id", currentAccountId).apply();
    }

    public boolean isCloudSynchronized() {
        // A profile with cloud disabled reports unsynchronized regardless of the stored flag.
        if (!SmartPosApp.getProfile().cloudEnabled) {
            return false;
        }
        return SmartPosApp.getInstance().getPreferences().getBoolean("is_cloud_synchronized", false);
    }

    public void setCurrentAccountName(String currentAccountName) {
        SmartPosApp.getInstance().getPreferences().edit().putString("current_account_name", currentAccountName).apply();
    }

    public boolean isLoginChanged() {
        // Defaults to true, so before any login has been stored the login counts as changed.
        return SmartPosApp.getInstance().getPreferences().getBoolean("merchant_portal_login_is_change", true);
    }

    public void setCurrentBrancheId(String currentBrancheId) {
        SmartPosApp.getInstance().getPreferences().edit().putString("current_branche_id", currentBrancheId).apply();
    }

    public boolean isAccountChanged() {
        // Defaults to true, so an account that was never set counts as changed.
        return SmartPosApp.getInstance().getPreferences().getBoolean("merchant_portal_account_is_change", true);
    }

    public String getCurrentConfigurationName() {
        return SmartPosApp.getInstance().getPreferences().getString("current_configuration_name", null);
    }

    public void setCurrentBrancheName(String currentBrancheName) {
        SmartPosApp.getInstance().getPreferences().edit().putString("current_branche_name", currentBrancheName).apply();
    }

    public String getCurrentConfigurationId() {
        return SmartPosApp.getInstance().getPreferences().getString("current_configuration_id", null);
    }

    public String getCurrentAccountId() {
        return SmartPosApp.getInstance().getPreferences().getString("current_account_id", null);
    }

    public String getCurrentAccountName() {
        return SmartPosApp.getInstance().getPreferences().getString("current_account_name", null);
    }

    public String getCurrentBrancheId() {
        return SmartPosApp.getInstance().getPreferences().getString("current_branche_id", null);
    }

    public String getCurrentBrancheName() {
        return SmartPosApp.getInstance().getPreferences().getString("current_branche_name", null);
    }
}
