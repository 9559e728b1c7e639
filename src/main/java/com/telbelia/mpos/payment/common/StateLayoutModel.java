/*
 * Parcelable set of display values for a state line: label text, background and price-line color
 * resources, and View visibility flags for the progress bar, arrow, repeat button, unknown-state
 * buttons and price line. It travels in fragment arguments and saved state.
 * AbstrStateLayoutFragment.updateState and TransactionStateFragment.onStateChanged apply it. The
 * background, progress and arrow setters are package-private.
 */
package com.telbelia.mpos.payment.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.telbelia.mpos.util.StringUtils;

public class StateLayoutModel implements Parcelable {
    /**
     * Any CharSequence is accepted, but it crosses a parcel as a plain String, so styling is lost.
     */
    private CharSequence text;
    private int backgroundRes;
    private int progressVisibility;
    private int arrowVisibility;
    /**
     * The repeat and unknown flags default to GONE, so a model that never sets them hides those
     * buttons. The other visibility fields default to 0, which equals View.VISIBLE.
     */
    private int repeatVisibility = View.GONE;
    private int unknownVisibility = View.GONE;
    private int priceLineVisibility;
    private int priceLineColor;

    public CharSequence getText() {
        return text;
    }

    void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    void setProgressVisibility(int progressVisibility) {
        this.progressVisibility = progressVisibility;
    }

    public int getProgressVisibility() {
        return progressVisibility;
    }

    void setArrowVisibility(int arrowVisibility) {
        this.arrowVisibility = arrowVisibility;
    }

    public int getArrowVisibility() {
        return arrowVisibility;
    }

    public void setRepeatVisibility(int repeatVisibility) {
        this.repeatVisibility = repeatVisibility;
    }

    public int getRepeatVisibility() {
        return repeatVisibility;
    }

    public void setUnknownVisibility(int unknownVisibility) {
        this.unknownVisibility = unknownVisibility;
    }

    public int getUnknownVisibility() {
        return unknownVisibility;
    }

    public void setPriceLineVisibility(int priceLineVisibility) {
        this.priceLineVisibility = priceLineVisibility;
    }

    public int getPriceLineVisibility() {
        return priceLineVisibility;
    }

    public void setPriceLineColor(int priceLineColor) {
        this.priceLineColor = priceLineColor;
    }

    public int getPriceLineColor() {
        return priceLineColor;
    }

    /**
     * No file descriptors are written, so this is 0.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(StringUtils.toStringSafe(text, true));
        // The write order must match the read order in createFromParcel; a new field has to go in
        // the same position in both.
        dest.writeInt(backgroundRes);
        dest.writeInt(progressVisibility);
        dest.writeInt(arrowVisibility);
        dest.writeInt(repeatVisibility);
        dest.writeInt(unknownVisibility);
        dest.writeInt(priceLineVisibility);
        dest.writeInt(priceLineColor);
    }

    public static final Parcelable.Creator<StateLayoutModel> CREATOR = new Parcelable.Creator<StateLayoutModel>() {
        public StateLayoutModel createFromParcel(Parcel in) {
            StateLayoutModel m = new StateLayoutModel();
            m.text = in.readString();
            m.backgroundRes = in.readInt();
            m.progressVisibility = in.readInt();
            m.arrowVisibility = in.readInt();
            m.repeatVisibility = in.readInt();
            m.unknownVisibility = in.readInt();
            m.priceLineVisibility = in.readInt();
            m.priceLineColor = in.readInt();
            return m;
        }

        // Required by Parcelable.Creator for array unparcelling.
        public StateLayoutModel[] newArray(int size) {
            return new StateLayoutModel[size];
        }
    };
}
