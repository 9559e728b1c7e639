/*
 * Assigns VatAdapter.ViewHolder's value text and remove button from the views in source with the
 * matching ids, and nulls them on unbind. A missing or mistyped view makes the lookup throw.
 * Unbinding twice throws IllegalStateException, since the first call clears target.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class VatAdapter$ViewHolder_ViewBinding implements Unbinder {
  private VatAdapter.ViewHolder target;

  public VatAdapter$ViewHolder_ViewBinding(VatAdapter.ViewHolder target, View source) {
    this.target = target;

    target.valueTextView = Utils.findRequiredViewAsType(source, R.id.text_value, "field 'valueTextView'", TextView.class);
    target.removeBtn = Utils.findRequiredViewAsType(source, R.id.remove, "field 'removeBtn'", ImageButton.class);
  }

  @Override
  public void unbind() {
    VatAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.valueTextView = null;
    target.removeBtn = null;
  }
}
