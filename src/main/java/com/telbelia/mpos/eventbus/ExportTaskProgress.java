/*
 * Parcelable progress event for an export, holding one percentage value that is written to and
 * read from a Parcel as a single int.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

public class ExportTaskProgress implements Parcelable {

    public static final Parcelable.Creator<ExportTaskProgress> CREATOR = new Parcelable.Creator<ExportTaskProgress>() {
        @Override
        public ExportTaskProgress createFromParcel(Parcel source) {
            return new ExportTaskProgress(source);
        }

        @Override
        public ExportTaskProgress[] newArray(int size) {
            return new ExportTaskProgress[size];
        }
    };

    /**
     * Stored as given with no range check; toString prints it with a trailing percent sign, so 40
     * shows as percents=40%.
     */
    public final int percents;

    public ExportTaskProgress(int percents) {
        this.percents = percents;
    }

    private ExportTaskProgress(Parcel source) {
        // Reads the one int that writeToParcel writes.
        percents = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(percents);
    }

    @Override
    public String toString() {
        return "ExportTaskProgress{" +
                "percents=" + percents + '%' +
                '}';
    }
}
