/*
 * Non-production screen for pointing the merchant portal at another backend. A spinner lists each
 * predefined endpoint plus a CUSTOM entry seeded from the stored URLs, and picking one fills the
 * portal and IDM fields. Each text change is compared with the stored value and, if both URLs pass
 * the web URL pattern, saved to CloudPreferences and pushed to MerchantPortal. A switch writes the
 * long-term validity preference straight through.
 */
package com.telbelia.mpos.cloud;

import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnTextChanged;

import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.MerchantPortalEndpoint;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import securetrading.mpos.trust.R;

public class CloudFakeSettings extends BaseActivity {

    @BindView(R.id.backend_primary_url)
    EditText portalUrl;

    @BindView(R.id.idm_primary_url)
    EditText idmUrl;

    @BindView(R.id.backend_urls)
    Spinner environmentsSpinner;

    @BindView(R.id.long_term_validity)
    Switch longTermValidity;

    @BindView(R.id.information_section)
    TextView urlSavedInformation;

    /**
     * Built from the stored URLs in onSetupState; applySettings keeps its CUSTOM entry up to date.
     */
    private Environments environments;

    @Override
    protected Object resolveFragment(Object o) {
        // No fragment is used; the screen is the activity's own layout.
        return null;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // Runs before anything is shown or saved, so production builds fail first. The views are
        // already bound by BaseActivity.setContentView.
        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            throw new IllegalStateException("This activity cannot run on PRODUCTION builds");
        }

        String portalUrl = CloudPreferences.getInstance().getMerchantPortalUrl();
        String idmUrl = CloudPreferences.getInstance().getImdUrl();

