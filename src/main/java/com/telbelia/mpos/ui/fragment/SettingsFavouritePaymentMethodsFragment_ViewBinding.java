/*
 * Links the fragment's boardView field to the board_view view in its layout and clears it on
 * unbind. A missing or wrongly typed view throws when binding, and a second unbind throws
 * IllegalStateException.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.woxthebox.draglistview.BoardView;

import securetrading.mpos.trust.R;

public class SettingsFavouritePaymentMethodsFragment_ViewBinding implements Unbinder {
    private SettingsFavouritePaymentMethodsFragment target;

    public SettingsFavouritePaymentMethodsFragment_ViewBinding(SettingsFavouritePaymentMethodsFragment target, View source) {
        this.target = target;

        target.boardView = Utils.findRequiredViewAsType(source, R.id.board_view, "field 'boardView'", BoardView.class);
    }

    @Override
    public void unbind() {
        SettingsFavouritePaymentMethodsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.boardView = null;
    }
}
