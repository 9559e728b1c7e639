/*
 * Shows a payment status message above a looping four-frame image animation, inside the shared
 * state-layout fragment. The message text comes from an earlier setMessage call if there was one,
 * otherwise from saved state after recreation, otherwise from the "msg" argument. A nested
 * FrameAnimator posts itself on the ImageView every 750 ms and advances the frame index modulo the
 * frame count. onSaveInstanceState stores that index so a recreated view resumes on the same
 * frame, and onDestroyView removes the pending post. getTitle appends the configured gateway
 * environment name whenever one of three command-line demo/UAT switches is on.
 */
package com.telbelia.mpos.payment.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import butterknife.BindView;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment;
import com.telbelia.mpos.payment.common.MessageDisplay;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

import securetrading.mpos.trust.R;

public class PaymentShowMessageFragment extends AbstrStateLayoutFragment implements MessageDisplay {

    private static final String logTag = Log2.shortTagOf(PaymentShowMessageFragment.class);

    /**
     * Frames are shown in array order from the restored index and wrap back to the first entry
     * after the last.
     */
    public static final int[] animationFrames = new int[]{R.drawable.pos_animation_communication_2,
        R.drawable.pos_animation_communication_3, R.drawable.pos_animation_communication_4,
        R.drawable.pos_animation_communication_1};

    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.image)
    ImageView animation;
    private FrameAnimator frameAnimator;
    /**
     * Holds the latest message even while no view exists, so text set before onViewCreated is not
     * lost.
     */
    private CharSequence messageText;

    public static PaymentShowMessageFragment newInstance(final CharSequence msg,
                                                         final StateLayoutModel stateLayoutModel,
                                                         final CharSequence amount) {
        PaymentShowMessageFragment paymentShowMessageFragment = new PaymentShowMessageFragment();
        Bundle args = new Bundle();
        args.putCharSequence("msg", msg);
        args.putParcelable("state", stateLayoutModel);
        args.putCharSequence("amount", amount);
        paymentShowMessageFragment.setArguments(args);
        return paymentShowMessageFragment;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // A message already set through setMessage wins over both the arguments and the saved
        // state.
        if (messageText == null) {
            if (savedInstanceState == null) {
                messageText = getArguments().getCharSequence("msg");
            } else {
                messageText = savedInstanceState.getCharSequence("msg");
            }
        }
        setMessage(messageText);
        // Restores the frame shown before recreation; a fresh fragment starts at frame 0.
        int frameIndex = savedInstanceState == null ? 0 : savedInstanceState.getInt("currentFrame");
        // A new animator is built for each new view, because it holds the ImageView of that view
        // only.
        frameAnimator = new FrameAnimator(frameIndex, animation);
        frameAnimator.showFrame();
    }

    @Override
    public void setMessage(final CharSequence msg) {
        messageText = msg;
        // The bound TextView is null before binding and after unbind; the text stays in
        // messageText and is applied in onViewCreated.
        if (message != null) {
            message.setText(msg);
        }
        Log2.verbose(logTag, "Message set to '" + messageText + "'");
    }

    @Override
    public void onDestroyView() {
        // Removes the pending post so the animator stops cycling frames on a view that is being
        // torn down.
        animation.removeCallbacks(frameAnimator);
        super.onDestroyView();
    }

    @Override
    protected View createView(final LayoutInflater inflater,
                              final ViewGroup container,
                              final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_icmp_message, container, false);
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();

        CommandLineCheats commandLineCheats = CommandLineCheats.getInstance();
        if (commandLineCheats.isPmgDemoEnabled() || commandLineCheats.isPmgUatEnabled() || commandLineCheats
                .isPmgDemo2Enabled()) {
            String pmgEnvironment = PreferenceManager.getDefaultSharedPreferences(SmartPosApp.getContext())
                    .getString("prefPmgEnvironment", "");
            // Builds the title from getTitleResId rather than from super's value, e.g. title
            // "Payment" with environment "TEST" gives "Payment (TEST)"; a missing preference gives
            // "Payment ()".
            title = String.format("%s (%s)", getString(getTitleResId()), pmgEnvironment);
        }

        return title;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("msg", messageText);
        // Reads the private index of the nested class directly; frameAnimator is only assigned in
        // onViewCreated, so this needs the view to have been created.
        outState.putInt("currentFrame", frameAnimator.frameIndex);
    }

    // Cycles the image view through the animation frames every 750 ms
    private static class FrameAnimator implements Runnable {

        /**
         * The weak reference lets the ImageView be collected while a post is pending; once it is
         * cleared, showFrame stops rescheduling.
         */
        private final WeakReference<ImageView> viewRef;
        private int frameIndex;

        public FrameAnimator(final int frameIndex, final ImageView animation) {
            this.viewRef = new WeakReference<>(animation);
            this.frameIndex = frameIndex;
        }

        /**
         * Shows the current frame and posts run 750 ms later; run advances the index and calls
         * back here, so the loop continues until the view is gone or the callback is removed.
         */
        private void showFrame() {
            ImageView animationView = viewRef.get();
            if (animationView != null) {
                animationView.setImageResource(animationFrames[frameIndex]);
                animationView.postDelayed(this, 750L);
            }
        }

        @Override
        public void run() {
            // With four frames, index 3 wraps to (3 + 1) % 4 = 0.
            frameIndex = (frameIndex + 1) % animationFrames.length;
            showFrame();
        }
    }
}
