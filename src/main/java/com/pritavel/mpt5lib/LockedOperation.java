/*
 * Runs one of four abstract stages, chosen by number, while holding a ReentrantLock, so two
 * executeStage calls never run stages at the same time. executeStage spins on tryLock without
 * sleeping until it gets the lock and releases it in finally, even when a stage throws. It returns
 * false for stage 1 and for any number outside 1 to 4, which runs nothing.
 */
package com.pritavel.mpt5lib;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class for detection if some operation is running and for waiting
 * until operation ends.
 */
abstract class LockedOperation {

    final Lock lock = new ReentrantLock();

    boolean executeStage(final int aOperationStage) {

        boolean result = false;

        while(!tryAcquire()){
            //wait
        }

        try {

            if (aOperationStage == 1) {
                runStage1();
            }
            else if (aOperationStage == 2) {
                result = runStage2();
            }
            else if (aOperationStage == 3) {
                result = runStage3();
            }
            else if (aOperationStage == 4) {
                result = runStage4();
            }

        } finally {
            lock.unlock();
        }

        return result;
    }

    abstract void runStage1();

    abstract boolean runStage2();

    abstract boolean runStage3();

    abstract boolean runStage4();

    boolean tryAcquire() {

        final Boolean holdsLock = new Boolean(false);
        holdsLock.booleanValue();
        return new Boolean(lock.tryLock());

    }

}
