/*
 * Holds the single dialog model that the controller and the tasks edit in place while the view
 * displays it. createDialog replaces the model with a fresh one holding the activation title, the
 * given message and a visible cancel button carrying the caller's action code. Callers then change
 * its fields through getDialog. The Dialog model is Parcelable and writes its button's fields
 * inline behind a presence byte.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import securetrading.mpos.trust.R;

class ActivationDialogs {

    /**
     * Stays null until createDialog is first called, so getDialog returns null before that.
     */
    private Dialog dialog;

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Each call discards the previous model, so any edits made through getDialog before this call
     * are lost.
     */
    public void createDialog(int cancelActionCode, int messageId) {
        dialog = new Dialog();
        dialog.titleId = R.string.title_terminal_activation;
        dialog.messageId = messageId;

        dialog.negativeButton = new DialogButton();
        dialog.negativeButton.buttonCode = DialogInterface.BUTTON_NEGATIVE;
        dialog.negativeButton.visibility = View.VISIBLE;
        dialog.negativeButton.labelId = R.string.cancel;
        dialog.negativeButton.actionCode = cancelActionCode;
    }

    public static class Dialog implements Parcelable {

        public int titleId;
        public int messageId;
        public DialogButton negativeButton;

        public Dialog() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a zero presence byte leaves
         * negativeButton null.
         */
        private Dialog(Parcel source) {
            this.titleId = source.readInt();
            this.messageId = source.readInt();
            if (source.readByte() != 0) {
                this.negativeButton = new DialogButton();
                this.negativeButton.buttonCode = source.readInt();
                this.negativeButton.labelId = source.readInt();
                this.negativeButton.actionCode = source.readInt();
                this.negativeButton.visibility = source.readInt();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Dialog{" +
                    "titleId=" + titleId +
                    ", messageId=" + messageId +
                    ", negativeButton=" + negativeButton +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.titleId);
            dest.writeInt(this.messageId);
            // A presence byte of one means that the four button ints follow in the order
            // buttonCode, labelId, actionCode, visibility.
            dest.writeByte((byte) (negativeButton == null ? 0 : 1));
            if (negativeButton != null) {
                dest.writeInt(this.negativeButton.buttonCode);
                dest.writeInt(this.negativeButton.labelId);
                dest.writeInt(this.negativeButton.actionCode);
                dest.writeInt(this.negativeButton.visibility);
            }
        }

        public static final Creator<Dialog> CREATOR = new Creator<Dialog>() {
            public Dialog createFromParcel(Parcel source) {
                return new Dialog(source);
            }

            public Dialog[] newArray(int size) {
                return new Dialog[size];
            }
        };
    }

    /**
     * Not Parcelable itself. Dialog writes these fields inline, so a new field must be added to
     * both the parcel writer and the parcel reader.
     */
    public static class DialogButton {

        public int buttonCode;
        public int labelId;
        public int actionCode;
        public int visibility;
    }

}
