/*
 * Backs a drag-and-drop list of payment methods with two kinds of rows. A PaymentMethodItem is
 * inflated from itemLayoutId and shows the method's label and icon, while an OtherMethodsItem is
 * inflated from column_header and labelled as other methods. getItemViewType picks the row kind by
 * exact class, onCreateViewHolder inflates the matching layout, and both onBindViewHolder
 * overloads route to bindItem. Stable ids come from getUniqueItemId, so the list must hold each
 * method at most once and at most one OtherMethodsItem.
 */
package com.telbelia.mpos.adapter;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

import securetrading.mpos.trust.R;

public class PaymentMethodDragDropAdapter extends DragItemAdapter {

    /**
     * Grab-view id passed with dragEnabled to each DragItemAdapter holder. Header rows get this id
     * on their root view, so a lookup of it in a header finds the row itself.
     */
    private int headerId;
    private boolean dragEnabled;
    private int itemLayoutId;

    public PaymentMethodDragDropAdapter(List<MethodItem> list, int itemLayoutId, int headerId, boolean dragEnabled) {
        this.itemLayoutId = itemLayoutId;
        this.headerId = headerId;
        this.dragEnabled = dragEnabled;
        setHasStableIds(true);
        setItemList(list);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Type 1 is a method row, and any other type gets the header layout.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            return new ViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.column_header, parent, false);
            view.setId(headerId);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    public void bindItem(ViewHolder holder, int position) {
        // Lets DragItemAdapter do its own binding first, then fills the row text and image from
        // the item at this position in mItemList.
        super.onBindViewHolder(holder, position);
        Resources res = holder.mText.getResources();

        MethodItem item = (MethodItem) mItemList.get(position);

        if (item.getClass() == OtherMethodsItem.class) {
            holder.mText.setText(R.string.another_methods);

        } else {
            PaymentMethodItem methodItem = (PaymentMethodItem) item;

            String methodName = res.getString(methodItem.labelId);

            holder.mText.setText(methodName);
            holder.mImage.setImageDrawable(res.getDrawable(methodItem.iconId));
            // Only method rows set an image and a grab tag here, so a header row keeps those as
            // inflated.
            holder.mGrabView.setTag(methodName);
        }
    }

    @Override
    public void onBindViewHolder(DragItemAdapter.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    @Override
    public long getUniqueItemId(int position) {
        MethodItem item = (MethodItem) mItemList.get(position);
        long id;
        if (item.getClass() == OtherMethodsItem.class) {
            // fixed id for the "another methods" item, above every enum ordinal
            id = Integer.MAX_VALUE;
        } else {
            // Ids follow the enum declaration order, so the method declared third gets id 2.
            id = ((PaymentMethodItem) item).method.ordinal();
        }
        return id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // 1 = payment method row, 2 = "another methods" header
        return (mItemList.get(position).getClass() == PaymentMethodItem.class) ? 1 : 2;
    }

    public static abstract class MethodItem {

    }

    public static class PaymentMethodItem extends MethodItem {

        private final int iconId;

        public final PaymentMethodEnum method;
        /**
         * Starts as the method's payment button string and is public, so a caller may set another
         * label before the row binds.
         */
        public int labelId;

        public PaymentMethodItem(PaymentMethodEnum method, int iconId) {
            this.method = method;
            this.iconId = iconId;
            this.labelId = method.paymentButtonStringId;
        }
    }

    public static class OtherMethodsItem extends MethodItem {

    }

    public class ViewHolder extends DragItemAdapter.ViewHolder {

        @BindView(R.id.text)
        public TextView mText;

        @BindView(R.id.image)
        public ImageView mImage;

        public ViewHolder(View itemView) {
            super(itemView, headerId, dragEnabled);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Returning true consumes the long press, and plain taps do nothing.
         */
        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }

        @Override
        public void onItemClicked(View view) {

        }
    }

}
