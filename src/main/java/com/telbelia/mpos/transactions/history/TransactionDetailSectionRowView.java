/*
 * A LinearLayout row that pairs a title TextView with a value TextView. ButterKnife binds both
 * only when inflation finishes, so setTitleAndValue must not run before onFinishInflate.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

public class TransactionDetailSectionRowView extends LinearLayout {

    @BindView(android.R.id.text1)
    TextView title;

    @BindView(android.R.id.text2)
    TextView value;

    public TransactionDetailSectionRowView(Context context) {
        this(context, null);
    }

    public TransactionDetailSectionRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TransactionDetailSectionRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTitleAndValue(String t, CharSequence content) {
        title.setText(t);
        value.setText(content);

        // A null value hides the value view completely and leaves a title-only row. An empty
        // string keeps the view visible.
        value.setVisibility(content == null ? GONE : VISIBLE);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }
}
