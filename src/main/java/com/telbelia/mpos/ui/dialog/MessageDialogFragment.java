/*
 * Shows one or more message strings in an alert dialog, one at a time, each formatted with the
 * terminal name and under a title formatted the same way. All inputs go into the arguments bundle
 * in newInstance and are read back in createDialog. With several messages, onStart rewires the
 * positive button so that each click moves currentMessageIndex forward through buildMessage
 * instead of closing the dialog. The optional send-log button is hidden until the last message is
 * built. It passes the title, the first message and a timestamp to the host activity as a
 * ResultCallback.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import securetrading.mpos.trust.R;

public class MessageDialogFragment extends AppCompatDialogFragment {
    private String[] messages;
    private String terminalName;
    private boolean sendToSupport;
    /**
     * Index of the next message to build. buildMessage reads and then increments it, so once the
     * dialog is created it points one past the message on screen.
     */
    private final AtomicInteger currentMessageIndex = new AtomicInteger(0);

    /**
     * A zero sendToSupportAction is rejected even when sendToSupport is false, so callers must
     * always pass a non-zero action code.
     */
    public static MessageDialogFragment newInstance(CharSequence title, String [] messages, String terminalName, boolean sendToSupport, int sendToSupportAction) {
        if (sendToSupportAction == 0)
            throw new IllegalArgumentException("message cannot be zero");
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putStringArray("messages", messages);
        args.putString("terminal_name", terminalName);
        args.putBoolean("send_to_support", sendToSupport);
        args.putInt("send_to_support_action", sendToSupportAction);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    private void setupBuilderButtons(AlertDialog.Builder builder) {
        if (sendToSupport) {
            builder.setNeutralButton(R.string.external_device_send_log, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The host activity must implement ResultCallback or this cast throws
                    // ClassCastException. The text sent is the title, a blank line and only the
                    // first message, whatever is on screen, plus the current date and time in the
                    // default format.
                    int sendToSupportAction = getArguments().getInt("send_to_support_action");
                    ((ResultCallback) getActivity()).deliverResult(sendToSupportAction, buildTitle() + "\n\n" + String.format(messages[0], terminalName), DateFormat.getDateTimeInstance().format(new Date()));
                }
            });
        }
        // A single message gets a plain OK button, which closes the dialog through AlertDialog's
        // default handling.
        if (messages.length == 1) {
            builder.setPositiveButton(getString(R.string.ok), null);
        } else {
            // The real handling is attached in onStart so that the dialog stays open between messages
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            };
            builder.setPositiveButton(getString(R.string.next), onClickListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only multi-message dialogs get the paging listener. getDialog is an AlertDialog here
        // because createDialog built it with AlertDialog.Builder.
        if (messages.length > 1) {
            setupDialogButtons((AlertDialog) getDialog());
        }
    }

    private void setupDialogButtons(final AlertDialog dialog) {
        // The send-log button stays hidden until the last message has been built. After a restore
        // onto the last message the index already equals messages.length, so the button stays
        // visible and the positive button reads OK.
        if (sendToSupport && currentMessageIndex.get() < messages.length) {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        }
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(currentMessageIndex.get() >= messages.length) {
            button.setText(R.string.ok);
        }
        // Trace for three messages: creation shows message 0 and leaves the index at 1. The first
        // click shows message 1 and sets the index to 2. The second click shows message 2 with the
        // support note and sets the index to 3, which equals the length, so the button turns to OK
        // and send-log appears. The third click rebuilds message 2, the index becomes 4, which is
        // above the length, and the dialog is dismissed.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence message = buildMessage();
                dialog.setMessage(message);
                int messageNumber = currentMessageIndex.get();
                if(messageNumber == messages.length) {
                    button.setText(R.string.ok);

                    if (sendToSupport) {
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                    }
                } else if(messageNumber > messages.length) {
                    dismiss();
                }
            }
        });
    }

    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        // The saved index is one less than the live one, so building the message below shows the
        // same message again and brings the counter back to its live value.
        if (savedInstanceState != null) {
            currentMessageIndex.set(savedInstanceState.getInt("current_message_index", currentMessageIndex.get()));
        }
        messages = getArguments().getStringArray("messages");
        sendToSupport = getArguments().getBoolean("send_to_support");
        terminalName = getArguments().getString("terminal_name");

        String title = buildTitle();
        final CharSequence message = buildMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(message).setTitle(title);

        setupBuilderButtons(builder);

        return builder.create();
    }

    private String buildTitle() {
        CharSequence titleTemplate = getArguments().getCharSequence("title");
        // The title is turned into a String by StringUtils and used as a format pattern whose
        // argument is the terminal name.
        titleTemplate = StringUtils.toStringSafe(titleTemplate, false);
        return String.format(Locale.getDefault(), (String)titleTemplate, terminalName);
    }

    private CharSequence buildMessage() {
        // Clamping keeps the array index in range once the counter has run past the end, so the
        // final OK click shows the last message again instead of throwing.
        int msgNumber = Math.min(currentMessageIndex.getAndIncrement(), messages.length - 1);

        CharSequence finalMessage;

        // The last message gets the contact-support line when sendToSupport is set. In a
        // single-message dialog that is the only message.
        if (msgNumber >= messages.length - 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format(messages[msgNumber], terminalName));
            if (sendToSupport) {
                builder.append("\n\n");
                builder.append(getString(R.string.external_device_contact_support));
            }
            finalMessage = builder;
        } else {
            finalMessage = String.format(messages[msgNumber], terminalName);
        }

        return finalMessage;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the index of the message on screen, undoing the increment made when it was built;
        // createDialog reads it back on recreation.
        outState.putInt("current_message_index", currentMessageIndex.get() - 1);
        super.onSaveInstanceState(outState);
    }
}
