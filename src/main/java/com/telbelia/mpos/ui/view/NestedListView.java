/*
 * A ListView that, unless its height is fixed, measures itself as tall as its content so it can
 * sit inside a scrolling parent. onMeasure lets the superclass measure first, then, for AT_MOST or
 * UNSPECIFIED height, adds up the heights of at most the first 99 items and their dividers. For
 * AT_MOST the sum is capped at the available size, and 20 px is added afterwards in every mode.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    /**
     * -1 matches none of the OnScrollListener scroll state constants.
     */
    private int scrollState = -1;

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Calling super first makes getMeasuredWidth, and for EXACTLY mode getMeasuredHeight,
        // valid below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int expandSpec;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            expandSpec = getMeasuredHeight();
        } else {
            int size = MeasureSpec.getSize(heightMeasureSpec);

            expandSpec = 0;
            ListAdapter adapter = getAdapter();
            if ((adapter != null) && !adapter.isEmpty()) {
                int i = 0;
                // Example: 150 items of 40 px with a 1 px divider measure only 99 items, giving
                // 99*40 + 99*1 = 4059.
                for (; (i < adapter.getCount()) && (i < 99); i++) {
                    View listItem = adapter.getView(i, null, this);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);
                    expandSpec += listItem.getMeasuredHeight();
                }

                // Add dividers of the measured items
                expandSpec += getDividerHeight() * i;
            }

            // In UNSPECIFIED mode the sum is kept uncapped.
            if ((mode == MeasureSpec.AT_MOST) && (expandSpec > size)) {
                expandSpec = size;
            }
        }

        int measuredWidth = getMeasuredWidth();
        // The 20 px is added after the cap, so with AT_MOST the height can exceed size by up to 20
        // px, and an EXACTLY height also grows by 20 px.
        int measuredHeight = expandSpec + 20; // Add padding
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll back by 1 if > 99 items and flinging
        if (getAdapter() != null && (getAdapter().getCount() > 99) && (scrollState == OnScrollListener.SCROLL_STATE_FLING)) {
            this.scrollBy(0, -1);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Scroll forward by 1 on touch if > 99 items and flinging; the touch itself is not consumed
        if (getAdapter() == null) {
            return false;
        }
        if ((getAdapter().getCount() > 99) && (scrollState == OnScrollListener.SCROLL_STATE_FLING)) {
            this.scrollBy(0, 1);
        }
        return false;
    }
}
