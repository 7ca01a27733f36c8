/*
 * Checks LiveEventBus delivery using a lifecycle owner the test drives by hand. Owner exposes a
 * LifecycleRegistry, which the test moves to RESUMED and later to DESTROYED. The test covers four
 * behaviours: a post made before subscribing is not replayed, the same name returns the same
 * channel, background-thread posts arrive on the main thread, and nothing is delivered once the
 * owner is destroyed.
 */
package com.lu.lulib.liveeventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveEventBusTest {

    static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    @Test
    public void postFromAnyThreadReachesLaterObserversOnMainUntilOwnerDies() throws Exception {
        LiveEventBus.Observable<Integer> bus = LiveEventBus.get().with("lulib_test", Integer.class);
        bus.post(0); // before anyone subscribed: never delivered
        Owner owner = new Owner();
        owner.registry.setCurrentState(Lifecycle.State.RESUMED);
        List<Integer> got = new ArrayList<>();
        List<Boolean> onMain = new ArrayList<>();
        bus.observe(owner, v -> {
            got.add(v);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        });
        // Asking for the same name again, even without a type, returns the same instance.
        assertTrue(LiveEventBus.get().with("lulib_test") == (Object) bus);

        Thread t = new Thread(() -> {
            bus.post(1);
            bus.post(2);
            bus.post(3);
        });
        t.start();
        t.join();
        // Posts from another thread wait on the main looper, so nothing has arrived until the
        // looper is idled. They then arrive in posting order.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // A post from the test thread, which is the main thread here, is delivered at once.
        bus.post(4);
        assertEquals(Arrays.asList(1, 2, 3, 4), got);
        assertEquals(Arrays.asList(true, true, true, true), onMain);

        owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        bus.post(5);
        bus.observe(owner, got::add); // a destroyed owner is not subscribed
        bus.post(6);
        // Neither post 5 nor post 6 reaches an observer after the owner is destroyed.
        assertEquals(4, got.size());
    }
}
