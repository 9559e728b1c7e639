/*
 * A field for a whole-number document number that re-runs its own DocumentNumberWatcher whenever
 * editing ends: on Next or Done, on focus loss, or when the keyboard is dismissed. The watcher is
 * created and attached in the constructor and applied once to the initial text. getValue parses
 * the text as a BigInteger, or returns null when it is empty.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telbelia.mpos.ui.view.KeyboardHiddenEditText;
import com.telbelia.mpos.util.StringUtils;

import java.math.BigInteger;

public class DocumentNumberEditText extends KeyboardHiddenEditText implements View.OnFocusChangeListener, TextView
        .OnEditorActionListener, KeyboardHiddenEditText.OnKeyboardDismissedListener {

    private DocumentNumberWatcher watcher;


    public DocumentNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(this);
        setOnFocusChangeListener(this);
        setOnKeyboardDismissedListener(this);
        // This anonymous listener replaces the one set a few lines above, so it is the one that
        // handles editor actions; it likewise calls applyValue on Next or Done.
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    applyValue();
                }
                return false;
            }
        });
        watcher = new DocumentNumberWatcher(this);
        addTextChangedListener(watcher);
        // Runs the watcher once so the initial text is treated the same way as later edits.
        watcher.afterTextChanged(getText());
    }

    void applyValue() {
        // Before the watcher is assigned, applyValue does nothing.
        if (watcher != null) {
            watcher.afterTextChanged(getText());
        }
    }

    @Override
    public void onKeyboardDismissed(KeyboardHiddenEditText editText, int action, KeyEvent keyEvent) {
        applyValue();
    }

    public BigInteger getValue() {
        if (StringUtils.isEmpty(getText())) {
            return null;
        } else {
            // Text BigInteger cannot parse throws NumberFormatException; leading zeros are
            // dropped, so "00123" yields 123.
            return new BigInteger(getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            applyValue();
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            applyValue();
        }
    }
}
