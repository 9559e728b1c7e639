/*
 * Shows the card-payment signature screen: a SignatureView where the customer signs, the price and
 * transaction ID, and Clear and OK buttons that are enabled only while something is drawn. When
 * the view state is restored, a FrameAnimator plays the signatureFrames drawables in an ImageView
 * over the signing area. Playback stops at its last frame or at the first touch, and the
 * SignatureView is shown. OK passes the drawn bitmap to the hosting BaseActivity with the request
 * code given to newInstance. Phones are switched to landscape and hide the action bar. Tablets
 * measure the signature area after layout and keep that size, with the animation frame and the
 * drawing, in the saved state.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

import securetrading.mpos.trust.R;

/**
 * signatureFrames is played in array order; FrameAnimator indexes it by currentFrame, so its
 * length of 89 decides where playback ends.
 */
public class SignFragment extends AbstrStateLayoutFragment implements SignatureView.SignatureStateListener {

    // The order is important
    public static final int[] signatureFrames = new int[] {
            R.drawable.signature_1,
            R.drawable.signature_2,
            R.drawable.signature_3,
            R.drawable.signature_4,
            R.drawable.signature_5,
            R.drawable.signature_6,
            R.drawable.signature_7,
            R.drawable.signature_8,
            R.drawable.signature_9,
            R.drawable.signature_10,
            R.drawable.signature_11,
            R.drawable.signature_12,
            R.drawable.signature_13,
            R.drawable.signature_14,
            R.drawable.signature_15,
            R.drawable.signature_16,
            R.drawable.signature_17,
            R.drawable.signature_18,
            R.drawable.signature_19,
            R.drawable.signature_20,
            R.drawable.signature_21,
            R.drawable.signature_22,
            R.drawable.signature_23,
            R.drawable.signature_24,
            R.drawable.signature_25,
            R.drawable.signature_26,
            R.drawable.signature_27,
            R.drawable.signature_28,
            R.drawable.signature_29,
            R.drawable.signature_30,
            R.drawable.signature_31,
            R.drawable.signature_32,
            R.drawable.signature_33,
            R.drawable.signature_34,
            R.drawable.signature_35,
            R.drawable.signature_36,
            R.drawable.signature_37,
            R.drawable.signature_38,
            R.drawable.signature_39,
            R.drawable.signature_40,
            R.drawable.signature_41,
            R.drawable.signature_42,
            R.drawable.signature_43,
            R.drawable.signature_44,
            R.drawable.signature_45,
            R.drawable.signature_46,
            R.drawable.signature_47,
            R.drawable.signature_48,
            R.drawable.signature_49,
            R.drawable.signature_50,
            R.drawable.signature_51,
            R.drawable.signature_52,
            R.drawable.signature_53,
            R.drawable.signature_54,
            R.drawable.signature_55,
            R.drawable.signature_56,
            R.drawable.signature_57,
            R.drawable.signature_58,
            R.drawable.signature_59,
            R.drawable.signature_60,
            R.drawable.signature_61,
            R.drawable.signature_62,
            R.drawable.signature_63,
            R.drawable.signature_64,
            R.drawable.signature_65,
            R.drawable.signature_66,
            R.drawable.signature_67,
            R.drawable.signature_68,
            R.drawable.signature_69,
            R.drawable.signature_70,
            R.drawable.signature_71,
            R.drawable.signature_72,
            R.drawable.signature_73,
            R.drawable.signature_74,
            R.drawable.signature_75,
            R.drawable.signature_76,
            R.drawable.signature_77,
            R.drawable.signature_78,
            R.drawable.signature_79,
            R.drawable.signature_80,
            R.drawable.signature_81,
            R.drawable.signature_82,
            R.drawable.signature_83,
            R.drawable.signature_84,
            R.drawable.signature_85,
            R.drawable.signature_86,
            R.drawable.signature_87,
            R.drawable.signature_88,
            R.drawable.signature_89,
    };
    private static final String TAG = Log2.tagOf(SignFragment.class);

