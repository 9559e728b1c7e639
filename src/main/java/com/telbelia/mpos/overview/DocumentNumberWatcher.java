/*
 * Caps the watched field at 10 characters. When an edit leaves more than 10, afterTextChanged cuts
 * the text back to 10, keeps the cursor inside the new text and sets an error message naming the
 * limit. An edit that leaves 1 to 10 characters clears the error. The truncating flag is held
 * across the setText call, which calls afterTextChanged again, so that nested pass leaves the
 * error alone.
 */
package com.telbelia.mpos.overview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

class DocumentNumberWatcher implements TextWatcher {
    private boolean truncating;
    private final EditText editText;

    DocumentNumberWatcher(EditText editText) {
        this.editText = editText;
    }

    private void truncateToLimit() {
        int cursor = editText.getSelectionStart();
        CharSequence truncated = truncatedText();
        editText.setText(truncated);
        // Clamps the old cursor to the shorter text; for example, a cursor at 12 in a 12-character
        // entry lands at 10.
        editText.setSelection(Math.min(cursor, truncated.length()));
    }

    private void showTooLongError(int stringResId, int limit) {
        editText.setError(errorMessage(stringResId, limit));
    }

    private CharSequence truncatedText() {
        String newText = StringUtils.toStringSafe(editText.getText(), false);
        // Called only when the text is longer than 10, so the substring end is always in range.
        return newText.substring(0, 10);
    }

    private CharSequence errorMessage(int stringResId, int limit) {
        return editText.getContext().getString(stringResId, limit);
    }

    private void clearError() {
        editText.setError(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //Ignored
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Ignored
    }

    @Override public void afterTextChanged(Editable s) {
        final String newText = StringUtils.toStringSafe(s, false);
        // Empty text returns at once, so an error already shown stays in place.
        if (newText.isEmpty()) {
            return;
        }

        if (newText.length() > 10) {
            // While true, the nested afterTextChanged triggered by setText, which sees exactly 10
            // characters, skips clearing the error.
            truncating = true;
            truncateToLimit();
            truncating = false;
            showTooLongError(R.string.document_number_too_long, 10);
        } else if (!truncating) {
            clearError();
        }
    }
}
