/*
 * Runs the camera scanner for the listed formats and posts each handled result on the event bus as
 * a ScannedBarcode. The camera starts from onResume only when the CAMERA permission is granted and
 * the fragment is not marked for removal, and it stops on every onPause. onActivityCreated asks
 * for the permission when it is missing. showingDialog holds the camera back while a prompt or
 * dialog is up, and resumeScanning later starts the camera or resumes decoding after a scan.
 * Flash, orientation lock, the warning and the frozen indicator live in fields and saved instance
 * state.
 */
package com.telbelia.mpos.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.ScannedBarcode;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.util.FlashHelper;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import securetrading.mpos.trust.R;

/**
 * Displays the camera viewfinder for scanning QR codes and barcodes. Posts to an event bus when a barcode is scanned.
 */
public class ScannerFragment extends TitledFragment implements ZXingScannerView.ResultHandler {

  private static final String logTag = Log2.shortTagOf(ScannerFragment.class);

  // Only scan these barcode types...
  private static final List<BarcodeFormat> barcodeFormats = Arrays.asList(
      BarcodeFormat.EAN_8,
      BarcodeFormat.EAN_13,
      BarcodeFormat.UPC_A,
      BarcodeFormat.UPC_E,
      BarcodeFormat.QR_CODE
  );

  /**
   * Requested with request code 1, the same code that onRequestPermissionsResult checks.
   */
  private static final String[] cameraPermissions = {Manifest.permission.CAMERA};

  @BindView(R.id.scanner_view)
  ZXingScannerView mScannerView;

  @BindView(R.id.warning_text)
  View warningText;

  @BindView(R.id.orientation_lock)
  ImageView orientationLock;

  @BindView(R.id.action_toggle_flash)
  ImageView toggleFlash;

  @BindView(R.id.camera_frozen)
  View cameraFrozenIndicator;

  private boolean orientationLocked;

  /**
   * hasFlash decides whether the flash toggle is shown and whether tapping it does anything.
   */
  private boolean hasFlash;
  /**
   * flashOn is the wanted flash state; it survives recreation through saved state and is reapplied
   * each time the camera starts.
   */
  private boolean flashOn;

  /**
   * Set only by markBeingRemoved. Once it is true, onResume and onActivityCreated neither start
   * the camera nor ask for permission, and the flag is carried across recreation.
   */
  private boolean fragmentBeingRemoved;

  /**
   * True while the permission prompt is pending, or when a fragment tagged dialog exists at
   * restore time; while it is set, startScanning leaves the camera off.
   */
  private boolean showingDialog;

  private int titleResId;

