/*
 * Lets the user choose one branch of the current cloud account as a wizard step. Loading starts
 * from onStateRestored or the try-again button. loadBranches asks MerchantPortalHelper for the
 * branches, and BranchResponseCallback then fills branchNames, rebuilds the radio buttons and
 * calls updateViewState. updateViewState turns the flags branchInProgress, namesDownloaded and
 * waitingForBranches into the state of the progress bar, error panel, load button and radio group.
 * Checking a button sets selectedBranchName and, by matching names in branches, selectedBranchId;
 * saveState writes both to WizardData and CloudPreferences. Radio button ids are list indexes, so
 * branchNames and the buttons must stay in the same order.
 */
package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.cloud.merchantportal.AeviResponse;
import com.telbelia.cloud.merchantportal.Branch;
import com.telbelia.cloud.merchantportal.BranchesResponse;
import com.telbelia.cloud.merchantportal.OnAeviResponseCallback;
import com.telbelia.cloud.merchantportal.ResponseHeader;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

public class WizardCloudBranchFragment extends BaseWizardFragment implements RadioGroup.OnCheckedChangeListener, WizardStep
{
    private static final String LOG_TAG = Log2.shortTagOf(WizardCloudBranchFragment.class);

    @BindView(R.id.config_radio_group)
    RadioGroup configRadioGroup;
    @BindView(R.id.progressBar)
    View waitingIndicator;
    @BindView(R.id.load_configuration)
    Button loadConfiguration;
    @BindView(R.id.error_layout)
    View errorLayout;
    @BindView(R.id.error_message)
    TextView errorMessage;

    @BindView(R.id.titleViewVisibleOnlyInWizard)
    TextView titleView;

    /**
     * True while a branch request is pending; it shows the progress bar and hides the radio group
     * and load button.
     */
    private boolean branchInProgress;
    /**
     * False only after a failed or impossible load; it starts as true, so before any response the
     * screen shows progress rather than an error.
     */
    private boolean namesDownloaded;
    /**
     * Mirrors the displayProgressDialog argument. Every call in this class passes false, so the
     * please-wait dialog is only ever dismissed here.
     */
    private boolean waitingForBranches;
    /**
     * Names shown as radio buttons; the button at index i has id i, and onCheckedChanged reads the
     * name back by that id.
     */
    private List<String> branchNames;
    /**
     * Branches from the last non-null response, replaced as a whole each time; they are only
     * searched to turn a checked name into an id.
     */
    private List<Branch> branches;
    private String selectedBranchName;
    /**
     * Set only when a branch in branches has the checked name; otherwise it keeps its previous
     * value.
     */
    private String selectedBranchId;

    /**
     * Kept from createContentView so populateBranchButtons can inflate buttons later, after the
     * response arrives.
     */
    private LayoutInflater layoutInflater;

    /**
     * Holds the fragment weakly, so a message still queued after the fragment is gone does not
     * keep it in memory.
     */
    private static class WeakFragmentHandler extends Handler
    {
        private final WeakReference<WizardCloudBranchFragment> fragmentRef;

        public WeakFragmentHandler(WizardCloudBranchFragment fragment)
        {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WizardCloudBranchFragment fragment = fragmentRef.get();
            // If the fragment was collected, the message is dropped and the wizard does not
            // advance.
            if (fragment == null)
            {
                Log2.warn(LOG_TAG, "Reference to WizardCloudBranchFragment was garbage collected");
                return;
            }

            if (msg.what == 4)
            {
                fragment.host.saveAndAdvanceBy(1);
            }
        }
    }

    private final WizardCloudBranchFragment.WeakFragmentHandler handler = new WizardCloudBranchFragment.WeakFragmentHandler(this);

