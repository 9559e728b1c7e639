/*
 * A discount input that pairs a DiscountEditText with a two-option switch choosing a relative or
 * an absolute discount. Each type keeps its own validator and its own remembered amount in sparse
 * arrays keyed by the type's ordinal. Taps toggle the type and horizontal flings pick one, and
 * either way refresh reconfigures the field's number format and validator, restores that type's
 * amount and reports it. Every amount change goes through notifyChanged, which stores the value
 * under the selected type and hands a Discount to the listener. init must run after inflation, and
 * the amounts and selected type survive recreation through SavedState.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.model.transaction.Discount;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import securetrading.mpos.trust.R;

public class DiscountLayout extends LinearLayout implements View.OnTouchListener, StringFormatter, DecimalInputEditText.OnAmountChangedListener {

    @BindView(R.id.discount_edit_text)
    DiscountEditText discountEditText;
    @BindView(R.id.discount_type)
    DiscountSwitch discountSwitch;
    /**
     * Keyed by Discount.Type ordinal and filled in init; refresh looks up the validator for the
     * selected type here.
     */
    private SparseArray<DecimalInputEditText.InputValidator> validators = new SparseArray<>();
    /**
     * Last amount per type ordinal, so switching back to a type brings back what was entered for
     * it.
     */
    private SparseArray<BigDecimal> amounts = new SparseArray<>();
    private final GestureDetector gestureDetector;
    private DiscountChangeListener listener;

    public DiscountLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureHandler());
    }

    private void toggleType() {
        discountSwitch.toggle();
        refresh();
    }

    private void refresh() {
        Discount.Type currentType = discountSwitch.getSelectedType();

        DecimalInputEditText.InputValidator validator = validators.get(currentType.ordinal());

        // The clone is changed instead of the format DisplayFormatter returns, so the
        // fraction-digit limit set here does not reach that format.
        DecimalFormat numberFormat = (DecimalFormat) DisplayFormatter.getAmountFormat().clone();
        numberFormat.setMaximumFractionDigits(currentType.getFractionDigits());
        discountEditText.setNumberFormat(numberFormat);

        discountEditText.setValidator(validator);

        // Falls back to zero when no amount is stored for the type yet, as for ABSOLUTE right
        // after init, which stores only the relative amount.
        setText(amounts.get(currentType.ordinal(), BigDecimal.ZERO));

        // Notifies even when the amount is unchanged, so the listener learns about the new type.
        notifyChanged();
    }

    private void selectAbsolute() {
        // select returns true only when the type actually changed, so a fling toward the side
        // already selected skips refresh.
        if (discountSwitch.select(Discount.Type.ABSOLUTE)) {
            refresh();
        }
    }

    private void selectRelative() {
        if (discountSwitch.select(Discount.Type.RELATIVE)) {
            refresh();
        }
    }

    private void notifyChanged() {
        // Stores the value before notifying, so a later switch back to this type and
        // onSaveInstanceState see the latest amount.
        amounts.put(discountSwitch.getSelectedType().ordinal(), getDiscountValue());
        if (listener != null) {
            // The empty flag means the field holds no text at all, separate from the amount it
            // parses to.
            listener.onDiscountChanged(getDiscount(), discountEditText.length() == 0);
        }
    }

    private BigDecimal getDiscountValue() {
        return discountEditText.getAmount();
    }

    @Override
    public CharSequence formatString(int resId, Object... args) {
        // With no arguments the plain getString is used, so a % in the resource text is returned
        // as is rather than treated as a format specifier.
        if (args.length == 0) {
            return getResources().getString(resId);
        } else {
            //noinspection ResourceType
            return getResources().getString(resId, args);
        }
    }

    public void init(DiscountChangeListener listener, Discount.Type initial, BigDecimal relative, BigDecimal absolute) {
        this.listener = listener;
        // Each type gets its own validator under its ordinal; the relative one is built with 100
        // and 0, the absolute one with the absolute argument and 2.
        validators.put(Discount.Type.RELATIVE.ordinal(), new MaxValueInputFilter(this, BigDecimal.valueOf(100), 0));
        validators.put(Discount.Type.ABSOLUTE.ordinal(), new MaxValueInputFilter(this, absolute, 2));
        // Only the relative amount is stored; absolute goes into the validator, not the amounts,
        // so ABSOLUTE starts at zero.
        amounts.put(Discount.Type.RELATIVE.ordinal(), relative);
        // The return value is not needed here because refresh follows unconditionally.
        discountSwitch.select(initial);
        refresh();
    }

    @Override
    public void onAmountChanged(BigDecimal amount) {
        notifyChanged();
    }

    public Discount getDiscount() {
        return new Discount(getDiscountValue(), discountSwitch.getSelectedType());
    }

    interface DiscountChangeListener {
        void onDiscountChanged(Discount discount, boolean empty);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // In the layout editor the number format and touch handling are skipped; the amount
        // listener is still attached below.
        if (!isInEditMode()) {
            DecimalFormat numberFormat = (DecimalFormat) DisplayFormatter.getAmountFormat().clone();
            discountEditText.setNumberFormat(numberFormat);

            // Touches on the switch go to the gesture detector, which tells taps from flings.
            discountSwitch.setOnTouchListener(this);
        }
        discountEditText.addAmountListener(this);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        amounts.put(Discount.Type.RELATIVE.ordinal(), savedState.relativeAmount);
        amounts.put(Discount.Type.ABSOLUTE.ordinal(), savedState.absoluteAmount);
        // selectedIndex is the type ordinal written by onSaveInstanceState, turned back into a
        // Discount.Type here.
        if (discountSwitch.select(Discount.Type.values()[savedState.selectedIndex])) {
            refresh();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState sp = new SavedState(superState);
        sp.selectedIndex = discountSwitch.getSelectedType().ordinal();
        // A type with no stored amount is saved as zero.
        sp.relativeAmount = amounts.get(Discount.Type.RELATIVE.ordinal(), BigDecimal.ZERO);
        sp.absoluteAmount = amounts.get(Discount.Type.ABSOLUTE.ordinal(), BigDecimal.ZERO);
        return sp;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down keeps the gesture coming to this detector, which onFling and
            // onSingleTapUp need in order to fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float xDiff = e2.getX() - e1.getX();
            float yDiff = e2.getY() - e1.getY();

            // A fling counts only if it is mostly horizontal, longer than 100 px and faster than
            // 100 px/s. For example, a 150 px right swipe with 20 px vertical drift selects
            // ABSOLUTE, while a 150 px upward swipe with 40 px sideways does nothing.
            if (Math.abs(xDiff) > Math.abs(yDiff) && Math.abs(xDiff) > 100 && Math.abs(velocityX) > 100) {
                if (xDiff > 0) {
                    selectAbsolute();
                } else {
                    selectRelative();
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Any single tap flips the type, wherever on the switch it lands.
            toggleType();
            return false;
        }
    }

    public void setError(CharSequence error) {
        discountEditText.setError(error);
    }

    public void setImeOptions(int imeOptions) {
        discountEditText.setImeOptions(imeOptions);
    }

    public void setText(BigDecimal amount) {
        // The caret position is read before setAmount replaces the text and is then clamped to the
        // new length. For example, a caret at 5 with new text "12" ends up at 2.
        final int selection = discountEditText.getSelectionStart();
        discountEditText.setAmount(amount);
        discountEditText.setSelection(Math.min(selection, discountEditText.length()));
    }

    public static class DiscountSwitch extends LinearLayout {

        @BindView(R.id.relative_value)
        TextView relativeValue;
        @BindView(R.id.absolute_value)
        TextView absoluteValue;

        /**
         * The view whose tag is the current Discount.Type; getSelectedType reads that tag, and it
         * starts as relativeValue after inflation.
         */
        TextView selectedView;

        public DiscountSwitch(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private void updateColors() {
            selectedView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.btn_confirm_normal));
            selectedView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            // Whichever view is not selected loses its background and gets gray text.
            TextView unselectedView = (selectedView == absoluteValue) ? relativeValue : absoluteValue;
            ViewCompat.setBackground(unselectedView, null);
            unselectedView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_189));
        }

        public void toggle() {
            // toggle always flips; select calls it only when the requested type differs from the
            // current one.
            selectedView = (selectedView == relativeValue) ?
                    absoluteValue : relativeValue;
            updateColors();
        }

        public boolean select(Discount.Type type) {
            // Tags hold enum constants, so the reference comparison matches exactly when the types
            // are equal.
            boolean alreadySelected = selectedView.getTag() == type;

            if (!alreadySelected) {
                toggle();
            }

            return !alreadySelected;
        }

        public Discount.Type getSelectedType() {
            return (Discount.Type) selectedView.getTag();
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            ButterKnife.bind(this);
            // These tags tie each view to its type for select and getSelectedType.
            relativeValue.setTag(Discount.Type.RELATIVE);
            absoluteValue.setTag(Discount.Type.ABSOLUTE);
            selectedView = relativeValue;
            updateColors();
        }
    }

    static class SavedState extends BaseSavedState {

        int selectedIndex;
        BigDecimal relativeAmount;
        BigDecimal absoluteAmount;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            selectedIndex = in.readInt();
            relativeAmount = (BigDecimal) in.readSerializable();
            absoluteAmount = (BigDecimal) in.readSerializable();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order here (index, relative, absolute) must match the read order in the
            // Parcel constructor.
            out.writeInt(selectedIndex);
            out.writeSerializable(relativeAmount);
            out.writeSerializable(absoluteAmount);
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
