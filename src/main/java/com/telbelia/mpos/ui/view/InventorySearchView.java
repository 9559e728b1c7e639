/*
 * A SearchView restyled for a dark background. The constructor keeps it expanded, colours the
 * query text, hint and search icon white, and swaps the close button image. The parts that
 * SearchView keeps private are reached by reflection on its declared fields. mCloseButton is
 * reached through setDrawable, and mSearchHintIcon is shrunk to zero size inside the overridden
 * setIconifiedByDefault. Reflection failures are logged and never thrown.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.telbelia.sdk.mpos.util.Log2;

import java.lang.reflect.Field;

import securetrading.mpos.trust.R;

public class InventorySearchView extends SearchView {

    private static final String TAG = Log2.shortTagOf(InventorySearchView.class);

    /**
     * Passing null attributes goes through the same setup as inflation from XML.
     */
    public InventorySearchView(Context context) {
        this(context, null);
    }

    public InventorySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This calls the override below, so the hint icon is also collapsed during construction.
        setIconifiedByDefault(false);

        EditText editText = getEditText();
        if (editText != null) {
            editText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.white));

            // The close button is only restyled when the query field was found.
            setDrawable("mCloseButton", R.drawable.ic_search_delete);
        }

        ImageView searchIcon = getSearchIcon();
        if (searchIcon != null) {
            searchIcon.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Looks the field up on SearchView itself, not on this subclass, so the name must match a
     * field declared there.
     */
    private ImageView getDrawableField(String fieldName) throws Exception {
        Field field = SearchView.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        return (ImageView) field.get(this);
    }

    private void setDrawable(String fieldName, int drawableId) {
        try {
            getDrawableField(fieldName).setImageResource(drawableId);
        } catch (Exception e) {
            // The exception is logged and swallowed, so a missing field leaves the default close
            // icon.
            Log2.error(TAG, "An error occurred during setting Drawable. " + e.getMessage());
        }
    }

    @Override
    public void setIconifiedByDefault(boolean iconified) {
        super.setIconifiedByDefault(iconified);
        try {
            // The hint icon is collapsed to zero width and height rather than hidden. A missing
            // field or null layout params falls into the catch block below.
            ImageView iv = getDrawableField("mSearchHintIcon");
            ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
            layoutParams.height = 0;
            layoutParams.width = 0;
            iv.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log2.error(TAG, "An error occurred during setting IconifiedByDefault. " + e.getMessage());
        }
    }

    public EditText getEditText() {
        return findViewById(R.id.search_src_text);
    }

    public ImageView getSearchIcon() {
        return findViewById(R.id.search_mag_icon);
    }

}