    /**
     * Updates internal state as well as the visual state of the fragment. It will only
     * perform work when one of the params is different to the current corresponding
     * member variable, or when force is set.
     */
    private void updateViewState(boolean branchInProgress, boolean branchNamesSuccessfullyDownloaded, boolean displayProgressDialog, boolean force)
    {
        // Nothing is redrawn when all three flags are unchanged and force is false. For example, a
        // second updateViewState(false, false, false, false) after a failure leaves the views
        // exactly as they are.
        if (this.branchInProgress != branchInProgress ||
                this.namesDownloaded != branchNamesSuccessfullyDownloaded ||
                this.waitingForBranches != displayProgressDialog ||
                force)
        {
            this.branchInProgress = branchInProgress;
            this.waitingForBranches = displayProgressDialog;
            this.namesDownloaded = branchNamesSuccessfullyDownloaded;

            waitingIndicator.setVisibility(branchInProgress ? View.VISIBLE : View.GONE);

            // Three cases: a download that returned no names shows "not found", a finished failure
            // shows the failed-response text, and a download with names hides the panel. While a
            // request runs, the panel is left as it is; loadBranches hides it before starting.
            if (branchNamesSuccessfullyDownloaded && branchNames.isEmpty() && !branchInProgress)
            {
                errorMessage.setText(getString(R.string.cloud_config_not_found));
                errorLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                if (!branchNamesSuccessfullyDownloaded && !branchInProgress){
                    errorMessage.setText(getString(R.string.cloud_get_config_names_failed_response));
                    errorLayout.setVisibility(View.VISIBLE);
                }
                else if (branchNamesSuccessfullyDownloaded && !branchNames.isEmpty())
                {
                    errorLayout.setVisibility(View.GONE);
                }
            }

            // In the first-run wizard the load button's visibility is never changed here.
            if (host.getCallingVariant() != WizardCallingVariant.WIZARD_FIRST)
            {
                loadConfiguration.setVisibility(branchInProgress || !branchNamesSuccessfullyDownloaded ? View.GONE : View.VISIBLE);
            }
            // INVISIBLE rather than GONE, so the group keeps its space in the layout while hidden.
            configRadioGroup.setVisibility(branchInProgress || !branchNamesSuccessfullyDownloaded ? View.INVISIBLE : View.VISIBLE);

            configRadioGroup.setEnabled(!branchInProgress);

            DialogHelper dialogHelper = getComponent();
            if (displayProgressDialog)
            {
                 dialogHelper.showMessage(getString(R.string.please_wait));
            }
            else
            {
                dialogHelper.dismissDialog();
            }
        }
    }

    /**
     * Without an account id, no request is sent and the failed state is shown at once.
     */
    private void loadBranches()
    {
        String accountId = CloudPreferences.getInstance().getCurrentAccountId();
        if (accountId != null)
        {
            errorLayout.setVisibility(View.GONE);
            // Progress is shown before the request. If getBranches returns false, no callback
            // will come, so the failed state is set at once.
            updateViewState(true, true, false, false);

            if (!MerchantPortalHelper.getBranches(new BranchResponseCallback(), accountId))
            {
                updateViewState(false, false, false, false);
            }
        }
        else
        {
            Log2.warn(LOG_TAG, "accountId == null");
            updateViewState(false, false, false, false);
        }
    }

