/*
 * Connects a CommandLineCheatViewHolder to its row. The constructor finds the name, description
 * and remove-icon views by id in the inflated row and loads the remove drawable, and unbind later
 * drops the view references. One binding serves one holder, and unbind may run only once.
 */
package com.telbelia.mpos.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class CommandLineCheatAdapter$CommandLineCheatViewHolder_ViewBinding implements Unbinder {
  private CommandLineCheatAdapter.CommandLineCheatViewHolder target;

  public CommandLineCheatAdapter$CommandLineCheatViewHolder_ViewBinding(
      CommandLineCheatAdapter.CommandLineCheatViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the row lacks the id or the view
    // there has another type.
    target.lblActiveCheat = Utils.findRequiredViewAsType(source, R.id.active_cheat, "field 'lblActiveCheat'", TextView.class);
    target.lblCheatDescription = Utils.findRequiredViewAsType(source, R.id.cheat_description, "field 'lblCheatDescription'", TextView.class);
    target.imgRemoveIcon = Utils.findRequiredViewAsType(source, R.id.image_remove_action, "field 'imgRemoveIcon'", ImageView.class);
    // The drawable is resolved through the row's own context, so it follows that context's theme
    // and configuration.
    Context context = source.getContext();
    target.drawableRemoveIcon = ContextCompat.getDrawable(context, R.drawable.ic_command_line_cheat_remove);
  }

  @Override
  public void unbind() {
    CommandLineCheatAdapter.CommandLineCheatViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lblActiveCheat = null;
    target.lblCheatDescription = null;
    target.imgRemoveIcon = null;
  }
}
