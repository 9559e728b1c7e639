/*
 * Shows the current cloud account, user, branch and configuration names, and lets the user reopen
 * parts of the setup wizard or log out. Logout runs on one message code: the message sent to the
 * host activity on attach and the confirm dialog's positive button both carry it, and
 * handleMessage answers it by logging out of the merchant portal and, when the profile asks for
 * it, returning to the dashboard. The names are read again from CloudPreferences on every resume.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.settings.cards.activation.MessageHandler;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCloudAccountFragment;
import com.telbelia.mpos.wizard.WizardCloudBranchFragment;
import com.telbelia.mpos.wizard.WizardCloudConfigFragment;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;

import securetrading.mpos.trust.R;

public class AccountInfoFragment extends TitledFragment implements Handler.Callback, MessageHandler.MessageCallback {

    private static final String TAG = Log2.shortTagOf(AccountInfoFragment.class);

    @BindView(R.id.logout)
    Button logout;

    @BindView(R.id.company_account_name)
    TextView companyAccountName;

    @BindView(R.id.user_account_name)
    TextView userAccountName;

    @BindView(R.id.company_name)
    TextView companyName;

    @BindView(R.id.branch_name)
    TextView branchName;

    @BindView(R.id.configuration_name)
    TextView configurationName;


    /**
     * Built with this fragment as its callback, so messages obtained from it go to handleMessage
     * on the looper of the thread that created the fragment.
     */
    private Handler handler = new Handler(this);
    /**
     * Records whether the please-wait message is up, so a repeated show or hide request does
     * nothing.
     */
    private boolean progressShown;

    @Override
    public int getTitleResId() {
        return R.string.cloud_account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_accounts, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // 268435463 is the logout action message code
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(268435463));
    }

    @Override
    public void onMessage(Message message) {

    }


    public void showLogoutDialog() {
        ActionDialog.MessageDialogBuilder builder = new ActionDialog.MessageDialogBuilder()
                .setMessage(getString(R.string.cloud_logout_warning_question))
                .setNegativeButton(R.string.no, -1)
                .setPositiveButton(R.string.logout, 268435463);
        getComponent().showDialog(builder.build());
    }


    private void showProgress(boolean show) {
        if (progressShown != show) {
            progressShown = show;
            if (show) {
                getComponent().showMessage(getString(R.string.please_wait));
            } else {
                getComponent().dismissDialog();
            }
        }
    }

    private void clearSession() {
        // Logs out before hiding the progress message; because handleMessage calls
        // showProgress(true) just before this, the wait message is shown and removed within one
        // call.
        MerchantPortalHelper.logout();
        showProgress(false);
    }


    @Override
    public boolean handleWhilePaused(Message message) {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the logout code counts as handled; every other code returns false.
        boolean handled = false;
        switch (msg.what) {
            case 268435463:
                Log2.debug(TAG, "Logout LOGOUT_ACTION");
                showProgress(true);
                clearSession();
                handled = true;
                // The profile flag decides whether logout ends on the dashboard or leaves the user
                // on this screen.
                if (SmartPosApp.getProfile().dashboardOnLogout) {
                    navigateToDashboard();
                }

                break;
        }
        return handled;
    }

    /**
     * Navigate to the DashboardActivity and forget the current one
     */
    public void navigateToDashboard() {
        // clear the back stack
        getFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final Intent intent = new Intent(getActivity(), DashboardActivity.class);
        // If a DashboardActivity is already in the task, the activities above it are finished
        // rather than a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        String company_account_name = CloudPreferences.getInstance().getCurrentAccountName();
        String user_account_name = CloudPreferences.getInstance().getMerchantPortalLogin();

        companyAccountName.setText(company_account_name);
        userAccountName.setText(user_account_name);

        // The company name field shows the same current account name as the company account field.
        String company_name = CloudPreferences.getInstance().getCurrentAccountName();
        String branch_name = CloudPreferences.getInstance().getCurrentBrancheName();
        String config_name = CloudPreferences.getInstance().getCurrentConfigurationName();
        companyName.setText(company_name);
        branchName.setText(branch_name);
        configurationName.setText(config_name);
    }


    @OnClick({R.id.cloudCompanyLayout, R.id.cloudBranchLayout, R.id.cloudConfigurationLayout, R.id.logout})
    public void onClick(View v) {
        // Fragment classes are passed to WizardActivity.createIntent in the order they are added
        // here.
        ArrayList wizardFragments = new ArrayList<>();


        switch (v.getId()) {
            case R.id.logout:
                showLogoutDialog();
                break;

            // The cases fall through: company adds all three steps, branch adds branch and
            // configuration, configuration adds only configuration; each then starts the wizard
            // with that list.
            case R.id.cloudCompanyLayout:
                wizardFragments.add(WizardCloudAccountFragment.class);
            case R.id.cloudBranchLayout:
                wizardFragments.add(WizardCloudBranchFragment.class);
            case R.id.cloudConfigurationLayout:
                wizardFragments.add(WizardCloudConfigFragment.class);


                Intent intent = WizardActivity.createIntent(getActivity(), wizardFragments);
                startActivity(intent);

                break;

        }
    }

}
