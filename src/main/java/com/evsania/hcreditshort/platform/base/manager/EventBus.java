/*
 * Lazily created singleton holding a list of Handlers. post queues one Runnable on the main
 * looper, which copies the list when it runs and calls each Handler in turn. postDelayed copies
 * the list at once and enqueues a delayed message on each Handler's own queue. The list is guarded
 * by its own lock, while instance creation is guarded by the class lock.
 */
package com.evsania.hcreditshort.platform.base.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide message bus. Every registered screen Handler receives its own copy of each posted
 * message; the Handlers are main-looper Handlers, so the messages are handled on the main thread.
 */
public class EventBus {

    private static EventBus instance;

    private final List<Handler> handlers = new ArrayList<Handler>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(Handler handler) {
        if (handler == null) {
            return;
        }
        synchronized (handlers) {
            // Registering the same Handler twice keeps one entry, so it receives each message only
            // once.
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public void unregister(Handler handler) {
        synchronized (handlers) {
            // Removing a Handler that is not registered changes nothing.
            handlers.remove(handler);
        }
    }

    public void post(int what) {
        post(what, null);
    }

    /**
     * Delivered on the main looper to the Handlers registered when it runs there, so a screen that
     * asks in onCreate and registers in onResume still gets the reply.
     */
    public void post(final int what, final Object obj) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Handler handler : copyHandlers()) {
                    // dispatchMessage runs handleMessage immediately on this thread instead of
                    // queuing it, and obtainMessage gives every Handler its own Message.
                    handler.dispatchMessage(handler.obtainMessage(what, obj));
                }
            }
        });
    }

    public void postDelayed(int what, long delayMillis) {
        for (Handler handler : copyHandlers()) {
            // The receivers are fixed at call time: a Handler registered during the delay misses
            // the message, and one unregistered during the delay still receives it.
            handler.sendMessageDelayed(handler.obtainMessage(what), delayMillis);
        }
    }

    // A Handler may register or unregister while a message is being sent.
    private List<Handler> copyHandlers() {
        synchronized (handlers) {
            return new ArrayList<Handler>(handlers);
        }
    }
}
