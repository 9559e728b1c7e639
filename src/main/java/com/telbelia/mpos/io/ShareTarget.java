/*
 * Pairs a display name with a file and an optional Uri so they can be handed through a Parcel;
 * none of the values are checked.
 */
package com.telbelia.mpos.io;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.StringUtils;

import java.io.File;

public class ShareTarget implements Parcelable {

    private final File file;
    private final Uri uri;
    private final String name;

    public ShareTarget(String name, File file, Uri uri) {
        this.file = file;
        this.uri = uri;
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(file);
        dest.writeString(name);
        // A null Uri is written as an empty string, and createFromParcel turns an empty string
        // back into null.
        dest.writeString(uri != null ? uri.toString() : "");
    }

    public static final Parcelable.Creator<ShareTarget> CREATOR = new Parcelable.Creator<ShareTarget>() {
        @Override
        public ShareTarget createFromParcel(Parcel source) {
            // Reads into locals in write order (file, name, uri), because the constructor takes
            // the name first.
            File file = (File) source.readSerializable();
            String name = source.readString();
            String uriString = source.readString();
            Uri uri = !StringUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
            return new ShareTarget(name, file, uri);
        }

        @Override
        public ShareTarget[] newArray(int size) {
            return new ShareTarget[size];
        }
    };
}
