/*
 * Names an entry inside an existing archive, together with an existing target directory, and
 * carries them through a Parcel. The constructor checks both paths on disk, and unparcelling runs
 * the same checks again.
 */
package com.telbelia.mpos.io;

import android.os.Parcel;
import android.os.ParcelFormatException;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

public class FileDestination implements Parcelable {

    private final File archive;
    private final File directory;
    private final String entryName;

    /**
     * Example: a directory path that exists but is a regular file fails the third check with "is
     * not a directory". entryName is not checked at all.
     */
    public FileDestination(File archive, String entryName, File directory) throws IOException {
        if (!archive.exists()) {
            throw new IOException("File '" + archive + "' does not exist");
        }
        if (!directory.exists()) {
            throw new IOException("Directory '" + directory + "' does not exist");
        }
        if (!directory.isDirectory()) {
            throw new IOException("File '" + directory + "' is not a directory");
        }

        this.archive = archive;
        this.entryName = entryName;
        this.directory = directory;
    }

    public File getArchive() {
        return archive;
    }

    public String getEntryName() {
        return entryName;
    }

    public File getDirectory() {
        return directory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as archive, entry name, directory. The constructor call below reads them in that
        // order because Java evaluates arguments left to right.
        dest.writeSerializable(this.archive);
        dest.writeString(this.entryName);
        dest.writeSerializable(this.directory);
    }

    public static final Parcelable.Creator<FileDestination> CREATOR = new Parcelable.Creator<FileDestination>() {
        @Override
        public FileDestination createFromParcel(Parcel source) {
            try {
                return new FileDestination((File)source.readSerializable(), source.readString(), (File) source.readSerializable());
            } catch (IOException e) {
                // If either path was removed between writing and reading, the IOException surfaces
                // as a ParcelFormatException.
                throw new ParcelFormatException(e.getMessage());
            }
        }

        @Override
        public FileDestination[] newArray(int size) {
            return new FileDestination[size];
        }
    };
}
