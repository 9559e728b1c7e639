/*
 * Shows the enabled payment methods as one draggable column and stores their order. onCreateView
 * builds the items from PaymentMethods.getEnabledMethods, each with an icon. When there are more
 * than three, an OtherMethodsItem separator goes in at index 2, and after each drag it is moved
 * back there. onStop collects only the PaymentMethodItems, in list order, and passes them to
 * AppPreferences.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.adapter.PaymentMethodDragDropAdapter;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.payment.PaymentMethods;
import com.telbelia.sdk.mpos.util.Log2;
import com.woxthebox.draglistview.BoardView;
import com.woxthebox.draglistview.DragItem;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Lets the user reorder the enabled payment methods by dragging. The order is saved in onStop.
 */
public class SettingsFavouritePaymentMethodsFragment extends BasePreferenceFragment implements BoardView.BoardListener {

    private static final String TAG = Log2.shortTagOf(SettingsFavouritePaymentMethodsFragment.class);

    /**
     * Keyed by enum ordinal, with three methods mapped. SparseIntArray.get returns 0 for a method
     * with no entry.
     */
    private static final SparseIntArray iconResByMethod = new SparseIntArray();

    static {
        iconResByMethod.put(PaymentMethodEnum.CASH.ordinal(), R.drawable.ic_payment_method_cash);
        iconResByMethod.put(PaymentMethodEnum.CARD.ordinal(), R.drawable.ic_card_48_black);
        iconResByMethod.put(PaymentMethodEnum.MCM.ordinal(), R.drawable.ic_smartphone_48_black);
    }

    @BindView(R.id.board_view) BoardView boardView;

    private List<PaymentMethodDragDropAdapter.MethodItem> items;
    private PaymentMethodDragDropAdapter adapter;

    /**
     * Left empty: the screen comes from a custom layout in onCreateView, not from preference XML.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public int getTitleResId() {
        return R.string.favourite_payment_methods_settings_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings_favourite_payment_methods, container, false);
        ButterKnife.bind(this, view);

        // Snaps the board to its column while scrolling and while dragging; the dragged item is
        // not snapped under the finger.
        boardView.setSnapToColumnsWhenScrolling(true);
        boardView.setSnapToColumnWhenDragging(true);
        boardView.setSnapDragItemToTouch(false);
        boardView.setBoardListener(this);

        // Built before setupBoard, which creates the adapter on this list.
        items = buildItems();

        setupBoard();

        return view;
    }

    private void setupBoard() {
        // The adapter receives items, and findSeparatorIndex and onStop read that same list.
        adapter = new PaymentMethodDragDropAdapter(items, R.layout.payment_method_list_item, R.id.drag_drop, false);
        boardView.setCustomDragItem(new CustomDragItem(getActivity()));
        boardView.addColumn(adapter, null, null, true);
    }

    private List<PaymentMethodDragDropAdapter.MethodItem> buildItems() {
        List<PaymentMethodEnum> enabledMethods = PaymentMethods.getEnabledMethods();

        List<PaymentMethodDragDropAdapter.MethodItem> items = new ArrayList<>();
        for (PaymentMethodEnum pme : enabledMethods) {
            int iconRes = iconResByMethod.get(pme.ordinal());
            items.add(new PaymentMethodDragDropAdapter.PaymentMethodItem(pme, iconRes));
        }

        // Example: four methods A, B, C, D give [A, B, Other, C, D]; three methods get no
        // separator.
        if (items.size() > 3) {
            items.add(2, new PaymentMethodDragDropAdapter.OtherMethodsItem());
        }

        return items;
    }

    @Override
    public void onItemDragStarted(int column, int row) {

    }

    @Override
    public void onItemDragEnded(int initialColumn, int initialRow, int finalColumn, int finalRow) {
        // More than three items means a separator exists. It is moved back to row 2, so two
        // methods stay above it. Example: separator dropped at row 4, so changeItemPosition(4, 2).
        if (adapter.getItemCount() > 3) {
            int ometIndex = findSeparatorIndex();
            adapter.changeItemPosition(ometIndex, 2);
        }
    }

    @Override
    public void onItemChangedColumn(int oldColumn, int newColumn) {

    }

    @Override
    public void onItemChangedPosition(int oldColumn, int oldRow, int newColumn, int newRow) {

    }

    @Override
    public void onFocusedColumnChanged(int oldColumn, int newColumn) {

    }

    @Override
    public void onColumnDragStarted(int position) {

    }

    @Override
    public void onColumnDragChangedPosition(int oldPosition, int newPosition) {

    }

    @Override
    public void onColumnDragEnded(int fromPosition, int toPosition) {

    }

    /**
     * Compares the exact class, so subclasses do not match. Throws if there is no separator;
     * onItemDragEnded calls this only when there are more than three items.
     */
    private int findSeparatorIndex() {
        for (int i = 0; i < items.size(); i++) {
            PaymentMethodDragDropAdapter.MethodItem mi = items.get(i);
            if (mi.getClass() == PaymentMethodDragDropAdapter.OtherMethodsItem.class) {
                return i;
            }
        }

        throw new IllegalStateException("No separator found in " + items);
    }

    /**
     * The dragged copy uses the list item layout, and setSnapToTouch(false) keeps the item's
     * offset from the finger.
     */
    private class CustomDragItem extends DragItem {

        public CustomDragItem(Context context) {
            super(context, R.layout.payment_method_list_item);
            setSnapToTouch(false);

        }
    }

    @Override
    public void onStop() {
        // Built in onStop, so the saved order includes every drag made while the screen was shown.
        List<PaymentMethodEnum> order = new ArrayList<>();

        for (PaymentMethodDragDropAdapter.MethodItem mi : items) {
            if (mi.getClass() == PaymentMethodDragDropAdapter.PaymentMethodItem.class) {
                order.add(((PaymentMethodDragDropAdapter.PaymentMethodItem) mi).method);
            }
        }

        // Saved before super.onStop() runs.
        AppPreferences.getInstance().setPaymentButtonsOrder(order);
        super.onStop();
    }
}
