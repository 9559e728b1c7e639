package com.telbelia.mpos.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.transaction.TransactionLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes receipts to a PDF file: for each part its logo, its text in a fixed-width font and its
 * GPS position, then the customer's signature when there is one.
 */
public class ReceiptPdfExporter {

    /**
     * A receipt roll: 58 mm wide, as tall as the text needs up to an A4 page.
     */
    private static final PageSettings DEFAULT_PAGE = new PageSettings(new Point(165, 842), 8, 10, 6, 6, 0xFF000000, 1);

    private final Bitmap signature;
    private final ReceiptPart[] parts;
    private PageSettings pageSettings = DEFAULT_PAGE;

    public ReceiptPdfExporter(Bitmap signature, ReceiptPart... parts) {
        this.signature = signature;
        this.parts = parts;
    }

    public ReceiptPdfExporter(Bitmap signature, PageSettings pageSettings, ReceiptPart... parts) {
        this(signature, parts);
        if (pageSettings != null) {
            this.pageSettings = pageSettings;
        }
    }

    /**
     * Writes the PDF as dir/name, replacing a file of that name, and returns it.
     */
    public File export(File dir, String name) throws IOException {
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory " + dir);
        }
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            write(out);
        }
        return file;
    }

    private void write(OutputStream out) throws IOException {
        PageSettings page = pageSettings;
        Document document = new Document(new Rectangle(page.pageSize.x, page.pageSize.y),
                page.margin, page.margin, page.margin, page.margin);
        try {
            PdfWriter.getInstance(document, out);
            document.open();
            Font font = FontFactory.getFont(FontFactory.COURIER, page.fontSize, Font.NORMAL,
                    new java.awt.Color(page.textColor & 0xFFFFFF));
            float width = page.pageSize.x - 2f * page.margin;
            for (ReceiptPart part : parts) {
                Bitmap logo = part.logo == null ? null : part.logo.getBitmap();
                if (logo != null) {
                    document.add(toImage(logo, width, 1));
                }
                Paragraph text = new Paragraph(page.leading, StringUtils.toStringSafe(part.text, false), font);
                text.setSpacingAfter(page.partSpacing);
                document.add(text);
                if (part.location != null && part.location.getLatitude() != null && part.location.getLongitude() != null) {
                    document.add(new Paragraph(page.leading, part.location.toGpsString("").toString(), font));
                }
            }
            if (signature != null) {
                document.add(toImage(signature, width, page.signatureScale));
            }
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * The bitmap as a PNG image, shrunk to fit the text width.
     */
    private Image toImage(Bitmap bitmap, float width, int scale) throws IOException, DocumentException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Image image = Image.getInstance(png.toByteArray());
        float imageWidth = Math.min(width, bitmap.getWidth() * (float) Math.max(scale, 1));
        image.scaleToFit(imageWidth, imageWidth * bitmap.getHeight() / Math.max(bitmap.getWidth(), 1));
        image.setAlignment(Image.MIDDLE);
        return image;
    }

    /**
     * One receipt to write: its text, the logo above it and the place of the payment.
     */
    public static class ReceiptPart {
        final String text;
        final ReceiptLogo logo;
        final TransactionLocation location;

        public ReceiptPart(String text, ReceiptLogo logo, TransactionLocation location) {
            this.text = text;
            this.logo = logo;
            this.location = location;
        }
    }

    /**
     * Page size in points, the text's font size and line height, the page margin, the space after
     * each part, the text colour (ARGB) and how much the signature is enlarged.
     */
    public static class PageSettings implements Parcelable {
        final Point pageSize;
        final int fontSize;
        final int leading;
        final int margin;
        final int partSpacing;
        final int textColor;
        final int signatureScale;

        public PageSettings(Point pageSize, int fontSize, int leading, int margin, int partSpacing, int textColor, int signatureScale) {
            this.pageSize = pageSize;
            this.fontSize = fontSize;
            this.leading = leading;
            this.margin = margin;
            this.partSpacing = partSpacing;
            this.textColor = textColor;
            this.signatureScale = signatureScale;
        }

        private PageSettings(Parcel in) {
            this(new Point(in.readInt(), in.readInt()), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(pageSize.x);
            dest.writeInt(pageSize.y);
            dest.writeInt(fontSize);
            dest.writeInt(leading);
            dest.writeInt(margin);
            dest.writeInt(partSpacing);
            dest.writeInt(textColor);
            dest.writeInt(signatureScale);
        }

        public static final Creator<PageSettings> CREATOR = new Creator<PageSettings>() {
            @Override
            public PageSettings createFromParcel(Parcel in) {
                return new PageSettings(in);
            }

            @Override
            public PageSettings[] newArray(int size) {
                return new PageSettings[size];
            }
        };
    }
}
