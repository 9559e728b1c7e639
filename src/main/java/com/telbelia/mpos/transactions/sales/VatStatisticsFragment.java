/*
 * Shows VAT totals per currency for one interval and statistics type passed as arguments. If
 * statistics come with the arguments or the saved state, onCreateView renders them at once.
 * Otherwise it registers on the event bus and, on a fresh start, computes them in an AsyncTask
 * through StatisticsRepository. The task posts a LoadVatStatisticsDone event, which the handler
 * accepts only for the same type and interval. While not resumed the handler parks the event in
 * the host; otherwise it stores, reports and renders the result.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.EventDispatcher;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.ui.fragment.BackgroundTaskFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;

import securetrading.mpos.trust.R;

public class VatStatisticsFragment extends TitledFragment {

    private static final String tag = Log2.shortTagOf(VatStatisticsFragment.class);

    private Interval interval;
    private StatisticsTypeEnum statisticsType;
    private VatStatistics statistics;

    @BindView(R.id.progressBar) View progressBar;
    @BindView(android.R.id.empty) TextView emptyView;
    private EventDispatcher presenter;
    private BackgroundTaskFragment host;
    @BindView(R.id.information_section) TextView infoText;
    @BindView(R.id.fragment_inner_container) ViewGroup fragmentContainer;

    /**
     * The type travels as its ordinal and is read back with values(), so it depends on the enum's
     * constant order. vatStatistics may be null, which lets onCreateView start a load.
     */
    public static VatStatisticsFragment newInstance(Interval interval, StatisticsTypeEnum type, VatStatistics vatStatistics) {
        VatStatisticsFragment vatStatisticsFragment = new VatStatisticsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("interval", interval);
        arguments.putInt("type", type.ordinal());
        arguments.putParcelable("vatStatistics", vatStatistics);
        vatStatisticsFragment.setArguments(arguments);

        return vatStatisticsFragment;
    }

    /**
     * For ENTRY rows the second argument is formatted as a percent into the title; any type not
     * listed throws.
     */
    private String getRowTitle(VatStatistics.CurrencyVatStatisticsType type, BigDecimal vatRate) {
        switch (type) {
            case TOTAL_WITH_VAT:
                return getString(R.string.vat_statistics_total_with_vat);
            case TOTAL_VAT:
                return getString(R.string.vat_statistics_total_vat);
            case TOTAL_WITHOUT_VAT:
                return getString(R.string.vat_statistics_total_without_vat);
            case ENTRY:
                return getString(R.string.vat_statistics_vat_for_rate, DisplayFormatter.formatPercent(vatRate));
            default:
                throw new IllegalStateException("Unsupported CurrencyVatStatisticsType=" + type);
        }
    }

    /**
     * Inflates with the parent to get layout parameters but without attaching, then adds the row
     * itself.
     */
    private void addValueRow(ViewGroup valuesLayout, String name, String value) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_statistics_currency_value, valuesLayout, false);
        TextView valueLabel = view.findViewById(R.id.valueLabel);
        TextView valueText = view.findViewById(R.id.text_value);
        valueLabel.setText(name);
        valueText.setText(value);
        valuesLayout.addView(view);
    }

    /**
     * Each currency gets its own section, and entries whose isZeroEntry is true are skipped. A
     * section is added only when at least one row went into it, so a currency whose entries are
     * all zero adds nothing.
     */
    private void showStatistics(VatStatistics vatStatistics) {
        for (XPayCurrency currency : vatStatistics) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.sales_vat_detail_statistics, fragmentContainer, false);
            TextView currencyHeadline = view.findViewById(R.id.headline);
            ViewGroup detailLayout = view.findViewById(R.id.vat_details_layout);

            currencyHeadline.setText(currency.name());
            for (VatStatistics.VatEntry vatEntry : vatStatistics.getEntries(currency)) {
                if (vatEntry.isZeroEntry()) {
                    continue;
                }
                addValueRow(detailLayout, getRowTitle(vatEntry.type, vatEntry.amount), DisplayFormatter.formatPrice(vatEntry.vatAmount, currency));
            }
            if (detailLayout.getChildCount() > 0) {
                fragmentContainer.addView(view);
            }
        }
        setEmptyState(vatStatistics.isEmpty());
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. The
     * result is posted as an event rather than applied here, so onLoadVatStatisticsDone can check
     * the match and the resumed state first.
     */
    private void loadStatistics(final Interval interval, final StatisticsTypeEnum type) {
        Log2.verbose(tag, "Loading statistics for interval " + interval + " and type " + type);

        new AsyncTask<Void, Void, VatStatistics>() {

            @Override
            protected void onPreExecute() {
                host.startTask(this);
            }

            @Override
            protected VatStatistics doInBackground(Void... params) {
                StatisticsRepository repository = StatisticsRepository.getInstance();
                return repository.computeVatStatistics(interval, type);
            }

            @Override
            protected void onPostExecute(VatStatistics vatStatistics) {
                EventBusHelper.post(new LoadVatStatisticsDone(vatStatistics, interval, type));
            }
        }.execute();
    }

    /**
     * The progress bar is hidden in both cases. The info text and container show only with data,
     * and the empty view only without.
     */
    private void setEmptyState(boolean empty) {
        progressBar.setVisibility(View.GONE);
        infoText.setVisibility(empty ? View.GONE : View.VISIBLE);
        fragmentContainer.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses host, which onCreate assigns, so onCreate must already have run.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A new EventDispatcher is built on each resume, tied to host and this fragment.
        this.presenter = new EventDispatcher(host, this);
        presenter.dispatchEventsFromFailure(getComponent());
    }

    /**
     * Detaches the presenter created in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        presenter.sendToReceiver();
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the bus when the view goes away, pairing with the registration in
        // onCreateView.
        EventBusHelper.unregister(this);
        super.onDestroyView();
    }

    @Override
    public int getTitleResId() {
        return R.string.vat_sales_headline;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vat_statistics, container, false);
        ButterKnife.bind(this, rootView);
        interval = getArguments().getParcelable("interval");
        // Both fields are read from the arguments, not the saved state, so they keep the values
        // newInstance set.
        statisticsType = StatisticsTypeEnum.values()[getArguments().getInt("type")];
        // Statistics restored in onCreate are shown directly. Otherwise a load starts only when there is
        // no saved state, so a recreated fragment does not start a second computation.
        if (statistics == null) {
            EventBusHelper.register(this);
            if (savedInstanceState == null) {
                loadStatistics(interval, statisticsType);
            }
        } else {
            showStatistics(statistics);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        host = getBackgroundTask();
        super.onCreate(savedInstanceState);
        // After recreation the saved state is preferred, because onSaveInstanceState stores the
        // latest statistics, including results loaded after newInstance. On first creation the
        // arguments' value is used, which may be null.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        statistics = args.getParcelable("vatStatistics");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current statistics, possibly null, so a recreated fragment can render them
        // without reloading.
        outState.putParcelable("vatStatistics", statistics);
    }

    /**
     * @return the localized view subtitle according to the specified date interval and statistics type extras passed as fragment
     * arguments
     */
    public String getSubtitle() {
        // Reads the arguments rather than the fields set in onCreateView, so it works before the
        // view exists. Labels are lowercased in the locale of the saved app language.
        Interval interval = getArguments().getParcelable("interval");
        StatisticsTypeEnum type = StatisticsTypeEnum.values()[getArguments().getInt("type")];
        Locale locale = new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext()));
        String intervalLabel = getString(interval.getLabelRes()).toLowerCase(locale);
        String statisticsTypeLabel = getString(type.getDescId()).toLowerCase(locale);

        return getString(R.string.vat_sales_subtitle, intervalLabel, statisticsTypeLabel);
    }

    @Subscribe
    public void onLoadVatStatisticsDone(LoadVatStatisticsDone event) {

        Log2.verbose(tag, this + " got event " + event);

        // The type is compared by identity and the interval by Interval.equals, which ignores the
        // label; a mismatch is only logged and dropped.
        if (event.type != this.statisticsType || !event.interval.equals(this.interval)) {
            Log2.warn(tag, "This event is not for us - event.type=" + event.type + " != this.type=" + this.statisticsType +
                    " or event.interval=" + event.interval + " not equal to this.interval=" + this.interval);
            return;
        }
        // When isResumed() is false the event is parked in host instead of touching the view. Otherwise
        // host is reset before the result is stored and shown.
        if (!isResumed()) {
            host.addEvent(event);
            return;
        }
        host.reset();

        // Stored so onSaveInstanceState keeps it. The hosting activity must implement
        // VatStatisticsListener, or the cast below throws.
        statistics = event.statistics;

        ((VatStatisticsListener) getActivity()).recordStatistics(event.statistics, event.interval, event.type);

        showStatistics(event.statistics);
    }
}
