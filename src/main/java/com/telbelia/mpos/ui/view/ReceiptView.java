/*
 * Shows a transaction receipt as spannable text, optionally with a signature image and a clickable
 * map link, plus a logo loaded in the background. setReceipt is the entry point: it stores the
 * receipt, copies the full text into a SpannableStringBuilder and passes that builder through
 * appendLogoSpans and appendReceiptLinks when their conditions hold. It then sets the text and
 * starts the logo load. Child views are bound in onFinishInflate, so setReceipt must come after
 * inflation. Saved instance state keeps the receipt in a SavedState, and restore passes it back
 * through setReceipt.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionLocation;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.util.BitmapScaler;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.wizard.ReceiptLogoView;

import java.io.File;

import securetrading.mpos.trust.R;

public class ReceiptView extends LinearLayout {

    @BindView(R.id.receipt_text)
    TextView receiptTextView;
    @BindView(R.id.label)
    TextView selectLogoLabel;
    @BindView(R.id.logo_layout)
    ReceiptLogoView logoView;

    /**
     * The last value given to setReceipt; null means the text was cleared.
     */
    private TransactionReceipt receipt;

    public ReceiptView(Context context) {
        this(context, null);
    }

    public ReceiptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReceiptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Rebuilds the text line by line and gives every line a trailing newline. Before each line
     * containing six dots it inserts one character covered by an ImageSpan of the decoded file,
     * scaled to that line's drawn width, followed by its own newline. Example: "Signature ......"
     * drawn 180 px wide gets a 180 px wide image on the line above it.
     */
    private SpannableStringBuilder appendLogoSpans(Transaction transaction, CharSequence text) {
        File file = new File(getContext().getFilesDir(), transaction.getSignatureOrFileName());
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        Bitmap logoBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        SpannableStringBuilder b = new SpannableStringBuilder();

        String[] lines = text.toString().split("\n");

        for (String line : lines) {
            if (line.contains("......")) {
                Rect bounds = new Rect();
                TextPaint paint = receiptTextView.getPaint();
                // The line is measured with the receipt TextView's own paint, so the image width
                // matches the width the dotted line is drawn at.
                paint.getTextBounds(line, 0, line.length(), bounds);
                int width = bounds.width();
                int start = b.length();
                // An ImageSpan draws its image in place of the character it covers, so this 'i' is
                // never shown.
                b.append('i');
                int end = b.length();
                b.setSpan(new ImageSpan(getContext(), BitmapScaler.scaleBitmap(logoBitmap, width)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.append("\n");
            }
            b.append(line + "\n");
        }
        
        return b;
    }

    private SpannableStringBuilder appendReceiptLinks(final TransactionLocation location, SpannableStringBuilder textBuilder) {

        // The "$" argument and spanBetweenMarkers work together to place the link span. Because
        // onClick is overridden to open the map, the "#" URL itself is never followed.
        CharSequence locationString = location.toGpsString("$");
        // Together with the newline at the next append, this leaves a blank line between the
        // receipt body and the GPS details.
        textBuilder.append('\n');
        CharSequence gpsDetails = StringUtils.spanBetweenMarkers(locationString, new URLSpan("#") {
            @Override
            public void onClick(View widget) {
                openLink(location);
            }
        });
        textBuilder.append('\n').append(gpsDetails);

        return textBuilder;
    }

    private void openLink(TransactionLocation location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = location.getMapUri(getContext());
        intent.setData(data);
        // resolveActivity returns null when no installed app handles the map Uri; a toast is shown
        // instead, since startActivity would throw.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(intent);
        } else {
            Toast.makeText(getContext(), "No application found.", Toast.LENGTH_SHORT).show();
        }
    }

    public TransactionReceipt getReceipt() {
        return receipt;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fields used by setReceipt are only bound from this point on.
        ButterKnife.bind(this);
        selectLogoLabel.setVisibility(View.GONE);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States this view did not create go straight to the superclass.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());

        setReceipt(savedState.receipt);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.receipt = this.receipt;

        return savedState;
    }

    public void setReceipt(TransactionReceipt receipt) {
        this.receipt = receipt;

        // A null receipt only clears the text; the logo view is left as it was.
        if(receipt != null) {
            Transaction transaction = receipt.getTransaction();
            TransactionLocation location = transaction.getTransactionLocation();

            // The signature image is inserted only for merchant receipts of signed transactions
            // that have a payment card.
            boolean appendLogo = transaction.hasSignature() && transaction.getPaymentIdCard() != null
                    && receipt.getReceiptType() == ReceiptTypeEnum.MERCHANT;

            SpannableStringBuilder builder = new SpannableStringBuilder(receipt.getFullText());

            if (appendLogo) {
                builder = appendLogoSpans(transaction, builder);
            }

            if (location == null) {
                receiptTextView.setText(builder, TextView.BufferType.SPANNABLE);
            } else {
                builder = appendReceiptLinks(location, builder);
                receiptTextView.setText(builder, TextView.BufferType.SPANNABLE);
                receiptTextView.setLinkTextColor(Color.parseColor("#003399"));
                receiptTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            if(receipt.getLogo() != null) {
                // The progress indicator stays visible until the callback delivers the bitmap.
                logoView.setProgressVisible(true, true);
                receipt.getLogo().loadBitmapAsync(new ReceiptLogo.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap b) {
                        logoView.setProgressVisible(false, true);
                        logoView.setBitmap(b);
                    }
                });
            }
        } else {
            receiptTextView.setText("");
        }
    }

    /**
     * Holds the receipt next to the superclass state; writeToParcel and the Parcel constructor
     * handle only the superclass part.
     */
    static class SavedState extends BaseSavedState {

        TransactionReceipt receipt;

        private SavedState(Parcel in) {
            super(in);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
