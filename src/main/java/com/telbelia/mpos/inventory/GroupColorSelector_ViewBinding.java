/*
 * Connects GroupColorSelector's background and circle fields to views by id, failing at once if
 * either is missing or circle is not an ImageView. unbind clears both fields and may run only
 * once.
 */
package com.telbelia.mpos.inventory;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class GroupColorSelector_ViewBinding implements Unbinder
{
    private GroupColorSelector target;

    public GroupColorSelector_ViewBinding(GroupColorSelector target, View source)
    {
        this.target = target;

        // The background needs only to be a View, so no type check is made, unlike for circle.
        target.background = Utils.findRequiredView(source, R.id.background, "field 'background'");
        target.circle = Utils.findRequiredViewAsType(source, R.id.circle_view, "field 'circle'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        GroupColorSelector target = this.target;
        // Throws on a repeat call because target was set to null by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.background = null;
        target.circle = null;
    }
}
