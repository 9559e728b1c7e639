/*
 * Event reporting a failed import. It holds a list of messages and can build an error dialog from
 * them. It is Parcelable, with the parent's fields written and read before the string list so both
 * directions stay in step.
 */
package com.telbelia.mpos.eventbus;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.StringUtils;

public class ImportTaskError extends ImportTaskResult implements DialogProvider {

    public static final Parcelable.Creator<ImportTaskError> CREATOR = new Parcelable.Creator<ImportTaskError>() {

        @Override
        public ImportTaskError createFromParcel(Parcel source) {
            return new ImportTaskError(source);
        }

        @Override
        public ImportTaskError[] newArray(int size) {
            return new ImportTaskError[size];
        }
    };
    /**
     * The public constructor keeps the list reference it is given, while the parcel constructor
     * always builds a new one.
     */
    public final List<String> messages;

    public ImportTaskError(Object source, List<String> messages) {
        super(source);
        this.messages = messages;
    }

    private ImportTaskError(Parcel source) {
        super(source);
        messages = new ArrayList<>();
        source.readStringList(messages);
    }

    /**
     * Hands the messages to StringUtils.joinWith with a newline separator; the context argument
     * goes unused.
     */
    private String buildMessage(Context context) {
        return StringUtils.joinWith(messages, "\n", false);
    }

    private String getErrorTitle(Context context) {
        return context.getString(R.string.error_occurred);
    }

    @Override
    public ActionDialog createDialog(Context context, int dialogId) {
        // Ignores the dialog id and passes the error title, the joined messages and 0 to
        // ActionDialog.create.
        return ActionDialog.create(getErrorTitle(context), buildMessage(context), 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the parent first, mirroring the parcel constructor, which calls super before
        // reading the list.
        super.writeToParcel(dest, flags);
        dest.writeStringList(messages);
    }

    @Override
    public String toString() {
        return "ImportTaskError{" +
                "message='" + messages + '\'' +
                '}';
    }
}
