/*
 * Binds the receipt format page's views and the logo click for the fragment passed in. The
 * constructor looks up each required view in the source view, casts it, and stores it on the
 * target. It also attaches a debounced click listener to the logo layout that calls the fragment's
 * onClickLogo. unbind clears those fields and the listener, and it may run only once.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.CloudEmptyView;

import securetrading.mpos.trust.R;

/**
 * Binds the receipt format page's views and the logo click. The header and footer fields are
 * looked up by the fragment itself.
 */
public class WizardReceiptFormatSettingsFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; it is set to null by unbind, which is how a second
   * unbind call is detected.
   */
  private WizardReceiptFormatSettingsFragment target;

  /**
   * Kept separately because unbind has already nulled target.logoView by the time it removes the
   * click listener.
   */
  private View logoLayoutView;

  public WizardReceiptFormatSettingsFragment_ViewBinding(final WizardReceiptFormatSettingsFragment target,
      View source) {
    this.target = target;

    View view;
    // The same view serves as the logoView field and as the click source, so a single lookup
    // covers both.
    view = Utils.findRequiredView(source, R.id.logo_layout, "field 'logoView' and method 'onClickLogo'");
    target.logoView = Utils.castView(view, R.id.logo_layout, "field 'logoView'", ReceiptLogoView.class);
    logoLayoutView = view;
    // DebouncingOnClickListener forwards only to doClick, so onClickLogo gets the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLogo(v);
      }
    });
    target.receiptText = Utils.findRequiredViewAsType(source, R.id.receipt_text, "field 'receiptText'", TextView.class);
    target.warningText = Utils.findRequiredView(source, R.id.warning_text, "field 'warningText'");
    // The layout is found by the platform id android.R.id.empty and cast to CloudEmptyView.
    target.synchronizationInProgressLayout = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'synchronizationInProgressLayout'", CloudEmptyView.class);
  }

  @Override
  public void unbind() {
    WizardReceiptFormatSettingsFragment target = this.target;
    // Calling unbind a second time throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logoView = null;
    target.receiptText = null;
    target.warningText = null;
    target.synchronizationInProgressLayout = null;

    logoLayoutView.setOnClickListener(null);
    logoLayoutView = null;
  }
}
