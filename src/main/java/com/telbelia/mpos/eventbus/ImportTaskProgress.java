/*
 * Parcelable progress event for an import, holding one percentage value that travels through a
 * Parcel as a single int.
 */
package com.telbelia.mpos.eventbus;

import android.os.Parcel;
import android.os.Parcelable;

public class ImportTaskProgress implements Parcelable {

    public static final Parcelable.Creator<ImportTaskProgress> CREATOR = new Parcelable.Creator<ImportTaskProgress>() {
        @Override
        public ImportTaskProgress createFromParcel(Parcel source) {
            return new ImportTaskProgress(source);
        }

        @Override
        public ImportTaskProgress[] newArray(int size) {
            return new ImportTaskProgress[size];
        }
    };

    /**
     * Kept as given with no range check; unlike the export progress, toString prints it without a
     * percent sign.
     */
    public final int percents;

    public ImportTaskProgress(int percents) {
        this.percents = percents;
    }

    private ImportTaskProgress(Parcel source) {
        // Reads back the single int written by writeToParcel.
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
        return "ImportTaskProgress{" +
                "percents=" + percents +
                '}';
    }
}
