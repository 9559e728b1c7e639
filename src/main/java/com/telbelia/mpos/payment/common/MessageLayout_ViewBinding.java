/*
 * Looks up the layout_content ScrollView for MessageLayout when bound, failing if the id is
 * missing, and nulls the field on unbind. A second unbind throws IllegalStateException.
 */
package com.telbelia.mpos.payment.common;

import android.view.View;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class MessageLayout_ViewBinding implements Unbinder {
  private MessageLayout target;

  public MessageLayout_ViewBinding(MessageLayout target, View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.layout_content, "field 'scrollView'", ScrollView.class);
  }

  @Override
  public void unbind() {
    MessageLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
  }
}