        environments = new Environments(portalUrl, idmUrl);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, environments.names());
        environmentsSpinner.setAdapter(adapter);

        // Selects the first predefined endpoint matching both stored URLs, or CUSTOM when none
        // does.
        int adapterIndex = environments.findIndex(portalUrl, idmUrl);
        environmentsSpinner.setSelection(adapterIndex);

        boolean useShortTermTokens = CloudPreferences.getInstance().isLongTermValidity();
        // Setting the checked state can fire onLongTermValidityChanged, which writes the same
        // value back.
        longTermValidity.setChecked(useShortTermTokens);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_wizard_fake_settings;
    }

    @OnTextChanged(value = R.id.backend_primary_url, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onPortalUrlChanged(Editable s) {
        String originalIdmUrl = CloudPreferences.getInstance().getImdUrl();
        String originalPortalUrl = CloudPreferences.getInstance().getMerchantPortalUrl();
        String newPortalUrl = s.toString();

        // Typing the stored value again shows the saved notice and clears the field error without
        // saving; any other text is tried together with the stored IDM URL.
        boolean matched = Objects.equal(originalPortalUrl, newPortalUrl);
        urlSavedInformation.setVisibility(matched ? View.VISIBLE : View.INVISIBLE);
        if (!matched) {
            applySettings(new UrlPair(newPortalUrl, originalIdmUrl));
        } else {
            portalUrl.setError(null);
        }
    }

    @OnTextChanged(value = R.id.idm_primary_url, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onIdmUrlChanged(Editable s) {
        String originalIdmUrl = CloudPreferences.getInstance().getImdUrl();
        String originalPortalUrl = CloudPreferences.getInstance().getMerchantPortalUrl();
        String newIdmUrl = s.toString();

        boolean matched = Objects.equal(originalIdmUrl, newIdmUrl);
        urlSavedInformation.setVisibility(matched ? View.VISIBLE : View.INVISIBLE);
        if (!matched) {
            // The portal half comes from preferences, not from the field, so a portal edit that
            // failed validation is not saved along with this one.
            applySettings(new UrlPair(originalPortalUrl, newIdmUrl));
        } else {
            idmUrl.setError(null);
        }
    }

    @OnCheckedChanged(R.id.long_term_validity)
    void onLongTermValidityChanged() {
        boolean useShortTermTokens = longTermValidity.isChecked();
        CloudPreferences.getInstance().setLongTermValidity(useShortTermTokens);
    }

    /**
     * Both setText calls fire the text watchers in turn: the portal change is saved with the
     * stored IDM URL, then the IDM change with the portal URL stored a moment ago, so an
     * environment whose URLs both differ ends up fully saved when both are valid.
     */
    void onItemSelected(int position) {
        // The adapter holds the names list in map order, so the position leads straight to a key
        // of environments.
        String environmentName = (String) environmentsSpinner.getAdapter().getItem(position);
        UrlPair urlPair = environments.get(environmentName);

        portalUrl.setText(urlPair.portalUrl);
        idmUrl.setText(urlPair.idmUrl);
    }


    private void applySettings(UrlPair urls) {
        // Saves only when both URLs are valid; the field errors below are set for each URL either
        // way.
        if (urls.isPortalUrlValid() && urls.isIdmUrlValid()) {
            String portalUrl = urls.portalUrl;
            String idmUrl = urls.idmUrl;

            CloudPreferences.getInstance().setMerchantPortalUrl(portalUrl);
            CloudPreferences.getInstance().setImdUrl(idmUrl);
            MerchantPortal.getInstance().changeUrl(portalUrl, idmUrl);

            // Update the custom to the updated values
            if (environments.isCustom(portalUrl, idmUrl)) {
                // isCustom is true only when no predefined endpoint matches both URLs, so a pair
                // equal to a predefined endpoint never overwrites CUSTOM.
                environments.setCustom(portalUrl, idmUrl);
            }

            urlSavedInformation.setVisibility(View.VISIBLE);
        } else {
            urlSavedInformation.setVisibility(View.INVISIBLE);
        }

        if (urls.isPortalUrlValid()) {
            portalUrl.setError(null);
        } else {
            portalUrl.setError("URL is not valid");
        }
        if (urls.isIdmUrlValid()) {
            idmUrl.setError(null);
        } else {
            idmUrl.setError("URL is not valid");
        }
    }

    /**
     * Portal and IDM URL pair; validity needs the whole string to match WEB_URL, and comparison
     * uses Objects.equal, which treats two nulls as equal.
     */
    private static class UrlPair {
        private final String portalUrl;
        private final String idmUrl;

        public UrlPair(String portalUrl, String idmUrl) {
            this.portalUrl = portalUrl;
            this.idmUrl = idmUrl;
        }

        public boolean isPortalUrlValid() {
            return Patterns.WEB_URL.matcher(portalUrl).matches();
        }

        boolean portalUrlMatches(String url) {
            return Objects.equal(portalUrl, url);
        }

        public boolean isIdmUrlValid() {
            return Patterns.WEB_URL.matcher(idmUrl).matches();
        }

        boolean idmUrlMatches(String url) {
            return Objects.equal(idmUrl, url);
        }
    }

    private static class Environments {

        /**
         * Insertion order puts the predefined endpoints in enum order and CUSTOM last; putting
         * CUSTOM again keeps it in the same place.
         */
        private final Map<String, UrlPair> byName = new LinkedHashMap<>();

        Environments(String portalUrl, String idmUrl) {
            for (MerchantPortalEndpoint environment : MerchantPortalEndpoint.values()) {
                byName.put(environment.name(), new UrlPair(environment.merchantPortal, environment.idm));
            }

            byName.put("CUSTOM", new UrlPair(portalUrl, idmUrl));
        }

        int findIndex(String portalUrl, String idmUrl) {
            // Incremented before each check, so the first entry is index 0; with two endpoints,
            // URLs matching the second return 1.
            int index = -1;
            for (UrlPair pair : byName.values()) {
                index++;
                if (pair.portalUrlMatches(portalUrl) && pair.idmUrlMatches(idmUrl)) {
                    return index;
                }
            }

            // If matching values have not been found then return the custom values which will be
            // at the end of the list
            return names().indexOf("CUSTOM");
        }

        /**
         * An unknown name throws instead of returning null.
         */
        public UrlPair get(String name) {
            UrlPair pair = byName.get(name);
            if (pair == null) {
                throw new IllegalArgumentException("Environment with name '" + name + "' does not exist");
            }
            return pair;
        }

        public List<String> names() {
            // A read-only copy of the keys, in the same order that findIndex walks.
            return Collections.unmodifiableList(new ArrayList<>(byName.keySet()));
        }

        boolean isCustom(String portalUrl, String idmUrl) {
            int index = findIndex(portalUrl, idmUrl);
            // Also true when the URLs equal the current CUSTOM entry, because the search reaches
            // it last.
            return index == names().indexOf("CUSTOM");
        }

        void setCustom(String portalUrl, String idmUrl) {
            byName.put("CUSTOM", new UrlPair(portalUrl, idmUrl));
        }
    }
}
