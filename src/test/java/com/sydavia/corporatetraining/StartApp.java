/*
 * Provides the launch helpers that AppTest uses. launch and started run the main looper through
 * idleUntil until MainActivity has its container view, since WebService replies finish on other
 * threads. The start test then prints the visible view tree and draws the window into a PNG.
 */
package com.sydavia.corporatetraining;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import sydavia.SydaviaWebService;

/**
 * The app's start here: MainActivity in Robolectric against the web service replacement (unless
 * -Dservice=off), once its start-up round trip is done; prints the screen and writes
 * target/screenshots/start.png. Run: mvn -q test -Dtest=StartApp [-Dservice=off]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // When the service property is "off", no server runs, so the app starts on its asset
        // config.
        HttpServer server = "off".equals(System.getProperty("service")) ? null : SydaviaWebService.start();
        try {
            MainActivity activity = launch();
            System.out.println("Menu type: " + Config.menuType + ", script version " + Config.script_version + ", title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "");
            View screen = activity.getWindow().getDecorView();
            // Sized to the laid-out window. createBitmap throws if either size is zero, and the
            // NATIVE graphics mode lets the draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/start.png");
            // Creates target/screenshots if it is missing; the result is ignored, and a failure
            // shows up when the stream opens.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            // Stops the server even when launching or drawing fails.
            if (server != null) server.stop(0);
        }
    }

    /** Starts MainActivity and waits until startApp has set its layout. */
    static MainActivity launch() {
        return started(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static MainActivity started(ActivityController<MainActivity> controller) {
        // The container view appears once startApp has set the layout, after the start-up round
        // trip.
        idleUntil(() -> controller.get().findViewById(R.id.container) != null);
        return controller.get();
    }

    /** Runs the main looper while WebService calls finish on their threads, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds. The condition is checked after each idle, so a condition that
        // already holds returns after one idle with no sleep.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The short sleep lets background threads progress between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // An interrupt turns into a test failure instead of ending the wait early.
                throw new AssertionError(ex);
            }
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("timed out");
    }

    private static void print(View view, String indent) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextViews, subclasses included, show their quoted text; WebViews show the last URL they
        // loaded.
        String what = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
            : view instanceof WebView ? " " + shadowOf((WebView) view).getLastLoadedUrl() : "";
        System.out.println(indent + view.getClass().getSimpleName() + what);
        if (view instanceof ViewGroup) {
            // Each level of depth indents its children by two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
