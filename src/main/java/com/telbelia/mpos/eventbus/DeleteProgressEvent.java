package com.telbelia.mpos.eventbus;

/**
 * Progress of a delete task in percent. The task reuses one instance and updates progress.
 */
public class DeleteProgressEvent {

    public int progress;

    public DeleteProgressEvent(int progress) {
        this.progress = progress;
    }

    @Override
    public String toString() {
        return "DeleteProgressEvent{" +
                "progress=" + progress + '%' +
                '}';
    }
}
