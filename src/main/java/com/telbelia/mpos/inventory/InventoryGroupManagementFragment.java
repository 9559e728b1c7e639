/*
 * Shows the article groups as one draggable column in a BoardView and redraws it from each
 * ArticleGroupsState it receives. The host activity is reached through GroupListView. The host is
 * stored in onAttach, this fragment registers as its model listener in onActivityCreated,
 * unregisters in onDestroyView, and the host is cleared in onDetach. Taps, add, remove and drag
 * ends go to the host, and state changes come back through onChanged. The items list is the same
 * instance the adapter shows, so it is refilled in place.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.CloudEmptyView;
import com.woxthebox.draglistview.BoardView;
import com.woxthebox.draglistview.DragItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

public class InventoryGroupManagementFragment extends TitledFragment implements ModelListener<ArticleGroupsState>,
        GroupListAdapter.GroupActions, BoardView.BoardListener {

    @BindView(R.id.board_view)
    BoardView boardView;
    @BindView(android.R.id.empty)
    CloudEmptyView emptyLayout;

    /**
     * Null until the first non-loading state builds the board, and set back to null in
     * onDestroyView so a new view builds it again.
     */
    private GroupListAdapter adapter;
    private GroupListView host;
    /**
     * Shared with the adapter and never replaced, only cleared and refilled.
     */
    private final List<ArticleGroupItem> items = new ArrayList<>();

    @Override
    public int getTitleResId() {
        // The pickup title is used only when getArguments() is non-null and holds the pickup key. In every
        // other case the title is the category manager.
        return getArguments() == null ? R.string.category_manager
                : (getArguments().containsKey("pickupArticleGroupAction")
                ? R.string.title_pickup_article_group : R.string.category_manager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory_group_management, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onItemDragStarted(int position, int columnId) {
    }

    @Override
    public void onItemDragEnded(int oldColumn, int oldPosition, int newColumn, int newPosition) {
        // Only one column is ever added, so only the row positions matter, and the host gets a
        // read-only view of the shared list; host is null between onDetach and the next onAttach.
        if (host != null) {
            host.reorderGroups(Collections.unmodifiableList(items), oldPosition, newPosition);
        }
    }

    @Override
    public void onItemChangedColumn(int column, int x) {
    }

    @Override
    public void onItemChangedPosition(int oldColumn, int oldRow, int newColumn, int newRow) {
    }

    @Override
    public void onFocusedColumnChanged(int oldColumn, int newColumn) {
    }

    @Override
    public void onColumnDragStarted(int position) {
    }

    @Override
    public void onColumnDragChangedPosition(int oldPosition, int newPosition) {
    }

    @Override
    public void onColumnDragEnded(int oldPosition, int newPosition) {
    }

    /**
     * Runs once per view, on the first non-loading state; rows are read-only in pickup or cloud
     * mode, and the column is added without a header.
     */
    private void setupBoard(List<ArticleGroupItem> groups, boolean readOnly) {
        boardView.setHorizontalScrollBarEnabled(false);
        boardView.setSnapToColumnsWhenScrolling(true);
        boardView.setSnapToColumnWhenDragging(true);
        boardView.setSnapDragItemToTouch(false);
        boardView.setBoardListener(this);
        // Entries left from an earlier view are added to as well, but onChanged clears and refills
        // the list straight after, leaving exactly the state's groups.
        items.addAll(groups);
        adapter = new GroupListAdapter(items, R.layout.article_group_list_item, R.id.drag_drop, false, readOnly, this);
        boardView.setCustomDragItem(new CustomDragItem(getActivity()));
        boardView.addColumn(adapter, null, null, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement GroupListView; any other host makes this cast throw
        // ClassCastException.
        host = (GroupListView) context;
    }

    @Override
    public void onChanged(ArticleGroupsState state) {
        boolean loading = state.isLoading();
        // INVISIBLE rather than GONE keeps the board's space in the layout while loading.
        boardView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);

        List<ArticleGroupItem> groups = state.getGroups();
        if (!loading) {
            // The empty view's visibility is changed only once loading has ended.
            emptyLayout.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
            if (adapter == null) {
                setupBoard(groups, state.isPickupMode() || state.isCloudEnabled());
            }
        }

        if (adapter != null) {
            items.clear();
            items.addAll(groups);
            adapter.notifyDataSetChanged();
        }

        // Dragging is turned off whenever cloud mode is on, even if the board was built before
        // cloud mode began, because this runs on every state.
        boardView.setDragEnabled(!state.isCloudEnabled());
        emptyLayout.setProgressVisible(loading && !state.isSyncFailed());

        // Examples: loading with no sync failure shows the progress and please_wait with no
        // drawable; a sync failure hides the progress and shows the sync animation with the
        // synchronisation message; the empty-list message appears only when neither applies.
        Drawable drawable = state.isSyncFailed()
                ? ContextCompat.getDrawable(getActivity(), R.drawable.merchant_portal_sync_black_vector_animation) : null;
        emptyLayout.setDrawable(drawable);
        emptyLayout.setMessage(state.isSyncFailed() ? R.string.cloud_synchronisation_in_progress :
                (state.isLoading() ? R.string.please_wait : R.string.checkout_list_empty_message));

        // A pending dialog from the state is built and shown through the base activity.
        if (state.hasDialog()) {
            getBaseActivity().showDialog(state.takeDialog().create());
        }
    }

    @Override
    public void onGroupRemove(ArticleGroupItem articleGroupItem) {
        host.removeGroup(articleGroupItem);
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This removes the listener that onActivityCreated adds to the host.
        host.removeListener(this);
        adapter = null;
    }

    @Override
    public void onAddGroup() {
        host.addNewGroup();
    }

    @Override
    public void onGroupClick(ArticleGroupItem item) {
        host.openGroup(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        host.addListener(this);
    }

    /**
     * The drag image uses the same row layout as the list, and setSnapToTouch(false) matches the
     * board's setSnapDragItemToTouch(false).
     */
    private class CustomDragItem extends DragItem {

        CustomDragItem(Context context) {
            super(context, R.layout.article_group_list_item);
            setSnapToTouch(false);
        }
    }
}
