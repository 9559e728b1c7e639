/*
 * Lists transaction types as rows, each with an optional section title and a checkable text.
 * getView reuses rows through a ViewHolder stored in the view tag. bind fills the title from the
 * item's title resource and the text from the formatter, and checks the row whose item equals the
 * type returned by TypeSelectionProvider. The adapter also listens to touches and clicks on
 * titles: onTouch consumes every touch and onClick does nothing, so a title does not act as a
 * selectable entry.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.telbelia.mpos.adapter.ColoredListAdapter;

import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Adapter of transaction types to choose from.
 */
class TransactionsTypeAdapter extends ColoredListAdapter<TransactionsTypeEnum> implements
        View.OnClickListener, View.OnTouchListener {

    /**
     * Kept alongside the copy passed to the superclass, because bind formats each row's text with
     * it.
     */
    final ColoredListAdapter.ItemTextFormatter<TransactionsTypeEnum> itemTextProvider;
    final TypeSelectionProvider selectionProvider;
    final LayoutInflater inflater;

    public TransactionsTypeAdapter(Context context, List<TransactionsTypeEnum> objects, TypeSelectionProvider selectionProvider, ColoredListAdapter.ItemTextFormatter<TransactionsTypeEnum> itemTextProvider) {
        super(context, objects, itemTextProvider);
        this.itemTextProvider = itemTextProvider;
        this.selectionProvider = selectionProvider;
        // Created once from the adapter's context and reused for every new row.
        this.inflater = LayoutInflater.from(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = this.inflater;
            convertView = inflater.inflate(R.layout.adapter_payment_method_selection, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        TransactionsTypeEnum item = getItem(position);
        viewHolder.bind(item, position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch on the title view.
        return true;
    }

    interface TypeSelectionProvider {

        /**
         * Queried on every bind, so a new selection shows only once rows are redrawn.
         */
        TransactionsTypeEnum getSelectedType();
    }

    private class ViewHolder {

        final TextView titleView;
        final CheckedTextView checkedView;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.title);
            checkedView = view.findViewById(R.id.text);
        }

        public void bind(TransactionsTypeEnum item, int position) {
            boolean hasTitle = item.hasListTitle();
            // Rows are reused, so visibility is set on every bind; GONE removes the title from the
            // layout for items without one.
            titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            if (hasTitle) {
                titleView.setText(titleView.getContext().getString(item.getListTitleId()));
                titleView.setOnTouchListener(TransactionsTypeAdapter.this);
                titleView.setOnClickListener(TransactionsTypeAdapter.this);
            }
            checkedView.setText(itemTextProvider.format(item, position));
            // If there is no selected type, the equals check is false and the row is left
            // unchecked.
            checkedView.setChecked(item.equals(selectionProvider.getSelectedType()));
        }
    }
}
