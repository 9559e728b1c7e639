/*
 * Fills a NominalAdapter.ViewHolder from a nominal row by finding the value text and the remove
 * button by id, each lookup failing with an exception naming the field if the view is absent or of
 * another type. Unbind clears both references and rejects a second call.
 */
package com.telbelia.mpos.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class NominalAdapter$ViewHolder_ViewBinding implements Unbinder {
  private NominalAdapter.ViewHolder target;

  public NominalAdapter$ViewHolder_ViewBinding(NominalAdapter.ViewHolder target, View source) {
    this.target = target;

    target.textValue = Utils.findRequiredViewAsType(source, R.id.text_value, "field 'textValue'", TextView.class);
    target.removeBtn = Utils.findRequiredViewAsType(source, R.id.remove, "field 'removeBtn'", ImageButton.class);
  }

  @Override
  public void unbind() {
    NominalAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textValue = null;
    target.removeBtn = null;
  }
}
