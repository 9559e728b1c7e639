/*
 * Event for a finished export. It holds a Uri and a list of error messages, and builds a yes/no
 * dialog from them. The message text depends on whether the error list is empty, and the Uri is
 * attached to the dialog so the button handling can receive it. The parcel layout is the parent's
 * fields, then the Uri, then the string list, in the same order for writing and reading.
 */
package com.telbelia.mpos.eventbus;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import securetrading.mpos.trust.R;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.StringUtils;

public class ExportTaskSuccess extends TaskEvent implements DialogProvider {

    public static final Parcelable.Creator<ExportTaskSuccess> CREATOR = new Parcelable.Creator<ExportTaskSuccess>() {
        @Override
        public ExportTaskSuccess createFromParcel(Parcel source) {
            return new ExportTaskSuccess(source);
        }

        @Override
        public ExportTaskSuccess[] newArray(int size) {
            return new ExportTaskSuccess[size];
        }
    };
    public final Uri uri;
    /**
     * Must be non-null when createDialog runs, since hasNoErrors calls isEmpty on it.
     */
    private final List<String> errorMessages;

    public ExportTaskSuccess(Object source, Uri uri, List<String> errorMessages) {
        super(source);
        this.uri = uri;
        this.errorMessages = errorMessages;
    }

    private ExportTaskSuccess(Parcel source) {
        super(source);
        // Read with the class loader of Uri, matching the writeParcelable call in writeToParcel.
        uri = source.readParcelable(Uri.class.getClassLoader());
        errorMessages = new ArrayList<>();
        source.readStringList(errorMessages);
    }

    private String buildSuccessMessage(Context context) {
        // An empty list gives the plain success text; otherwise the newline-joined errors are
        // passed as the format argument of the with-errors string.
        if (hasNoErrors()) {
            return context.getString(R.string.export_done_successfully_android);
        }
        return context.getString(R.string.export_done_successfully_with_errors, StringUtils.joinWith(errorMessages, "\n", false));
    }

    private boolean hasNoErrors() {
        return errorMessages.isEmpty();
    }

    private String getTitle(Context context) {
        return context.getString(R.string.export);
    }

    @Override
    public ActionDialog createDialog(Context context, int dialogId) {
        // The positive button carries the caller's dialog id and the negative button -1; the Uri
        // is then attached under id -1 through setButtonParcelable.
        return new ActionDialog.MessageDialogBuilder().setTitle(getTitle(context)).setMessage(buildSuccessMessage(context)).setPositiveButton(R.string.yes, dialogId)
                .setNegativeButton(R.string.no, -1).setButtonParcelable(-1, uri).create();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Writes the Uri with flags 0 rather than the incoming flags.
        dest.writeParcelable(uri, 0);
        dest.writeStringList(errorMessages);
    }

    @Override
    public String toString() {
        return "ExportTaskSuccess{" +
                "uri=" + uri +
                ", errorMessages=" + errorMessages +
                '}';
    }
}
