/*
 * Holds an image id and the local file the image is stored in, and can be passed between Android
 * components as a Parcelable. getImageFile makes sure the file's parent directory exists before
 * handing out the file, so callers can write to it. imageFileExists and isImageFile only inspect
 * or compare the path.
 */
package com.telbelia.mpos.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

public class GetImageData implements Parcelable {

    public static final Creator<GetImageData> CREATOR = new Creator<GetImageData>() {

        @Override
        public GetImageData createFromParcel(Parcel parcel) {
            return new GetImageData(parcel);
        }

        @Override
        public GetImageData[] newArray(int i) {
            return new GetImageData[i];
        }
    };

    private final String imageId;

    private final File imageFile;

    protected GetImageData(Parcel parcel) {
        imageId = parcel.readString();
        // Fields are read in the same order writeToParcel writes them: the id first, then the File
        // as a Serializable.
        imageFile = (File) parcel.readSerializable();
    }

    GetImageData(String imageId, File imageFile) {
        this.imageId = imageId;
        this.imageFile = imageFile;
    }

    public String getImageId() {
        return imageId;
    }

    /**
     * Throws IOException when the file has no parent, when the parent exists but is not a
     * directory, or when the parent cannot be created; the file itself is neither created nor
     * checked.
     */
    public File getImageFile() throws IOException {
        File parentDir = imageFile.getParentFile();
        if (parentDir == null) {
            throw new IOException("Cannot get image file, because its parent null. ImageFile=" + imageFile);
        } else if (parentDir.exists()) {
            if (!parentDir.isDirectory()) {
                throw new IOException("Cannot get image file, because its parent is not a directory. Parent=" + parentDir);
            }
        } else if (!parentDir.mkdirs()) {
            throw new IOException("Cannot get image file, because its not possible to create parent directory. Parent=" + parentDir);
        }
        return imageFile;
    }

    public boolean isImageFile(File file) {
        // File.equals compares path names, so a relative path and an absolute path to the same
        // file do not match.
        return imageFile.equals(file);
    }

    public boolean imageFileExists() {
        return imageFile.exists();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "GetImageData{" +
                "imageId='" + imageId + '\'' +
                ", imageFile=" + imageFile +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(imageId);
        parcel.writeSerializable(imageFile);
    }
}
