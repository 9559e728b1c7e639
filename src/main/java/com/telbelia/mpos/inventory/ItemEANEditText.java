package com.telbelia.mpos.inventory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.telbelia.mpos.ui.view.KeyboardHiddenEditText;

/**
 * EditText for EAN codes that clears its error when the keyboard is dismissed.
 */
public class ItemEANEditText extends KeyboardHiddenEditText {

    /**
     * This constructor is the one used when the view is inflated from XML.
     */
    public ItemEANEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    private void setupListener() {
        setOnKeyboardDismissedListener(new KeyboardHiddenEditText.OnKeyboardDismissedListener() {
            @Override
            public void onKeyboardDismissed(KeyboardHiddenEditText editText, int keyCode, KeyEvent event) {
                // The error clears only on key-up, so the key's down event leaves it in place.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    setError(null); // cleared upon action UP
                }
            }
        });
    }
}
