/*
 * Builds the totals screen for one statistics type: seven interval cards, each with count rows and
 * per-currency sums for purchases, refunds and tips. When no totals came in, an AsyncTask computes
 * them from StatisticsRepository and posts LoadStatisticsSuccess on the event bus. The fragment
 * registers for events just before starting the task and unregisters on the first event for its
 * type. While not resumed, the event is handed to loader, and onResume passes loader and this
 * fragment to a new EventDispatcher. On VAT-paying setups, tapping a card asks the host activity
 * for that interval's VAT breakdown.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.EventDispatcher;
import com.telbelia.mpos.model.CurrencyTotals;
import com.telbelia.mpos.ui.fragment.BackgroundTaskFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

/**
 * Shows the totals of one StatisticsTypeEnum across seven intervals, from today to this year.
 * Totals come from getArguments(), saved state, or a background load delivered as a LoadStatisticsSuccess
 * event.
 */
public class SalesFragment extends TitledFragment
        implements SalesRecordsContainer.RecordsClickListener {

    private static final String TAG = Log2.shortTagOf(SalesFragment.class);

    /**
     * Maps a SalesTypeEnum ordinal to the label string used on per-currency rows.
     */
    private static final SparseIntArray titleByType = new SparseIntArray(2);
    static {
        titleByType.put(SalesTypeEnum.PURCHASE.ordinal(), R.string.sum_of_purchase_transactions);
        titleByType.put(SalesTypeEnum.REFUND.ordinal(), R.string.sum_of_refund_transactions);
        titleByType.put(SalesTypeEnum.TIP.ordinal(), R.string.sum_of_tip_transactions);
    }

    /**
     * Keys in titleByType come from ordinal() when the class is initialised, so reordering the
     * constants keeps the lookups consistent.
     */
    public enum SalesTypeEnum {TIP, PURCHASE, REFUND}

    @BindView(R.id.progressBar) View progressBar;
    @BindView(R.id.layout_statistics) View contentScrollView;
    @BindView(R.id.layout) ViewGroup salesLayout;

    /**
     * Created in onResume and used in onPause.
     */
    private EventDispatcher helper;
    private CurrencyTotals statistics;
    /**
     * The AsyncTask registers with it in onPreExecute; it also keeps load events that arrive while
     * the fragment is not resumed.
     */
    private BackgroundTaskFragment loader;

    private boolean vatTaxPayer;
    private boolean hideDialog;

    /**
     * Filters incoming load events and is passed on when the VAT view is opened.
     */
    private StatisticsTypeEnum statisticsType;

    /**
     * Stores the type by name, the VAT flag and the totals. Null totals make onActivityCreated start a load.
     */
    public static SalesFragment newInstance(StatisticsTypeEnum statisticsType, CurrencyTotals statistics, boolean isVatTaxPayer){
        SalesFragment fragment = new SalesFragment();
        Bundle arguments = new Bundle();
        arguments.putString("statisticsType", statisticsType.name());
        arguments.putBoolean("vatTaxPayer", isVatTaxPayer);
        arguments.putParcelable("statistics", statistics);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Cards are appended in call order, so the order of calls in bindIntervals is the order on
     * screen. Without VAT the card is disabled and gets no click listener.
     */
    private SalesRecordsContainer addIntervalContainer(Interval interval) {
        SalesRecordsContainer container = (SalesRecordsContainer) LayoutInflater.from(getActivity())
                .inflate(R.layout.sales_interval_layout, salesLayout, false);

        container.setInteval(interval);

        if (vatTaxPayer)
            container.setOnClickListener(this);
        else
            container.setEnabled(false);

        salesLayout.addView(container);

        return container;
    }

    private void addCurrencyValues(ViewGroup container, long count,
                                   Map<XPayCurrency, BigDecimal> map, SalesTypeEnum salesType) {

        if (count == 0) return; // Show sums only for values > 0

        // SparseIntArray.get returns 0 for a missing key, so each SalesTypeEnum passed here needs
        // an entry; all three have one.
        String label = getString(titleByType.get(salesType.ordinal()));

        // One row per currency; a HashMap gives no fixed order for these rows.
        for (Map.Entry<XPayCurrency, BigDecimal> entry : map.entrySet()) {
            String currencyCode = entry.getKey().toString();
            BigDecimal total = entry.getValue();

            // Each amount is formatted with 2 decimal places and the currency code as a string.
            String fullValue = DisplayFormatter.formatPriceWithCurrencyCode(total, 2, currencyCode, getActivity());
            addValueRow(container, label, fullValue);
        }
    }

    /**
     * Inflates with attachToRoot false and then adds the row itself, so each call appends exactly
     * one label/value row.
     */
    private void addValueRow(ViewGroup container, String label, String value){
        View vatLayout = LayoutInflater.from(getActivity())
                .inflate(R.layout.view_statistics_currency_value, container, false);

        TextView labelView = vatLayout.findViewById(R.id.valueLabel);
        TextView valueView = vatLayout.findViewById(R.id.text_value);

        labelView.setText(label);
        valueView.setText(value);

        container.addView(vatLayout);
    }

    /**
     * Purchase count is always shown, even when it is 0. The refund count is shown only when the
     * feature_refund resource is true. Tips appear only when their count is above 0. For counts 0,
     * 0, 0 with refunds on, the card gets purchase "0" and refund "0" rows and no currency or tip
     * rows.
     */
    private void bindTotals(SalesRecordsContainer container,
                            long primaryTotal, HashMap<XPayCurrency, BigDecimal> primaryTotalByCurrency,
                            long secondaryTotal, HashMap<XPayCurrency, BigDecimal> secondaryTotalByCurrency,
                            long tertiaryTotal, HashMap<XPayCurrency, BigDecimal> tertiaryTotalByCurrency){

        addValueRow(container,
                getString(R.string.value_of_purchase_transactions), primaryTotal + "");

        addCurrencyValues(container, primaryTotal, primaryTotalByCurrency, SalesTypeEnum.PURCHASE);

        boolean refundEnabled = getResources().getBoolean(R.bool.feature_refund);
        if(refundEnabled) {
            addValueRow(container, getString(R.string.value_of_refund_transactions), secondaryTotal + "");
            addCurrencyValues(container, secondaryTotal, secondaryTotalByCurrency, SalesTypeEnum.REFUND);
        }

        if(tertiaryTotal > 0){
            addValueRow(container, getString(R.string.value_of_tip_transactions), tertiaryTotal + "");
            addCurrencyValues(container, tertiaryTotal, tertiaryTotalByCurrency, SalesTypeEnum.TIP);
        }
    }

    @Override public int getTitleResId() { return R.string.sales; }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = inflater.inflate(R.layout.fragment_statistics, container, false);
        // Views stay null until this binding; showStatistics checks contentScrollView for that
        // reason.
        ButterKnife.bind(this, v);
        return v;
    }

    /**
     * Reached only for VAT payers, since only then is this fragment set as the card listener; the
     * host must implement VatStatisticsListener or the cast throws.
     */
    @Override public void onRecordsClick(View view, Interval type) {
        ((VatStatisticsListener) getActivity()).showVatStatistics(type, statisticsType);
    }

    /**
     * The type is read from getArguments() under "statisticsType" in both branches. Totals come from saved
     * state when present, else from getArguments().
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before any load, because loadStatistics and onStatisticsLoaded both use it.
        loader = getBackgroundTask();

        if (savedInstanceState != null) {
            statisticsType = StatisticsTypeEnum.valueOf(getArguments().getString("statisticsType"));
            // The current field value is the default when the key is missing.
            hideDialog = savedInstanceState.getBoolean("hide_dialog", hideDialog);
        } else {
            // With no saved state, the arguments bundle takes its place, so the next read gets the
            // totals passed to newInstance.
            savedInstanceState = getArguments();
        }

        statistics = savedInstanceState.getParcelable("statistics");

        if (statisticsType == null) {
            statisticsType = StatisticsTypeEnum.valueOf(getArguments().getString("statisticsType"));
        }

        // Always read from the arguments, even after recreation.
        vatTaxPayer = getArguments().getBoolean("vatTaxPayer");
    }

    @Override public void onResume() {
        super.onResume();
        // A new dispatcher is made here and released in onPause, so the two calls must stay paired.
        helper = new EventDispatcher(loader, this);
        helper.dispatchEventsFromFailure(getComponent(), new Object[0]);
    }

    @Override public void onPause() {
        super.onPause();
        helper.sendToReceiver();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fresh with no totals: load them. Totals present: show them. Restored without totals:
        // neither runs and the progress bar stays.
        if (savedInstanceState == null && statistics == null) {
            loadStatistics();
        } else if(statistics != null){
            showStatistics();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("statistics", statistics);
        outState.putString("statisticsType", statisticsType.name());
        outState.putBoolean("hide_dialog", hideDialog);
    }

    private void loadStatistics() {
        // Registered before the task starts, so the event posted from onPostExecute can reach this
        // fragment.
        EventBusHelper.register(this);

        new AsyncTask<Void, Void, CurrencyTotals>() {

            @Override protected CurrencyTotals doInBackground(Void... values) {
                // Runs on a worker thread and reads statisticsType, which stays fixed once
                // onCreate has run.
                return StatisticsRepository.getInstance().computeTotals(statisticsType);
            }

            @Override protected void onPostExecute(CurrencyTotals s) {
                // onPostExecute runs on the main thread, so the event is posted from there.
                publishTotals(s);
            }

            @Override protected void onPreExecute() {
                loader.startTask(this);
            }

            private void publishTotals(CurrencyTotals s){
                LoadStatisticsSuccess success = new LoadStatisticsSuccess(s, statisticsType);
                EventBusHelper.post(success);
            }

        }.execute();
    }

    private void showStatistics() {
        // Returns without doing anything when the views are not bound; the totals stay in
        // statistics.
        if (contentScrollView == null) return;

        bindIntervals();
        contentScrollView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds seven cards from today to this year. Each passes three count/map pairs from
     * statistics to bindTotals, where they become the purchase, refund and tip rows in that order.
     */
    private void bindIntervals() {
        SalesRecordsContainer salesViewContainer = addIntervalContainer(StatisticsIntervals.today());
        bindTotals(salesViewContainer,
                statistics.salesTotal, statistics.salesByCurrency,
                statistics.cashbackCount, statistics.depositsByCurrency,
                statistics.creationCount, statistics.cashbackByCurrency);

        SalesRecordsContainer refundContainer = addIntervalContainer(StatisticsIntervals.yesterday());
        bindTotals(refundContainer,
                statistics.refundTotal, statistics.refundsByCurrency,
                statistics.feeCount, statistics.withdrawalsByCurrency,
                statistics.refundCount, statistics.feesByCurrency);

        SalesRecordsContainer voidContainer = addIntervalContainer(StatisticsIntervals.thisWeek());
        bindTotals(voidContainer,
                statistics.voidTotal, statistics.voidsByCurrency,
                statistics.surchargeCount, statistics.transfersByCurrency,
                statistics.voidCount, statistics.surchargesByCurrency);

        SalesRecordsContainer cancelContainer = addIntervalContainer(StatisticsIntervals.lastWeek());
        bindTotals(cancelContainer,
                statistics.cancelTotal, statistics.cancellationsByCurrency,
                statistics.discountCount, statistics.settlementsByCurrency,
                statistics.cancelCount, statistics.discountsByCurrency);

        SalesRecordsContainer preauthContainer = addIntervalContainer(StatisticsIntervals.thisMonth());
        bindTotals(preauthContainer,
                statistics.preauthTotal, statistics.preauthsByCurrency,
                statistics.adjustmentCount, statistics.declinesByCurrency,
                statistics.preauthCount, statistics.adjustmentsByCurrency);

        SalesRecordsContainer completionContainer = addIntervalContainer(StatisticsIntervals.lastMonth());
        bindTotals(completionContainer,
                statistics.completionTotal, statistics.completionsByCurrency,
                statistics.reversalCount, statistics.approvalsByCurrency,
                statistics.completionCount, statistics.reversalsByCurrency);

        SalesRecordsContainer tipContainer = addIntervalContainer(StatisticsIntervals.thisYear());
        bindTotals(tipContainer,
                statistics.tipTotal, statistics.tipsByCurrency,
                statistics.chargebackCount, statistics.balancesByCurrency,
                statistics.tipCount, statistics.chargebacksByCurrency);
    }

    /**
     * Only events for this fragment's type apply. While isResumed() is false the event goes to loader
     * instead of the screen.
     */
    @Subscribe public void onStatisticsLoaded(LoadStatisticsSuccess event) {
        // Each type has its own SalesFragment, and several may be registered at the same time.
        if(event.getStatisticsType() != statisticsType){
            Log2.warn(TAG, "Got event " + event + " but this fragment is used for " + statisticsType);
            return;
        }

        Log2.verbose(TAG, this + " got event " + event + " when this fragment is "
                + (isResumed() ? "" : "not ") + "resumed");

        // Unregistering after the first matching event means a later event for this type is
        // ignored.
        EventBusHelper.unregister(this);

        if (!isResumed()) {
            // The event is parked in loader; statistics and the views stay unchanged for now.
            loader.addEvent(event);
        } else {
            loader.reset();

            // With null totals nothing is stored or shown, and the progress bar stays visible.
            if (event.getTotals() != null) {
                statistics = event.getTotals();
                ((StatisticsCallback) getActivity()).onStatisticsLoaded(event.getTotals(), event.getStatisticsType());
                showStatistics();
            }
        }
    }
}
