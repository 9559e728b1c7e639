/*
 * Shows sales totals for one statistics type at a time and lets the user open a VAT breakdown for
 * an interval. A sliding panel holds the type-selection tabs, and the shared fragment container
 * shows either a SalesFragment or a VatStatisticsFragment. onMethodSelected swaps SalesFragments
 * by type without adding a back-stack entry, while showVatStatistics pushes a VAT fragment onto
 * the back stack. onBackStackChanged sets currentVatTag from whatever the container shows, and
 * that tag decides how the action bar looks. Totals and VAT figures reported by the fragments are
 * cached in one collection that survives recreation through saved state.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.CurrencyTotals;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.sdk.mpos.util.Log2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.TRANSACTION_STATISTICS)
public class SalesActivity extends BaseActivity
        implements FragmentManager.OnBackStackChangedListener, SalesMethodSelectionFragment.SelectionListener,
        StatisticsCallback, VatStatisticsListener {

    /**
     * Hosts the tab fragment; updateActionBar enables it only while no VAT fragment is shown.
     */
    @BindView(R.id.sliding_layout)
    SlidingUpPanelLayout slidingUpPanel;
    /**
     * coverActionBar keeps this view's height equal to the action bar height.
     */
    @BindView(R.id.api14_do_not_cover)
    View api14ActionBarCoverView;

    /**
     * Filled by fragment callbacks (onStatisticsLoaded, recordStatistics) and parceled in
     * onSaveInstanceState, so recreated fragments can start with cached data.
     */
    private VatStatisticsCollection statistics;

    /**
     * True from onCreate until the end of onStart; during that time onMethodSelected ignores
     * selections while a VAT view is restored.
     */
    private boolean beforeOnStart;
    private boolean vatTaxPayer;

    /**
     * Tag of the VatStatisticsFragment in the container, or null when a SalesFragment or nothing
     * is shown.
     */
    private String currentVatTag;
    /**
     * Currently selected type: ALL on first launch, restored from its ordinal after recreation,
     * and never null once onCreate has run.
     */
    private StatisticsTypeEnum statisticsType;

    @Override
    protected Object resolveFragment(Object tag) {
        return null;
    }

    /**
     * When the cache already holds totals, the new SalesFragment gets them and skips its own
     * background load.
     */
    private CurrencyTotals loadStatistics(StatisticsTypeEnum statisticsType){return statistics.getSummary(statisticsType);
    }

    private SalesFragment findFragment(String fragmentTag){return (SalesFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    /**
     * The lookup uses fragmentTag, so it finds only fragments added by onMethodSelected.
     */
    private void detachFragment(StatisticsTypeEnum statisticsType, FragmentTransaction transaction){transaction.detach(findFragment(fragmentTag(statisticsType)));
    }

    /**
     * Puts the current SalesFragment and the given fragment into one transaction. The fragment is
     * passed to transaction.add with fragment_container and tag only when neither isDetached() nor isAdded() holds.
     * The same tag also goes to transaction.addToBackStack(tag) before the commit call.
     */
    private void showVatFragment(VatStatisticsFragment fragment, String tag) {
        // The current SalesFragment is detached in the same transaction, so popping this
        // back-stack entry reattaches it.
        String currentFragmentTag = statisticsType != null ? fragmentTag(statisticsType) : null;
        SalesFragment currentFragment = currentFragmentTag != null ? findFragment(currentFragmentTag) : null;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (currentFragment != null)
            transaction.detach(currentFragment);

        // showVatStatistics, the only caller, passes a new instance, so the add branch runs there.
        if (fragment.isDetached())
            transaction.attach(fragment);
        else if (!fragment.isAdded())
            transaction.add(R.id.fragment_container, fragment, tag);

        // Committing changes the back stack, which fires onBackStackChanged; that call records the
        // tag in currentVatTag and switches the action bar to VAT mode.
        transaction.addToBackStack(tag).commit();
    }

    private SalesFragment createFragment(StatisticsTypeEnum statisticsType){return SalesFragment.newInstance(statisticsType, loadStatistics(statisticsType), vatTaxPayer);
    }

    private void showVatSubtitle(Fragment fragment) {
        // The cast is made only while currentVatTag is set, and onBackStackChanged sets it only
        // for an exact VatStatisticsFragment; otherwise the subtitle is cleared.
        String subtitle = currentVatTag != null ? ((VatStatisticsFragment) fragment).getSubtitle() : null;
        getSupportActionBar().setSubtitle(subtitle);
    }

    /**
     * Writes into the custom title view set by updateActionBar, and does nothing if no custom view
     * with that id exists.
     */
    private void setActionBarTitle(String title){
        ActionBar actionbar = getSupportActionBar();
        if (actionbar.getCustomView() != null) {
            View titleView = actionbar.getCustomView().findViewById(R.id.actionbarTitle);
            if (titleView != null)
                ((TextView) titleView).setText(title);
        }
    }

    /**
     * expanded is true in SalesFragment mode (panel enabled, tappable custom title) and false in
     * VAT mode (panel disabled, standard title with subtitle).
     */
    private void updateActionBar(boolean expanded) {
        // This runs before the null check, so the panel follows the mode even without an action
        // bar.
        slidingUpPanel.setEnabled(expanded);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) return;

        actionBar.setDisplayShowTitleEnabled(!expanded);
        actionBar.setDisplayShowCustomEnabled(expanded);

        if (!expanded) return;

        // A new title view is inflated on every call; tapping it opens the tab panel.
        View tabTitle = getLayoutInflater().inflate(R.layout.checkout_custom_actionbar_title, null);
        tabTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        actionBar.setCustomView(tabTitle);
        // statisticsType must already be set; onCreate assigns it in both branches before calling
        // updateActionBarMode.
        setActionBarTitle(getString(statisticsType.getDescId()));
    }

    private String fragmentTag(StatisticsTypeEnum statisticsType) {
        // For example, ALL gives "statsFragment_ALL"; onMethodSelected, detachFragment and
        // showVatFragment all find SalesFragments by this tag.
        return "statsFragment_" + statisticsType.name();
    }

    private void coverActionBar() {
        final ViewGroup.LayoutParams coverLayoutParams = api14ActionBarCoverView.getLayoutParams();
        // Posted so the height is read after layout; a height of 0 there means the bar has not
        // been measured yet.
        api14ActionBarCoverView.post(new Runnable() {
            @Override
            public void run() {
                int actionBarHeight = getSupportActionBar().getHeight();
                if (actionBarHeight == 0) { // fall back to the theme's action bar size
                    TypedValue tv = new TypedValue();
                    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }
                }

                // The layout params are reassigned only when the height changed, which avoids a
                // relayout each time the menu is prepared.
                if (actionBarHeight != coverLayoutParams.height) {
                    coverLayoutParams.height = actionBarHeight;
                    api14ActionBarCoverView.setLayoutParams(coverLayoutParams);
                }
            }
        });
    }

    /**
     * Reapplies the subtitle from the VAT fragment after recreation, and does nothing when no
     * fragment carries the saved tag.
     */
    private void restoreVatFragment(){
        Fragment f = getSupportFragmentManager().findFragmentByTag(currentVatTag);
        if (f != null)
            showVatSubtitle(f);
    }

    private void updateActionBarMode() {
        updateActionBar(currentVatTag == null);
    }

    /**
     * Only a fragment whose class is exactly VatStatisticsFragment counts as a VAT view. An empty
     * container gives a null tag, which selects SalesFragment mode and clears the subtitle.
     */
    @Override
    public void onBackStackChanged() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Log2.verbose("BaseActivity", "BackStack changed. Now displaying fragment " + f);

        boolean isVat = f != null && f.getClass() == VatStatisticsFragment.class;
        currentVatTag = isVat ? f.getTag() : null;

        updateActionBarMode();

        showVatSubtitle(f);
    }

    @Override protected int getLayoutResId() { return R.layout.activity_sales; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeOnStart = true;

        // Registered before any transaction, so the first back-stack change is also seen.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if (savedInstanceState != null) {
            statistics = savedInstanceState.getParcelable("statistics");
            currentVatTag = savedInstanceState.getString("currentVatFragmentTag");

            int selectedTab = savedInstanceState.getInt("selected_tab");
            // The type is restored from the ordinal written by onSaveInstanceState.
            statisticsType = StatisticsTypeEnum.values()[selectedTab];

            SalesMethodSelectionFragment tabsFragment = (SalesMethodSelectionFragment) getSupportFragmentManager().findFragmentByTag(SalesMethodSelectionFragment.TAG);
            // The tab fragment itself is restored by the FragmentManager, but the new panel has no
            // listeners, so it is registered again.
            slidingUpPanel.addPanelSlideListener(tabsFragment);

        } else{
            // Fresh start: empty cache, a new tab fragment and ALL as the type; no SalesFragment
            // is attached here.
            statistics = new VatStatisticsCollection();
            SalesMethodSelectionFragment tabsFragment = new SalesMethodSelectionFragment();
            slidingUpPanel.addPanelSlideListener(tabsFragment);

            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.group_category_panel, tabsFragment, SalesMethodSelectionFragment.TAG)
                .commit();

            statisticsType = StatisticsTypeEnum.ALL;
        }

        // Read on each creation and passed to every new SalesFragment, where it decides whether
        // interval cards open the VAT view.
        vatTaxPayer = AppPreferences.getInstance().isVatTaxpayer();

        updateActionBarMode();
    }

    @Override protected void onStart() {
        super.onStart();
        // After recreation with a VAT view open, the action bar switches back to VAT mode and the
        // subtitle is shown again.
        if (currentVatTag != null) {
            updateActionBarMode();
            restoreVatFragment();
        }
        beforeOnStart = false;
    }

    /**
     * The keys must match the ones onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("currentVatFragmentTag", currentVatTag);
        outState.putInt("selected_tab", statisticsType.ordinal());
        outState.putParcelable("statistics", statistics);
        super.onSaveInstanceState(outState);
    }

    @Override public void onMethodSelected(StatisticsTypeEnum statisticsType, int index) {

        // Ignored while the activity is being recreated with a VAT view, so that view is not
        // replaced.
        if (beforeOnStart && currentVatTag != null) {
            Log2.verbose("BaseActivity", "onTabSelected called from beforeOnStart() and currentVatFragmentTag is '"
                    + currentVatTag + "'. Doing nothing");
            return;
        }

        String currentFragmentTag = fragmentTag(statisticsType);

        // Cleared because the container will show the chosen SalesFragment.
        currentVatTag = null;

        StatisticsTypeEnum lastStatisticsType = this.statisticsType;
        this.statisticsType = statisticsType;

        SalesFragment fragment = findFragment(currentFragmentTag);
        Log2.verbose("BaseActivity", "Selected tab for " + statisticsType + ". "
                + "Current SalesFragment is " + fragment);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The new fragment gets cached totals through createFragment, if there are any.
        if(fragment == null){
            Log2.verbose("BaseActivity", "Creating new fragment for " + statisticsType);
            fragment = createFragment(statisticsType);

            // add new fragment
            transaction.add(R.id.fragment_container, fragment, currentFragmentTag);
        }

        // Attach covers a fragment that an earlier selection detached, for example going from ALL
        // to another type and back to ALL.
        transaction.attach(fragment);

        // detach previous fragment
        if(lastStatisticsType != statisticsType) {
            detachFragment(lastStatisticsType, transaction);
        }

        // No addToBackStack here, so Back does not undo a tab change.
        transaction.commit();

        setActionBarTitle(getString(statisticsType.getTitleId()));

        slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Caches totals reported by a SalesFragment, so a fragment recreated for this type skips
     * reloading.
     */
    @Override public void onStatisticsLoaded(CurrencyTotals statistics, StatisticsTypeEnum type) {
        this.statistics.setSummary(type, statistics);
    }

    @Override public void recordStatistics(VatStatistics vatStatistics, Interval time, StatisticsTypeEnum type){
        statistics.addStatistics(type, time, vatStatistics);
    }

    /**
     * Called from SalesFragment.onRecordsClick; the tag joins interval and type, so each pair gets
     * its own fragment tag and back-stack name.
     */
    @Override public void showVatStatistics(Interval interval, StatisticsTypeEnum type) {
        VatStatistics vatStatistics = statistics.getStatistics(interval, type);
        Log2.verbose("BaseActivity", "Showing VATs for interval " + interval + " and type " + type);

        String vatTag = interval + "_" + type;
        VatStatisticsFragment vatStatisticsFragment = VatStatisticsFragment.newInstance(interval, type, vatStatistics);

        showVatFragment(vatStatisticsFragment, vatTag);
    }

    /**
     * Back first collapses an expanded panel; otherwise the default handling pops a VAT entry or
     * finishes.
     */
    @Override public void onBackPressed() {
        if(slidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED){
            slidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press that starts while the panel is dragging is consumed here and reaches no view.
        if (slidingUpPanel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING && event.getAction()== MotionEvent.ACTION_DOWN) {
            return true;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Recomputes the cover height every time the menu is prepared.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        coverActionBar();
        return true;
    }
}
