/*
 * Holds a set of distinct items and reports each real addition or removal to one listener,
 * delivering the callback on the thread that constructed the set. A change made on another thread
 * copies the contents and posts the notification through a Handler on that thread's Looper, so the
 * constructing thread needs a Looper. Adding a present item or removing an absent one does nothing
 * and notifies no one.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

final class ObservableSet<T> {
    interface SetListener<T> {
        void onItemAdded(T item, Set<T> allItems);
        void onItemRemoved(T item, Set<T> allItems);
    }

    private final Set<T> items;
    private SetListener<T> listener;
    private final Thread ownerThread;
    private final Handler handler;

    ObservableSet() {
        listener = null;
        items = new HashSet<>();
        ownerThread = Thread.currentThread();
        handler = new Handler(Looper.myLooper());
    }

    private synchronized void notifyAdded(final T item, Set<T> snapshot) {
        // 別スレッドからの通知は、集合のコピーを持たせて所有スレッドへ転送する
        if (listener == null) return;
        if (Thread.currentThread() == ownerThread) {
            // A direct add passes the live set, not a copy; the listener sees later changes if it
            // keeps the reference. A reposted call passes its copy.
            listener.onItemAdded(item, snapshot);
        } else {
            // The copy keeps the contents as they are now, because the live set may change again
            // before the posted call runs on the owner thread.
            final Set<T> copy = new HashSet<>(snapshot);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyAdded(item, copy);
                }
            });
        }
    }

    private void notifyRemoved(final T item, Set<T> snapshot) {
        if (listener == null) return;
        if (Thread.currentThread() == ownerThread) {
            listener.onItemRemoved(item, snapshot);
        } else {
            final Set<T> copy = new HashSet<>(snapshot);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyRemoved(item, copy);
                }
            });
        }
    }

    synchronized void add(T item) {
        if (!items.contains(item)) {
            items.add(item);
            notifyAdded(item, items);
        }
    }

    synchronized void remove(T item) {
        if (items.contains(item)) {
            items.remove(item);
            notifyRemoved(item, items);
        }
    }

    synchronized void setListener(SetListener<T> listener) {
        this.listener = listener;
    }
}
