/*
 * Connects the views of the what's-new layout to WhatsNewActivity's fields and routes taps on the
 * OK button to buttonOneClicked; unbind undoes this exactly once.
 */
package com.telbelia.mpos.appnew;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.wizard.BulletsLayout;

import securetrading.mpos.trust.R;

public class WhatsNewActivity_ViewBinding implements Unbinder {
  private WhatsNewActivity target;

  private View okButton;

  /**
   * Each lookup fails with an error naming the field or method if the id is absent or has the
   * wrong type, so the layout must contain bullets, pager and btn_ok.
   */
  public WhatsNewActivity_ViewBinding(final WhatsNewActivity target, View source) {
    this.target = target;

    View view;
    target.bulletsLayout = Utils.findRequiredViewAsType(source, R.id.bullets, "field 'bulletsLayout'", BulletsLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'buttonOneClicked'");
    okButton = view;
    // The debouncing listener drops a repeat tap that arrives before the first one is handled, so
    // finish is not triggered twice by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.buttonOneClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WhatsNewActivity target = this.target;
    // A second call to unbind throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.bulletsLayout = null;
    target.viewPager = null;

    // Removing the click listener drops its reference to the activity along with the field
    // references.
    okButton.setOnClickListener(null);
    okButton = null;
  }
}
