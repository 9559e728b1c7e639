/*
 * RelativeLayout that replaces its content ScrollView's vertical centering with a fixed top
 * margin. The margin equals the top position where the first layout put the view. Until that top
 * is positive, every global layout pass rechecks; after the margin is applied, both listeners are
 * removed so the change happens once.
 */
package com.telbelia.mpos.payment.common;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

public class MessageLayout extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    @BindView(R.id.layout_content)
    ScrollView scrollView;

    public MessageLayout(Context context) {
        super(context);
    }

    public MessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Listens on both this layout and the scroll view, so a layout pass of either triggers the
        // check.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        int top = scrollView.getTop();
        // A top of 0 or less means no offset yet, so the listener stays registered.
        if (top > 0) {
            // removeOnGlobalLayoutListener exists from API 16; older releases only have the
            // removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            RelativeLayout.LayoutParams params = (LayoutParams) scrollView.getLayoutParams();
            // addRule with 0 removes the centering rule. The margin keeps the view where centering
            // put it; for example, a top of 120 px becomes a topMargin of 120.
            params.addRule(CENTER_VERTICAL, 0);
            params.topMargin = top;
            scrollView.setLayoutParams(params);
        }
    }
}
