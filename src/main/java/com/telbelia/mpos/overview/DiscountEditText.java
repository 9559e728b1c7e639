/*
 * An amount field that commits its value when editing ends. Losing focus, pressing Next or Done,
 * and the keyboard-dismissed callback all call applyValue. applyValue turns an empty field into
 * "0" or re-runs the last registered text watcher on the unchanged text. The watcher is captured
 * by the addTextChangedListener override, so applyValue needs one to have been added first.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telbelia.mpos.ui.view.KeyboardHiddenEditText;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.StringUtils;

public class DiscountEditText extends DecimalInputEditText implements View.OnFocusChangeListener, TextView
        .OnEditorActionListener, KeyboardHiddenEditText.OnKeyboardDismissedListener {

    /**
     * Holds only the most recently added watcher. Earlier ones stay attached to the view but are
     * not re-run by applyValue.
     */
    private TextWatcher watcher;

    public DiscountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(this);
        setOnFocusChangeListener(this);
    }

    void applyValue() {
        if (StringUtils.toStringSafe(getText(), false).isEmpty()) {
            // An empty field falls back to zero
            setText("0");
        } else {
            watcher.afterTextChanged(getText());
        }
    }

    @Override
    public void onKeyboardDismissed(KeyboardHiddenEditText editText, int action, KeyEvent keyEvent) {
        applyValue();
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        // Keeping the reference lets applyValue re-run this same watcher without the text having
        // changed.
        this.watcher = watcher;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            applyValue();
        }
        // Returning false does not consume the action, so the default handling, such as moving
        // focus on Next, still runs.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            applyValue();
        }
    }
}
