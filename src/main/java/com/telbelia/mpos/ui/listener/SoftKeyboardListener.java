package com.telbelia.mpos.ui.listener;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telbelia.sdk.mpos.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for when a soft keyboard is shown (can detect if a keyboard is visible or dismissed).
 */
public class SoftKeyboardListener implements View.OnFocusChangeListener {

    private static String logTag = Log2.shortTagOf(SoftKeyboardListener.class);
    private List<EditText> editTexts = new ArrayList<>();
    private View rootView;

    private KeyboardCallback callback = null;
    private View.OnLayoutChangeListener layoutListener = null;

    private int hiddenLayoutHeight = -1;
    private State state = State.CLOSED;

    private EditText focusedEditText;
    private boolean keyboardRequested;


    /**
     * An interface for receiving events from when the keyboard is shown and dismissed
     */
    public interface KeyboardCallback extends View.OnFocusChangeListener {

        /**
         * Callback when the keyboard is about to show and the layout height will resize
         */
        void onKeyboardShow();

        /**
         * Callback when the keyboard has been hidden
         */
        void onKeyboardHide(EditText editText);
    }

    /**
     * Moves CLOSED to OPENING on the first focus gain, OPENING to OPEN when the layout shrinks,
     * and back to CLOSED when it grows to the height captured before the keyboard.
     */
    private enum State {
        /**
         * Keyboard is hidden
         */
        CLOSED,

        /**
         * Keyboard has been requested, but has not been shown
         */
        OPENING,

        /**
         * The keyboard is shown
         */
        OPEN
    }


    /**
     * Create a {@link SoftKeyboardListener#SoftKeyboardListener(View, KeyboardCallback)} instance and attach as listener to any
     * EditText views used in the provided rootView
     *
     * @param rootView the root view of a layout
     * @param callback the callback to listen for events; if null, nothing is attached
     */
    public SoftKeyboardListener(View rootView, KeyboardCallback callback) {

        // Without a callback the instance stays inert: rootView is not stored and no focus or
        // layout listeners are attached.
        if (callback == null) {
            return;
        }
        this.rootView = rootView;
        this.callback = callback;
        // The layout listener must exist before reset() registers focus listeners, because a focus
        // gain calls addLayoutListener(), which registers whatever layoutListener holds.
        createLayoutListener();
        reset();
        this.keyboardRequested = false;
    }

    /**
     * Walks the view tree and registers this instance on every EditText, replacing any focus
     * listener it had; the contains() check keeps repeated walks from adding duplicates.
     */
    private void setupFocusListeners(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setOnFocusChangeListener(this);
            if (!editTexts.contains(editText)) {
                editTexts.add(editText);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup viewParent = (ViewGroup) view;
            for (int i = 0; i < viewParent.getChildCount(); i++) {
                setupFocusListeners(viewParent.getChildAt(i));
            }
        }
    }

    private void log(String message) {
        Log2.debug(logTag, message);
    }

    private void createLayoutListener() {
        // Example: captured height 1200, keyboard shrinks the root to 700 (OPEN); a grow to 900 is
        // ignored; a grow back to 1200 reports the hide.
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log("onLayoutChange, state: " + state + ", bottom: " + bottom + ", oldBottom: " + oldBottom);
                if (bottom == oldBottom) {
                    log("Ignoring, no change");
                    return;
                } else if (bottom < oldBottom) {
                    // Any shrink counts as the keyboard appearing, whatever the previous state.
                    state = State.OPEN;
                    log("State changed to " + state);
                    return;
                }

                if (state == State.CLOSED) {
                    return;
                }
                // Only a return to the exact pre-keyboard height counts as a hide, so intermediate
                // resizes are skipped.
                if (rootView.getHeight() != hiddenLayoutHeight) {
                    log("Ignoring layout resize, because new layout height: " + rootView.getHeight() +
                            " is not the same as when keyboard was not visible: " + hiddenLayoutHeight + ".");
                    return;
                }

                log("Calling hide");
                callback.onKeyboardHide(focusedEditText);
                keyboardRequested = false;

                // The listener removes itself; the next first focus gain adds it again, which
                // keyboardRequested = false allows.
                rootView.removeOnLayoutChangeListener(this);
                // Moves focus to the root, so the EditText reports a focus loss that is forwarded
                // to the callback.
                resetFocus();

                state = State.CLOSED;
                log("State changed to " + state);

            }
        };
    }

    private void addLayoutListener() {
        rootView.addOnLayoutChangeListener(layoutListener);
    }

    /**
     * Pulls focus off any EditText. -1 means no height captured, and a real view height never
     * matches it.
     */
    private void resetFocus() {
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        hiddenLayoutHeight = -1;
    }

    /**
     * Reset the event listeners and attach them again to the EditText views of the root view
     */
    public void reset() {
        if (callback == null) {
            return;
        }
        // Unregisters from previously tracked EditTexts first, so views no longer in the tree stop
        // reporting here; the new scan picks up EditTexts added since.
        for (EditText editText : editTexts) {
            editText.setOnFocusChangeListener(null);
        }
        editTexts.clear();
        setupFocusListeners(rootView);
        rootView.removeOnLayoutChangeListener(layoutListener);
        keyboardRequested = false;
        state = State.CLOSED;
        resetFocus();
    }

    /**
     * Detach all listeners for this instance
     */
    public void detach() {
        if (callback == null) {
            return;
        }
        for (EditText editText : editTexts) {
            editText.setOnFocusChangeListener(null);
        }
        rootView.removeOnLayoutChangeListener(layoutListener);
        resetFocus();
    }

    @Override
    public void onFocusChange(View view, boolean gainedFocus) {

        if (gainedFocus) {
            // The cast holds because this listener is only ever set on EditText views.
            focusedEditText = (EditText) view;
            // Only the first focus gain arms the keyboard; moving focus between EditTexts while a
            // keyboard is requested does not fire onKeyboardShow again.
            if (!keyboardRequested) {
                // A height of 0 means the root is not laid out yet; capturing 0 would leave no
                // later height to match, so focus is taken back instead.
                if (rootView.getHeight() > 0) {
                    hiddenLayoutHeight = rootView.getHeight();
                    state = State.OPENING;
                    // Registered before onKeyboardShow runs, so layout changes that follow the
                    // callback are seen.
                    addLayoutListener();
                    log("Focus gained, keyboard will be shown");
                    callback.onKeyboardShow();
                    keyboardRequested = true;
                } else {
                    state = State.CLOSED;
                    log("Focus gained, but layout not yet rendered - ignoring");
                    resetFocus();
                }
            }
        }

        // Every focus event, gained or lost, is forwarded to the callback.
        if (callback != null) {
            callback.onFocusChange(view, gainedFocus);
        }
    }
}
