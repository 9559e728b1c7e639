/*
 * Connects the dialog fragment's name and tableLayout fields to views in the inflated layout,
 * failing at once if either id is missing or of another type. unbind clears both fields and can
 * run only once.
 */
package com.telbelia.mpos.inventory;

import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ArticleGroupDetailDialogFragment_ViewBinding implements Unbinder
{
    private ArticleGroupDetailDialogFragment target;

    public ArticleGroupDetailDialogFragment_ViewBinding(ArticleGroupDetailDialogFragment target, View source)
    {
        this.target = target;

        // The description string is used only in the error thrown when the view is missing or is
        // not an EditText.
        target.name = Utils.findRequiredViewAsType(source, R.id.group_item_name, "field 'name'", EditText.class);
        target.tableLayout = Utils.findRequiredViewAsType(source, R.id.table_colors, "field 'tableLayout'", TableLayout.class);
    }

    @Override
    public void unbind()
    {
        ArticleGroupDetailDialogFragment target = this.target;
        // A second unbind throws rather than silently doing nothing, because target has been set
        // to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.name = null;
        target.tableLayout = null;
    }
}
