/*
 * Drives a four-field passcode entry screen. Button clicks call onNumberClicked and
 * onEraseClicked, which treat the fields as a stack filled from the first and emptied from the
 * last. Filling the fourth field hands control to the subclass's onPasscodeEntered, which can
 * reset or shake the fields and pass the digits to the lock policy through verifyPasscodeCallback
 * or savePasscodeCallback. onCreate sets the layout, binds the views and hides the progress view
 * before any of this runs.
 */
package com.telbelia.mpos.security;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import securetrading.mpos.trust.R;

/**
 * A four-digit passcode keyboard. Digits fill the four fields left to right; when the fourth is
 * filled, onPasscodeEntered runs. Subclasses check or store the entry through the passcode lock
 * policy with verifyPasscodeCallback and savePasscodeCallback.
 */
public abstract class AbstractPassCodeKeyboardActivity extends AppCompatActivity {

    EditText pinCodeField1;
    EditText pinCodeField2;
    EditText pinCodeField3;
    EditText pinCodeField4;
    TextView topMessage;
    View progress;

    public interface PasscodeResultCallback {
        void onResult(boolean verified);
    }

    protected abstract void onPasscodeEntered();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_keyboard);
        ButterKnife.bind(this);
        progress.setVisibility(View.GONE);
    }

    /**
     * Builds a new array on each call, in entry order, so index 3 holds the last digit.
     */
    private EditText[] fields() {
        return new EditText[]{pinCodeField1, pinCodeField2, pinCodeField3, pinCodeField4};
    }

    /**
     * The digit is the clicked button's text.
     */
    public void onNumberClicked(View view) {
        EditText[] fields = fields();
        // Finds the first empty field. For example, with fields 1 and 2 filled, a click on 7 sets
        // field 3 to 7 and moves focus to field 4. When all four are already filled, the click
        // does nothing.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].length() == 0) {
                fields[i].setText(((TextView) view).getText());
                if (i == fields.length - 1) {
                    onPasscodeEntered();
                } else {
                    fields[i + 1].requestFocus();
                }
                return;
            }
        }
    }

    /**
     * Scans from the last field back and clears only the last filled one, putting focus there so
     * the next digit lands in it; with all fields empty nothing changes.
     */
    public void onEraseClicked(View view) {
        EditText[] fields = fields();
        for (int i = fields.length - 1; i >= 0; i--) {
            if (fields[i].length() > 0) {
                fields[i].setText("");
                fields[i].requestFocus();
                return;
            }
        }
    }

    /**
     * Clears all four fields and returns focus to the first, so the next digit starts a new entry.
     */
    protected void resetPasscodeEntry() {
        for (EditText field : fields()) {
            field.setText("");
        }
        pinCodeField1.requestFocus();
    }

    /**
     * Each field loads its own copy of the shake animation.
     */
    protected void showPasscodeError() {
        for (EditText field : fields()) {
            field.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        }
    }

    /**
     * Runs the policy check on the calling thread, so the callback has been called before this
     * method returns, and the progress view is already hidden again when it runs.
     */
    protected void verifyPasscodeCallback(String passcode, PasscodeResultCallback callback) {
        progress.setVisibility(View.VISIBLE);
        boolean verified = PasscodeLockManager.getInstance().getPasscodeLockPolicy().verifyPasscode(passcode);
        progress.setVisibility(View.GONE);
        callback.onResult(verified);
    }

    /**
     * Follows the same flow as verifyPasscodeCallback but stores the passcode; the callback gets
     * whether the policy saved it.
     */
    protected void savePasscodeCallback(String passcode, PasscodeResultCallback callback) {
        progress.setVisibility(View.VISIBLE);
        boolean saved = PasscodeLockManager.getInstance().getPasscodeLockPolicy().savePasscode(passcode);
        progress.setVisibility(View.GONE);
        callback.onResult(saved);
    }
}
