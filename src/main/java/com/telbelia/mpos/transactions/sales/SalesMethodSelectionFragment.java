/*
 * Lists the statistics types a user can pick, ALL first and then one for each payment method in
 * the app profile, as a single-choice list inside a sliding panel, and reports each pick to the
 * host activity. onActivityCreated builds the type list, then the adapter over it, then restores
 * the saved pick and passes it to the listener; onItemClick sends the same notification on each
 * tap. The pick is held as an enum and saved by its ordinal, while listeners receive both the type
 * and its position in the list. As the panel slides, the action bar is hidden once the panel is
 * mostly open and shown again otherwise.
 */
package com.telbelia.mpos.transactions.sales;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.ColoredListAdapter;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.sdk.mpos.util.Log2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

public class SalesMethodSelectionFragment extends TitledFragment implements AdapterView.OnItemClickListener,
        SlidingUpPanelLayout.PanelSlideListener {

    public static final String TAG = Log2.shortTagOf(SalesMethodSelectionFragment.class);
    /**
     * The host activity, cast in onActivityCreated and cleared in onDestroyView.
     */
    private SelectionListener listener;
    @BindView(R.id.group_list)
    AbsListView groupList;
    @BindView(R.id.title)
    TextView title;

    /**
     * Types in display order; the adapter is built over this same list, so the list must be filled
     * before setupGroupList runs.
     */
    private List<StatisticsTypeEnum> statisticsTypes;
    /**
     * The checked type; getView compares every row against it, so it must be updated before the
     * list is redrawn.
     */
    private StatisticsTypeEnum selectedType = StatisticsTypeEnum.ALL;
    private SalesMethodAdapter adapter;
    private ActionBar actionBar;

    /**
     * Creates the adapter with a formatter that turns each type into the string behind its
     * description resource, and sends row taps to onItemClick.
     */
    private void setupGroupList() {
        adapter = new SalesMethodAdapter(new ColoredListAdapter.ItemTextFormatter<StatisticsTypeEnum>() {
            @Override
            public String format(StatisticsTypeEnum item, int position) {
                return SalesMethodSelectionFragment.this.getString(item.getDescId());
            }
        });
        groupList.setAdapter(adapter);
        groupList.setOnItemClickListener(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.transaction_types;
    }

    /**
     * Binds the title and list views, then colours the title strip with the action bar colour from
     * preferences so the two match.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_checkout_select_group, container, false);
        ButterKnife.bind(this, v);
        title.setText(getTitleResId());
        int color = AppPreferences.getInstance().getActionBarColor();
        title.setBackgroundDrawable(new ColorDrawable(color));
        return v;
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
            SlidingUpPanelLayout.PanelState newState) {

    }

    /**
     * With actionBar and listener cleared, later panel callbacks return early and
     * onSaveInstanceState records the bar as showing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        actionBar = null;
        listener = null;
    }


    /**
     * Hides the action bar while the panel is more than 60 percent open and shows it at or below
     * that point, and acts only when the bar's state would change; for example an offset of 0.75
     * hides it, while exactly 0.60 shows it.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        if (actionBar == null) {
            return;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        if (slideOffset > 0.60) {
            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }
        } else {
            if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        }

        // Below ICE_CREAM_SANDWICH, a negative offset is passed on as a collapsed-to-expanded
        // state change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && slideOffset < 0) {
            onPanelStateChanged(panel, SlidingUpPanelLayout.PanelState.COLLAPSED,
                    SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * The activity must implement SelectionListener, or the cast throws ClassCastException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listener = (SelectionListener) getActivity();
        // The capacity is the number of enum constants, which is the most entries the list needs
        // when each profile method maps to a different type.
        statisticsTypes = new ArrayList<>(StatisticsTypeEnum.values().length);
        statisticsTypes.add(StatisticsTypeEnum.ALL);
        // fromPaymentMethod throws IllegalArgumentException for a method that has no matching
        // type.
        for (PaymentMethodEnum paymentMethodEnum : SmartPosApp.getProfile().getPaymentMethods()) {
            statisticsTypes.add(StatisticsTypeEnum.fromPaymentMethod(paymentMethodEnum));
        }
        // An enum's natural order is its declaration order, so ALL stays first; a profile with
        // CARD and CASH gives ALL, CASH, CARD.
        Collections.sort(statisticsTypes);
        // This must come after the list is built, because the adapter wraps statisticsTypes.
        setupGroupList();
        actionBar = getBaseActivity().getSupportActionBar();
        // The bundle holds an enum ordinal, not a list position; with no saved state, ordinal 0
        // selects ALL.
        int id = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedItem");
        selectedType = StatisticsTypeEnum.values()[id];
        // The position is the type's index in the filtered list, which can differ from its
        // ordinal: with ALL, CASH, MCM, MCM is at position 2 but has ordinal 3.
        listener.onMethodSelected(selectedType, statisticsTypes.indexOf(selectedType));
        // Hides the bar again if it was hidden when state was saved.
        if (savedInstanceState != null && !savedInstanceState.getBoolean("actionBarShowing")) {
            actionBar.hide();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the ordinal so that onActivityCreated can index StatisticsTypeEnum.values(); a
        // null selection is saved as 0, which is ALL.
        int currentSelected = selectedType == null ? 0 : selectedType.ordinal();
        outState.putInt("selectedItem", currentSelected);
        // actionBar is null once the view is destroyed; the bar is then recorded as showing.
        outState.putBoolean("actionBarShowing", actionBar == null || actionBar.isShowing());
    }

    /**
     * Takes the tapped type from the adapter, redraws the rows so the check mark moves to it, then
     * tells the host.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedType = adapter.getItem(position);
        groupList.invalidateViews();
        listener.onMethodSelected(selectedType, position);
    }

    /**
     * Implemented by the host activity; position is the index in the displayed list.
     */
    public interface SelectionListener {
        void onMethodSelected(StatisticsTypeEnum statisticsTypeEnum, int position);
    }

    /**
     * Draws each type as a checkable text row, checked when it equals the fragment's selectedType.
     */
    private class SalesMethodAdapter extends ColoredListAdapter<StatisticsTypeEnum> {

        final ItemTextFormatter<StatisticsTypeEnum> itemFormatter;
        final LayoutInflater inflater;

        public SalesMethodAdapter(ItemTextFormatter<StatisticsTypeEnum> itemFormatter) {
            super(SalesMethodSelectionFragment.this.getActivity(), SalesMethodSelectionFragment.this.statisticsTypes,
                    itemFormatter);
            this.itemFormatter = itemFormatter;
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * Reuses convertView when one is given; the root of the row layout must be a
         * CheckedTextView, or the cast fails.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.adapter_payment_method_selection_text, parent, false);
            }
            CheckedTextView textView = (CheckedTextView) v;
            StatisticsTypeEnum item = getItem(position);
            textView.setText(itemFormatter.format(item, position));
            textView.setChecked(item.equals(selectedType));
            return textView;
        }
    }
}
