package app.tasks;

import app.emoji.ListenerHolder;
import app.listeners.ListenerNotifier;

/** Notifies the holder's listener, if it still has one. */
public final class ListenerTask implements Runnable {
    public final int kind;
    public final ListenerHolder holder;
    public final ListenerNotifier notifier;

    public ListenerTask(int kind, ListenerHolder holder, ListenerNotifier notifier) {
        this.kind = kind;
        this.holder = holder;
        this.notifier = notifier;
    }

    @Override
    public void run() {
        Object listener = holder.listener;
        if (listener != null) {
            notifier.notifyListener(listener);
        }
    }
}
