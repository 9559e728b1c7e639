/*
 * Shows a RecyclerView list of active commands, each row with a name, a description and a remove
 * icon. Rows read straight from the caller's list. Tapping the icon hands that command to
 * CheatRemovedListener, after which the adapter tells RecyclerView the row is gone and the rows
 * after it have moved.
 */
package com.telbelia.mpos.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.model.ActiveCommand;

import java.util.List;

import securetrading.mpos.trust.R;

public class CommandLineCheatAdapter extends RecyclerView.Adapter {

    public static final String TAG = CommandLineCheatAdapter.class.getSimpleName();

    public CommandLineCheatAdapter(List<ActiveCommand> items, CheatRemovedListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Held as passed in, not copied, so changes the caller makes to it show up at the next bind or
     * notify.
     */
    private List<ActiveCommand> items;
    private CheatRemovedListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return inflateViewHolder(parent, type);
    }

    /**
     * The view type is ignored, and every row uses cheat_list_item.
     */
    public CommandLineCheatViewHolder inflateViewHolder(ViewGroup parent, int type) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cheat_list_item, parent, false);
        return new CommandLineCheatViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCheat((CommandLineCheatViewHolder) holder, position);
    }

    /**
     * The click handler below looks up the row's current position when tapped.
     */
    public void bindCheat(final CommandLineCheatViewHolder holder, final int position) {
        holder.lblActiveCheat.setText(items.get(position).getName());
        holder.lblCheatDescription.setText(items.get(position).getDescription());
        holder.imgRemoveIcon.setImageDrawable(holder.drawableRemoveIcon);
        // A new listener replaces the previous one on each bind, so a recycled holder never acts
        // for the row it showed before.
        holder.imgRemoveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a tap on a row that is no longer in the list.
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION && current < items.size()) {
                    // The adapter itself never removes from items, so notifyItemRemoved assumes
                    // the listener has taken the command out of this same list before it returns.
                    // With three items and a tap on row 1, items.get(1) goes to the listener, row
                    // 1 is animated out, and rows from 1 onward rebind with their new positions.
                    listener.onRemove(items.get(current));
                    notifyItemRemoved(current);
                    notifyItemRangeChanged(current, getItemCount());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class CommandLineCheatViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.active_cheat)
        TextView lblActiveCheat;
        @BindView(R.id.cheat_description)
        TextView lblCheatDescription;
        @BindView(R.id.image_remove_action)
        ImageView imgRemoveIcon;

        @BindDrawable(R.drawable.ic_command_line_cheat_remove)
        Drawable drawableRemoveIcon;

        public CommandLineCheatViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public interface CheatRemovedListener {
        void onRemove(ActiveCommand cmd);
    }
}
