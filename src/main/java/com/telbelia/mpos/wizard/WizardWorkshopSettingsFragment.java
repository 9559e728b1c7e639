/*
 * Edits the merchant's company details as a wizard step. Fields are filled from the host's
 * WizardData when it has values, otherwise from the first ShopItem and AppPreferences. saveState
 * copies edits back into WizardData, and applyTo writes them to the repository and preferences
 * when a field loses focus, the keyboard hides, the page pauses or the update button is pressed,
 * but only while resumed. While CloudPreferences reports cloud synchronization, the fields are
 * disabled. CloudSyncRunnable is started on creation and on each cloud event, and it reloads the
 * fields once it reports the configuration synced.
 */
package com.telbelia.mpos.wizard;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableRow;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CountryEnum;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.ui.helper.MaxLengthInputFilter;
import com.telbelia.mpos.ui.listener.SoftKeyboardListener;
import com.telbelia.mpos.ui.view.CloudEmptyView;

import org.greenrobot.eventbus.Subscribe;

import java.sql.SQLException;

import securetrading.mpos.trust.R;

/**
 * A wizard step for editing the merchant's company details.
 */
public class WizardWorkshopSettingsFragment extends BaseWizardFragment
        implements MaxLengthInputFilter.MaxLengthCallback, SoftKeyboardListener.KeyboardCallback, CloudSyncRunnable.CloudSyncCallback {

    @BindView(R.id.editCompanyName)
    EditText companyNameEditText;

    @BindView(R.id.editICO)
    EditText icoEditText;

    @BindView(R.id.editBranch)
    EditText branchEditText;

    @BindView(R.id.editDIC)
    EditText dicEditText;

    @BindView(R.id.editStreet)
    EditText streetEditText;

    @BindView(R.id.editCity)
    EditText cityEditText;

    @BindView(R.id.editPostalCode)
    EditText postalCodeEditText;

    @BindView(R.id.dic_tableRow)
    TableRow dicTableRow;

    @BindView(R.id.update_receipt)
    View updateReceiptButton;

    @BindView(R.id.warning_text)
    View warningText;

    @BindView(android.R.id.empty)
    CloudEmptyView synchronizationInProgressLayout;

    /**
     * True between onResume and onPause; persistFormChanges writes nothing outside that window.
     */
    private boolean resumed = false;
    private SoftKeyboardListener keyboardListener;
    /**
     * Bound to the looper of the thread that creates the fragment; used to post a relayout after
     * navigation is shown.
     */
    private final Handler handler = new Handler();

    @Override
    public int saveState(WizardData state) {

        // The views are null before ButterKnife binds them or after unbind; the state is then left
        // as it is.
        if (companyNameEditText != null) {
            // These keys are shared with populateFields and applyTo; a renamed key must change in
            // all three places.
            state.putString("company_name", companyNameEditText.getText().toString());
            state.putString("company_ico", icoEditText.getText().toString());
            state.putString("company_dic", dicEditText.getText().toString());
            state.putString("company_street", streetEditText.getText().toString());
            state.putString("company_branch", branchEditText.getText().toString());
            state.putString("company_city", cityEditText.getText().toString());
            state.putString("company_postal_code", postalCodeEditText.getText().toString());
        }

        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData state, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_workshop_settings, container, false);

        ButterKnife.bind(this, view);

        // setFilters replaces the field's filter list, and each MaxLengthInputFilter gets this
        // fragment as its MaxLengthCallback. Postal code is capped at 10 characters, the other
        // fields at 250.
        companyNameEditText.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, companyNameEditText, 250)});
        streetEditText.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, streetEditText, 250)});
        branchEditText.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, branchEditText, 250)});
        cityEditText.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, cityEditText, 250)});
        postalCodeEditText.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, postalCodeEditText, 10)});

        CountryEnum countryEnum = host.getCountry();
        // Without a country, the ICO field behaves like plain text.
        int inputType = countryEnum == null ? InputType.TYPE_CLASS_TEXT : countryEnum.getIcoFormat();

        // A bit test: a format containing the TYPE_CLASS_TEXT bit reuses the company name field's
        // input type, while TYPE_CLASS_NUMBER (2 & 1 = 0) is applied as given.
        if ((inputType & InputType.TYPE_CLASS_TEXT) == InputType.TYPE_CLASS_TEXT) {
            icoEditText.setInputType(companyNameEditText.getInputType());
        } else {
            icoEditText.setInputType(inputType);
        }

        populateFields(state);

        // The update-receipt button is never shown in WIZARD_FIRST; updateLayoutForCallingVariant
        // also leaves it alone in that variant.
        if (callingVariant == WizardCallingVariant.WIZARD_FIRST) {
            updateReceiptButton.setVisibility(View.GONE);
        }

        keyboardListener = new SoftKeyboardListener(host.getContentView(), this);

        startCloudSync();
        // Registered after the first sync start; a sticky ResetEvent posted earlier is delivered
        // on registration and starts another sync run.
        EventBusHelper.register(this);

        // During cloud synchronization, every EditText in the layout is disabled and the warning
        // replaces the update button.
        if (isCloudSyncing()) {
            disableEditTexts((ViewGroup) view);
            updateReceiptButton.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void disableEditTexts(ViewGroup parent) {
        // Depth-first walk that disables EditTexts at any nesting level and leaves other views
        // enabled.
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View v = parent.getChildAt(i);
            if (v instanceof EditText) {
                v.setEnabled(false);
            } else if (v instanceof ViewGroup) {
                disableEditTexts((ViewGroup) v);
            }
        }
    }

    private void populateFields(WizardData state) {
        // DIC row visibility follows host.isDicVisible, and a hidden DIC field is never filled.
        dicTableRow.setVisibility(host.isDicVisible() ? View.VISIBLE : View.GONE);

        // No values in the wizard state yet: load the stored company details
        if (state.isEmpty()) {
            fillFromCompanySettings();
        } else {
            companyNameEditText.setText(state.getString("company_name"));
            icoEditText.setText(state.getString("company_ico"));
            streetEditText.setText(state.getString("company_street"));
            branchEditText.setText(state.getString("company_branch"));
            cityEditText.setText(state.getString("company_city"));
            postalCodeEditText.setText(state.getString("company_postal_code"));

            if (host.isDicVisible()) {
                dicEditText.setText(state.getString("company_dic"));
            }
        }
    }

    @Override
    public int getTitleResId() {
        // Standalone use gets the merchant details title; inside the wizard the base title is
        // kept.
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.merchant_details_settings_title;
        }

        return super.getTitleResId();
    }

    private void fillFromCompanySettings() {
        AppPreferences appPrefs = AppPreferences.getInstance();
        // ICO and DIC come from AppPreferences; the other fields come from the first ShopItem of a
        // new ShopItemProvider rather than from the host's repository.
        icoEditText.setText(appPrefs.getCompanyIco());

        if (host.isDicVisible()) {
            dicEditText.setText(appPrefs.getCompanyDic());
        }

        ShopItemProvider companyRepository = new ShopItemProvider(getActivity());
        ShopItem companySettings = companyRepository.getFirst();
        companyNameEditText.setText(companySettings.getCompanyName());
        streetEditText.setText(companySettings.getStreet());
        branchEditText.setText(companySettings.getBranchName());
        cityEditText.setText(companySettings.getCity());
        postalCodeEditText.setText(companySettings.getZipCode());
    }

    private void persistFormChanges() {
        if (resumed) {
            // Copies the fields into the host's state for this class, then writes them out through
            // applyTo.
            WizardData state = host.getState(getClass());
            saveState(state);
            applyTo(state, host.getCompanyRepository());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Resets the keyboard listener and then lays out as if the keyboard were hidden.
        keyboardListener.reset();
        updateLayoutForCallingVariant(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists before clearing resumed; swapping the two steps would make persistFormChanges
        // skip the final write.
        persistFormChanges();
        resumed = false;
    }

    private void startCloudSync() {
        if (isCloudSyncing()) {
            try {
                // AsyncTask.execute runs the check on AsyncTask's shared serial executor, so
                // repeated starts queue rather than run in parallel. A SQLException from building
                // the SyncStateChecker shows an error dialog instead.
                AsyncTask.execute(new CloudSyncRunnable(this, synchronizationInProgressLayout));
            } catch (SQLException e) {
                getBaseActivity().showDialog(ErrorDialogs.createErrorDialog(getActivity()).build());
            }
        }
    }

    @Override
    public void onSyncComplete() {
        // A fresh WizardData is used instead of the host's state, so when it reports empty the
        // fields reload from the stored company settings.
        populateFields(new WizardData());
    }

    private boolean isCloudSyncing() {
        return CloudPreferences.getInstance().isCloudSynchronized();
    }

    /**
     * Company fields go to the first ShopItem and ICO/DIC to preferences. DIC is written only while
     * its row is visible.
     */
    @Override
    public void applyTo(WizardData state, ShopItemProvider companyRepository) {

        ShopItem companySettings = companyRepository.getFirst();
        companySettings.setCompanyName(state.getString("company_name"));
        companySettings.setBranchName(state.getString("company_branch"));
        companySettings.setStreet(state.getString("company_street"));
        companySettings.setCity(state.getString("company_city"));
        companySettings.setZipCode(state.getString("company_postal_code"));
        companyRepository.update(companySettings);

        AppPreferences appPreferences = AppPreferences.getInstance();
        appPreferences.setCompanyIco(state.getString("company_ico"));
        if (host.isDicVisible()) {
            appPreferences.setCompanyDic(state.getString("company_dic"));
        }
    }

    @Override
    public void showMaxLengthError(EditText editText, int maxLength) {
        // For a 250-character field, the message resource gets "250" as its argument.
        editText.setError(getString(R.string.max_length_reached, String.valueOf(maxLength)));
    }

    @Override
    public void resetError(EditText editText) {
        editText.setError(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the listener and bus registration made in createContentView, so events stop
        // reaching a fragment without views.
        keyboardListener.detach();
        EventBusHelper.unregister(this);
    }

    @Override
    public void onKeyboardShow() {
        updateLayoutForCallingVariant(true);
    }

    @Override
    public void onKeyboardHide(EditText editText) {
        // Clears any max-length error on the edited field before saving and restoring the layout.
        resetError(editText);
        persistFormChanges();
        updateLayoutForCallingVariant(false);
    }

    /**
     * Sticky: the latest ResetEvent posted before registration is delivered at register time.
     */
    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent event) {
        startCloudSync();
    }

    /**
     * Each of the three event handlers only restarts the sync check; startCloudSync does nothing
     * when cloud synchronization is off.
     */
    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent event) {
        startCloudSync();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent event) {
        startCloudSync();
    }

    /**
     * On the first wizard run, navigation is shown only while the keyboard is hidden. The
     * relayout is posted so it runs after the current pass. In other variants the update button is
     * shown only when no sync runs and the keyboard is hidden.
     */
    private void updateLayoutForCallingVariant(boolean keyboardVisible) {
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
            if (keyboardVisible) {
                host.hideNavigation();
            } else {
                host.showNavigation();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        host.getContentView().requestLayout();
                    }
                });
            }
        } else {

            if (!isCloudSyncing() && !keyboardVisible) {
                updateReceiptButton.setVisibility(View.VISIBLE);
            } else {
                updateReceiptButton.setVisibility(View.GONE);
            }
        }
    }

    @OnClick(R.id.update_receipt)
    public void onUpdateReceiptClick(View view) {
        // Saves first, then asks the receipt format step to update its header and advances the
        // wizard by one step.
        persistFormChanges();
        WizardReceiptFormatSettingsFragment.forceHeaderUpdate(host);
        host.saveAndAdvanceBy(1);
    }

    @Override
    public Activity getHostActivity() {
        // May return null once detached; CloudSyncRunnable checks for that before using it.
        return super.getActivity();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {
            // The cast expects the listener to be attached only to EditTexts; any other view would
            // throw ClassCastException.
            resetError((EditText) v);
            persistFormChanges();
        }
    }
}
