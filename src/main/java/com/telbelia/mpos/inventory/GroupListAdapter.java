/*
 * Shows the article groups in a drag-sortable list. It draws real groups with a title and a colour
 * circle, and draws the shared addGroupItem sentinel as an add row. Taps are passed to a
 * GroupActions listener: opening a group, removing one, or adding a new one. Stable ids come from
 * the group ids. The layout resource, the drag handle id and the drag flag are fixed when the
 * adapter is built and applied to each view holder it creates. In read-only mode the remove button
 * and the drag handle are hidden.
 */
package com.telbelia.mpos.inventory;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.view.CircleImageView;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

import securetrading.mpos.trust.R;

class GroupListAdapter extends DragItemAdapter<ArticleGroupItem, GroupListAdapter.GroupViewHolder>
{

    /**
     * Callbacks the adapter raises from row taps. onAddGroup fires only from the sentinel row.
     */
    interface GroupActions
    {

        void onGroupClick(ArticleGroupItem item);

        void onGroupRemove(ArticleGroupItem item);

        void onAddGroup();

    }

    private final GroupActions listener;
    private final int itemLayoutRes;
    private final int dragHandleId;
    private boolean dragEnabled;
    private final boolean readOnly;

    GroupListAdapter(List<ArticleGroupItem> list, int itemLayoutId, int dragHandleId, boolean dragEnabled, boolean readOnly,
                     GroupActions listener)
    {
        this.dragEnabled = dragEnabled;
        this.itemLayoutRes = itemLayoutId;
        this.dragHandleId = dragHandleId;
        this.readOnly = readOnly;
        this.listener = listener;
        // Stable ids use getUniqueItemId, that is each group's id. The sentinel reports
        // Long.MAX_VALUE, so real groups must not use that id.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public GroupListAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        return new GroupListAdapter.GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        final ArticleGroupItem item = mItemList.get(position);
        // Identity, not equality, marks the add row, so only the shared sentinel instance is drawn
        // this way.
        if (item == GroupListView.addGroupItem)
        {
            holder.addView.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, keeps the row's size, so the add row keeps the same height as
            // group rows.
            holder.groupLayout.setVisibility(View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onAddGroup();
                }
            });
        }
        else
        {
            holder.addView.setVisibility(View.INVISIBLE);
            holder.groupLayout.setVisibility(View.VISIBLE);
            // A recycled holder may still carry the add-row click listener, so it is cleared
            // before the group row is bound.
            holder.itemView.setOnClickListener(null);
            holder.titleView.setText(item.getText());
            // Color.parseColor throws IllegalArgumentException on an unparseable text, so each
            // group's colour must be a colour string such as "#FF0000".
            holder.circleImage.setImageDrawable(new ColorDrawable(Color.parseColor(item.getColor())));
            holder.groupLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listener.onGroupClick(item);
                }
            });
            // readOnly is final for the adapter, so views hidden here never need to be shown again
            // on rebinding.
            if (!readOnly)
            {
                holder.removeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        listener.onGroupRemove(item);
                    }
                });
            }
            else
            {
                holder.removeButton.setVisibility(View.GONE);
                holder.dragHandleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getUniqueItemId(int position)
    {
        // Returns the group's id as the row's stable id. For the sentinel that is Long.MAX_VALUE.
        return mItemList.get(position).getId();
    }

    public class GroupViewHolder extends DragItemAdapter.ViewHolder
    {

        TextView titleView;
        View groupLayout;
        View addView;
        ImageButton removeButton;
        View dragHandleView;
        CircleImageView circleImage;

        private GroupViewHolder(View itemView)
        {
            // The drag handle id and the drag flag are read from the adapter when the holder is
            // created.
            super(itemView, dragHandleId, dragEnabled);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            groupLayout = itemView.findViewById(R.id.group_layout);
            addView = itemView.findViewById(R.id.add_group);
            titleView = itemView.findViewById(R.id.text);
            removeButton = itemView.findViewById(R.id.remove);
            // The handle is looked up by the configurable id, so it must exist in the inflated
            // layout.
            dragHandleView = itemView.findViewById(dragHandleId);
            circleImage = itemView.findViewById(R.id.circle_view);
        }

        /**
         * Left empty because taps are handled by the listeners set in onBindViewHolder.
         */
        @Override
        public void onItemClicked(View v)
        {

        }

        @Override
        public boolean onItemLongClicked(View v)
        {
            // Returns true, so the long click is reported as consumed.
            return true;
        }
    }

}
