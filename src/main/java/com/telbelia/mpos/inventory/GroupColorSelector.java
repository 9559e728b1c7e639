/*
 * A colour swatch made from an inflated layout: a background view coloured by setBackground and a
 * white circle whose visibility marks the cell as checked.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

public class GroupColorSelector extends FrameLayout
{

    @BindView(R.id.background)
    View background;
    @BindView(R.id.circle_view)
    ImageView circle;

    public GroupColorSelector(Context context)
    {
        // The single-argument constructor used from code delegates here with no XML attributes.
        this(context, null);
    }

    public GroupColorSelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this FrameLayout, so the inflated children live directly inside the selector
        // and binding can find them on this.
        inflater.inflate(R.layout.view_article_group_color_selector, this, true);
        ButterKnife.bind(this, this);
        // White disc shown over the swatch as the checked mark; the colour itself is never changed
        // here.
        circle.setImageDrawable(new ColorDrawable(Color.WHITE));
    }

    /**
     * Overloads View.setBackground with an int, colouring the inner background view rather than
     * the frame itself.
     */
    public void setBackground(int color)
    {
        background.setBackgroundColor(color);
    }

    public void setChecked(boolean checked)
    {
        // GONE rather than INVISIBLE, so an unchecked cell shows only its swatch.
        circle.setVisibility(checked ? VISIBLE : GONE);
    }
}
