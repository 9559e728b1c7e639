/*
 * An empty-state panel made of a progress bar above a message. Each constructor calls initView,
 * which inflates the layout into this view, binds the two child views through ButterKnife and
 * applies the two styleable attributes: visibility of the progress bar and the message text. The
 * setters afterwards change the progress visibility, the message, or the drawable shown above the
 * message.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.AppResources.Styleables;

import securetrading.mpos.trust.R;

public class CloudEmptyView extends LinearLayout {

    /**
     * Filled by ButterKnife.bind in initView through CloudEmptyView_ViewBinding; both fields are
     * null until then.
     */
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.text_description)
    TextView message;

    /**
     * This constructor calls initView without attributes, so the layout is inflated with default
     * values.
     */
    public CloudEmptyView(Context context) {
        super(context);
        initView(context, null);
    }

    public CloudEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public CloudEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public CloudEmptyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflation has to come first, because bind looks these views up among the children it
        // adds.
        inflate(context, R.layout.layout_cloud_empty_view, this);
        ButterKnife.bind(this);

        // With a null attribute set, every lookup falls back to its default.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.CloudEmptyView);
        try {
            // Index 1 defaults to true, so the progress bar is visible unless the attribute turns
            // it off.
            setProgressVisible(a.getBoolean(1, true));
            String msg = a.getString(0);
            // Index 0 is the message; when it is absent the cloud_events_list_empty string is
            // shown.
            message.setText(msg == null ? context.getString(R.string.cloud_events_list_empty) : msg);
        } finally {
            // Recycling in finally releases the array even if setting the text throws.
            a.recycle();
        }
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDrawable(Drawable drawable) {
        // Index 1 of the compound drawables is the top one, so passing the drawable already shown
        // does nothing and does not restart its animation.
        if (message.getCompoundDrawables()[1] != drawable) {
            message.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            // An animated drawable starts running only when it is newly set.
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).start();
            }
        }
    }

    public void setMessage(int stringRes) {
        message.setText(stringRes);
    }
}
