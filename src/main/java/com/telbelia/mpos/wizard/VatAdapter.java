/*
 * Lists VatItem entries as rows showing the value as a percentage next to a remove button. Taps on
 * the value or the button go to an OnVatActionListener with the item and its position. Rows are
 * recycled through a ViewHolder kept in the view's tag. notifyDataSetChanged, whether called
 * directly, via refresh or by ArrayAdapter's own mutators, also calls the OnDataChangedListener,
 * so that listener must be non-null.
 */
package com.telbelia.mpos.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;
import java.util.List;

import securetrading.mpos.trust.R;

class VatAdapter extends ArrayAdapter<VatItem> {

    private final LayoutInflater inflater;
    private final OnVatActionListener listener;
    private final OnDataChangedListener dataListener;

    VatAdapter(Context context, int resource, List<VatItem> objects, OnVatActionListener listener, OnDataChangedListener dataListener) {
        super(context, resource, objects);
        this.listener = listener;
        this.dataListener = dataListener;
        this.inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    public interface OnVatActionListener {
        void onRemoveClicked(VatItem item, int index);

        void onValueClicked(VatItem item, int index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A recycled view with no ViewHolder tag is inflated anew rather than cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.vat_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final VatItem item = getItem(position);
        holder.bind(item);

        // Listeners are set on every getView call, so a recycled row reports the item and position
        // it now shows, not those from its earlier use.
        final int index = position;
        holder.removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onRemoveClicked(item, index);
            }
        });

        holder.valueTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onValueClicked(item, index);
            }
        });
        return convertView;
    }

    class ViewHolder {
        @BindView(R.id.text_value) TextView valueTextView;
        @BindView(R.id.remove) ImageButton removeBtn;

        private ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        /**
         * Items synchronized with the cloud are shown but cannot be edited or removed. compareTo,
         * unlike equals, ignores scale, so a value of 0.00 also hides the remove button.
         */
        private void bind(VatItem item) {
            valueTextView.setText(DisplayFormatter.formatPercent(item.getValue()));
            removeBtn.setEnabled(!item.isCloudSynchronized());
            valueTextView.setEnabled(!item.isCloudSynchronized());
            int removeBtnVisibility = BigDecimal.ZERO.compareTo(item.getValue()) == 0 ? View.GONE : View.VISIBLE;
            removeBtn.setVisibility(removeBtnVisibility);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        dataListener.onDataChanged();
    }
}
