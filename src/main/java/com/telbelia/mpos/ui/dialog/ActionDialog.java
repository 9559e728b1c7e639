/*
 * Shows an AlertDialog fragment with up to three buttons, whose labels, action codes and extra
 * data all live in its arguments Bundle. The static create overloads fill in defaults and pass
 * everything to the ten-argument version, which drives MessageDialogBuilder. The builder writes
 * keys that createBuilder reads when the dialog is built and that onClick reads when a button is
 * pressed. Subclasses reuse this by overriding createBuilder or createDialog and by adding their
 * own keys to the same Bundle. Setters and readers must use identical key strings, because a
 * missing key reads as 0, null or false.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Configured entirely from bundle keys written by MessageDialogBuilder. A button click maps to an
 * integer action code, which is delivered through getActivity() cast to ResultCallback. That object must
 * implement it or a ClassCastException is thrown.
 */
public class ActionDialog extends androidx.appcompat.app.AppCompatDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Icon and positive action default to 0, so the dialog shows an OK button whose click delivers
     * nothing, because onClick skips action code 0.
     */
    public static ActionDialog create(CharSequence title, CharSequence msg) {
        return create(title, msg, 0, 0);
    }

    public static ActionDialog create(CharSequence title, CharSequence msg, int icon) {
        return create(title, msg, icon, 0);
    }

    /**
     * A negative action of 0 means createBuilder adds no negative button.
     */
    public static ActionDialog create(CharSequence title, CharSequence msg, int icon, int positiveAction) {
        return create(title, msg, icon, positiveAction, 0);
    }

    /**
     * Button labels default to the platform OK and Cancel strings; the Cancel label only appears
     * when negativeAction is non-zero.
     */
    public static ActionDialog create(CharSequence title, CharSequence msg, int icon, int positiveAction, int negativeAction) {
        return create(title, msg, icon, positiveAction, negativeAction, android.R.string.ok, android.R.string.cancel);
    }

    public static ActionDialog create(CharSequence title, CharSequence msg, int icon, int positiveAction, int negativeAction,
                                      int positive, int negative) {
        return create(title, msg, icon, positiveAction, negativeAction, 0, positive, negative, 0);
    }

    /**
     * The neutral button appears only for a non-zero neutralAction, and its label comes from
     * neutral with no fallback.
     */
    public static ActionDialog create(CharSequence title, CharSequence msg, int icon, int positiveAction, int negativeAction,
                                      int neutralAction,
                                      int positive, int negative, int neutral) {
        return create(title, msg, icon, positiveAction, negativeAction, neutralAction, positive, negative, neutral, false);
    }

    /**
     * Passing notCancelable true makes createBuilder disable cancellation on both the AlertDialog
     * builder and the fragment.
     */
    public static ActionDialog create(CharSequence title, CharSequence msg, int icon, int positiveAction, int negativeAction,
                                      int positive, int negative, boolean notCancelable) {
        return create(title, msg, icon, positiveAction, negativeAction, 0, positive, negative, 0, notCancelable);
    }

    /**
     * The flag is inverted twice: setCancelable receives !notCancelable and stores its own
     * negation under "notCancelable", so notCancelable true is stored as true.
     */
    public static ActionDialog create(CharSequence title, CharSequence msg, int icon, int positiveAction, int negativeAction,
                                      int neutralAction, int positive, int negative, int neutral, boolean notCancelable) {
        return new MessageDialogBuilder()
                .setTitle(title)
                .setMessage(msg)
                .setIcon(icon)
                .setPositiveButton(positive, positiveAction)
                .setNegativeButton(negative, negativeAction)
                .setNeutralButton(neutral, neutralAction)
                .setCancelable(!notCancelable)
                .create();
    }

    /**
     * Delegates to createDialog so subclasses can replace the dialog while still going through the
     * fragment's onCreateDialog hook.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    /**
     * Can override if more needs to be done before creating the dialog
     * @param savedInstanceState bundle
     * @return AlertDialog
     */
    public androidx.appcompat.app.AppCompatDialog createDialog(Bundle savedInstanceState) {
        return createBuilder(savedInstanceState).create();
    }

    /**
     * Can override if more needs to be done before creating the dialog
     * @param args saved state handed into onCreateDialog
     * @return AlertDialog Builder
     */
    protected androidx.appcompat.app.AlertDialog.Builder createBuilder(Bundle args) {
        // Reads only getArguments(); the args parameter is not consulted. The positive button is
        // always added, with the platform OK text when positive_text is absent, and an unset icon
        // reads as 0.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getCharSequence("message"))
                .setTitle(getArguments().getCharSequence("title"))
                .setIcon(getArguments().getInt("icon"))
                .setPositiveButton(getArguments().getInt("positive_text", android.R.string.ok), this);
        // The negative button depends on its action code, not its label, so a label set through
        // setNegativeText alone never shows.
        if (getArguments().getInt("negative_action") != 0) {
            builder.setNegativeButton(getArguments().getInt("negative_text", android.R.string.cancel), this);
        }
        // The same rule applies to the neutral button; its label is read with getInt's default of
        // 0.
        if (getArguments().getInt("neutral_action") != 0) {
            builder.setNeutralButton(getArguments().getInt("neutral_text"), this);
        }
        // Both builder.setCancelable(false) and setCancelable(false) are called. When the flag is unset, cancelable state
        // is left at its default.
        if (getArguments().getBoolean("notCancelable")) {
            builder.setCancelable(false);
            setCancelable(false);
        }
        return builder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int actionCode;
        // Each BUTTON_ constant maps to the action code stored under the matching key, or 0 when
        // that key is absent.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                actionCode = getArguments().getInt("positive_action");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                actionCode = getArguments().getInt("negative_action");
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                actionCode = getArguments().getInt("neutral_action");
                break;
            // Any other which value produces no callback.
            default:
                return;
        }

        // Action code 0 means no action, so nothing is delivered for that button.
        if (actionCode != 0) {
            // These keys match the ones written by setButtonParcelable and setButtonSerializable;
            // for BUTTON_POSITIVE, which is -1, the key is "customData-1".
            String key = "customData" + which;
            String serializableKey = "customDataSerializable" + which;
            // Parcelable data is checked first, so it wins when both kinds were stored for the
            // same button; with neither, only the action code is delivered.
            if (getArguments().containsKey(key)) {
                ((ResultCallback) getActivity()).deliverResult(actionCode, getArguments().getParcelable(key));
            } else if (getArguments().containsKey(serializableKey)) {
                ((ResultCallback) getActivity()).deliverResult(actionCode, getArguments().getSerializable(serializableKey));
            } else {
                ((ResultCallback) getActivity()).deliverResult(actionCode);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getTargetFragment() may return null, in which case nothing is notified.
        if (getTargetFragment() != null) {
            // On each dismissal, after super.onDismiss, the target fragment receives its request
            // code, result code 2 and a null Intent.
            getTargetFragment().onActivityResult(getTargetRequestCode(), 2, null);
        }
    }

    /**
     * Accumulates every setting in one Bundle, hands that Bundle to setArguments of each dialog it creates,
     * and parcels exactly that Bundle.
     */
    public static class MessageDialogBuilder implements DialogBuilder {

        /**
         * Lets the Parcelable machinery rebuild a builder from the Bundle that writeToParcel
         * wrote.
         */
        public static final Creator<MessageDialogBuilder> CREATOR = new Creator<MessageDialogBuilder>() {
            @Override
            public MessageDialogBuilder createFromParcel(Parcel in) {
                return new MessageDialogBuilder(in);
            }

            @Override
            public MessageDialogBuilder[] newArray(int size) {
                return new MessageDialogBuilder[size];
            }
        };
        /**
         * Holds every setting; the dialog reads it back under the same key strings, and subclasses
         * reach it through getArgs().
         */
        private final Bundle args;

        public MessageDialogBuilder() {
            this(new Bundle());
        }

        private MessageDialogBuilder(Bundle bundle) {
            args = bundle;
        }

        protected MessageDialogBuilder(Parcel in) {
            // The builder's class loader is passed so custom Parcelable or Serializable values
            // inside the Bundle can be resolved when they are read.
            this(in.readBundle(MessageDialogBuilder.class.getClassLoader()));
        }

        /**
         * Sets only the label; positive_action keeps its existing value, 0 by default.
         */
        @Deprecated
        public MessageDialogBuilder setPositiveText(int positiveText) {
            args.putInt("positive_text", positiveText);
            return this;
        }

        /**
         * Writes the label and the action together; the button always shows, but onClick delivers
         * only when the action is non-zero.
         */
        public MessageDialogBuilder setPositiveButton(int positiveText, int action) {
            args.putInt("positive_text", positiveText);
            args.putInt("positive_action", action);
            return this;
        }

        /**
         * Only the three BUTTON_ constants are accepted; any other value throws before the Bundle
         * is changed.
         */
        public MessageDialogBuilder setButtonParcelable(int whichButton, Parcelable input) {
            if (whichButton != DialogInterface.BUTTON_POSITIVE && whichButton != DialogInterface.BUTTON_NEGATIVE
                    && whichButton != DialogInterface.BUTTON_NEUTRAL) {
                throw new IllegalArgumentException(
                        "Supply DialogInterface.BUTTON_POSITIVE  or DialogInterface.BUTTON_NEGATIVE or DialogInterface"
                                + ".BUTTON_NEUTRAL as button");
            }
            // Stored under "customData" plus the button constant, the exact key onClick checks; a
            // second call for the same button replaces the value.
            args.putParcelable("customData" + whichButton, input);
            return this;
        }

        /**
         * Custom data to a button click.
         */
        public MessageDialogBuilder setButtonSerializable(int whichButton, Serializable input) {
            if (whichButton != DialogInterface.BUTTON_POSITIVE && whichButton != DialogInterface.BUTTON_NEGATIVE
                    && whichButton != DialogInterface.BUTTON_NEUTRAL) {
                throw new IllegalArgumentException(
                        "Supply DialogInterface.BUTTON_POSITIVE  or DialogInterface.BUTTON_NEGATIVE or DialogInterface"
                                + ".BUTTON_NEUTRAL as button");
            }
            // Kept under a separate key, so onClick prefers a Parcelable set for the same button.
            args.putSerializable("customDataSerializable" + whichButton, input);
            return this;
        }

        /**
         * The value is stored inverted, so if this is never called, notCancelable reads false and
         * the dialog stays cancelable.
         */
        public MessageDialogBuilder setCancelable(boolean cancelable) {
            args.putBoolean("notCancelable", !cancelable);
            return this;
        }

        /**
         * Same as create(), which satisfies DialogBuilder.
         */
        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            return create();
        }

        public MessageDialogBuilder setIcon(int icon) {
            args.putInt("icon", icon);
            return this;
        }

        /**
         * Sets only the label; without a non-zero negative_action the negative button is not
         * shown.
         */
        @Deprecated
        public MessageDialogBuilder setNegativeText(int negativeText) {
            args.putInt("negative_text", negativeText);
            return this;
        }

        public MessageDialogBuilder setNegativeButton(int negativeText, int action) {
            args.putInt("negative_text", negativeText);
            args.putInt("negative_action", action);
            return this;
        }

        public MessageDialogBuilder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        /**
         * Sets only the action; the label keeps its existing value, or createBuilder falls back to
         * the platform OK text.
         */
        @Deprecated
        public MessageDialogBuilder setPositiveAction(int positiveAction) {
            args.putInt("positive_action", positiveAction);
            return this;
        }

        public MessageDialogBuilder setNeutralButton(int neutralTxt, int action) {
            args.putInt("neutral_text", neutralTxt);
            args.putInt("neutral_action", action);
            return this;
        }

        public MessageDialogBuilder setMessage(CharSequence msg) {
            args.putCharSequence("message", msg);
            return this;
        }

        /**
         * Returns a plain ActionDialog; the LinkDialog and TextInputDialog builders override this
         * and build() to return their own types.
         */
        public ActionDialog create() {
            ActionDialog dialog = new ActionDialog();
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Final, so subclasses add their own keys to this Bundle instead of replacing it.
         */
        protected final Bundle getArgs() {
            return args;
        }

        /**
         * A non-zero action set here is what makes the negative button appear.
         */
        @Deprecated
        public MessageDialogBuilder setNegativeAction(int negativeAction) {
            args.putInt("negative_action", negativeAction);
            return this;
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            // Only the Bundle is written, which matches the Parcel constructor that reads it back.
            dest.writeBundle(args);
        }
    }
}
