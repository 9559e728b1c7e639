/*
 * A RelativeLayout holding a logo image and a progress indicator whose background is either
 * transparent or gray. Child views are bound in onFinishInflate, so setBitmap keeps the bitmap in
 * a field and applies it only once logoImageView exists, and onFinishInflate reapplies it. The
 * indicator's visibility and color are saved with the view state and replayed through
 * setProgressVisible on restore. The bitmap is not part of the saved state.
 */
package com.telbelia.mpos.wizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

public class ReceiptLogoView extends RelativeLayout {

    /**
     * Fully transparent color; onRestoreInstanceState compares the saved color with it to recover
     * the transparentBg flag.
     */
    public static final int TRANSPARENT = Color.parseColor("#00000000");

    @BindView(R.id.progressBarLayout) View progressImageIndicator;
    @BindView(R.id.logo) ImageView logoImageView;
    /**
     * Background color last applied to the progress indicator.
     */
    private int currentColor;

    private Bitmap bitmap;

    public ReceiptLogoView(Context context) {
        super(context);
    }

    public ReceiptLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReceiptLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The color changes only when showing. Hiding leaves currentColor as it was, so the saved
     * color is the one from the last time the indicator was shown.
     */
    public void setProgressVisible(boolean visible, boolean transparentBg) {
        progressImageIndicator.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            currentColor = transparentBg ? TRANSPARENT : getResources().getColor(R.color.gray_167);
            progressImageIndicator.setBackgroundColor(currentColor);
        }
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // apply a bitmap that was set before the views were bound
        setBitmap(bitmap);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Comparing the saved color with TRANSPARENT recovers the transparentBg flag, so a gray
        // background comes back gray.
        setProgressVisible(savedState.visibility == VISIBLE, savedState.color == TRANSPARENT);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState saveInstance = new SavedState(superState);
        saveInstance.visibility = this.progressImageIndicator.getVisibility();
        saveInstance.color = this.currentColor;
        return saveInstance;
    }

    static class SavedState extends BaseSavedState {

        int visibility;
        int color;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads visibility, then color, matching the order in writeToParcel.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
            color = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
            out.writeInt(color);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Before binding, logoImageView is null and only the field is stored. Once bound, a null
     * bitmap hides the image view and any other bitmap shows it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (logoImageView != null) {
            logoImageView.setImageBitmap(bitmap);
            logoImageView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        }
    }
}
