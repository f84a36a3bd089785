/*
 * Shared base for course tests that runs with a signed-in learner. It builds course intents and
 * opens the contents screen, waiting until its list fills or the screen finishes. It also finds
 * rows by their visible text, taps rows after the list's guard time, picks popup menu items, and
 * reads the latest dialog or toast. Other helpers simulate going offline and read a learner's
 * report progress or enrolment from the server's stored rows.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppTestBase;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.utility.GalridexNotificationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The learner signed in; helpers to open My Courses and a course, find and tap rows, menus and dialogs.
 */
public abstract class CoursesTestBase extends AppTestBase {

    @Before
    public void signInFirst() throws Exception {
        GalridexNotificationManager.getInstance(app).close();
        signInLearner();
    }

    protected Intent courseIntent(String courseId, String title) {
        // The defaults describe an online, normal, non-sample course whose items may be
        // downloaded; tests change extras as needed.
        return new Intent(app, CourseTocActivity2.class).putExtra("COURSE_ID", courseId).putExtra("TITLE", title)
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false).putExtra("IS_SAMPLE", false)
                .putExtra("IS_ITEM_DOWNLOADABLE", true);
    }

    /** The course screen, once its contents are listed. */
    protected ActivityController<CourseTocActivity2> course(Intent intent) {
        ActivityController<CourseTocActivity2> toc = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup();
        // Returns when the screen finishes, as an expired course does, or when the contents list
        // has at least one row.
        waitFor(() -> toc.get().isFinishing() || row(toc.get(), R.id.course_item_list, null) != null);
        return toc;
    }

    /** The row of a list whose text shows the given title (the first row when title is null). */
    protected static View row(Activity activity, int listId, String title) {
        RecyclerView list = activity.findViewById(listId);
        // No list yet gives null, so callers such as course() can poll until it appears.
        if (list == null) {
            return null;
        }
        // RecyclerView creates child views only after measure and layout; a 1080 by 20000 pixel
        // box lays out long lists at once, but rows beyond that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the exact text of any TextView inside the row, so a row is found by its
            // title, subtitle or label.
            if (title == null || findText(list.getChildAt(i), title) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected View tocRow(Activity toc, String title) {
        View row = row(toc, R.id.course_item_list, title);
        assertNotNull("no row " + title, row);
        return row;
    }

    /** Taps a contents row after the list's one-second guard has passed. */
    protected void tapItem(Activity toc, String title) {
        // 1100 ms is just past the one-second guard, so the tap is not ignored as too soon after
        // the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        tocRow(toc, title).performClick();
    }

    protected static TextView findText(View view, String text) {
        // Searches depth first and returns the first TextView whose text equals the given string
        // exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected String string(int id, Object... args) {
        // Formats args into the resource string, so expected text matches what the app builds with
        // the same arguments.
        return app.getString(id, args);
    }

    /** Picks an item of the popup menu that is showing. */
    protected void pickMenuItem(String title) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // Clicks the matching item by position with no row view, then idles the main
                // looper so work posted by the click runs.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no item has that title.
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected String dialogMessage() {
        AlertDialog dialog = dialog();
        // Null means no dialog has been shown; a dialog without a message gives the text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected void offline() {
        // With no active network info the app treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected JSONObject progress(String courseId, String itemId) {
        // Returns the item entry from the first report of "user1" for that course, or null when no
        // report matches.
        for (JSONObject report : server.rows("reports", "userId", "user1")) {
            if (report.optString("courseId").equals(courseId)) {
                return report.optJSONObject("courseItems").optJSONObject(itemId);
            }
        }
        return null;
    }

    protected JSONObject enrolment(String courseId) {
        // The first enrolment row of "user1" for the course, or null when none matches.
        for (JSONObject row : server.rows("enrolments", "userId", "user1")) {
            if (row.optString("courseId").equals(courseId)) {
                return row;
            }
        }
        return null;
    }
}
