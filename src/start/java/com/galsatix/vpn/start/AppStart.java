/*
 * Runs the app under Robolectric from a plain main method: JUnitCore runs Run.start, and the exit
 * code is 0 only on success. Run.start starts ApiStubServer, registers two nodes backed by
 * loopback sockets, saves the stub URL as the only base_url_list entry and maps
 * ShadowsocksVpnService's binder into the application's bind calls. It then launches the launcher
 * activity and steps real time and the main looper together until the splash starts another
 * activity. It launches that one and prints and screenshots both. The stub server is stopped in
 * finally even when a step throws.
 */
package com.galsatix.vpn.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galsatix.vpn.repository.AppRepository;
import com.jalderio.stub.ApiStubServer;
import com.jalderio.svpn.ShadowsocksVpnService;
import com.jalderio.vpn.R;
import com.jalderio.vpn.util.PrefersUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host here. It starts the stub API server on a free loopback
 * port, points the app at it through the saved base_url_list setting, launches the manifest's launcher intent,
 * lets the splash hand over to the main screen, prints what the main screen shows and saves screenshots of
 * both under target/. Run it with `mvn -B -Pstart process-test-classes`; it is not part of `mvn test`.
 */
public class AppStart {

    public static void main(String[] args) {
        // runClasses collects failures instead of throwing, so main prints each trace itself.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("START FAILED: " + failure.getTrace());
        }
        // Exit code 1 on any failure lets the build step fail; System.exit also ends threads the
        // app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw produce real pixels for the screenshots; the qualifiers fix
     * a 360x640 dp screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Run {

        @Test
        public void start() throws Exception {
            ApiStubServer server = ApiStubServer.start();
            // The stub's nodes are loopback listeners of this run: one normal line, one senior line.
            try (ServerSocket normal = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                 ServerSocket senior = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                // The last argument is 1 for the normal line and 4 for the senior one. Nothing
                // accepts on these listeners, but their backlog of 50 still lets TCP connects
                // complete.
                server.addNode("香港 01", "127.0.0.1", normal.getLocalPort(), 1);
                server.addNode("日本 高级", "127.0.0.1", senior.getLocalPort(), 4);
                Application app = RuntimeEnvironment.getApplication();
                // Saved before any activity starts so the app reads the stub URL; clearing
                // getUrlList drops any URLs already held in memory.
                PrefersUtil.saveList("base_url_list", new ArrayList<>(Collections.singletonList(server.baseUrl())));
                AppRepository.INSTANCE.getUrlList().clear();
                System.out.println("Stub API server: " + server.baseUrl());

                // The host binds the app's VPN service; Robolectric needs it handed in.
                ShadowsocksVpnService service = Robolectric.buildService(ShadowsocksVpnService.class).create().get();
                // Maps this bind intent to the binder of a service created here, so a component of
                // the app binding ShadowsocksVpnService receives that binder.
                Intent bind = new Intent(app, ShadowsocksVpnService.class);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, ShadowsocksVpnService.class), service.onBind(bind));

                // The launcher intent comes from the manifest, so the splash class is not named
                // here.
                Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Activity splash = launch(launch);
                System.out.println("Launcher: " + splash.getClass().getName());
                Intent next = null;
                // Waits up to 200 steps of 50 ms, about 10 s of looper time plus the sleeps, for
                // the splash to start another activity.
                for (int i = 0; i < 200 && next == null; i++) {
                    advance(50);
                    // At step 30, about 1.5 s in, the splash is captured once part-way through.
                    if (i == 30) {
                        screenshot(splash, "start-splash.png");
                        System.out.println("Splash: " + text(splash, R.id.progress_tip));
                    }
                    // Robolectric records started activities instead of launching them; the first
                    // recorded intent ends the loop.
                    next = shadowOf(splash).getNextStartedActivity();
                }
                if (next == null) throw new AssertionError("the splash never opened the main screen");

                Activity main = launch(next);
                // Gives the main screen 60 steps, about 3 s, for its requests to the stub to
                // return and fill the views.
                for (int i = 0; i < 60; i++) advance(50);
                System.out.println("Main screen: " + main.getClass().getName());
                System.out.println("  " + text(main, R.id.tv_user_id));
                System.out.println("  " + text(main, R.id.tv_line_time));
                System.out.println("  " + text(main, R.id.tv_transfer));
                System.out.println("  " + text(main, R.id.tv_vip_type));
                System.out.println("  线路: " + text(main, R.id.tv_line_text));
                System.out.println("  模式: " + text(main, R.id.tv_mode_value));
                screenshot(main, "start-main.png");
            } finally {
                server.stop();
            }
        }

        private static Activity launch(Intent intent) throws ClassNotFoundException {
            // Resolves the class named by the intent's component, so the same helper launches the
            // splash and whatever it started.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // setup() runs create, start, postCreate and resume and makes the window visible, so
            // views are laid out before text and screenshot read them.
            return controller.setup().get();
        }

        /** Lets the app's own threads work, then runs the main looper's due messages. */
        private static void advance(long ms) throws InterruptedException {
            // The sleep gives background threads such as OkHttp's real time to work; idleFor then
            // runs main-looper messages due within the same span.
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }

        private static String text(Activity activity, int id) {
            View view = activity.findViewById(id);
            // A missing view, or one that is not a TextView, prints (none) rather than failing the
            // run.
            return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "(none)";
        }

        private static void screenshot(Activity activity, String name) throws IOException {
            View root = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Writes to the directory in the start.out system property, target by default; that
            // directory must already exist.
            File file = new File(System.getProperty("start.out", "target"), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }
}
