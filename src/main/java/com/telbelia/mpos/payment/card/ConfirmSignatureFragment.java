/*
 * Shows a captured customer signature and asks whether to accept it. The bitmap travels through
 * the arguments as PNG bytes and is decoded in onViewCreated(). "Yes" opens a confirmation dialog
 * whose buttons carry the stored yes and no ids, while "no" reports the no id to the activity at
 * once; both paths use XPayConfirmationType.SIGNATURE. onAttach() and onDetach() keep the host
 * activity so that, on phones, its requested orientation is reset as the fragment leaves.
 */
package com.telbelia.mpos.payment.card;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.util.BitmapScaler;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class ConfirmSignatureFragment extends AbstrStateLayoutFragment {

    private static final String TAG = Log2.shortTagOf(ConfirmSignatureFragment.class);

    @BindView(R.id.customer_signature_image)
    public ImageView signatureView;

    private Activity hostActivity;

    /**
     * yesId and noId are stored unchanged and later returned through ResultCallback. state and
     * amountText are not read in this class.
     */
    public static ConfirmSignatureFragment newInstance(Bitmap signature, StateLayoutModel state, CharSequence amountText, int yesId, int noId) {
        ConfirmSignatureFragment instance = new ConfirmSignatureFragment();
        Bundle args = new Bundle();
        args.putByteArray("signature", BitmapScaler.toPngBytes(signature));
        args.putParcelable("state", state);
        args.putCharSequence("amount", amountText);
        args.putInt("yes", yesId);
        args.putInt("no", noId);
        instance.setArguments(args);
        return instance;
    }

    /**
     * The dialog is marked non-cancelable. Its positive button carries the yes id and its negative
     * button the no id, both with the SIGNATURE type.
     */
    private DialogBuilder buildConfirmationDialog() {
        return new ActionDialog.MessageDialogBuilder()
                .setMessage(getString(R.string.signature_confirmation_answer))
                .setCancelable(false)
                .setButtonSerializable(DialogInterface.BUTTON_POSITIVE, XPayConfirmationType.SIGNATURE)
                .setButtonSerializable(DialogInterface.BUTTON_NEGATIVE, XPayConfirmationType.SIGNATURE)
                .setPositiveButton(R.string.yes, getArguments().getInt("yes"))
                .setNegativeButton(R.string.no, getArguments().getInt("no"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept only until onDetach(), which clears it.
        hostActivity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments the image view stays empty.
        if (getArguments() != null) {
            signatureView.setImageBitmap(BitmapScaler.decodeBytes(getArguments().getByteArray("signature")));
        }
    }

    @Override
    public void onDetach() {
        // Only phones get the orientation reset. When R.bool.isTablet is true, the requested
        // orientation is left as it is.
        boolean isTablet = hostActivity.getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            Log2.verbose(TAG, "Changing activity orientation to sensor, because we are running on phone");
            // rotate back to sensor
            hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        hostActivity = null;
        super.onDetach();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_icmp_signature_confirm, container, false);
    }

    @OnClick({R.id.btn_yes, R.id.btn_no})
    public void onClick(View v) {
        // Only the "no" branch delivers a result directly; "yes" waits for the dialog's answer.
        ResultCallback callback = getBaseActivity();
        switch (v.getId()) {
            case R.id.btn_yes:
                Log2.verbose(TAG, "Signature confirmed by click on 'yes' button");
                getBaseActivity().showDialog(buildConfirmationDialog());
                break;
            case R.id.btn_no:
                Log2.verbose(TAG, "Signature rejected by click on 'no' button");
                callback.deliverResult(getArguments().getInt("no"), XPayConfirmationType.SIGNATURE);
                break;
            default:
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
