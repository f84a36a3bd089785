/*
 * Checks how the course contents screen handles tests that already have attempts. basics() opens
 * course crs-basics and clicks its "Live and tests" row. row() and has() find a list row by the
 * exact text of any TextView inside it. tap() clicks a row and returns the new alert dialog, or
 * null when the tap started an activity instead. Attempts are recorded with submit() before or
 * between taps, so each tap sees the count at that moment.
 */
package com.galridex.reader.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseTocActivity2;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A test tapped in the course's contents: attempts left, the limit reached, a live test taken. */
public class AttemptsTest extends AssessmentTestBase {

    /**
     * Waits for the "Live and tests" row and clicks it before any item under it is looked for.
     */
    private CourseTocActivity2 basics() {
        CourseTocActivity2 toc = start(CourseTocActivity2.class, new Intent(app, CourseTocActivity2.class).putExtra("COURSE_ID", "crs-basics")
                .putExtra("TITLE", "Learning Basics").putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false)
                .putExtra("IS_SAMPLE", false).putExtra("IS_ITEM_DOWNLOADABLE", true));
        waitFor(() -> row(toc, "Live and tests") != null);
        row(toc, "Live and tests").performClick();
        return toc;
    }

    private static View row(CourseTocActivity2 toc, String title) {
        RecyclerView list = toc.findViewById(R.id.course_item_list);
        // Null while the list is not yet in the view tree, which keeps the wait in basics()
        // polling.
        if (list == null) {
            return null;
        }
        // Each call lays the list out at a fixed 1080 by 20000 pixels, so the RecyclerView binds
        // views for rows far down the list. Without this, a row below the first screenful would
        // not be a child and could not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Searches depth-first for a TextView, buttons included, whose whole text equals the given
     * text; a partial match does not count.
     */
    private static boolean has(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog tap(CourseTocActivity2 toc, String title) {
        // Lets 1.1 s of main-looper time pass before every tap, so two taps in one test are spaced
        // apart in time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Remembers the current latest dialog so that a dialog left by an earlier tap is not taken
        // as this tap's result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(row(toc, title));
        row(toc, title).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before || shadowOf(toc).peekNextStartedActivity() != null);
        // Null means no new dialog appeared and the tap started an activity, which the caller
        // reads with next().
        return ShadowAlertDialog.getLatestAlertDialog() == before ? null : ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void attemptsLeft_offerStartOrReport_andTheLimitOffersOnlyTheReport() throws Exception {
        // One earlier attempt against a limit of three leaves two, as the message states. The
        // dialog's negative button starts the test's instructions.
        submit("itm-test", "{\"q1\":[\"b\"]}", 60000);
        CourseTocActivity2 toc = basics();
        AlertDialog left = tap(toc, "Basics quiz");
        assertEquals("You have 2 attempts left for this test.", shadowOf(left).getMessage().toString());
        left.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(AssessmentInstructionActivity.class.getName(), next(toc).getComponent().getClassName());

        // Two more attempts use up the third. The dialog then offers Cancel, and its positive
        // button opens the report for itm-test.
        submit("itm-test", "{}", 1000);
        submit("itm-test", "{}", 1000);
        AlertDialog none = tap(toc, "Basics quiz");
        assertEquals("You have used all your attempts for this test.", shadowOf(none).getMessage().toString());
        assertEquals("Cancel", none.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent report = next(toc);
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("itm-test", report.getStringExtra("ASSESSMENT_id"));
    }

    @Test
    public void liveTestAlreadyTaken_opensItsReport() throws Exception {
        // A live test that has been taken goes straight to its report with no dialog. The report
        // is flagged live and shows the leaderboard card with 2.00 of 10.00 marks.
        submit("itm-livetest", "{\"lq1\":[\"a\"]}", 60000);
        CourseTocActivity2 toc = basics();
        assertEquals(null, tap(toc, "Weekly live test"));
        Intent report = next(toc);
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("IS_LIVE_TEST", false));
        CourseAssessmentAnalyticsActivity screen = start(CourseAssessmentAnalyticsActivity.class, report);
        waitFor(() -> shown(screen, R.id.leader_board_card));
        assertEquals("2.00/10.00", text(screen, R.id.marks_obtained));
    }
}
