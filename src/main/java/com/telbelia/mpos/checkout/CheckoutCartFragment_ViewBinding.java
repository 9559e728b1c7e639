/*
 * Binds the cart fragment's four views and the checkout button's click handler; findRequiredView
 * throws when a view id is missing from the layout. unbind clears them once and throws
 * IllegalStateException on a second call.
 */
package com.telbelia.mpos.checkout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class CheckoutCartFragment_ViewBinding implements Unbinder {
  private CheckoutCartFragment target;

  private View checkoutButtonView;

  public CheckoutCartFragment_ViewBinding(final CheckoutCartFragment target, View source) {
    this.target = target;

    View view;
    target.gridView = Utils.findRequiredViewAsType(source, R.id.cart_items_list, "field 'gridView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_checkout, "field 'btnCheckout' and method 'onCheckoutClicked'");
    target.btnCheckout = Utils.castView(view, R.id.btn_checkout, "field 'btnCheckout'", Button.class);
    checkoutButtonView = view;
    // The debouncing listener filters rapid repeated clicks, so a double tap does not call
    // onCheckoutClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCheckoutClicked();
      }
    });
    target.goodsList = Utils.findRequiredView(source, R.id.cart_items_list_layout, "field 'goodsList'");
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    CheckoutCartFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
    target.btnCheckout = null;
    target.goodsList = null;
    target.emptyView = null;

    // Detaching the listener stops the button from calling back into the unbound fragment.
    checkoutButtonView.setOnClickListener(null);
    checkoutButtonView = null;
  }
}
