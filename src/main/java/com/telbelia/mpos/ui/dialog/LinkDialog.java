/*
 * Extends ActionDialog so that part of the message acts as a link. createBuilder swaps the message
 * for a spanned copy, and onResume makes the message view react to taps. A tap dismisses the
 * dialog and sends the stored linkAction to the activity. WarningDialogBuilder makes both build()
 * and create() return this type.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.telbelia.mpos.util.StringUtils;

/**
 * Dialog whose message contains a clickable link that dismisses the dialog and delivers the link action
 */
public class LinkDialog extends ActionDialog implements DialogInterface.OnClickListener {

    @Override
    public void onResume() {
        super.onResume();
        // android.R.id.message is the AlertDialog's message view; it needs a LinkMovementMethod
        // before its spans can receive clicks.
        TextView message = (TextView)((androidx.appcompat.app.AppCompatDialog) getDialog()).findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected androidx.appcompat.app.AlertDialog.Builder createBuilder(Bundle args) {


        androidx.appcompat.app.AlertDialog.Builder builder = super.createBuilder(args);
        // onClick is overridden, so the "#" URL is not opened; dismiss() is called and linkAction is
        // delivered instead.
        URLSpan span = new URLSpan("#") {
            @Override public void onClick(View widget) {
                // The callback is read before dismiss(), and linkAction is delivered as read, with
                // no check for 0.
                ResultCallback callback = (ResultCallback)getActivity();
                dismiss();
                callback.deliverResult(getArguments().getInt("linkAction"));
            }
        };
        // Replaces the message set by the superclass with the result of
        // StringUtils.spanBetweenMarkers applied to the stored message and this span.
        builder.setMessage(StringUtils.spanBetweenMarkers(getArguments().getCharSequence("message"), span));

        return builder;
    }

    public static class WarningDialogBuilder extends MessageDialogBuilder {

        public LinkDialog createLinkDialog() {
            LinkDialog dialog = new LinkDialog();
            dialog.setArguments(getArgs());
            return dialog;
        }

        /**
         * Not chainable, unlike the other setters.
         */
        public void setLinkAction(int linkAction) {
            getArgs().putInt("linkAction", linkAction);
        }

        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            return createLinkDialog();
        }

        @Override
        public ActionDialog create() {
            return createLinkDialog();
        }
    }
}
