package com.lu.lulib.liveeventbus;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide event bus. Each key has one Observable; a value posted from any thread reaches the
 * observers on the main thread, each value on its own (none coalesced), and an observer hears only
 * values posted after it subscribed. Observers are removed when their owner is destroyed.
 */
public class LiveEventBus {

    private static final LiveEventBus INSTANCE = new LiveEventBus();

    private final Map<String, Observable<Object>> bus = new HashMap<>();

    private LiveEventBus() {
    }

    public static LiveEventBus get() {
        return INSTANCE;
    }

    public Observable<Object> with(String key) {
        return with(key, Object.class);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Observable<T> with(String key, Class<T> type) {
        Observable<Object> observable = bus.get(key);
        if (observable == null) {
            observable = new Observable<>();
            bus.put(key, observable);
        }
        return (Observable<T>) observable;
    }

    public static class Observable<T> {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private final List<Observer<? super T>> observers = new ArrayList<>();

        public void post(final T value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dispatch(value);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(value);
                    }
                });
            }
        }

        /**
         * Call on the main thread. Nothing is added when the owner is already destroyed.
         */
        public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                return;
            }
            observers.add(observer);
            owner.getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        observers.remove(observer);
                        source.getLifecycle().removeObserver(this);
                    }
                }
            });
        }

        private void dispatch(T value) {
            for (Observer<? super T> observer : new ArrayList<>(observers)) {
                // An observer removed by an earlier one in this round is skipped.
                if (observers.contains(observer)) {
                    observer.onChanged(value);
                }
            }
        }
    }
}
