package com.telbelia.mpos.settings.cards.activation;

/**
 * Holds one Dialog2. toString includes it so that log output shows the dialog.
 */
class ShowOrUpdateDialog {

   public ActivationDialogs.Dialog2 dialog;

   public ShowOrUpdateDialog(ActivationDialogs.Dialog2 d) {
      this.dialog = d;
   }

   @Override public String toString() {
      return "ShowOrUpdateDialog{dialog=" + dialog + '}';
   }
}
