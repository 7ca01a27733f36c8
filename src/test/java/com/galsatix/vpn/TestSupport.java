package com.galsatix.vpn;

import android.app.Activity;
import android.os.Looper;

import com.galsatix.vpn.repository.AppRepository;
import com.galsatix.vpn.utils.AppDataLoader;
import com.galsatix.vpn.utils.LoadState;
import com.jalderio.stub.ApiStubServer;
import com.jalderio.vpn.http.ApiManager;
import com.jalderio.vpn.util.PrefersUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

/** Points the app at a fresh stub API server, as the start does. */
public class TestSupport {
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    public static ApiStubServer startStub() {
        ApiStubServer server = ApiStubServer.start();
        PrefersUtil.saveList(PrefersUtil.BASE_URL_LIST, new ArrayList<>(Collections.singletonList(server.baseUrl())));
        AppRepository.INSTANCE.getUrlList().clear();
        AppRepository.INSTANCE.seturl("");
        return server;
    }

    /** Builds and shows an activity that destroyAll ends (left alive, it would still follow the loader). */
    public static <T extends Activity> ActivityController<T> setup(Class<T> type) {
        return started(Robolectric.buildActivity(type)).setup();
    }

    public static <T extends Activity> ActivityController<T> started(ActivityController<T> controller) {
        STARTED.add(controller);
        return controller;
    }

    public static void destroyAll() throws Exception {
        for (ActivityController<?> controller : STARTED) controller.pause().stop().destroy();
        STARTED.clear();
        awaitLinkFetches();
    }

    /**
     * Waits for the link tab's subscription fetches to end. One still running when its stub server
     * stops retries without end, and each retry resets is_ok under the later tests.
     */
    public static void awaitLinkFetches() throws Exception {
        Field client = ApiManager.class.getDeclaredField("PLAIN_CLIENT");
        client.setAccessible(true);
        Dispatcher dispatcher = ((OkHttpClient) client.get(null)).dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
    }

    /** Waits until the running AppDataLoader load ends, runs the main looper, and returns its steps. */
    public static List<LoadState<?>> awaitLoad() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            List<LoadState<?>> states = AppDataLoader.INSTANCE.getLoadState().getReplayCache();
            LoadState<?> last = states.get(states.size() - 1);
            if (last == LoadState.Complete.INSTANCE || last == LoadState.Error.INSTANCE
                    || last == LoadState.StrongerUpdate.INSTANCE) {
                shadowOf(Looper.getMainLooper()).idle();
                return states;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the load never ended");
    }

    /** Lets the app's threads work and runs the main looper until cond holds. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i == 400) throw new AssertionError("timed out");
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
