/*
 * Pairs an activation task with a flag that marks it as needed only for a bluetooth restart, and
 * forwards start, abort and description calls to that task.
 */
package com.telbelia.mpos.settings.cards.activation;

final class ActivationTaskBundle {

    private boolean partOfBluetoothRestart;
    private final ActivationTask task;

    ActivationTaskBundle(boolean partOfBluetoothRestart, ActivationTask task) {
        this.task = task;
        this.partOfBluetoothRestart = partOfBluetoothRestart;
    }

    boolean isPartOfBluetoothRestart() {
        return partOfBluetoothRestart;
    }

    /**
     * Uses identity, so a different task instance never matches even if it is of the same class.
     */
    boolean matches(ActivationTask task) {
        return this.task == task;
    }

    String getDescription() {
        return task.getDescription();
    }

    void start() {
        task.start();
    }

    void abort() {
        task.abort();
    }

    @Override
    public String toString() {
        return "ActivationTaskBundle{" +
                "isPartOfBluetoothRestart=" + partOfBluetoothRestart +
                ", activationTask=" + task +
                '}';
    }
}
