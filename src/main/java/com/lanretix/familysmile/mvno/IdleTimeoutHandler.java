/*
 * Drives the idle countdown. Each time the thread's message queue goes idle, it posts message 100
 * with the manager's timeout as its delay, unless one is already pending or the manager is
 * disabled.
 */
package com.lanretix.familysmile.mvno;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

final class IdleTimeoutHandler implements MessageQueue.IdleHandler {
    final IdleManager manager;
    private Handler handler;
    boolean pending;

    static void cancelPendingIdle(IdleTimeoutHandler idleHandler) {
        idleHandler.handler.removeMessages(100);
        idleHandler.pending = false;
    }

    static void updateIdleHandler(IdleTimeoutHandler idleHandler, boolean register) {
        idleHandler.handler.removeMessages(100);
        idleHandler.pending = false;
        if (register) {
            // Looper.myQueue is the calling thread's queue, so registering and removing must
            // happen on the thread whose queue is watched.
            Looper.myQueue().addIdleHandler(idleHandler);
        } else {
            Looper.myQueue().removeIdleHandler(idleHandler);
        }
    }

    IdleTimeoutHandler(IdleManager manager) {
        this.manager = manager;
        this.handler = new MenuMessageHandler(this, 2);
    }

    @Override
    public boolean queueIdle() {
        if (0 < this.manager.timeoutMillis && !this.pending && this.manager.enabled) {
            // With a 30000 ms timeout, message 100 arrives 30 s after the queue goes idle, unless
            // cancelPendingIdle removes it first.
            this.handler.sendMessageDelayed(Message.obtain(this.handler, 100), this.manager.timeoutMillis);
            this.pending = true;
        }
        // Returning true keeps this handler registered for later idle periods.
        return true;
    }
}
