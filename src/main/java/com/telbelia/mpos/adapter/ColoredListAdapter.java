/*
 * Shows list items as single-line rows of android.R.layout.simple_list_item_1, with text from an
 * optional formatter and an optional text color. Spinner drop-down rows use the same rendering as
 * the closed view.
 */
package com.telbelia.mpos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ColoredListAdapter<T> extends ArrayAdapter<T> {

    private final ItemTextFormatter<T> itemFormatter;
    /**
     * A color resource ID passed to ContextCompat.getColor, not a color value; 0 means the
     * layout's default color is kept.
     */
    private final int textColor;

    public ColoredListAdapter(Context context, List<T> data, ItemTextFormatter<T> itemFormatter) {
        super(context, android.R.layout.simple_list_item_1, data);
        this.itemFormatter = itemFormatter;
        this.textColor = 0;
    }

    public ColoredListAdapter(Context context, List<T> data, ItemTextFormatter<T> itemFormatter, int textColor) {
        super(context, android.R.layout.simple_list_item_1, data);
        this.itemFormatter = itemFormatter;
        this.textColor = textColor;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows get the same text and color as normal rows.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        T data = getItem(position);
        // Without a formatter the item's toString is used, and a null item shows as the text null.
        textView.setText(itemFormatter == null ? String.valueOf(data) : itemFormatter.format(data, position));
        if (textColor != 0) {
            textView.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), textColor));
        }
        return textView;
    }

    public interface ItemTextFormatter<T> {
        String format(T data, int position);
    }
}
