/*
 * A LinearLayout that shows an interval's label in its headline, with a "more" view that is
 * revealed once a click handler is set; tapping the headline reports the interval set at that
 * moment. Views are bound in onFinishInflate, so setInteval and the listener setter work only on
 * an inflated instance.
 */
package com.telbelia.mpos.transactions.sales;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

public class SalesRecordsContainer extends LinearLayout {

    @BindView(R.id.headline)
    TextView headline;
    @BindView(R.id.more)
    View more;
    private Interval source;

    public SalesRecordsContainer(Context context) {
        super(context);
    }

    public SalesRecordsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SalesRecordsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this, this);
    }

    /**
     * Needs headline to be bound, so call this only after inflation; the stored interval is what
     * later clicks report.
     */
    public void setInteval(Interval interval) {
        source = interval;
        headline.setText(interval.getLabelRes());
    }

    /**
     * This overloads View.setOnClickListener rather than overriding it, because the parameter type
     * differs; it reveals "more" and puts the handler on the headline, not on the container.
     */
    public void setOnClickListener(final RecordsClickListener listener) {
        more.setVisibility(VISIBLE);
        headline.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // source is read at click time, so a later setInteval call changes which interval
                // is passed on.
                listener.onRecordsClick(v, source);
            }
        });
    }

    public interface RecordsClickListener {
        void onRecordsClick(View v, Interval source);
    }
}
