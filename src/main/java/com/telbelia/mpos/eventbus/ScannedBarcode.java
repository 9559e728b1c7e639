/*
 * Immutable event holding a barcode's ZXing format and text value; it is not Parcelable, so it
 * cannot be written to a Parcel.
 */
package com.telbelia.mpos.eventbus;

import com.google.zxing.BarcodeFormat;

public class ScannedBarcode {

    public final BarcodeFormat format;
    public final String value;

    public ScannedBarcode(BarcodeFormat format, String value) {
        this.format = format;
        this.value = value;
    }

    @Override
    public String toString() {
        // The printed label differs from the class name.
        return "BarCodeScanned{" +
                "barcodeFormat=" + format +
                ", value='" + value + '\'' +
                '}';
    }
}
