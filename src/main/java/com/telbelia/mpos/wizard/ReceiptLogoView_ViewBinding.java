/*
 * Assigns ReceiptLogoView's two view fields from the children of source with the matching ids and
 * clears them again on unbind. The lookups throw when a view is absent or of the wrong type,
 * naming the field in the message. A second unbind throws IllegalStateException because target is
 * cleared by the first.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ReceiptLogoView_ViewBinding implements Unbinder {
  private ReceiptLogoView target;

  public ReceiptLogoView_ViewBinding(ReceiptLogoView target, View source) {
    this.target = target;

    target.progressImageIndicator = Utils.findRequiredView(source, R.id.progressBarLayout, "field 'progressImageIndicator'");
    target.logoImageView = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logoImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ReceiptLogoView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressImageIndicator = null;
    target.logoImageView = null;
  }
}
