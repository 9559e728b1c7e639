/*
 * Text field that displays the calculator expression and reports the cursor position, without
 * raising the system keyboard. After inflation it configures itself for keypad-only input and
 * registers with the hosting CalculatorScreen. The host then pushes each model change into
 * onChanged, which redraws the text and places the cursor.
 */
package com.telbelia.mpos.calculator;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.telbelia.mpos.app.ModelListener;

import java.lang.reflect.Method;

public class AmountEditText extends AppCompatEditText implements ModelListener<CalculatorViewModel> {

    public AmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmountEditText(Context context) {
        super(context);
    }

    /**
     * TYPE_NULL, together with turning off soft input on focus, keeps the system keyboard closed
     * while the field can still hold focus and a cursor.
     */
    private void configureKeyboard() {
        setInputType(InputType.TYPE_NULL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(false);
        } else {
            // Reflection fallback for API levels below 21
            try {
                // Below API 21 the method is reached by reflection; if the lookup or the call
                // fails, the keyboard setting stays as it was.
                Method method = AppCompatEditText.class.getMethod("setShowSoftInputOnFocus", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(this, false);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onChanged(CalculatorViewModel model) {
        // The model is the source of truth: the text is replaced first, then the cursor goes to
        // the model's selection start, which must not exceed the new text length.
        setText(model.getExpressionText());
        setSelection(model.getSelection().getSelectionStart());
    }

    /**
     * Snapshot of the current selection; start and end are equal when only a cursor is shown.
     */
    SelectionCursors getCursors() {
        return new SelectionCursors(getSelectionStart(), getSelectionEnd());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skipped in the layout editor, where the context is not a CalculatorScreen.
        if (!isInEditMode()) {
            configureKeyboard();
            ((CalculatorScreen) getContext()).addListener(this);
        }
    }
}
