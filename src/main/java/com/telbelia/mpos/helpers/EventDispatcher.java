package com.telbelia.mpos.helpers;

import androidx.fragment.app.Fragment;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.fragment.BackgroundTaskFragment;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Arrays;

import securetrading.mpos.trust.R;

/**
 * Allows events to be dispatched to fragments or receivers. Will keep events if the receiver is no longer 'alive' and attempt
 * to send kept events to new receivers as they become available.
 */
public class EventDispatcher {

    private static final String logTag = Log2.shortTagOf(EventDispatcher.class);

    private final Object target;
    private final CharSequence errorMessage;
    private final BackgroundTaskFragment receiver;

    /**
     * Both public constructors resolve R.string.error_occurred once; dispatchEventsFromFailure
     * reuses that text.
     */
    public EventDispatcher(BackgroundTaskFragment receiver, Fragment target) {
        this(receiver, target, target.getString(R.string.error_occurred));
    }

    public EventDispatcher(BackgroundTaskFragment receiver, BaseActivity target) {
        this(receiver, target, target.getString(R.string.error_occurred));
    }

    private EventDispatcher(BackgroundTaskFragment receiver, Object target, String errorMessage) {
        this.receiver = receiver;
        this.target = target;
        this.errorMessage = errorMessage;
    }

    private String buildMessage(Object[] events) {
        String message = String.valueOf(target);
        if (events != null && events.length > 0) {
            message += " and " + Arrays.toString(events);
        }
        return message;
    }

    /**
     * Posts in a fixed order: the receiver's stored args as sticky, then target, then each event.
     * After that, if the receiver is running, it either posts the stored events again or dismisses
     * the dialog and shows the error.
     */
    public void dispatchEvents(DialogHelper dialogHelper, CharSequence message, int errorActionCode, Object... events) {
        Iterable<Object> args = receiver.getArgs();
        for (Object arg : args) {
            if (arg != null) {
                try {
                    // A failure on one arg is swallowed so the remaining args, the target and the
                    // events are still posted.
                    EventBusHelper.postSticky(arg);
                } catch (RuntimeException ignored) {
                    // ignore
                }
            }
        }
        EventBusHelper.post(target);
        for (Object event : events) {
            EventBusHelper.post(event);
        }

        if (receiver.isRunning()) {
            if (receiver.hasEvents()) {
                Iterable<Object> storedEvents = receiver.getEvents();
                Log2.verbose(logTag, "Processing events that were stored while receivers (" + buildMessage(events) + ") were not ready. Events: " + storedEvents);
                for (Object event : storedEvents) {
                    EventBusHelper.post(event);
                }
            } else {
                Log2.warn(logTag, "Unable to process stored events - application was probably killed by OS.");
                if (dialogHelper != null) {
                    dialogHelper.dismissDialog();
                }
                receiver.showError(message, errorActionCode);
            }
            // Cleared in both branches, so stored events are handled at most once.
            receiver.clearEvents();
        }
    }

    public void dispatchEventsFromFailure(DialogHelper dialogHelper, Object... events) {
        dispatchEvents(dialogHelper, errorMessage, 0, events);
    }

    /**
     * While the receiver runs, target and events become its args, target first. For example, two
     * events give [target, e1, e2]. Otherwise target is posted sticky and the receiver is reset.
     */
    public void sendToReceiver(Object... events) {
        if (receiver.isRunning()) {
            if (events.length > 0) {
                Object[] args = new Object[events.length + 1];
                args[0] = target;
                System.arraycopy(events, 0, args, 1, events.length);
                receiver.setArgs(args);
            } else {
                receiver.setArgs(new Object[]{target});
            }
        } else {
            try {
                EventBusHelper.postSticky(target);
            } catch (RuntimeException ignored) {
                // ignore
            }

            receiver.reset();
        }
    }
}
