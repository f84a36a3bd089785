/*
 * Extends AppTestBase with a learner signed in before each test, plus helpers for the test and
 * assignment screens. It builds intents shaped like the course screen's for course crs-basics,
 * starts and follows activities, and reads and clicks views by id. It also taps labelled options,
 * confirms dialogs, waits for toasts, and reads or posts attempts through the server and
 * ApiClient.
 */
package com.galridex.reader.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppTestBase;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A signed-in learner, the screens of tests and assignments, and what the backend stored. */
public abstract class AssessmentTestBase extends AppTestBase {

    @Before
    public void signInForTests() throws Exception {
        signInLearner();
        ShadowToast.reset();
    }

    /** What the course screen sends to the instruction screen for one of its tests. */
    protected Intent courseTest(String id, String title, String instructions, boolean controlledFlow) {
        return new Intent(app, com.galridex.reader.activity.AssessmentInstructionActivity.class)
                .putExtra("TITLE", title).putExtra("ITEM_ID", id).putExtra("COURSE_ID", "crs-basics")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false).putExtra("SOLUTION_MODE", false)
                .putExtra("IS_CONTROLLED_FLOW", controlledFlow).putExtra("IS_COMPLETED", false).putExtra("INDEX", "")
                .putExtra("ASSESSMENT_INSTRUCTION", instructions).putExtra("SHOW_DEFAULT_INSTRUCTIONS", true)
                .putExtra("BOOKMARK_SUPPORT", true).putExtra("IS_SAMPLE", false);
    }

    /** What the course screen sends to the result screen. */
    protected Intent result(String id, String title, boolean live, boolean controlledFlow) {
        return new Intent(app, com.galridex.reader.activity.CourseAssessmentAnalyticsActivity.class)
                .putExtra("ASSESSMENT_id", id).putExtra("ASSESSMENT_TITLE", title).putExtra("IS_COURSE_DOWNLOADED", false)
                .putExtra("IS_CONTROLLED_FLOW", controlledFlow).putExtra("COURSE_ID", "crs-basics").putExtra("COURSE_TYPE", "normal")
                .putExtra("INDEX", "").putExtra("IS_COMPLETED", false).putExtra("ASSESSMENT_TYPE", live ? "livetest" : "assessment")
                .putExtra("BOOKMARK_SUPPORT", true).putExtra("IS_LIVE_TEST", live);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen started (Home's permission request aside). */
    protected Intent next(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextOrNull(from)) != null);
        return next[0];
    }

    /**
     * Drains queued permission-request intents and returns the first other intent, or null when
     * none is queued. Discarded intents are gone for later calls.
     */
    protected Intent nextOrNull(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = next(from);
        // Fails with both class names when the screen opened is not the one expected, before
        // anything is built.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    protected static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        // Checks only this view's own visibility, not whether a parent hides it.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps the answer option or section button with this text. */
    protected void tap(AssessmentPlayerActivity2 player, int containerId, String label) {
        ViewGroup container = player.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Matches by prefix on the child's text, and the first child wins: label B picks the
            // first option whose text starts with B. Every child before the match must be a
            // TextView.
            if (((TextView) container.getChildAt(i)).getText().toString().startsWith(label)) {
                container.getChildAt(i).performClick();
                // A condition that is already true just idles the main looper once, running what
                // the click posted.
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    protected void answer(AssessmentPlayerActivity2 player, String option) {
        tap(player, R.id.options_container, option);
    }

    protected void confirmLatestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Only the most recent dialog is confirmed, by its positive button; assertNotNull fails
        // first if no dialog was shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The learner's attempts at a test, oldest first. */
    protected List<JSONObject> attempts(String testId) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject attempt : server.rows("assessmentAttempts", "assessmentId", testId)) {
            // Keeps only the rows whose userId is user1; rows without a userId are dropped.
            if (attempt.optString("userId").equals("user1")) {
                mine.add(attempt);
            }
        }
        return mine;
    }

    /** Hands in answers as the player does. */
    protected JSONObject submit(String testId, String answers, long millis) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("answers", answers);
        // The time taken is sent as a decimal string of milliseconds, for example 90000 for a
        // minute and a half. The answer must be a JSON object, or JSONException is thrown.
        params.put("timeTaken", String.valueOf(millis));
        return new JSONObject(ApiClient.doPostRequest("courses/crs-basics/assessments/" + testId + "/submit", params).getResponse());
    }
}
