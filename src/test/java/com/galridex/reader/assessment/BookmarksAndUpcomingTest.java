/*
 * Reaches two screens from the Home menu through fromHome(), which starts HomeScreenActivity,
 * clicks the given menu item and follows the activity that starts. The bookmark test reads rows
 * rendered into WebViews and calls the page's JavaScript bridge as a tap would. It then walks the
 * opened questions in review mode and removes a bookmark at the end. The upcoming-tests test
 * refuses a test that has not started, takes the open one through its instruction dialog to
 * hand-in, checks the stored essay answer, and reopens the list to see it shrink.
 */
package com.galridex.reader.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.BookmarkedQuestionsActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.UpcomingAssessmentsActivity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bookmarked questions and upcoming tests, both reached from Home. */
public class BookmarksAndUpcomingTest extends AssessmentTestBase {

    /** Home's menu item opens the screen. */
    private <T extends android.app.Activity> T fromHome(int menuItem, Class<T> screen) {
        com.galridex.reader.activity.HomeScreenActivity home = start(com.galridex.reader.activity.HomeScreenActivity.class,
                new Intent(app, com.galridex.reader.activity.HomeScreenActivity.class));
        // The assertion fails if Home does not handle the menu item.
        assertTrue(shadowOf(home).clickMenuItem(menuItem));
        return follow(home, screen);
    }

    @Test
    public void bookmarkedQuestions_listThem_andATapOpensThatQuestionWithItsAnswer() throws Exception {
        BookmarkedQuestionsActivity screen = fromHome(R.id.action_question_bookmarks, BookmarkedQuestionsActivity.class);
        RecyclerView list = screen.findViewById(R.id.course_items_list);
        // Waits for both the adapter count and the laid-out children to reach two, since the rows
        // are read through getChildAt below.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        WebView first = list.getChildAt(0).findViewById(R.id.webview);
        String row = shadowOf(first).getLastLoadDataWithBaseURL().data;
        // The row's HTML carries the bookmark id bm-2 as its data-id, the same value passed back
        // through the bridge to open it.
        assertTrue(row.contains("data-id='bm-2'") && row.contains("Basics quiz") && row.contains("What is 10 - 4?"));
        assertTrue(shadowOf((WebView) list.getChildAt(1).findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Water boils at (C)?"));

        // Calls loadBookMark on the object registered as JsInterface, as the page's script would
        // on a tap. setAccessible allows the call even when the bridge class is not public.
        Object js = shadowOf(first).getJavascriptInterface("JsInterface");
        java.lang.reflect.Method tapped = js.getClass().getMethod("loadBookMark", String.class);
        tapped.setAccessible(true);
        tapped.invoke(js, "bm-2");
        AssessmentPlayerActivity2 question = follow(screen, AssessmentPlayerActivity2.class);
        // Opened from a bookmark, the player shows the question with the learner's status and the
        // solution, and has no submit button or timer.
        assertEquals("What is 10 - 4?", text(question, R.id.question_text));
        assertEquals("Skipped", text(question, R.id.answer_status_text));
        assertEquals("10 - 4 = 6.", text(question, R.id.solution_text));
        assertFalse(shown(question, R.id.submit_button));
        assertFalse(shown(question, R.id.timer_text));

        // Next opens the following bookmarked question as a new activity and finishes the current
        // one; the last question has no next button.
        click(question, R.id.next_button);
        AssessmentPlayerActivity2 following = follow(question, AssessmentPlayerActivity2.class);
        assertTrue(question.isFinishing());
        assertEquals("Water boils at (C)?", text(following, R.id.question_text));
        assertEquals("Skipped", text(following, R.id.answer_status_text));
        assertFalse(shown(following, R.id.next_button));
        // Toggling the bookmark off on this question deletes record bm-1 on the server.
        click(following, R.id.bookmark_button);
        waitFor(() -> text(following, R.id.bookmark_button).equals("Add Bookmark"));
        assertEquals(null, server.find("questionBookmarks", "_id", "bm-1"));
    }

    @Test
    public void upcomingTests_openOneStarts_afterItsInstructions_andIsHandedIn() throws Exception {
        UpcomingAssessmentsActivity screen = fromHome(R.id.action_upcoming_tests, UpcomingAssessmentsActivity.class);
        RecyclerView list = screen.findViewById(R.id.upcoming_recycler_view);
        // There are two upcoming tests: the first is open now, the second starts later.
        waitFor(() -> list.getChildCount() == 2);
        Button open = list.getChildAt(0).findViewById(R.id.take_test_button);
        Button later = list.getChildAt(1).findViewById(R.id.take_test_button);
        assertEquals("Take Test", open.getText().toString());
        // The later test's button shows its start date. Either of two day strings is accepted,
        // since the rendered date depends on the device time zone.
        assertTrue(later.getText().toString().startsWith("31 Dec 2098") || later.getText().toString().startsWith("01 Jan 2099"));

        // Tapping the test that has not started shows a toast and starts nothing.
        later.performClick();
        waitForToast("This test has not started yet.");
        assertEquals(null, nextOrNull(screen));

        open.performClick();
        AssessmentPlayerActivity2 player = follow(screen, AssessmentPlayerActivity2.class);
        // The player opens with its instructions in a dialog fragment tagged instructions. The
        // timer holds at the full 00:20:00 until the dialog's button is pressed, and only then
        // counts down.
        DialogFragment instructions = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("instructions");
        assertTrue(instructions.getDialog().isShowing());
        waitFor(() -> true);
        assertEquals("00:20:00", text(player, R.id.timer_text));
        instructions.getDialog().findViewById(R.id.assessment_instruction_diaog_button).performClick();
        waitFor(() -> !text(player, R.id.timer_text).equals("00:20:00"));

        // Answers the first question, skips the second and writes the essay in the third, which is
        // stored under u3.
        answer(player, "Pacific");
        click(player, R.id.next_button);
        click(player, R.id.next_button);
        ((android.widget.EditText) player.findViewById(R.id.subjective_answer)).setText("Two chapters a week.");
        click(player, R.id.submit_button);
        confirmLatestDialog();
        Intent result = next(player);
        assertTrue(result.getBooleanExtra("IS_LIVE_TEST", false));
        assertEquals("Two chapters a week.", server.find("assessmentAttempts", "assessmentId", "upc-open")
                .getJSONObject("answers").getJSONArray("u3").getString(0));

        // The essay waits for review, so the result screen only confirms the submission.
        CourseAssessmentAnalyticsActivity submitted = start(CourseAssessmentAnalyticsActivity.class, result);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Successfully Submitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming the submission dialog must finish the result screen.
        confirmLatestDialog();
        assertTrue(submitted.isFinishing());

        // A freshly opened list shows a single test, because the one just handed in is no longer
        // listed.
        UpcomingAssessmentsActivity again = start(UpcomingAssessmentsActivity.class, new Intent(app, UpcomingAssessmentsActivity.class));
        RecyclerView left = again.findViewById(R.id.upcoming_recycler_view);
        waitFor(() -> left.getChildCount() == 1);
    }
}
