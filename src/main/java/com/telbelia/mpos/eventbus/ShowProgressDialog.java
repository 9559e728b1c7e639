/*
 * Parcelable request to show a progress dialog with a title and a message. Both fields are sent
 * through a Parcel as strings, title first.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.StringUtils;

public class ShowProgressDialog implements Parcelable {

    public static final Parcelable.Creator<ShowProgressDialog> CREATOR = new Parcelable.Creator<ShowProgressDialog>() {
        @Override
        public ShowProgressDialog createFromParcel(Parcel source) {
            return new ShowProgressDialog(source);
        }

        @Override
        public ShowProgressDialog[] newArray(int size) {
            return new ShowProgressDialog[size];
        }
    };
    public final CharSequence title;
    public final CharSequence message;

    public ShowProgressDialog(CharSequence title, CharSequence message) {
        this.title = title;
        this.message = message;
    }

    private ShowProgressDialog(Parcel source) {
        String parceledTitle = source.readString();
        // A string that StringUtils.isEmpty accepts is stored as null, so an empty title does not
        // survive a round trip as empty text.
        if (!StringUtils.isEmpty(parceledTitle)) {
            title = parceledTitle;
        } else {
            title = null;
        }
        String parceledMessage = source.readString();
        // The message follows the same rule: empty text read back becomes null.
        if (!StringUtils.isEmpty(parceledMessage)) {
            message = parceledMessage;
        } else {
            message = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the title before the message, the order in which the parcel constructor reads
        // them.
        dest.writeString(StringUtils.toStringSafe(title, false));
        dest.writeString(StringUtils.toStringSafe(message, false));
    }

    @Override
    public String toString() {
        return "ShowProgressDialog{" +
                "title=" + title +
                ", message=" + message +
                '}';
    }
}
