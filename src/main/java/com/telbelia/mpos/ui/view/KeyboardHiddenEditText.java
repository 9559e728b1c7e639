package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Represents an EditText input that notifies all assigned listeners once the
 * virtual/phone keyboard has been hidden.
 */
public class KeyboardHiddenEditText extends AppCompatEditText {

    private OnKeyboardDismissedListener dismissListener;

    public KeyboardHiddenEditText(Context context) {
        super(context);
    }

    public KeyboardHiddenEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardHiddenEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //Similar to a "back" button press being pressed we know that the virtual keyboard has been dismissed
        if (keyCode == KeyEvent.KEYCODE_BACK && dismissListener != null) {
            dismissListener.onKeyboardDismissed(this, keyCode, event);
        }
        // The event is still passed to super and is not consumed here.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Sets the {@link OnKeyboardDismissedListener} listener.
     *
     * @param listener The {@link OnKeyboardDismissedListener} to assign.
     */
    public void setOnKeyboardDismissedListener(OnKeyboardDismissedListener listener) {
        // Holds a single listener. A new one replaces the previous one, and null stops
        // notifications.
        this.dismissListener = listener;
    }

    /**
     * Represents a listener that's notified when the virtual/phone keyboard has been dismissed.
     */
    public interface OnKeyboardDismissedListener {

        /**
         * Called when the keyboard has been dismissed
         *
         * @param caller The {@link KeyboardHiddenEditText}
         * @param key    The key associated with the event which triggered the dismissal.
         * @param event  The {@link KeyEvent} associated with the event.
         */
        void onKeyboardDismissed(KeyboardHiddenEditText caller, int key, KeyEvent event);

    }

}
