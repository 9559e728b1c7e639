/*
 * Shows the main dashboard: a grid of tiles built from DashboardModel's menu content, a top
 * warning bar fed by DashboardStatusPresenter, and a bottom bar reporting KNZ synchronization.
 * onAttach takes the hosting activity as DashboardActions. onCreateView binds the views, registers
 * with the model through that activity and starts the presenter, whose state changes redraw the
 * top bar. Each model onChanged redraws the grid and the sync bar, and tile clicks pass a code
 * through launchShortcut to a DashboardActions call. While resumed the fragment is on the event
 * bus, so a KnzMarker after startSync refreshes the bottom bar no sooner than three seconds after
 * the sync began.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.kooperativa.KNZSynchronizationService;
import com.telbelia.mpos.kooperativa.KnzMarker;
import com.telbelia.mpos.kooperativa.SyncState;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.sql.SQLException;

import securetrading.mpos.trust.R;

/**
 * Fragment for the main screen of the application
 */
public class DashboardFragment extends TitledFragment implements DashboardModel.DashboardListener {

    private static final String logTag = Log2.shortTagOf(DashboardFragment.class);

    @BindView(R.id.dashboard_grid_1) TableRow row1;
    @BindView(R.id.dashboard_grid_2) TableRow row2;
    @BindView(R.id.warning_text) TextView warningText;
    @BindView(R.id.warning_text2) TextView warningText2;
    @BindView(R.id.labelPoweredByAevi) TextView poweredLabel;
    @BindView(R.id.labelWelcome) TextView welcomeLabel;

    /**
     * The hosting activity, assigned in onAttach and nulled in onDetach; model registration,
     * deregistration and every tile action go through it.
     */
    private DashboardActions listener;
    /**
     * One per view: created in onCreateView and dropped in onDestroyView. onStateChanged reads the
     * message through this field, so it must stay set while the listener is installed.
     */
    private DashboardStatusPresenter statusPresenter;
    /**
     * Wall-clock start of the last sync begun by startSync. It is zero until then, so a KnzMarker
     * arriving first gives a difference far above 3000 ms and refreshes at once.
     */
    long syncStartMillis = 0;

    /**
     * Falls back to the long app name when the dashboard activity name string is empty.
     */
    @Override public int getTitleResId() {
        return StringUtils.isEmpty(getString(R.string.app_dashboard_activity_name)) ? R.string.app_long_name : R.string.app_dashboard_activity_name;
    }

    /**
     * listener must already be assigned by onAttach(Context) before this runs. The views are bound
     * before addDashboardListener hands this fragment on, because onChanged reads row1, row2 and the
     * warning fields.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        ButterKnife.bind(this, view);

        listener.addDashboardListener(this);

        statusPresenter = new DashboardStatusPresenter(getBaseActivity());
        statusPresenter.setListener(
                new DashboardStatusPresenter.StateListener() {
                    @Override public void onStateChanged() {
                        showTopWarning(statusPresenter.getMessage());
                    }
                }
        );
        // The message is read right after refreshState so the top bar is filled on creation
        // without waiting for an onStateChanged callback.
        statusPresenter.refreshState();
        showTopWarning(statusPresenter.getMessage());

        return view;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Whatever getActivity() returns must implement DashboardActions, or this cast throws
        // ClassCastException.
        listener = (DashboardActions) getActivity();
    }

    @Override public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so KnzMarker events posted while paused
        // never reach knzSynchronizationFinished.
        EventBusHelper.register(this);
    }

    @Override public void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
    }

    /**
     * The sync bar and the grid are refreshed on every call, even with no codes. Code 1 re-reads
     * the top warning from the model and code 2 recreates getActivity(). Any other code is ignored.
     */
    @Override public void onChanged(DashboardModel model, int... viewsToUpdate) {
        refreshSyncStatus(false);
        // hasChanged is passed as true here, so updateDashboard always rebuilds the grid and asks
        // the model for fresh menu content.
        updateDashboard(model, true);
        for (int changes : viewsToUpdate) {
            switch (changes) {
                case 1:
                    showTopWarning(model.getWarning());
                    break;
                case 2:
                    getActivity().recreate();
                    break;
            }
        }
    }

