/*
 * Holds an immutable pair of start and end offsets for an editable text selection and lets it be
 * written to and rebuilt from an Android Parcel. The parcel constructor reads the two ints in the
 * same order that writeToParcel writes them, start then end, so the two methods must change
 * together. hasSelection and isUnset classify the pair, and toArray returns a new two-element
 * array.
 */
package com.telbelia.mpos.calculator;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the cursor positions of an editable area.
 * If {@link #selectionStart} equals {@link #selectionEnd} then the cursor position is a single caret.
 */
class SelectionCursors implements Parcelable {
    /**
     * Parcel rebuilds instances through this creator, which hands the parcel to the protected
     * constructor.
     */
    public static final Creator<SelectionCursors> CREATOR = new Creator<SelectionCursors>() {
        @Override
        public SelectionCursors createFromParcel(Parcel source) {
            return new SelectionCursors(source);
        }

        @Override
        public SelectionCursors[] newArray(int size) {
            return new SelectionCursors[size];
        }
    };
    private final int selectionStart;
    private final int selectionEnd;

    SelectionCursors(int selectionStart, int selectionEnd) {
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    protected SelectionCursors(Parcel in) {
        selectionStart = in.readInt();
        selectionEnd = in.readInt();
    }

    boolean hasSelection() {
        return selectionStart != selectionEnd;
    }

    boolean isUnset() {
        // A start of 0 also counts as unset, so a caret at the very beginning (0,0) is unset, and
        // so is (3,-1) because the end is negative.
        return selectionStart <= 0 || selectionEnd < 0;
    }

    public int[] toArray() {
        return new int[] { selectionStart, selectionEnd };
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    @Override
    public String toString() {
        return "Cursors{" +
                "selectionStart=" + selectionStart +
                ", selectionEnd=" + selectionEnd +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectionStart);
        dest.writeInt(selectionEnd);
    }

}
