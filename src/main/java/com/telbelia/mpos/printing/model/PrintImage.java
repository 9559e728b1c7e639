/*
 * Holds one bitmap to print, together with an alignment and a contrast level, and parcels these
 * three values. Instances come from the package-private constructor, as PrintDocument.addImage
 * uses it, or from the parcel CREATOR.
 */
package com.telbelia.mpos.printing.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class PrintImage implements PrintElement {

    private Bitmap bitmap;
    /**
     * Default 50, written to and read back from parcels unchanged.
     */
    private int contrastLevel = 50;
    private Alignment alignment = Alignment.LEFT;

    /**
     * Rejects null, so every instance built this way has a bitmap.
     */
    PrintImage(Bitmap image) {
        if(image == null)
            throw new IllegalArgumentException("image must not be null");
        bitmap = image;
    }

    protected PrintImage(Parcel in) {
        if(in == null)
            throw new IllegalArgumentException("parcel must not be null");
        readFromParcel(in);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public PrintImage setAlignment(Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    void readFromParcel(Parcel in) {
        contrastLevel = in.readInt();
        // Fields must be read in the same order writeToParcel writes them: contrast, alignment
        // ordinal, bitmap. Alignment is restored by ordinal, so 2 becomes CENTER, and reordering
        // Alignment changes what parcelled data means.
        alignment = Alignment.values()[in.readInt()];
        bitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "image=%dx%d, alignment=%s, contrast level=%s",
                bitmap.getWidth(), bitmap.getHeight(), alignment, contrastLevel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contrastLevel);
        dest.writeInt(alignment.ordinal());
        dest.writeParcelable(bitmap, flags);
    }

    /**
     * Creates print images from a Parcel.
     */
    public static final Parcelable.Creator<PrintImage> CREATOR = new Parcelable.Creator<PrintImage>() {
        @Override
        public PrintImage createFromParcel(Parcel in) {
            return createImage(in);
        }

        public PrintImage createImage(Parcel in) {
            return new PrintImage(in);
        }

        @Override
        public PrintImage[] newArray(int size) {
            return createArray(size);
        }

        public PrintImage[] createArray(int size) {
            return new PrintImage[size];
        }
    };
}
