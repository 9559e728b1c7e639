/*
 * Serializes service resolution. Requests are queued, and only the head of the queue is handed to
 * NsdManager. Each result is posted to the main looper. There the callback runs first, and then
 * the head is popped and the next task started under the same lock that enqueue holds. The next
 * resolve therefore never starts before the previous result has been delivered.
 */
package com.telbelia.sdk.mpos.mdns;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.LinkedList;

class ResolveQueue {
    private final NsdManager nsdManager;
    private final Handler handler;
    // Pending resolve requests, resolved one at a time
    private final LinkedList<ResolveTask> pending = new LinkedList<>();

    ResolveQueue(Context context, NsdManager nsdManager) {
        this.nsdManager = nsdManager;
        // Makes callbacks run on the main thread, whatever thread NsdManager uses for the resolve
        // listener.
        this.handler = new Handler(context.getMainLooper());
    }

    private void resolveNext() {
        if (!pending.isEmpty()) {
            // Start resolving the first pending task; it is removed
            // once its result has been posted to the handler.
            pending.getFirst().resolve();
        }
    }

    void enqueue(NsdServiceInfo serviceInfo, ResolveCallback callback) {
        ResolveTask resolveTask = new ResolveTask(nsdManager, serviceInfo, callback);
        synchronized (pending) {
            pending.addLast(resolveTask);
            // A size of 1 means the queue was idle before this add. Otherwise the running task's
            // completion starts this one. For example, three quick enqueues start only the first.
            if (pending.size() == 1) {
                resolveNext();
            }
        }
    }

    boolean isEmpty() {
        synchronized (pending) {
            return pending.isEmpty();
        }
    }

    /**
     * Inner class, so its callbacks can reach the queue's handler and pending list.
     */
    class ResolveTask implements NsdManager.ResolveListener {

        private final NsdManager nsdManager;
        private final NsdServiceInfo serviceInfo;
        private final ResolveCallback callback;

        private ResolveTask(NsdManager nsdManager, NsdServiceInfo serviceInfo, ResolveCallback callback) {
            this.nsdManager = nsdManager;
            this.serviceInfo = serviceInfo;
            this.callback = callback;
        }

        private void resolve() {
            nsdManager.resolveService(serviceInfo, this);
        }

        @Override
        public void onResolveFailed(final NsdServiceInfo info, final int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResolveFailed(info.getServiceName(), errorCode);
                    synchronized (pending) {
                        // The popped head is the task that just finished, because resolve is only
                        // ever called on the head.
                        pending.pop();
                        resolveNext();
                    }
                }
            });
        }

        @Override
        public void onServiceResolved(final NsdServiceInfo info) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResolved(XPayNsdManager.fromServiceInfo(info));
                    synchronized (pending) {
                        pending.pop();
                        resolveNext();
                    }
                }
            });
        }

    }
}
