package com.telbelia.mpos.ui.fragment;

import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.helpers.EventDispatcher;
import com.telbelia.mpos.settings.cards.activation.MessageHandler;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

/**
 * Fragment class that acts as a base for fragments that send/receive messages on the XPayBus.
 */
public abstract class MessageBusFragment extends BackgroundTaskFragment implements MessageHandler.MessageCallback {

    /**
     * Built from the runtime class, so subclasses log under their own name.
     */
    protected String tag = Log2.shortTagOf(getClass());
    private final MessageHandler messageHandler = new MessageHandler(this);
    private EventDispatcher presenter;
    private boolean created;

    @Override
    public void onResume() {
        super.onResume();

        messageHandler.resumeAndFlush();

        // A new EventDispatcher is made on every onResume. onPause uses presenter, so it needs onResume to have
        // run first.
        presenter = new EventDispatcher(this, this);

        presenter.dispatchEvents(getBaseActivity().getFragmentHelper(), getErrorMessage(), getErrorActionCode(), getPresenterArgs());
    }

    @Override
    public void onPause() {
        super.onPause();

        messageHandler.pause();
        // From here on, isReady depends only on isResumed().
        created = false;
        presenter.sendToReceiver(getPresenterArgs());
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    protected DialogHelper getComponent() {
        return getBaseActivity().getFragmentHelper();
    }

    protected Object[] getPresenterArgs() {
        return new Object[0];
    }

    /**
     * Register this event presenter on the XPayBus
     */
    public void registerOnBus() {
        EventBusHelper.register(this);
        Log2.verbose(tag, "Registering " + tag + " to message bus");
    }

    /**
     * Un-register this event presenter on the XPayBus
     */
    public void unregisterFromBus() {
        // Unregistering when not registered only logs a warning. The IllegalArgumentException is
        // not rethrown.
        try {
            EventBusHelper.unregister(this);
            Log2.verbose(tag, tag + " was unregistered from message bus");
        } catch (IllegalArgumentException e) {
            Log2.warn(tag, tag + " was not registered in XPayBus when unregister");
        }
    }

    @Override
    public boolean handleWhilePaused(Message msg) {
        return consumeMessage(msg);
    }

    public boolean consumeMessage(Message xPayMessage) {
        // Consumes nothing by default.
        return false;
    }

    @Override
    public void onMessage(Message msg) {
    }

    protected boolean isReady() {
        // created is true from onCreate until onPause.
        return isResumed() || created;
    }

    protected int getErrorActionCode() {
        return 0;
    }

    protected CharSequence getErrorMessage() {
        return getString(R.string.error_occurred);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler state is restored only when a saved bundle exists.
        if (savedInstanceState != null) {
            messageHandler.restoreState(savedInstanceState);
        }

        created = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        messageHandler.saveState(outState);
    }

    /**
     * Keeps events that arrive while this fragment cannot handle them. The task is marked running,
     * so onResume posts them again.
     */
    protected void queueEvents(Object... events) {
        if (!isRunning()) {
            startTask(null, 1);
        }
        for (Object event : events) {
            addEvent(event);
        }
    }

    /**
     * Ends the task: the fragment leaves the bus and its stored events are dropped.
     */
    protected void finishTask() {
        unregisterFromBus();
        reset();
    }

    /**
     * Closes the dialog shown through the activity's DialogHelper.
     */
    protected void closeWindow() {
        getComponent().dismissDialog();
    }

    /**
     * The message code that closes this fragment's window; 0 means none.
     */
    protected int getFinishMessageCode() {
        return 0;
    }

    protected Message createMessage(int type) {
        Message msg = messageHandler.obtainMessage(type);
        // The activity sees the message before the caller gets it back.
        getBaseActivity().onMessage(msg);
        return msg;
    }
}
