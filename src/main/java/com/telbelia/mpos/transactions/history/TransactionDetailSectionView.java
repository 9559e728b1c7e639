/*
 * A LinearLayout section with a bound heading TextView. Callers append row views as children and
 * set the heading with setTitle, which needs onFinishInflate to have bound titleView first.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

public class TransactionDetailSectionView extends LinearLayout {

    @BindView(android.R.id.title)
    TextView titleView;

    public TransactionDetailSectionView(Context context) {
        this(context, null);
    }

    public TransactionDetailSectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransactionDetailSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding here, after the children are inflated, is what gives titleView a value; until
        // then it is null.
        ButterKnife.bind(this);
    }

    public void setTitle(String t) {
        titleView.setText(t);
    }
}
