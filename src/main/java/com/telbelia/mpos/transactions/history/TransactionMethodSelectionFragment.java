/*
 * Lets the user pick a transaction type category from a list and reports the choice to the host
 * activity, which must implement SelectionListener. onCreateView binds the title and list.
 * onActivityCreated then builds the sorted type list from FINANCIAL plus the types of each payment
 * method in the profile, attaches the adapter and restores the saved selection and action bar
 * visibility. It then reports the selection to the listener. As a sliding panel listener, the
 * fragment hides the action bar when the panel is mostly open and shows it when mostly closed,
 * notifying the listener each time. onSaveInstanceState and onPanelSlide rely on actionBar having
 * been set in onActivityCreated.
 */
package com.telbelia.mpos.transactions.history;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.ColoredListAdapter;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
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

public class TransactionMethodSelectionFragment extends TitledFragment implements AdapterView.OnItemClickListener, TransactionsTypeAdapter.TypeSelectionProvider, SlidingUpPanelLayout.PanelSlideListener {

    public static final String TAG = Log2.shortTagOf(TransactionMethodSelectionFragment.class);

    /**
     * FINANCIAL until onActivityCreated resets or restores it; the adapter is given this fragment
     * and can read the selection through getSelectedType.
     */
    private TransactionsTypeEnum selectedType = TransactionsTypeEnum.FINANCIAL;
    private SelectionListener listener;
    private List<TransactionsTypeEnum> transactionTypes;
    private TransactionsTypeAdapter adapter;
    private ActionBar actionBar;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.group_list)
    ListView groupList;

    @Override
    public int getTitleResId() {
        return R.string.transaction_types;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_select_group, container, false);
        ButterKnife.bind(this, view);
        title.setText(getTitleResId());
        // The title strip's background uses the action bar color from preferences.
        title.setBackgroundDrawable(new ColorDrawable(AppPreferences.getInstance().getActionBarColor()));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both makes onPanelSlide return at its null check once the fragment is detached.
        actionBar = null;
        listener = null;
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            // The analytics screen is sent only when the panel reaches EXPANDED.
            GoogleAnalyticsScreen.Screen.TRANSACTION_CATEGORY_SELECT.sendScreen(getActivity());
        }
    }

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        // actionBar is null before onActivityCreated and after onDetach, so slide events outside
        // that window are ignored.
        if (actionBar == null) {
            return;
        }
        int currentAPIVersion = Build.VERSION.SDK_INT;
        // 0.6 splits the slide range: above it onPanelExpanded is reported, at or below it
        // onPanelCollapsed, each only when actionBar.isShowing() is in the matching state.
        if (slideOffset > 0.6) {
            if (currentAPIVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && actionBar.isShowing()) {
                actionBar.hide();
                listener.onPanelExpanded();
            }
        } else {
            if (currentAPIVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !actionBar.isShowing()) {
                actionBar.show();
                listener.onPanelCollapsed();
            }
        }

        // On older platforms a negative offset is reported as a state change
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && slideOffset < 0) {
            onPanelStateChanged(view, SlidingUpPanelLayout.PanelState.EXPANDED, SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void setupGroupList() {
        // Each row is labeled with its type's description string, and the adapter receives this
        // fragment as its TypeSelectionProvider.
        adapter = new TransactionsTypeAdapter(getActivity(), transactionTypes, this, new ColoredListAdapter.ItemTextFormatter<TransactionsTypeEnum>() {
            @Override
            public String format(TransactionsTypeEnum item, int position) {
                return getString(item.getDescriptionId());
            }
        });
        groupList.setAdapter(adapter);
        groupList.setOnItemClickListener(this);
    }

    @Override
    public TransactionsTypeEnum getSelectedType() {
        return selectedType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement SelectionListener, or this cast throws
        // ClassCastException.
        listener = (SelectionListener) getActivity();
        // FINANCIAL is always in the list; the other entries depend on the profile's payment
        // methods.
        transactionTypes = new ArrayList<>(TransactionsTypeEnum.values().length);
        transactionTypes.add(TransactionsTypeEnum.FINANCIAL);

        for (PaymentMethodEnum paymentMethod : SmartPosApp.getProfile().getPaymentMethods()) {
            transactionTypes.addAll(TransactionsTypeEnum.forPaymentMethod(paymentMethod));
        }

        // Enum natural order is declaration order, so the list follows TransactionsTypeEnum's
        // declaration rather than insertion order.
        Collections.sort(transactionTypes);
        setupGroupList();

        actionBar = getBaseActivity().getSupportActionBar();
        // The saved value is an enum ordinal, not a list position. The position sent to the
        // listener comes from indexOf and is -1 if the restored type is not in the list.
        int selectedIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("selectedItem");
        selectedType = TransactionsTypeEnum.values()[selectedIndex];
        listener.onTypeSelected(selectedType, transactionTypes.indexOf(selectedType));

        // The action bar is hidden again only if it was hidden at save time; a fresh start leaves
        // it as it is.
        if (savedInstanceState != null) {
            boolean actionBarShown = savedInstanceState.getBoolean("actionBarShown");
            if (!actionBarShown) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null selection is saved as ordinal 0. actionBar is dereferenced here, which needs
        // onActivityCreated to have run.
        outState.putInt("selectedItem", selectedType == null ? 0 : selectedType.ordinal());
        outState.putBoolean("actionBarShown", actionBar.isShowing());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position here is a list position, so the adapter's item at that position becomes the
        // selection.
        selectedType = adapter.getItem(position);
        // Redraws every row so the rows reflect the new selection.
        groupList.invalidateViews();
        listener.onTypeSelected(selectedType, position);
    }

    /**
     * Implemented by the host activity; see the cast in onActivityCreated.
     */
    public interface SelectionListener {
        /**
         * pos is the type's index in the displayed list, or -1 after a restore whose type is not
         * in it.
         */
        void onTypeSelected(TransactionsTypeEnum type, int pos);

        void onPanelExpanded();

        void onPanelCollapsed();
    }
}
