/*
 * Looks up the image, title and description views in a what's-new page's root view and stores them
 * in the fragment's fields; unbind clears them again.
 */
package com.telbelia.mpos.appnew;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WhatsNewObjectFragment_ViewBinding implements Unbinder {
  private WhatsNewObjectFragment target;

  public WhatsNewObjectFragment_ViewBinding(WhatsNewObjectFragment target, View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    // The title id is taken from the butterknife library's resources rather than the app's,
    // matching the annotation on the fragment's field.
    target.title = Utils.findRequiredViewAsType(source, butterknife.R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
  }

  @Override
  public void unbind() {
    WhatsNewObjectFragment target = this.target;
    // Unbinding twice throws instead of clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.description = null;
  }
}
