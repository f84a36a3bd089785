/*
 * Launches the splash activity under Robolectric, using the backend and session that AppTestBase
 * sets up for each test. It waits until the splash starts another activity and builds that
 * activity from the captured intent. After letting it run for about a second, it prints the
 * activity's class name and the text of each shown, non-empty text view in its window.
 */
package com.galridex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.reader.activity.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, for a look by hand (not part of the test run): `mvn -q test -Dtest=AppStart` starts the
 * stand-in server and the launcher, follows it to the screen it opens and prints what that shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still receives it.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric does not launch started activities on its own, so the intent is replayed by
        // building its target class with it.
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        long settled = System.currentTimeMillis() + 1000;
        // Keeps idling the main looper for one more second, so that loads the screen posts can
        // fill its views before they are read.
        waitFor(() -> System.currentTimeMillis() > settled);
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        collect(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the tree depth-first; a view that is not shown is skipped together with its whole
     * subtree.
     */
    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
