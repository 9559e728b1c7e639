/*
 * Connects ConfirmSignatureFragment to its inflated layout. The constructor resolves the signature
 * image and both buttons from source, and sends clicks on either button through debounced
 * listeners to the fragment's onClick(). unbind() reverses all of this and must run at most once.
 */
package com.telbelia.mpos.payment.card;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment_ViewBinding;

import securetrading.mpos.trust.R;

public class ConfirmSignatureFragment_ViewBinding extends AbstrStateLayoutFragment_ViewBinding {
  private ConfirmSignatureFragment target;

  private View btnNoView;

  private View btnYesView;

  public ConfirmSignatureFragment_ViewBinding(final ConfirmSignatureFragment target,
      View source) {
    super(target, source);

    this.target = target;

    // Each required lookup fails when its id is missing from source, so the layout must contain
    // all three views.
    target.signatureView = Utils.findRequiredViewAsType(source, R.id.customer_signature_image, "field 'signatureView'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_yes, "method 'onClick'");
    btnYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_no, "method 'onClick'");
    btnNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    ConfirmSignatureFragment target = this.target;
    // target doubles as the bound flag: null means unbind() already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signatureView = null;

    btnYesView.setOnClickListener(null);
    btnYesView = null;
    btnNoView.setOnClickListener(null);
    btnNoView = null;

    super.unbind();
  }
}
