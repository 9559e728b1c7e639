/*
 * Shows up to three payment buttons for a list of methods. With more than three methods, the first
 * two get their own buttons and the third shows "..." and stands for all the rest. An empty list
 * hides the buttons and shows a warning with a link that opens the settings screen.
 * setPaymentMethods and onFinishInflate may run in either order: each calls updateButtons only
 * when the other has already supplied its part. A click reads the method from the button's tag,
 * and a null tag means the overflow entry.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.activity.SettingsActivity;
import com.telbelia.mpos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;

public class PaymentButtons extends FrameLayout {

    @BindView(R.id.buttons_layout) View buttonsLayout;
    @BindView(R.id.warning_text) TextView warningText;
    @BindViews({R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) Button[] buttons;

    /**
     * One callback receives a single chosen method, the other the list behind the "..." button.
     */
    interface PaymentSelectionListener {
        void onPaymentMethodSelected(PaymentMethodEnum methodSelected);

        void onOverflowMethodsSelected(ArrayList<PaymentMethodEnum> methods);
    }

    private List<PaymentMethodEnum> paymentMethods;
    private PaymentSelectionListener selectionListener;
    private boolean hideWarning;
    private ArrayList<PaymentMethodEnum> overflowMethods;

    public PaymentButtons(Context context) {
        super(context);
    }

    public PaymentButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateButtons() {
        // paymentMethods must be non-null here; an empty list switches to the warning and skips
        // all button work.
        if (paymentMethods.isEmpty()) {
            showNoMethodsWarning();
            return;
        }

        warningText.setVisibility(GONE);
        buttonsLayout.setVisibility(VISIBLE);

        // All buttons are hidden first, so buttons from an earlier, longer list do not stay
        // visible.
        for (Button button : buttons) {
            button.setVisibility(GONE);
        }

        int buttonsToDisplay = Math.min(3, paymentMethods.size());

        // For example, 5 methods give buttons 1 and 2 for methods 0 and 1, and button 3 as "..."
        // for methods 2 to 4; exactly 3 methods fill all three buttons directly.
        if (paymentMethods.size() > 3) {
            overflowMethods = new ArrayList<>(paymentMethods.subList(2, paymentMethods.size()));
            bindButton(buttons[2], null);
            buttonsToDisplay = 2;
        }

        for (int i = 0; i < buttonsToDisplay; i++) {
            PaymentMethodEnum pme = paymentMethods.get(i);
            bindButton(buttons[i], pme);
        }
    }

    private void bindButton(Button button, PaymentMethodEnum pme) {
        // A null method shows "..." and leaves a null tag, which onPayClick reads as the overflow
        // button.
        button.setText(pme == null ? "..." : getResources().getString(pme.paymentButtonStringId));
        button.setVisibility(VISIBLE);
        button.setTag(pme);
    }

    private void showNoMethodsWarning() {
        // hideWarning only hides the text; the buttons layout is still hidden below.
        warningText.setVisibility(hideWarning ? GONE : VISIBLE);

        int stringRes = R.string.overview_no_method_warning;
        String warningMessage = warningText.getContext().getString(stringRes);

        // The link span's "#" URL is not followed, because onClick is overridden to open
        // SettingsActivity.
        CharSequence formattedLink = StringUtils.spanBetweenMarkers(warningMessage, new URLSpan("#") {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                getContext().startActivity(intent);
            }
        });
        warningText.setText(formattedLink, TextView.BufferType.SPANNABLE);
        warningText.setMovementMethod(LinkMovementMethod.getInstance()); // Remember to add MovementMethod for links

        buttonsLayout.setVisibility(GONE);
    }

    public void setPaymentMethods(List<PaymentMethodEnum> paymentMethods, boolean hideWarning, PaymentSelectionListener listener) {
        this.paymentMethods = paymentMethods;
        this.selectionListener = listener;
        this.hideWarning = hideWarning;
        // warningText is null until onFinishInflate binds the views; in that case the update runs
        // there instead.
        if (this.warningText != null) {
            updateButtons();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Methods set before inflation finished are applied now that the views exist.
        if (paymentMethods != null) {
            updateButtons();
        }
    }

    @OnClick({R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3})
    public void onPayClick(View clickedButton) {
        // The tag is the method stored by bindButton, or null for the "..." button.
        PaymentMethodEnum methodSelected = (PaymentMethodEnum) clickedButton.getTag();
        if (methodSelected == null) {
            // Passes the list saved by the last update that had more than three methods.
            selectionListener.onOverflowMethodsSelected(overflowMethods);
        } else {
            selectionListener.onPaymentMethodSelected(methodSelected);
        }
    }
}
