/*
 * Connects SignFragment's annotated fields and handlers to the inflated layout with ButterKnife.
 * Each view is looked up by ID and must exist, or the lookup throws with the name of the field or
 * method that needed it. Touches on the signature container and on signature_rel_layout call
 * skipSignatureAnimation; clicks on the replay, Clear and OK buttons go to onClick. unbind undoes
 * all of it, and the base binding handles the parent fragment's fields.
 */
package com.telbelia.mpos.payment.card;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment_ViewBinding;

import securetrading.mpos.trust.R;

public class SignFragment_ViewBinding extends AbstrStateLayoutFragment_ViewBinding {
  private SignFragment target;

  /**
   * Each view that got a listener is kept so unbind can detach that listener after the fragment's
   * fields are cleared.
   */
  private View signatureTouchView;

  private View runAnimationView;

  private View clearView;

  private View okView;

  private View skipTouchView;

  public SignFragment_ViewBinding(final SignFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // One view serves as the signatureView field and as a touch source. Its listener returns the
    // fragment's result, false, so drawing still gets the event.
    view = Utils.findRequiredView(source, R.id.signature_container, "field 'signatureView' and method 'skipSignatureAnimation'");
    target.signatureView = Utils.castView(view, R.id.signature_container, "field 'signatureView'", SignatureView.class);
    signatureTouchView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.skipSignatureAnimation();
      }
    });
    target.signatureImageView = Utils.findRequiredViewAsType(source, R.id.signature_image, "field 'signatureImageView'", ImageView.class);
    target.signatureLayout = Utils.findRequiredView(source, R.id.layout_customer_signature_wrapper, "field 'signatureLayout'");
    view = Utils.findRequiredView(source, R.id.btn_run_animation, "field 'btnRunAnimation' and method 'onClick'");
    target.btnRunAnimation = Utils.castView(view, R.id.btn_run_animation, "field 'btnRunAnimation'", ImageButton.class);
    runAnimationView = view;
    // DebouncingOnClickListener drops a click that arrives before its re-enable post runs, so a
    // quick double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.transactionInfoPrice = Utils.findRequiredViewAsType(source, R.id.text_signature_price, "field 'transactionInfoPrice'", TextView.class);
    target.transactionInfoId = Utils.findRequiredViewAsType(source, R.id.text_signature_transaction_id, "field 'transactionInfoId'", TextView.class);
    target.headlineView = Utils.findRequiredViewAsType(source, R.id.textview_customer_signature_overview, "field 'headlineView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClick'");
    clearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onClick'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.signature_rel_layout, "method 'skipSignatureAnimation'");
    skipTouchView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.skipSignatureAnimation();
      }
    });
    // Clear comes first and OK second. arrayFilteringNull drops null entries, but both lookups
    // throw rather than return null.
    target.buttons = Utils.arrayFilteringNull(
        Utils.findRequiredView(source, R.id.btn_clear, "field 'buttons'"),
        Utils.findRequiredView(source, R.id.btn_ok, "field 'buttons'"));
  }

  @Override
  public void unbind() {
    SignFragment target = this.target;
    // A second call to unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.signatureView = null;
    target.signatureImageView = null;
    target.signatureLayout = null;
    target.btnRunAnimation = null;
    target.transactionInfoPrice = null;
    target.transactionInfoId = null;
    target.headlineView = null;
    target.buttons = null;

    signatureTouchView.setOnTouchListener(null);
    signatureTouchView = null;
    runAnimationView.setOnClickListener(null);
    runAnimationView = null;
    clearView.setOnClickListener(null);
    clearView = null;
    okView.setOnClickListener(null);
    okView = null;
    skipTouchView.setOnTouchListener(null);
    skipTouchView = null;

    // Runs last, after this class's fields and listeners are cleared.
    super.unbind();
  }
}
