/*
 * Feeds a RecyclerView from a list of saved synchronization event records that the caller owns and
 * changes, so the caller must call notifyDataSetChanged after changing it. Position 0 is always
 * drawn as a plain TextView holding the record's toString text. Every later position is an
 * inflated row with a formatted date and an event type label. Both holders extend BaseEventHolder,
 * so onBindViewHolder just hands the record at the position to whichever holder the view type
 * produced.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.util.DisplayFormatter;

import java.util.Date;
import java.util.List;

import securetrading.mpos.trust.R;

class CloudEventsAdapter extends RecyclerView.Adapter<CloudEventsAdapter.BaseEventHolder> {

    private final List<SaveEventRecord> events;
    private final LayoutInflater inflater;

    CloudEventsAdapter(Context context, List<SaveEventRecord> events) {
        this.events = events;
        inflater = LayoutInflater.from(context);

        // Stable ids come from each record's getId, so the ids in the list must be distinct for
        // RecyclerView to track rows correctly.
        setHasStableIds(true);
    }

    @Override
    public BaseEventHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 is the header text row, all others are event rows
        if (viewType == 0) {
            Context context = parent.getContext();
            TextView textView = new TextView(context);
            // The size comes from a dimension resource in pixels, hence COMPLEX_UNIT_PX rather
            // than a scaled unit.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tex_size_normal));
            int padding = context.getResources().getDimensionPixelSize(R.dimen.dim_10);
            // Only horizontal and bottom padding are set, leaving space between the header text
            // and the first event row.
            textView.setPadding(padding, 0, padding, context.getResources().getDimensionPixelSize(R.dimen.dim_15));

            return new TextRowHolder(textView);
        } else {
            View row = inflater.inflate(R.layout.adapter_cloud_events_row, parent, false);

            return new EventRowHolder(row);
        }
    }

    @Override
    public void onBindViewHolder(BaseEventHolder holder, int position) {
        holder.bind(events.get(position));
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    @Override
    public long getItemId(int position) {
        return events.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The header is chosen by position alone, so whatever record sits first is shown as plain
        // text; the list must therefore start with a header record.
        return position == 0 ? 0 : 1;
    }

    abstract static class BaseEventHolder extends RecyclerView.ViewHolder {

        BaseEventHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(SaveEventRecord record);
    }

    private static class EventRowHolder extends BaseEventHolder {

        final TextView dateView;
        final TextView typeView;

        EventRowHolder(View itemView) {
            super(itemView);

            dateView = itemView.findViewById(R.id.text_date);
            typeView = itemView.findViewById(R.id.text_type);
        }

        public void bind(SaveEventRecord record) {
            // The timestamp is read as milliseconds since the epoch.
            Date date = new Date(record.getTimestamp());
            dateView.setText(DisplayFormatter.formatDateAndTime(date, 2));
            // The record type supplies a string resource id, which is resolved through the row's
            // context.
            typeView.setText(typeView.getContext().getString(record.getType().getDescriptionsId()));
        }
    }

    private static class TextRowHolder extends BaseEventHolder {

        final TextView textView;

        TextRowHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }

        @Override
        public void bind(SaveEventRecord saveEventRecord) {
            // The header record's toString supplies the displayed text.
            textView.setText(saveEventRecord.toString());
        }
    }
}
