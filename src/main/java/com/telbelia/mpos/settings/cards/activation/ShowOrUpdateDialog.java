package com.telbelia.mpos.settings.cards.activation;

/**
 * Holds one Dialog. toString includes it so that log output shows the dialog.
 */
class ShowOrUpdateDialog {

   public ActivationDialogs.Dialog dialog;

   public ShowOrUpdateDialog(ActivationDialogs.Dialog d) {
      this.dialog = d;
   }

   @Override public String toString() {
      return "ShowOrUpdateDialog{dialog=" + dialog + '}';
   }
}
