/*
 * A compound view that inflates an image, a name and a description into itself, fills them from
 * XML attributes, and always measures itself as a square.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.AppResources;

import securetrading.mpos.trust.R;

public class UpdateMethodIcon extends LinearLayout {

    @BindView(R.id.image)
    ImageView imageView;
    @BindView(R.id.label)
    TextView updateMethodNameView;
    @BindView(R.id.text_description)
    TextView descriptionView;

    /**
     * Every constructor goes through readAttributes, so the child views exist however the view is
     * built; this one passes null attributes.
     */
    public UpdateMethodIcon(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public UpdateMethodIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public UpdateMethodIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                AppResources.Styleables.UpdateMethodIcon, 0, 0);
        String text;
        String description;
        Drawable image;
        try {
            // Indices are positions in the UpdateMethodIcon styleable array: 2 gives the label, 0
            // the description and 1 the image.
            text = typedArray.getString(2);
            description = typedArray.getString(0);
            image = typedArray.getDrawable(1);
        } finally {
            // Recycled in finally, after the values are copied out, so the TypedArray is released
            // even when a read throws.
            typedArray.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // LinearLayout and are bound to its fields.
        ButterKnife.bind(this, inflater.inflate(R.layout.view_update_method_icon, this, true));
        imageView.setImageDrawable(image);
        updateMethodNameView.setText(text);
        descriptionView.setText(description);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Make the view square, sized to the smaller dimension
        int size = Math.min(width, height);
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
}
