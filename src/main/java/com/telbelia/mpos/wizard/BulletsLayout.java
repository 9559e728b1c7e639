/*
 * A LinearLayout of bullet views that marks one bullet as selected by tinting it. setBullets
 * rebuilds the children only when the requested count changes, records the highlighted index in
 * selectedIndex, and repaints just the old and new bullets. The count and selection go into the
 * saved view state and are replayed through setBullets on restore.
 */
package com.telbelia.mpos.wizard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import securetrading.mpos.trust.R;

public class BulletsLayout extends LinearLayout {


    /**
     * Index of the tinted bullet, or -1 when none is tinted.
     */
    private int selectedIndex = -1;

    public BulletsLayout(Context context) {
        super(context);
    }

    public BulletsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BulletsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * mutate() gives this bullet its own drawable state, so the color does not carry over to other
     * bullets inflated with the same background. The background must be a GradientDrawable or the
     * cast fails.
     */
    private void tintBullet(int index, int colorRes) {
        View bullet = getChildAt(index);
        GradientDrawable drawable = (GradientDrawable) bullet.getBackground().mutate();
        drawable.setColor(getResources().getColor(colorRes));
    }

    /**
     * selectedIndex must name an existing bullet after any rebuild, because getChildAt returns
     * null otherwise. Repeating a call with the same size and index changes nothing.
     */
    public void setBullets(int size, int selectedIndex) {

        if (size != getChildCount()) {
            this.selectedIndex = -1; // bullets are rebuilt, so nothing is selected yet
            removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            for (int i = 0; i < size; i++) {
                // Inflating with this as root attaches the bullet; tintBullet(i) relies on each
                // inflation adding exactly one child at index i.
                inflater.inflate(R.layout.fragment_wizard_one_bullet, this);
                tintBullet(i, R.color.gray_215);
            }
        }

        // nothing to do if the selection is unchanged
        if (this.selectedIndex == selectedIndex) {
            return;
        }

        // reset the previously selected bullet to the default color
        if (this.selectedIndex >= 0 && this.selectedIndex < getChildCount()) {
            tintBullet(this.selectedIndex, R.color.gray_215);
        }

        // set new selected
        tintBullet(selectedIndex, R.color.action_bar_background);
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Goes through setBullets so the bullets are rebuilt for the saved count before the saved
        // index is tinted.
        setBullets(savedState.childCount, savedState.selectedIndex);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState saveInstance = new SavedState(superState);
        saveInstance.selectedIndex = this.selectedIndex;
        saveInstance.childCount = getChildCount();
        return saveInstance;
    }

    static class SavedState extends BaseSavedState {

        int selectedIndex;
        int childCount;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel writes: selectedIndex, then childCount.
         */
        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
            childCount = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedIndex);
            out.writeInt(childCount);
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
}