    /**
     * Dynamically add radio buttons according to branch names.
     */
    private void populateBranchButtons()
    {
        // Old buttons are removed first, so a repeated load does not duplicate them.
        configRadioGroup.removeAllViews();

        // -1 means no button is checked.
        int idToCheck = findSelectedBranchIndex();

        for (int i = 0; i < branchNames.size(); i++)
        {
            String branchName = branchNames.get(i);
            RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.fragment_wizard_radiobutton, configRadioGroup, false);
            // onCheckedChanged is called directly so the selection fields are set right away.
            // While branches is still empty, as with names restored from saved state, only
            // selectedBranchName changes.
            if (i == idToCheck)
            {
                radioButton.setChecked(true);
                onCheckedChanged(configRadioGroup, idToCheck);
            }
            radioButton.setId(i);
            configRadioGroup.addView(radioButton);
            radioButton.setText(branchName);
        }
    }

    /**
     * In the first-run wizard, a branch is preselected only when it is the only one. Elsewhere the
     * stored name is looked up; for example, names [A, B] with "B" stored give 1, and an unknown
     * name gives -1 from indexOf.
     */
    private int findSelectedBranchIndex()
    {
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST)
        {
            return branchNames.size() == 1 ? 0 : -1;
        }

        String selectedName = CloudPreferences.getInstance().getCurrentBrancheName();
        if (selectedName != null)
        {
            return branchNames.indexOf(selectedName);
        }

        return -1;
    }

    @Override
    public int getTitleResId()
    {
        return host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT ? R.string.merchant_cloud_branch_names_title : super.getTitleResId();
    }

    @Override
    public int saveState(WizardData data)
    {
        // Names are saved only when there are some. The selection is also written to
        // CloudPreferences, so saving has an effect outside WizardData.
        if (branchNames != null && !branchNames.isEmpty())
        {
            data.putStringArray("branch_names_key", branchNames.toArray(new String[branchNames.size()]));
        }

        if (!StringUtils.isEmpty(selectedBranchName))
        {
            // pass back branch name
            data.putString("selected_branch_name_key", selectedBranchName);
            CloudPreferences.getInstance().setCurrentBrancheName(selectedBranchName);
        }

        if(!StringUtils.isEmpty(selectedBranchId))
        {
            // pass back branch ID
            data.putString("selected_branch_id_key", selectedBranchId);
            CloudPreferences.getInstance().setCurrentBrancheId(selectedBranchId);
        }

        // These flags are read back under the same keys in createContentView.
        data.putBoolean("branchInProgress", branchInProgress);
        data.putBoolean("branchNamesSuccessfullyDownloaded", namesDownloaded);

        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData wizardData, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_wizard_cloud_config, container, false);
        ButterKnife.bind(this, view);
        layoutInflater = inflater;
        loadConfiguration.setText(getResources().getString(R.string.load_branch));
        titleView.setText(getResources().getString(R.string.merchant_cloud_branch_names_title));


        // A missing key counts as true, so a fresh WizardData starts in the in-progress,
        // downloaded state: the progress bar is visible and the radio group hidden.
        boolean isBranchNamesDownloadInProgress = !wizardData.containsKey("branchInProgress") || wizardData.getBoolean("branchInProgress");
        boolean areNamesSuccessfullyDownloaded = !wizardData.containsKey("branchNamesSuccessfullyDownloaded") || wizardData.getBoolean("branchNamesSuccessfullyDownloaded");
        branchNames = new ArrayList<>();
        branches = new ArrayList<>();
        // force makes the first call redraw every view, whatever the stored flags are.
        updateViewState(isBranchNamesDownloadInProgress, areNamesSuccessfullyDownloaded, false, true);

        branchInProgress = isBranchNamesDownloadInProgress;
        namesDownloaded = areNamesSuccessfullyDownloaded;

        // The listener is attached after the initial state is set up.
        configRadioGroup.setOnCheckedChangeListener(this);

        return view;
    }

    /**
     * Restores the saved branch names, then starts loading the branches again.
     */
    @Override
    protected void onStateRestored(Bundle savedInstanceState, WizardData wizardData)
    {
        super.onStateRestored(savedInstanceState, wizardData);

        MerchantPortalHelper.isLoggedIn();
        String[] branchNameArray = wizardData.getStringArray("branch_names_key");

        // Saved names are shown at once only when the fragment is being recreated; loadBranches
        // then replaces them with fresh data.
        if (branchNameArray != null && savedInstanceState != null)
        {
            branchNames.clear();
            branchNames.addAll(Arrays.asList(branchNameArray));
            populateBranchButtons();
        }

        loadBranches();

        String selectedBranchName = wizardData.getString("selected_branch_name_key");
        // The load button starts enabled only if a branch name was saved before; otherwise
        // checking a matched branch enables it.
        loadConfiguration.setEnabled(!StringUtils.isEmpty(selectedBranchName));


        host.updateScenario();

        this.host.showMessage(selectedBranchName);

    }

    @Override
    protected void addMenuItems(Menu menu, MenuInflater menuInflater, WizardData wizardData)
    {
        super.addMenuItems(menu, menuInflater, wizardData);
    }

    @Override
    public void applyTo(WizardData data, ShopItemProvider modelProvider)
    {
        if (MerchantPortalHelper.isLoggedIn())
        {
            String selectedBranchId = data.getString("selected_branch_id_key");
            if (!StringUtils.isEmpty(selectedBranchId))
            {
                boolean branchesEnabled = SmartPosApp.getProfile().branchesEnabled;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getActivity() must implement ResultCallback, or this cast throws. Of these messages, this
        // fragment's handler acts only on 4, which opens page 1.
        ResultCallback dialogCallback = (ResultCallback) getActivity();
        dialogCallback.onMessage(handler.obtainMessage(1));
        dialogCallback.onMessage(handler.obtainMessage(2));
        dialogCallback.onMessage(handler.obtainMessage(4));
    }

    @Override
    protected void onSetup()
    {
        setHasOptionsMenu(true);
    }

    @Override
    public boolean isNextAllowed()
    {
        return true;
    }

    @Override
    public boolean isBackAllowed()
    {
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
    {
        // -1 is what the group reports when the check is cleared, and it is ignored.
        if (checkedId > -1)
        {
            selectedBranchName = branchNames.get(checkedId);
            for (Branch branch : branches)
            {
                // The loop does not stop at the first match, so with duplicate names the last
                // matching branch's id wins.
                if (selectedBranchName.equals(branch.getBranchName()))
                {
                    loadConfiguration.setEnabled(true);
                    selectedBranchId = branch.getId();
                    host.showMessage(selectedBranchId);
                }
            }
        }
    }

    /**
     * Advances the wizard by one page, saving the current state.
     */
    @OnClick(R.id.load_configuration)
    public void onSeeConfigurationsClick(View view)
    {
        host.saveAndAdvanceBy(1);
    }

    /**
     * Starts the whole request again, resetting the view to progress.
     */
    @OnClick(R.id.try_again)
    void onTryAgainButtonClicked()
    {
        loadBranches();
    }

    /**
     * Receives the branch request's outcome. A successful response ends in the downloaded state; a
     * failed header and a thrown error both end in the failed state.
     */
    private class BranchResponseCallback implements OnAeviResponseCallback
    {
        public void handleBranchesResponse(BranchesResponse response)
        {
            Log2.debug(LOG_TAG, "Get Available Branch successful.");

            if (response != null)
            {
                // branches is updated before the detach check, so it changes even when the views
                // are no longer updated.
                branches = response.getBranches();
            }

            // A null host is treated as detached, and the views are left untouched.
            if (host == null)
            {
                Log2.debug(LOG_TAG, "Fragment is detached");
                return;
            }

            // A null response empties the list and buttons but still counts as downloaded, so
            // updateViewState(false, true, …) finds no names and shows the "not found" text.
            if (response == null)
            {
                branchNames.clear();
                configRadioGroup.removeAllViews();

                Log2.debug(LOG_TAG, "response == null");
            }

            if (response != null)
            {
                // Names are rebuilt in response order, which keeps button ids equal to indexes in
                // both lists.
                branchNames.clear();

                for (Branch branch : branches)
                {
                    branchNames.add(branch.getBranchName());
                }
                populateBranchButtons();
            }

            updateViewState(false, true, false, false);
        }

        /**
         * Sets the idle, not-downloaded state; updateViewState shows this as the failed-response
         * message with a retry option.
         */
        private void hideError()
        {
            updateViewState(false, false, false, false);
        }

        @Override
        public void onSuccessfulResponse(AeviResponse aeviResponse)
        {
            // The cast assumes a BranchesResponse; any other AeviResponse subtype throws
            // ClassCastException here.
            handleBranchesResponse((BranchesResponse)aeviResponse);
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader)
        {
            Log2.debug(LOG_TAG, "Failed response for Branch attempt. Response header: " + responseHeader);
            hideError();
        }

        @Override
        public void onFailure(Throwable throwable)
        {
            Log2.debug(LOG_TAG, "Failure during Branch attempt. Throwable " + throwable);
            hideError();
        }
    }
}