    @BindView(R.id.text_signature_price) TextView transactionInfoPrice;
    @BindView(R.id.text_signature_transaction_id) TextView transactionInfoId;
    @BindView(R.id.textview_customer_signature_overview) TextView headlineView;
    @BindView(R.id.signature_container) public SignatureView signatureView;
    @BindView(R.id.signature_image) public ImageView signatureImageView;
    @BindView(R.id.btn_run_animation) public ImageButton btnRunAnimation;
    @BindView(R.id.layout_customer_signature_wrapper) public View signatureLayout;
    @BindViews({ R.id.btn_clear, R.id.btn_ok }) public View[] buttons;
    /**
     * Fixed pixel size of the signature wrapper, measured once on a tablet and carried through the
     * saved state. It stays null on phones and until the first measurement finishes, and null
     * makes onViewStateRestored compute a size instead of reusing one.
     */
    private Point signatureSize;
    /**
     * Created in onViewStateRestored(); onSaveInstanceState and the click and touch handlers assume it already
     * exists.
     */
    private FrameAnimator animator;

    /** Helper method to create a new instance of the SignFragment class. */
    public static SignFragment newInstance(StateLayoutModel initialState, CharSequence price, CharSequence transactionId, int okRequestCode) {
        // The request code goes under "ok", which onClick reads back, and the transaction ID is
        // read by onStateChanged; the model and price are stored under "state" and "amount".
        SignFragment fragment = new SignFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("ok", okRequestCode);
        arguments.putCharSequence("transactionId", transactionId);
        arguments.putParcelable("state", initialState);
        arguments.putCharSequence("amount", price);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Inflated without attaching to the container, because the fragment framework adds the
     * returned view itself.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_icmp_sign, container, false);
    }

    /**
     * The price comes from the base class callback, but the transaction ID is always taken from
     * the arguments, so it stays the value passed to newInstance.
     */
    @Override
    protected void onStateChanged(StateLayoutModel model, String amount) {
        transactionInfoPrice.setText(amount);
        CharSequence id = getArguments().getCharSequence("transactionId");
        transactionInfoId.setText(id);
    }

    /**
     * SignatureView calls this when its canvas switches between empty and drawn; Clear and OK
     * follow that state, and the replay button is shown in both cases.
     */
    @Override
    public void onSignatureStateChanged(boolean hasSignature) {
        Log2.debug(TAG, "Signature state changed - " + (hasSignature ? "there is something drawn on the canvas" : "the canvas is empty"));
        for (View button : buttons) {
            button.setEnabled(hasSignature);
        }
        btnRunAnimation.setVisibility(View.VISIBLE);
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Hidden while the animation started below runs; skipSignatureAnimation and
        // onSignatureStateChanged make it visible again.
        btnRunAnimation.setVisibility(View.INVISIBLE);
        // Without saved state playback starts at frame 0; after recreation it resumes at the frame
        // written by onSaveInstanceState.
        int startingFrame = savedInstanceState == null ? 0 : savedInstanceState.getInt("currentFrame");
        animator = new FrameAnimator(startingFrame, signatureImageView, signatureView);
        animator.showFrame();
        signatureView.restoreState(savedInstanceState);
        signatureView.setListener(this);
        if (savedInstanceState != null) {
            signatureSize = savedInstanceState.getParcelable("signatureSize");
        }
        final BaseActivity ctx = getBaseActivity();
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Posted so it runs after the layout pass, when the headline and button bar have real
            // heights for resizeSignatureLayout to subtract.
            signatureLayout.post(new Runnable() {
                @Override
                public void run() {
                    final BaseActivity activity = getBaseActivity();
                    if (activity == null) {
                        // The fragment may already be detached, e.g. after the device was rotated
                        Log2.warn(TAG, "Activity is null. The fragment is not attached. The device could be rotated. Skipping measuring of signature layout");
                        return;
                    }
                    LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) signatureLayout.getLayoutParams();
                    // The first time, the size is computed; after recreation the cached size is
                    // applied as is. Weight 0 makes LinearLayout keep the fixed size rather than
                    // share space by weight.
                    if (signatureSize == null) {
                        parameters = resizeSignatureLayout(parameters, activity);
                    } else { // If we already measured the view, just set the layout parameters
                        parameters.width = signatureSize.x;
                        parameters.height = signatureSize.y;
                        parameters.weight = 0.0f;
                    }
                    signatureLayout.setLayoutParams(parameters);
                    // In portrait the headline and spacer get height 0 and weight 1, so they split
                    // the room left around the fixed-size signature area.
                    if (isPortrait()) {
                        expandView(headlineView);
                        View root = getView();
                        assert root != null;
                        View spacer = root.findViewById(R.id.spacer);
                        expandView(spacer);
                    }
                    // A second post runs after the new parameters have been laid out, so getWidth
                    // and getHeight return the size actually applied, which is then cached.
                    signatureLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached in the meantime
                            if (getActivity() == null) {
                                Log2.warn(TAG, "Activity is null. The fragment is not attached. The device could be rotated. SignatureSize will not be stored");
                                return;
                            }
                            signatureSize = new Point(signatureLayout.getWidth(), signatureLayout.getHeight());
                            Log2.verbose(TAG, "Computed signature size w=" + signatureSize.x + "; h=" + signatureSize.y);
                        }
                    });
                }
            });
        } else {
            // if we are running on a phone, we may have action bar
            ActionBar actionBar = ctx.getSupportActionBar();
            // getSupportActionBar returns null when the activity has no action bar, so hiding is
            // skipped then.
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Needs the animator created in onViewStateRestored. signatureSize may be null and is stored
     * as null, so a phone or an unmeasured tablet reads null back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        signatureView.saveState(outState);
        outState.putParcelable("signatureSize", signatureSize);
        // Lets onViewStateRestored() resume the animation at this frame after recreation.
        outState.putInt("currentFrame", animator.currentFrame);
    }

    @OnClick({ R.id.btn_clear, R.id.btn_ok, R.id.btn_run_animation })
    public void onClick(View view) {
        int id = view.getId();
        // getBaseActivity must be non-null here; it is used as the ResultCallback that receives
        // the bitmap under the request code from the arguments.
        if (id == R.id.btn_ok) {
            Log2.verbose(TAG, "OK button pressed. Bitmap will be send to the controller");
            ResultCallback callback = getBaseActivity();
            Bitmap bitmap = getSignatureBitmap();
            callback.deliverResult(getArguments().getInt("ok"), bitmap);

        } else if (id == R.id.btn_clear) {
            Log2.verbose(TAG, "Clear button pressed. Signature is clearing");
            signatureView.clear();

        } else if (id == R.id.btn_run_animation) {
            // After playback finished or was skipped it restarts at currentFrame: 0 after a full
            // run, or the frame where a touch stopped it. If it is still running, only visibility
            // changes.
            if (animator.isStopped()) {
                animator.showFrame();
            }
            signatureImageView.setVisibility(View.VISIBLE);
            btnRunAnimation.setVisibility(View.INVISIBLE);
            signatureView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on a touch of the signing area or its surrounding layout. It stops playback, cancels
     * the queued next frame and shows the replay button. Returning false leaves the event
     * unconsumed, so the touched view still handles it and the first stroke both ends the
     * animation and starts drawing.
     */
    @OnTouch({ R.id.signature_container, R.id.signature_rel_layout })
    public boolean skipSignatureAnimation() {
        animator.showSignature();
        signatureImageView.removeCallbacks(animator);
        btnRunAnimation.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Stops playback and removes the queued frame before the views are released, so no frame
     * callback runs against the old ImageView.
     */
    @Override public void onDestroyView() {
        animator.showSignature();
        signatureImageView.removeCallbacks(animator);
        super.onDestroyView();
    }

    /**
     * The width always comes from BaseResponseHandler.getWidth; only portrait sets the height. For
     * example, a height of 1280 with a 100-pixel headline and a 120-pixel button bar gives 1060.
     * In landscape, height and weight keep their layout values.
     */
    private LinearLayout.LayoutParams resizeSignatureLayout(LinearLayout.LayoutParams parameters, BaseActivity activity) {
        parameters.width = BaseResponseHandler.getWidth(activity);
        if (isPortrait()) {
            int height = BaseResponseHandler.getHeight(activity);
            View root = getView();
            assert root != null;
            View buttons = root.findViewById(R.id.layout_customer_signature_buttons);
            parameters.height = height - headlineView.getHeight() - buttons.getHeight();
            parameters.weight = 0.0f;
        }
        return parameters;
    }

    private void expandView(View view) {
        LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) view.getLayoutParams();
        parameters.height = 0;
        parameters.weight = 1.0f;
        view.setLayoutParams(parameters);
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private Bitmap getSignatureBitmap() {
        return signatureView.getBitmap();
    }

    /**
     * Runs before the view exists. Requesting landscape can recreate the activity, so the
     * runnables posted in onViewStateRestored check for a detached fragment before touching views.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        // Only phones are switched to landscape; tablets keep their orientation and are sized in
        // onViewStateRestored() instead.
        if (!tablet && isPortrait()) {
            Log2.verbose(TAG, "Changing activity orientation to landscape, because we are running on phone");
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Returns only the simple class name, "SignFragment".
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Plays frames by posting itself on the ImageView: showFrame draws currentFrame and schedules
     * run, and run either advances or ends with showSignature, which hides the frames and reveals
     * the SignatureView. Views are held through WeakReference so a pending callback does not keep
     * them alive, and a cleared reference just skips that view.
     */
    private static class FrameAnimator implements Runnable {

        private final WeakReference<ImageView> imageViewRef;
        private final WeakReference<SignatureView> signatureViewRef;
        private int currentFrame;
        private boolean stopped;
        private int frameStep;

        public FrameAnimator(int startingFrame, ImageView imageView, SignatureView signatureView) {
            this.imageViewRef = new WeakReference<>(imageView);
            this.signatureViewRef = new WeakReference<>(signatureView);
            currentFrame = startingFrame;
            // Below Lollipop it moves 3 frames per 45 ms, otherwise 2 frames per 30 ms, so both
            // advance one index per 15 ms. With step 2 that is 44 frames in about 1.3 s.
            frameStep = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 3 : 2;
        }

        private boolean isStopped() {
            return stopped;
        }

        private void showSignature() {
            stopped = true;
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
            SignatureView signatureView = signatureViewRef.get();
            if (signatureView != null) {
                signatureView.setVisibility(View.VISIBLE);
            }
        }

        private void showFrame() {
            stopped = false;
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(SignFragment.signatureFrames[currentFrame]);
                // Each showFrame queues exactly one run; a pending one is dropped only through
                // removeCallbacks in the fragment.
                imageView.postDelayed(this, frameStep * 15);
            }
        }

        @Override
        public void run() {
            // Advances only while not stopped and the next index stays below length minus 1, which
            // is 88. With step 2 it shows 0, 2, …, 86, and at 86 (86 + 2 = 88) it resets. With
            // step 3 it ends after 87. Resetting to 0 makes a replay start from the beginning.
            if (!stopped && currentFrame + frameStep < SignFragment.signatureFrames.length - 1) {
                currentFrame = (currentFrame + frameStep) % SignFragment.signatureFrames.length;
                showFrame();
            } else {
                currentFrame = 0;
                showSignature();
            }
        }
    }
}
