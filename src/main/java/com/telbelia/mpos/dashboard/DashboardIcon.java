/*
 * A dashboard tile that shows one icon and label from an IconModel. onFinishInflate binds the
 * image and label children. setModel stores the model and pushes it to those views only when they
 * are already bound, so a model set before inflation finishes is kept but not drawn until setModel
 * is called again. onMeasure keeps the full offered width and caps the height.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

public class DashboardIcon extends RelativeLayout {

    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.label) TextView textView;
    IconModel model;

    public DashboardIcon(Context context) {
        super(context);
    }

    public DashboardIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateView() {
        if (imageView != null && model != null) {
            textView.setText(model.labelRes);
            imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), model.iconRes));
        }
    }

    private int getMaxIconHeight() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.max_dashboard_icon_height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The height is the smallest of 80% of the width, the max_dashboard_icon_height dimension
        // and the offered height. For example, width 300, cap 200 and offered height 500 give
        // min(240, 200, 500) = 200, and both sizes are then forced EXACTLY.
        maxHeight = Math.min(calculatedWidth * 80 / 100, getMaxIconHeight());
        maxHeight = Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
        );
    }

    public void setModel(IconModel model) {
        this.model = model;
        updateView();
    }

    public static class IconModel {

        public int labelRes;
        public int iconRes;

        public IconModel(int icon, int label) {
            labelRes = label;
            iconRes = icon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            IconModel iconModel = (IconModel) o;
            return iconRes == iconModel.iconRes && labelRes == iconModel.labelRes;
        }

        @Override
        public int hashCode() {
            int result = 31 * labelRes;
            result = 31 * result + iconRes;
            return result;
        }
    }
}
