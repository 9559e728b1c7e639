package com.telbelia.mpos.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * mText is found through R.id.text and mImage through the app's R.id.image. Both ids
 * must be present in every layout this holder wraps, column_header included.
 */
public class PaymentMethodDragDropAdapter$ViewHolder_ViewBinding implements Unbinder {
  private PaymentMethodDragDropAdapter.ViewHolder target;

  public PaymentMethodDragDropAdapter$ViewHolder_ViewBinding(
      PaymentMethodDragDropAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, securetrading.mpos.trust.R.id.image, "field 'mImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    PaymentMethodDragDropAdapter.ViewHolder target = this.target;
    // Unbinding is allowed only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
    target.mImage = null;
  }
}