  private void showInternalErrorDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    dialog.setTitle(getString(R.string.scanner_internal_error_title_android));
    dialog.setMessage(getString(R.string.scanner_internal_error_message_android));
    dialog.setPositiveButton(R.string.ok, null);
    dialog.show();
  }

  private void startScanning() {
    mScannerView.setFormats(barcodeFormats);
    mScannerView.setResultHandler(this);

    setKeepScreenOn(true);
    if (!showingDialog) {
      resumeCamera();
    }
  }

  private void resumeCamera() {
    // The isResumed check keeps the camera from opening while the fragment is paused or stopped.
    if (isResumed()) {
      startCamera();
      setCameraFrozen(false);
    }
  }

  private void startCamera() {
    try {
      mScannerView.startCamera();
      // Flash is reapplied after the camera opens so that the saved flashOn state takes effect on
      // the new camera.
      setFlash(flashOn);
    } catch (RuntimeException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
      Log2.warn(logTag, "Unexpected error initializing camera", e);
      showInternalErrorDialog();
    }
  }

  private void updateFlashVisibility() {
    // Flash capability is queried again on each resume; without a flash the toggle is hidden and
    // flashOn is left unchanged.
    hasFlash = FlashHelper.hasFlash(getActivity());
    if (!hasFlash) {
      toggleFlash.setVisibility(View.GONE);
    } else {
      setFlash(flashOn);
      toggleFlash.setVisibility(View.VISIBLE);
    }
  }

  private void setFlash(final boolean flashOn) {
    mScannerView.setFlash(flashOn);
    toggleFlash.setImageResource(flashOn ? R.drawable.ic_action_flash_on : R.drawable.ic_action_flash_off);
    this.flashOn = flashOn;
  }

  private void setKeepScreenOn(boolean val) {
    Activity activity = getActivity();
    // Does nothing when getActivity() returns null.
    if (activity == null) {
      return;
    }
    if (val) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  public void onResume() {
    Log2.verbose(logTag, "onResume fragment [" + Integer.toHexString(System.identityHashCode(this)) + "] \u2192 starting scanner");
    super.onResume();

    // Without the permission, or once the fragment is marked for removal, nothing starts here and
    // the screen-on flag is not set.
    if (!fragmentBeingRemoved && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      updateFlashVisibility();
      startScanning();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stopping on every pause releases the camera and drops the keep-screen-on flag, whichever
    // path started them.
    mScannerView.stopCamera();
    setKeepScreenOn(false);
  }

  @Override
  public int getTitleResId() {
    // For example, with titleResId 0 the title is scan_bar_code; after setTitleResId with a
    // non-zero id, the title is that id.
    return titleResId == 0 ? R.string.scan_bar_code : titleResId;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_qr_code_scan, container, false);
    ButterKnife.bind(this, view);

    if (CommandLineCheats.getInstance().isQrFixEnabled()) {
      mScannerView.setAspectTolerance(0.5f);
      Log2.debug(logTag, "QR fix cheat active. Aspect tolerance changed to 0.5f");
    }

    // default the orientation lock to locked.
    setOrientationLock(true);

    // hasFlash comes from onCreate here, either as a fresh query or as the saved value.
    if (!hasFlash) {
      toggleFlash.setVisibility(View.GONE);
    } else {
      setFlash(flashOn);
    }
    // On first creation the warning appears only on devices without camera autofocus; on restore
    // the saved warning visibility is used and the frozen indicator is hidden.
    if (savedInstanceState == null) {
      if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
        warningText.setVisibility(View.VISIBLE);
      }
    } else {
      int visibility = savedInstanceState.getInt("warningTextVisibility", warningText.getVisibility());
      warningText.setVisibility(visibility);
      cameraFrozenIndicator.setVisibility(View.GONE);
    }
    return view;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 1) {
      showingDialog = false;
      // An empty result, as when the prompt is cancelled, counts as denied.
      boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (!permissionGranted) {
        Log2.warn(logTag, "User revoked the permission CAMERA. Barcode scanning is disabled");
        if (getActivity() instanceof CameraPermissionListener) {
          ((CameraPermissionListener) getActivity()).onCameraPermissionRevoked();
        }
      }
    }
  }

  @Override
  public void handleResult(Result rawResult) {
    Log2.debug(logTag, "Scanned QR code text '" + rawResult.getText() + "'. Type " + rawResult.getBarcodeFormat());
    // The scanner view stops decoding after it delivers a result; scanning continues when
    // resumeScanning calls resumeCameraPreview.
    EventBusHelper.post(new ScannedBarcode(rawResult.getBarcodeFormat(), rawResult.getText()));
  }

  /**
   * Set the orientation lock of the fragment.
   *
   * @param forceLock boolean - if true the orientation is locked otherwise it is allowed to rotate freely.
   */
  protected void setOrientationLock(boolean forceLock) {
    orientationLocked = forceLock;
    orientationLock.setImageResource(forceLock ? R.drawable.screen_orientation_lock_on : R.drawable.screen_orientation_lock_off);

    // From API 18, SCREEN_ORIENTATION_LOCKED holds the current orientation directly; older
    // versions map the current rotation to a fixed orientation instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      getActivity().setRequestedOrientation(
          (forceLock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR));
      return;
    }

    if (forceLock) {
      int orientation;

      // For example, a display at ROTATION_90 is locked to landscape, and one at ROTATION_180 to
      // reverse portrait.
      switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
          orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        default:
          // An unknown rotation leaves the requested orientation unchanged, even though the field
          // and icon already say locked.
          return;
      }

      getActivity().setRequestedOrientation(orientation);
    } else {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fresh start queries the flash and assumes no dialog is showing; a restore reads back the
    // values saved in onSaveInstanceState.
    if (savedInstanceState == null) {
      hasFlash = FlashHelper.hasFlash(getActivity());
      showingDialog = false;
    } else {
      hasFlash = savedInstanceState.getBoolean("hasFlash");
      flashOn = savedInstanceState.getBoolean("flashOn");
      fragmentBeingRemoved = savedInstanceState.getBoolean("fragmentIsBeingRemoved");
      showingDialog = savedInstanceState.getBoolean("showingDialog");
      // If the saved flag was false, a fragment tagged dialog that is still present in the
      // activity counts as a showing dialog.
      if (!showingDialog) {
        showingDialog = getActivity().getSupportFragmentManager().findFragmentByTag("dialog") != null;
      }
    }
  }

  public void setCameraFrozen(boolean cameraFrozen) {
    cameraFrozenIndicator.setVisibility(cameraFrozen ? View.VISIBLE : View.GONE);
  }

  public void setTitleResId(int titleResId) {
    this.titleResId = titleResId;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The permission is asked for on each activity creation while it is missing and the fragment
    // is not being removed; showingDialog stays true until the answer arrives.
    if (!fragmentBeingRemoved && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      showingDialog = true;
      requestPermissions(cameraPermissions, 1);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("warningTextVisibility", warningText.getVisibility());
    outState.putBoolean("hasFlash", hasFlash);
    outState.putBoolean("flashOn", flashOn);
    outState.putBoolean("fragmentIsBeingRemoved", fragmentBeingRemoved);
    outState.putBoolean("showingDialog", showingDialog);
  }

  /**
   * Does nothing unless isResumed() is true. A camera held back for the permission prompt is started
   * fresh; otherwise mScannerView.a is called with this handler.
   */
  public void resumeScanning() {
    if (isResumed()) {
      if (showingDialog) {
        resumeCamera();
        showingDialog = false;
      } else {
        // resumeCameraPreview restarts decoding on the running camera after a scan result.
        mScannerView.resumeCameraPreview(this);
      }
      setCameraFrozen(false);
    }
  }

  public void markBeingRemoved() {
    this.fragmentBeingRemoved = true;
  }

  @OnClick(R.id.btn_clear)
  public void onClickRemoveWarning() {
    warningText.setVisibility(View.GONE);
  }

  @OnClick(R.id.orientation_lock)
  public void orientationLock() {
    setOrientationLock(!orientationLocked);
  }

  @OnClick(R.id.action_toggle_flash)
  public void toggleFlash() {
    if (hasFlash) {
      setFlash(!flashOn);
    }
  }

  /**
   * Implemented by a host activity that wants to react when the CAMERA permission is denied.
   */
  public interface CameraPermissionListener {
    void onCameraPermissionRevoked();
  }
}
