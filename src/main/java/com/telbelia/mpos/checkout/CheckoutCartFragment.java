/*
 * Shows the basket as a vertical RecyclerView with a checkout price button and an empty view,
 * redrawn from CheckoutModel whenever the host, reached as CheckoutView, notifies this
 * ModelListener. The listener is registered in onViewCreated and removed in onDestroyView. The
 * adapter is built on the first model change, with a VAT table layout when suggestions are
 * enabled. VatLayoutListener then pads that table at the top so its bottom reaches the list's
 * bottom edge.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class CheckoutCartFragment extends TitledFragment
        implements ModelListener<CheckoutModel> {

    /**
     * Refilled in place on each change; the adapter is constructed with this list.
     */
    private final List<BasketItem> cartItems = new ArrayList<>();
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private CheckoutView navigator;
    @BindView(R.id.cart_items_list)
    RecyclerView gridView;
    @BindView(R.id.btn_checkout)
    Button btnCheckout;
    @BindView(R.id.cart_items_list_layout)
    View goodsList;
    @BindView(android.R.id.empty)
    TextView emptyView;
    /**
     * Null unless suggestions were enabled when the adapter was created.
     */
    private CheckoutCartVatLayout vatLayout;
    private VatLayoutListener vatLayoutListener;

    @Override
    public int getTitleResId() {
        return R.string.title_activity_checkout_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_checkout_cart_list, container, false);
        ButterKnife.bind(this, view);

        goodsList.setBackgroundColor(ContextCompat.getColor(getActivity(),  R.color.white));

        gridView.setHasFixedSize(true);
        gridView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    private void bindVatLayout(CheckoutCartVatLayout l) {
        // A new layout gets its own global-layout listener; the same layout is measured again (0
        // is an UNSPECIFIED measure spec) and its padding recomputed at once.
        if (vatLayout != l) {
            vatLayout = l;

            vatLayoutListener = new VatLayoutListener();
            vatLayout.getViewTreeObserver().addOnGlobalLayoutListener(vatLayoutListener);
        } else {
            vatLayout.measure(0, 0);
            vatLayoutListener.lastHeight = vatLayout.getMeasuredHeight();
            vatLayoutListener.adjustVatPadding();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CheckoutView, or this cast throws ClassCastException.
        navigator = (CheckoutView) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigator.addListener(this);
    }

    @Override
    public void onChanged(CheckoutModel model) {

        // Only the first change builds the adapter; later changes reuse it.
        if (gridView.getAdapter() == null) {
            if (model.isSuggestionsEnabled()) {
                CheckoutCartVatLayout l = (CheckoutCartVatLayout)
                        LayoutInflater.from(getActivity())
                                .inflate(R.layout.vat_table_layout, gridView, false);

                bindVatLayout(l);
            }

            CartAdapter adapter = new CartAdapter(getActivity(), cartItems, R.layout.checkout_drawer_cart_item, vatLayout);
            gridView.setAdapter(adapter);
        }

        CartAdapter adapter = (CartAdapter) gridView.getAdapter();

        List<BasketItem> newCartItems = model.getPaymentEntries();

        // List.equals compares element by element, so unchanged contents skip the clear, refill
        // and notify.
        if (!cartItems.equals(newCartItems)) {
            cartItems.clear();
            cartItems.addAll(newCartItems);
            adapter.notifyDataSetChanged();
        }

        CheckoutViewUtils.setPriceButton(btnCheckout, model.canPay(), model.getTotal(), model.getCurrency());

        CheckoutViewUtils.crossFadeVisibility(cartItems.isEmpty(), gridView, emptyView);

        // With a VAT layout, rebinding it re-measures the padding before the adapter gets the VAT
        // rows.
        if (vatLayout != null) {
            bindVatLayout(vatLayout);
            updateAdapter(cartItems.isEmpty(), model.getSuggestions(), model.getCurrency());
        } else {
            // Without a VAT layout the adapter is notified on every change, even when the items
            // were equal.
            adapter.notifyDataSetChanged();
        }
    }

    private void updateAdapter(boolean empty, List<VatAmount> vatData, XPayCurrency currency) {
        CartAdapter adapter = (CartAdapter) gridView.getAdapter();
        if (empty) {
            adapter.reset();
        } else {
            // A non-empty basket requires a currency for the VAT rows.
            if (currency == null) {
                throw new NullPointerException("currency == null when basket is not empty");
            }
            adapter.setVatData(vatData, currency);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyView runs before onDetach, so navigator is still set here.
        navigator.removeListener(this);
    }

    @OnClick(R.id.btn_checkout)
    void onCheckoutClicked() {
        // Focus is cleared from the list before the overview opens.
        gridView.clearFocus();
        getNavigator().openOverview();
    }

    protected CheckoutView getNavigator() {
        return navigator;
    }

    private class VatLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Height seen at the last adjustment, or the expected height once the added padding takes
         * effect.
         */
        private int lastHeight;

        @Override
        public void onGlobalLayout() {
            // Reacts only to height changes; because adjustVatPadding stores the post-padding
            // height, the layout pass caused by the padding does not run it again.
            if (lastHeight != vatLayout.getHeight()) {
                lastHeight = vatLayout.getHeight();
                adjustVatPadding();
            }
        }

        void adjustVatPadding() {
            if (vatLayout.getChildCount() > 0) {
                int diff;
                // When the table has grown, the gap is measured from where its previous bottom
                // ended.
                if (vatLayout.getHeight() > lastHeight) {
                    int lastBottom = vatLayout.getTop() + lastHeight;
                    diff = gridView.getBottom() - lastBottom;
                } else {
                    // Otherwise the gap is measured from where the content ends without the
                    // current top padding.
                    diff = gridView.getBottom() - vatLayout.getBottomWithoutIndent();
                }

                // Example: list bottom 1000, table bottom 760 with padding 0 gives diff 240, so
                // padding becomes 240 and lastHeight the height plus 240; a diff of 0 or less
                // leaves the padding unchanged.
                if (diff > 0) {
                    int localHeight = vatLayout.getHeight();
                    vatLayout.setTopPadding(diff);
                    lastHeight = localHeight + diff;
                }
            }
        }
    }
}
