/*
 * Holds one piece of printable text with its font style, alignment and underline, and lets it
 * travel through a Parcel. writeToParcel writes the text and then the three enum ordinals, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.telbelia.mpos.printing.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A run of text printed in one font style, alignment and underline.
 */
public class StyledText implements PrintElement {

    private String text;
    private FontStyle fontStyle = FontStyle.NORMAL;
    private Alignment alignment = Alignment.LEFT;
    private Underline underlineStyle = Underline.NONE;

    /**
     * Refuses null text with IllegalArgumentException; the style, alignment and underline keep
     * their defaults of NORMAL, LEFT and NONE.
     */
    StyledText(String text) {
        if (text == null)
            throw new IllegalArgumentException("text must not be null");
        this.text = text;
    }

    protected StyledText(Parcel in) {
        text = in.readString();
        // Each enum arrives as its ordinal, so the constants of FontStyle, Alignment and Underline
        // must keep the same order on both sides; an ordinal out of range throws
        // ArrayIndexOutOfBoundsException.
        fontStyle = FontStyle.values()[in.readInt()];
        alignment = Alignment.values()[in.readInt()];
        underlineStyle = Underline.values()[in.readInt()];
    }

    public String getText() {
        return text;
    }

    /**
     * Returns this so calls can be chained.
     */
    public StyledText setText(String text) {
        this.text = text;
        return this;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public Underline getUnderlineStyle() {
        return underlineStyle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(fontStyle.ordinal());
        dest.writeInt(alignment.ordinal());
        dest.writeInt(underlineStyle.ordinal());
    }

    public static final Parcelable.Creator<StyledText> CREATOR = new Parcelable.Creator<StyledText>() {
        @Override
        public StyledText createFromParcel(Parcel in) {
            return new StyledText(in);
        }

        @Override
        public StyledText[] newArray(int size) {
            return new StyledText[size];
        }
    };
}
