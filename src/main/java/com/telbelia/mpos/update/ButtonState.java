/*
 * Holds the text resources and action ids of an update step's two buttons as four ints, and
 * carries them across a Parcel so the state survives parcelling. The Parcel constructor and
 * writeToParcel must keep the same field order. equals and hashCode both use all four values, so
 * equal states always hash alike.
 */
package com.telbelia.mpos.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The two buttons of an update step: for each, the text resource and the action id sent to the
 * host when it is clicked. A text of 0 means the button is not shown.
 */
class ButtonState implements Parcelable {

    private final int leftTextRes;
    private final int leftAction;
    private final int rightTextRes;
    private final int rightAction;

    ButtonState(int leftTextRes, int leftAction, int rightTextRes, int rightAction) {
        this.leftTextRes = leftTextRes;
        this.leftAction = leftAction;
        this.rightTextRes = rightTextRes;
        this.rightAction = rightAction;
    }

    /**
     * Reads in the order writeToParcel writes: left text, left action, right text, right action.
     * Reordering either side swaps values without any error.
     */
    private ButtonState(Parcel in) {
        this(in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    boolean hasLeftButton() {
        return leftTextRes != 0;
    }

    int getLeftButtonText() {
        return leftTextRes;
    }

    int getLeftButtonAction() {
        return leftAction;
    }

    boolean hasRightButton() {
        return rightTextRes != 0;
    }

    int getRightButtonText() {
        return rightTextRes;
    }

    int getRightButtonAction() {
        return rightAction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ButtonState)) {
            return false;
        }
        ButtonState that = (ButtonState) o;
        return leftTextRes == that.leftTextRes && leftAction == that.leftAction
                && rightTextRes == that.rightTextRes && rightAction == that.rightAction;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with the multiplier 31. For example, (1, 2, 3, 4)
        // gives ((1*31+2)*31+3)*31+4 = 31810. Large resource ids wrap around int overflow, which
        // still yields a usable hash.
        return ((leftTextRes * 31 + leftAction) * 31 + rightTextRes) * 31 + rightAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(leftTextRes);
        dest.writeInt(leftAction);
        dest.writeInt(rightTextRes);
        dest.writeInt(rightAction);
    }

    /**
     * Android locates this field by its name to rebuild instances from a Parcel through the
     * private constructor.
     */
    public static final Parcelable.Creator<ButtonState> CREATOR = new Parcelable.Creator<ButtonState>() {
        @Override
        public ButtonState createFromParcel(Parcel source) {
            return new ButtonState(source);
        }

        @Override
        public ButtonState[] newArray(int size) {
            return new ButtonState[size];
        }
    };
}
