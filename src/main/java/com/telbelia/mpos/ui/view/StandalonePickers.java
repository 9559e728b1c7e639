/*
 * Date and time pickers that keep scrolling parents from taking over their gestures. On every
 * touch-down each picker asks its ancestors not to intercept the rest of the gesture, so vertical
 * drags spin the picker's wheels instead of scrolling the container. Both classes share the same
 * logic, and each returns false so the picker itself never intercepts and its child views still
 * get every event.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class StandalonePickers {

    public static class StandaloneDatePicker extends DatePicker {
        public StandaloneDatePicker(Context context) {
            super(context);
        }

        public StandaloneDatePicker(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public StandaloneDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public StandaloneDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Only ACTION_DOWN needs the request, because the framework keeps the disallow flag
            // for the whole gesture and resets it when the gesture ends.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ViewParent parent = getParent();
                if (parent != null) {
                    // The request is passed on up the whole chain of ancestors, not just the
                    // direct parent.
                    parent.requestDisallowInterceptTouchEvent(true);
                    // Don't intercept event in picker, still let child view handle it
                }
            }
            return false;
        }
    }

    public static class StandaloneTimePicker extends TimePicker {
        public StandaloneTimePicker(Context context) {
            super(context);
        }

        public StandaloneTimePicker(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public StandaloneTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public StandaloneTimePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Same gesture handling as StandaloneDatePicker: ask the ancestors once per
            // touch-down.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    // Don't intercept event in picker, still let child view handle it
                }
            }
            return false;
        }
    }
}
