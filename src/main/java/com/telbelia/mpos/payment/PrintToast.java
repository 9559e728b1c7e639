/*
 * A Toast that shows its message in a custom inflated layout. setText and getText read and write
 * that layout's text view, and showToast optionally centres the toast vertically, sets the
 * duration and shows it.
 */
package com.telbelia.mpos.payment;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import securetrading.mpos.trust.R;

public class PrintToast extends Toast {

    private final TextView textView;

    public PrintToast(Context context, CharSequence message, ViewGroup container) {
        // Built on the application context so the toast does not hold the caller's context.
        super(context.getApplicationContext());
        View view = LayoutInflater.from(context).inflate(R.layout.print_toast_layout, container);

        textView = view.findViewById(R.id.text);

        // Runs after textView is assigned, because the overridden setText writes straight to it.
        setText(message);
        setView(view);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    void showToast(boolean centered, int duration) {
        if (centered) {
            // Without centring, the Toast's default placement is kept.
            setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        }
        setDuration(duration);
        show();
    }

    @Override
    public void setText(CharSequence s) {
        textView.setText(s);
    }
}
