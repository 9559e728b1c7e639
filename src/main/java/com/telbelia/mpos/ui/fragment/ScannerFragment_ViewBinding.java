/*
 * Connects a ScannerFragment to its inflated layout. Each view is looked up by id and stored in
 * the fragment's fields, and clicks on the orientation-lock icon, the flash toggle and the
 * clear-warning button are routed through debouncing listeners to orientationLock, toggleFlash and
 * onClickRemoveWarning. unbind, which may be called once, nulls the fragment's view fields and
 * removes the three listeners.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import securetrading.mpos.trust.R;

public class ScannerFragment_ViewBinding implements Unbinder {
  private ScannerFragment target;

  /**
   * Held only so that unbind can remove the click listeners.
   */
  private View orientationLockView;

  private View toggleFlashView;

  private View clearWarningView;

  public ScannerFragment_ViewBinding(final ScannerFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws at bind time if the id is absent or the view has another type.
    target.mScannerView = Utils.findRequiredViewAsType(source, R.id.scanner_view, "field 'mScannerView'", ZXingScannerView.class);
    target.warningText = Utils.findRequiredView(source, R.id.warning_text, "field 'warningText'");
    view = Utils.findRequiredView(source, R.id.orientation_lock, "field 'orientationLock' and method 'orientationLock'");
    target.orientationLock = Utils.castView(view, R.id.orientation_lock, "field 'orientationLock'", ImageView.class);
    orientationLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.orientationLock();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_toggle_flash, "field 'toggleFlash' and method 'toggleFlash'");
    target.toggleFlash = Utils.castView(view, R.id.action_toggle_flash, "field 'toggleFlash'", ImageView.class);
    toggleFlashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.toggleFlash();
      }
    });
    target.cameraFrozenIndicator = Utils.findRequiredView(source, R.id.camera_frozen, "field 'cameraFrozenIndicator'");
    // The clear button has no fragment field, so this binding keeps the only reference to it for
    // unbind.
    view = Utils.findRequiredView(source, R.id.btn_clear, "method 'onClickRemoveWarning'");
    clearWarningView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickRemoveWarning();
      }
    });
  }

  @Override
  public void unbind() {
    ScannerFragment target = this.target;
    // target is cleared first, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScannerView = null;
    target.warningText = null;
    target.orientationLock = null;
    target.toggleFlash = null;
    target.cameraFrozenIndicator = null;

    // Removing the listeners stops the views from keeping the fragment reachable after unbind.
    orientationLockView.setOnClickListener(null);
    orientationLockView = null;
    toggleFlashView.setOnClickListener(null);
    toggleFlashView = null;
    clearWarningView.setOnClickListener(null);
    clearWarningView = null;
  }
}