    /**
     * Rebuilds when row1 is still empty or hasChanged is true, and hasChanged is also passed on to
     * getMenuContent. With hasChanged false and tiles already present, the grid and both labels
     * are left untouched.
     */
    private void updateDashboard(DashboardModel model, boolean hasChanged) {
        if (row1.getChildCount() == 0 || hasChanged) {
            MenuFactory.MenuContent menuContent = model.getMenuContent(hasChanged);
            renderGrid(menuContent);
            poweredLabel.setVisibility(model.getPoweredByVisibility());
            welcomeLabel.setVisibility(model.getWelcomeVisibility());
        }
    }

    @Override public void onDetach() {
        // From here on, launchShortcut and onDestroyView would throw NullPointerException, since both
        // dereference listener.
        listener = null;
        super.onDetach();
    }

    /**
     * Relies on onDestroyView running before onDetach, while listener is still set. The presenter
     * check lets this run when the presenter was never created or has already been released.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        listener.removeDashboardListener(this);
        if (statusPresenter != null) {
            statusPresenter.unregisterReceiver();
            statusPresenter.setListener(null);
            statusPresenter = null;
        }
    }

    @Override public String getTitle() {
        return AppPreferences.getInstance().getActionBarTitle();
    }

    /**
     * Fills row1 and row2 from menuContent.adapter and wires click codes. With four icons, row1
     * gets positions 0 and 1 (codes 0 and 1) and row2 gets positions 2 and 3 (codes 2 and 3), with
     * row1 aligned to the bottom. With any other count only positions 0 and 1 are used, as codes 1
     * and 2. In portrait that is one tile per row; in landscape both go in row1, row2 is hidden
     * and row1 is top-aligned. Both rows are emptied first, so repeated calls never accumulate
     * tiles.
     */
    private void renderGrid(MenuFactory.MenuContent menuContent) {
        row1.removeAllViews();
        row2.removeAllViews();
        boolean useGrid = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean showUsage = menuContent.icons.length == 4;
        View v;
        int startIndex = showUsage ? 1 : 0;
        if (showUsage) {
            v = menuContent.adapter.getView(0, null, row1);
            v.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            launchShortcut(0);
                        }
                    }
            );
            row1.addView(v, tileLayoutParams());
        }
        // This tile always sends code 1, so with fewer than four icons adapter position 0 maps to
        // code 1, which launchShortcut sends to the QR scanner or quick sale.
        v = menuContent.adapter.getView(startIndex, null, row1);
        v.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        launchShortcut(1);
                    }
                }
        );
        row1.addView(v, tileLayoutParams());

        if (showUsage || useGrid) {
            startIndex = showUsage ? 2 : 1;
            v = menuContent.adapter.getView(startIndex, null, row2);
            row2.addView(v, tileLayoutParams());
            row2.setVisibility(View.VISIBLE);
            row1.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            v = menuContent.adapter.getView(1, null, row1);
            row1.addView(v, tileLayoutParams());
            row2.setVisibility(View.GONE);
            row1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        // v is the tile added last in whichever branch ran, so code 2 is bound to position 2 with
        // four icons and to position 1 otherwise.
        v.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        launchShortcut(2);
                    }
                }
        );

        if (showUsage) {
            v = menuContent.adapter.getView(3, null, row2);
            v.setOnClickListener(
                    new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            launchShortcut(3);
                        }
                    }
            );
            row2.addView(v, tileLayoutParams());
        }
    }

    /**
     * A null warning hides the bar. Otherwise the colour, text and click action all come from the
     * warning, and a null action leaves a tap on the bar with nothing to run.
     */
    @SuppressWarnings("ResourceType") private void showTopWarning(DashboardWarning warning) {
        if (warning == null) {
            warningText.setVisibility(View.GONE);
        } else {
            warningText.setBackgroundColor(warning.backgroundColor);
            warningText.setText(warning.text);
            warningText.setOnClickListener(warning.action);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the profile supports KNZ. A last sync time above zero shows the red bar
     * with koop_send_error, and tapping it runs startSync again. Zero or less, including the -1
     * left by a SQLException, hides the bar. Before hiding it, a success dialog is shown when
     * showDialog is true, which only the event-bus path passes.
     */
    private void refreshSyncStatus(boolean showDialog) {
        if (SmartPosApp.getProfile().knzSupported) {
            long lastAttemptTime = -1;
            try {
                SyncState syncState = new SyncState(getContext());
                lastAttemptTime = syncState.getLastSyncTime();
            } catch (SQLException e) {
                Log2.error(logTag, e.getMessage());
            }

            if (lastAttemptTime > 0) {
                // The stored knzErrorMessage preference fills the format string, or an empty
                // string when none is stored.
                final String text = String.format(getString(R.string.koop_send_error),
                        SmartPosApp.getInstance().getPreferences().getString("knzErrorMessage", ""));
                View.OnClickListener action = new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        startSync();
                    }
                };
                showBottomWarning(new DashboardWarning(ContextCompat.getColor(getContext(), R.color.red), text, action));
            } else {
                if (showDialog) {
                    ActionDialog dialog = ActionDialog
                            .create(getString(R.string.koop_send_ok), getString(R.string.koop_send_ok_description));
                    getBaseActivity().showDialog(dialog);
                }
                showBottomWarning(null);
            }
        }
    }

    /**
     * Same rules as showTopWarning, applied to the bottom sync bar.
     */
    @SuppressWarnings("ResourceType") private void showBottomWarning(DashboardWarning warning) {
        if (warning == null) {
            warningText2.setVisibility(View.GONE);
        } else {
            warningText2.setBackgroundColor(warning.backgroundColor);
            warningText2.setText(warning.text);
            warningText2.setOnClickListener(warning.action);
            warningText2.setVisibility(View.VISIBLE);
        }
    }

    private void launchShortcut(int idx) {
        // On the quick-QR dashboard only codes 1 (QR payment) and 2 act. Otherwise 0 to 3 map to
        // inventory sale, quick sale, transactions and inventory. Unmapped codes do nothing.
        if (isQuickQrDashboard()) {
            switch (idx) {
                case 1:
                    listener.openQrScanner();
                    break;
                case 2:
                    listener.openQuickSale();
                    break;
            }
        } else {
            switch (idx) {
                case 0:
                    listener.openInventorySale();
                    break;
                case 1:
                    listener.openQuickSale();
                    break;
                case 2:
                    listener.openTransactions();
                    break;
                case 3:
                    listener.openInventory();
                    break;
            }
        }
    }

    /**
     * The two-tile QR and calculator dashboard that MenuFactory builds for quick-QR profiles
     * without inventory.
     */
    private boolean isQuickQrDashboard() {
        return !getResources().getBoolean(R.bool.feature_inventory_support) && SmartPosApp.getProfile().quickQrEnabled;
    }

    /**
     * Zero width with weight 1 makes the tiles in a row split its width equally, and each tile
     * takes the full row height. The margin on all four sides is dim_5 on tablets and dim_2
     * otherwise.
     */
    private TableRow.LayoutParams tileLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        int margin = getResources().getBoolean(R.bool.isTablet) ? getResources().getDimensionPixelSize(R.dimen.dim_5) : getResources().getDimensionPixelSize(R.dimen.dim_2);
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;
        return params;
    }

    /**
     * Example: a marker 1200 ms after startSync gives diff 1200, so the refresh is posted 1800 ms
     * later; a marker at 3500 ms refreshes at once. Both paths pass showDialog true. new Handler()
     * binds to the calling thread's Looper, so the event must arrive on a thread that has one.
     */
    @Subscribe public void knzSynchronizationFinished(KnzMarker marker) {
        long now = System.currentTimeMillis();
        long delay = 3000;
        long diff = now - syncStartMillis;
        if (diff > delay) {
            refreshSyncStatus(true);
        } else {
            // the result is shown no sooner than the delay after the sync started
            new Handler().postDelayed(
                    new Runnable() {
                        @Override public void run() {
                            // Skips the refresh if isResumed() is false once the delay has passed.
                            if (isResumed()) {
                                refreshSyncStatus(true);
                            }
                        }
                    }, (delay - diff)
            );
        }
    }

    /**
     * Starts KNZSynchronizationService and puts up a yellow sending bar with no click action. The
     * bar stays until a later refreshSyncStatus replaces or hides it.
     */
    private void startSync() {
        // remembered so that the result is not shown too early
        syncStartMillis = System.currentTimeMillis();

        Intent i = KNZSynchronizationService.createIntent(getActivity());
        getActivity().startService(i);
        DashboardWarning warning = new DashboardWarning(
                ContextCompat.getColor(getContext(), R.color.warning_yellow),
                getString(R.string.koop_sending),
                null);
        showBottomWarning(warning);
    }
}
