/*
 * Builds an ordered list of print elements, merging consecutive text into one StyledText. The list
 * is parcelled as a null-terminated run of parcelables. lastElement tracks the latest addition, so
 * addText can decide whether to append or start a new element.
 */
package com.telbelia.mpos.printing.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PrintDocument implements Parcelable {

    private List<PrintElement> elements = new ArrayList<>();
    /**
     * Null until the first add; reading from a parcel does not set it.
     */
    private PrintElement lastElement;

    public PrintDocument() {

    }

    protected PrintDocument(Parcel in) {
        if(in == null)
            throw new IllegalArgumentException("parcel must not be null");
        readFromParcel(in);
    }

    public PrintImage addImage(Bitmap bitmap){
        if(bitmap == null)
            throw new IllegalArgumentException("image must not be null");
        PrintImage printImage = new PrintImage(bitmap);
        // Images are centered here, overriding the LEFT default of PrintImage; the caller can
        // change this through the returned object.
        printImage.setAlignment(Alignment.CENTER);
        elements.add(printImage);
        lastElement = printImage;
        return printImage;
    }

    public StyledText addText(String text) {
        if (text == null)
            throw new IllegalArgumentException("text must not be null");
        StyledText styledText;
        // If the last element is text, the new text is appended to it and no new element is
        // added. For example, addText("a") then addText("b") leaves one StyledText holding "ab".
        if(lastElement == null) {
            styledText = new StyledText(text);
        } else if(lastElement instanceof StyledText) {
            styledText = (StyledText)lastElement;
            styledText.setText(styledText.getText() + text);
            return styledText;
        } else {
            // A preceding image ends the text run, so text after an image starts a new element.
            styledText = new StyledText(text);
        }
        lastElement = styledText;
        elements.add(styledText);
        return styledText;
    }

    void readFromParcel(Parcel in) {
        PrintElement printElement;
        // Reads until the null written by writeToParcel, keeping element order.
        while ((printElement = in.readParcelable(PrintElement.class.getClassLoader())) != null)
            elements.add(printElement);
    }

    public PrintElement[] getElements() {
        // Returns a new array on each call, but the elements themselves are shared with the
        // document.
        return elements.toArray(new PrintElement[elements.size()]);
    }

    public void addNewLine() {
        // Goes through addText, so the line break joins the preceding text element.
        addText("\n\r");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        for (Parcelable parcelable : elements)
            dest.writeParcelable(parcelable, 0);
        // Null marks the end of the list for readFromParcel.
        dest.writeParcelable(null, 0);
    }

    /**
     * Creates print documents from a Parcel.
     */
    public static final Creator<PrintDocument> CREATOR = new Creator<PrintDocument>() {
        public PrintDocument createFromParcel(final Parcel in) {
            return createDocument(in);
        }

        public PrintDocument createDocument(final Parcel in) {
            return new PrintDocument(in);
        }

        public PrintDocument[] newArray(final int size) {
            return createArray(size);
        }

        public PrintDocument[] createArray(final int size) {
            return new PrintDocument[size];
        }
    };
}
