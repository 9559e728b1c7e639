/*
 * Looks up the board and empty views by id in the inflated layout and stores them in the
 * fragment's fields; a missing view makes the lookup throw. unbind nulls both fields and drops the
 * fragment reference, and a second unbind throws IllegalStateException.
 */
package com.telbelia.mpos.inventory;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.CloudEmptyView;
import com.woxthebox.draglistview.BoardView;

import securetrading.mpos.trust.R;

public class InventoryGroupManagementFragment_ViewBinding implements Unbinder {
    private InventoryGroupManagementFragment target;

    public InventoryGroupManagementFragment_ViewBinding(InventoryGroupManagementFragment target, View source) {
        this.target = target;

        target.boardView = Utils.findRequiredViewAsType(source, R.id.board_view, "field 'boardView'", BoardView.class);
        target.emptyLayout = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyLayout'", CloudEmptyView.class);
    }

    @Override
    public void unbind() {
        InventoryGroupManagementFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.boardView = null;
        target.emptyLayout = null;
    }
}
