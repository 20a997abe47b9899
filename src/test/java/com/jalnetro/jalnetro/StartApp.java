/*
 * Starts the app as a phone would and follows its chain of activities, then prints what the final
 * screen shows and saves a picture of it. The loop builds each activity from the intent that the
 * previous one started. It stops when an activity starts nothing within about 8 s. The restaurant
 * list is read from the application singleton after the loop, and native graphics mode makes the
 * drawn picture carry real pixels.
 */
package com.jalnetro.jalnetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.jalnetro.other.IWaiterApplication;
import com.jalnetro.jalnetro.other.RestaurantUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): starts the stub backend on 127.0.0.1, launches the app from its
 * launcher activity as the phone would, follows each activity it starts, then prints the visible
 * text of the screen it reached, the restaurants the app loaded with their status, and saves a
 * picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent of the app's own package, the same entry point a home screen uses.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its network calls
            // begin here.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // This 8 s cutoff is shorter than the 10 s timeout in waitUntil, so an activity that
            // never starts another ends the wait quietly instead of failing the run.
            long end = System.currentTimeMillis() + 8_000;
            StubBackend.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null || System.currentTimeMillis() > end);
            // Takes the queued intent off the list. A null result ends the loop, leaving activity
            // as the last screen reached.
            intent = shadowOf(app).getNextStartedActivity();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        printText(screen);
        if (IWaiterApplication.getInstance().getRestaurantList() != null) {
            System.out.println("=== restaurants loaded:");
            for (RestaurantBean restaurant : IWaiterApplication.getInstance().getRestaurantList()) {
                // Vacation is checked first, so a restaurant on vacation never reports open or
                // closed.
                System.out.println(restaurant.getName() + ": " + (RestaurantUtils.isRestaurantOnVacation(restaurant) ? "on vacation"
                        : RestaurantUtils.isOpenNow(restaurant, app) ? "open now" : "closed now"));
            }
        }
        // The bitmap takes the decor view's laid-out size, and drawing into it renders the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws. The stream is
        // closed even if compressing fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture saved to target/screen.png");
    }

    /**
     * Walks the view tree depth first, printing the text of each visible non-empty TextView, which
     * includes buttons and edit fields. A view that is hidden, or that has a hidden ancestor, is
     * skipped along with its whole subtree.
     */
    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
