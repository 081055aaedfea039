/*
 * Waits for work that the app finishes on other threads or posts to the main looper. holds polls a
 * condition while draining the main looper until a deadline, and until fails the test after 10
 * seconds. nextStarted waits for a started service or activity and takes it.
 */
package testutil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, as Android would, until a condition holds. */
public final class Await {
    public static boolean holds(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper runs posted work only when told, so each poll drains it
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Waits for the service or activity that the app starts next, and takes it. */
    public static Intent nextStarted(Application app) {
        until(() -> shadowOf(app).peekNextStartedService() != null || shadowOf(app).peekNextStartedActivity() != null);
        // If both are pending, the service is taken and the activity stays queued.
        Intent service = shadowOf(app).getNextStartedService();
        return service != null ? service : shadowOf(app).getNextStartedActivity();
    }

    public static void until(BooleanSupplier condition) {
        assertTrue("condition not met in time", holds(condition, 10000));
    }
}
