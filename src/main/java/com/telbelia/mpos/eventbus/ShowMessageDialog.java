/*
 * Parcelable request to show a message dialog, describing its title, message, icon, up to two
 * action ids and whether it can be cancelled. The shorter constructors chain to the full one. They
 * fill missing action and button ids with 0 and set notCancelable to false. Title and message pass
 * through the Parcel as strings, so any other CharSequence comes back as a plain String, and empty
 * text comes back as null.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.StringUtils;

public class ShowMessageDialog implements Parcelable {

    public static final Parcelable.Creator<ShowMessageDialog> CREATOR = new Parcelable.Creator<ShowMessageDialog>() {
        @Override
        public ShowMessageDialog createFromParcel(Parcel source) {
            return new ShowMessageDialog(source);
        }

        @Override
        public ShowMessageDialog[] newArray(int size) {
            return new ShowMessageDialog[size];
        }
    };
    public final CharSequence title;
    public final CharSequence message;
    public final int iconId;
    public final int actionId;
    public final int secondButtonId;
    public final int secondActionId;
    /**
     * False is the default supplied by the shorter constructors.
     */
    public final boolean notCancelable;

    /**
     * Same as passing actionId 0, secondButtonId 0, secondActionId 0 and notCancelable false to
     * the full constructor.
     */
    public ShowMessageDialog(CharSequence title, CharSequence message, int iconId) {
        this(title, message, iconId, 0);
    }

    public ShowMessageDialog(CharSequence title, CharSequence message, int iconId, int actionId) {
        this(title, message, iconId, actionId, false);
    }

    public ShowMessageDialog(CharSequence title, CharSequence message, int iconId, int actionId, boolean notCancelable) {
        this(title, message, iconId, actionId, 0, 0, notCancelable);
    }

    public ShowMessageDialog(CharSequence title, CharSequence message, int iconId, int actionId, int secondButtonId, int secondActionId, boolean notCancelable) {
        this.title = title;
        this.message = message;
        this.iconId = iconId;
        this.actionId = actionId;
        this.secondButtonId = secondButtonId;
        this.secondActionId = secondActionId;
        this.notCancelable = notCancelable;
    }

    private ShowMessageDialog(Parcel source) {
        String parceledTitle = source.readString();
        // A string that StringUtils.isEmpty accepts becomes null, so empty and null text look the
        // same after a round trip.
        title = StringUtils.isEmpty(parceledTitle) ? null : parceledTitle;
        String parceledMessage = source.readString();
        message = StringUtils.isEmpty(parceledMessage) ? null : parceledMessage;
        // The ints and the flag are read in the order writeToParcel writes them; any change to one
        // side needs the same change to the other.
        iconId = source.readInt();
        actionId = source.readInt();
        secondButtonId = source.readInt();
        secondActionId = source.readInt();
        // Any non-zero byte counts as true; writeToParcel only writes 1 or 0.
        notCancelable = source.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Converts the text to a String through StringUtils.toStringSafe, since writeString takes
        // a String.
        dest.writeString(StringUtils.toStringSafe(title, false));
        dest.writeString(StringUtils.toStringSafe(message, false));
        dest.writeInt(iconId);
        dest.writeInt(actionId);
        dest.writeInt(secondButtonId);
        dest.writeInt(secondActionId);
        dest.writeByte((byte) (notCancelable ? 1 : 0));
    }

    @Override
    public String toString() {
        return "ShowMessageDialog{" +
                "title=" + title +
                ", message=" + message +
                ", iconId=" + iconId +
                ", actionId=" + actionId +
                ", secondButtonId=" + secondButtonId +
                ", secondActionId=" + secondActionId +
                ", notCancelable=" + notCancelable +
                '}';
    }
}
