/*
 * Binds UpdateMethodIcon's three child views by id when constructed and clears them again in
 * unbind.
 */
package com.telbelia.mpos.update;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class UpdateMethodIcon_ViewBinding implements Unbinder {

    private UpdateMethodIcon target;

    public UpdateMethodIcon_ViewBinding(UpdateMethodIcon target, View source) {
        this.target = target;

        // Each lookup throws when the id is missing or has the wrong type, and the quoted field
        // name appears in that error.
        target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
        target.updateMethodNameView = Utils.findRequiredViewAsType(source, R.id.label, "field 'updateMethodNameView'",
                TextView.class);
        target.descriptionView = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'descriptionView'",
                TextView.class);
    }

    @Override
    public void unbind() {
        // A second unbind throws, because the first call sets target to null.
        UpdateMethodIcon target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.imageView = null;
        target.updateMethodNameView = null;
        target.descriptionView = null;
    }
}
