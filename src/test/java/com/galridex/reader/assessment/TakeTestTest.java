/*
 * Takes the basics quiz through AssessmentInstructionActivity and AssessmentPlayerActivity2.
 * openBasicsQuiz() starts the instructions, checks their text and follows Start into the player.
 * Tests then answer, move between questions and sections, bookmark, switch language and submit,
 * checking both the result intent and the attempt the test server stored. In the cases scored
 * here, Part A answers are worth 2 with at most three counted, q6 and q7 in Part B are worth 1,
 * and a wrong answer costs 0.5. downloadCourse() unpacks a course archive under a base folder, so
 * the offline and SD-card tests can run without a connection or with scoring done on the device.
 */
package com.galridex.reader.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.utility.AssessmentDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Taking a course test: instructions, answers, sections, bookmarks, submitting; offline too. */
public class TakeTestTest extends AssessmentTestBase {

    /**
     * The instruction page must show this text together with a standing rule it does not contain,
     * as openBasicsQuiz() checks.
     */
    private static final String INSTRUCTIONS = "<p>Answer the questions in both parts. In Part A only three answers count.</p>";

    private AssessmentPlayerActivity2 openBasicsQuiz() {
        AssessmentInstructionActivity instructions = start(AssessmentInstructionActivity.class, courseTest("itm-test", "Basics quiz", INSTRUCTIONS, false));
        String page = shadowOf((WebView) instructions.findViewById(R.id.instruction_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("only three answers count") && page.contains("Do not use any reference material"));
        click(instructions, R.id.start_test_button);
        AssessmentPlayerActivity2 player = follow(instructions, AssessmentPlayerActivity2.class);
        // Starting the test finishes the instruction screen.
        assertTrue(instructions.isFinishing());
        return player;
    }

    @Test
    public void takeCourseTest_movesThroughQuestionsAndSections_andTheServerScoresIt() throws Exception {
        AssessmentPlayerActivity2 player = openBasicsQuiz();
        assertEquals("Question 1 of 10 | Part A", text(player, R.id.question_number_text));
        String startTime = text(player, R.id.timer_text);
        // Only the prefix is checked, since the clock may already have moved since the player
        // opened.
        assertTrue(startTime.startsWith("00:1"));
        answer(player, "5");
        click(player, R.id.next_button);
        assertEquals("What is 10 - 4?", text(player, R.id.question_text));
        answer(player, "7");
        // Tapping Part B jumps to its first question, question 6.
        tap(player, R.id.section_container, "Part B");
        assertEquals("Question 6 of 10 | Part B", text(player, R.id.question_number_text));
        answer(player, "table");
        tap(player, R.id.section_container, "Part A");
        // Back in Part A, the section button counts two answers of the three allowed, and question
        // 1 still has its second option, the "5" answer, checked.
        assertEquals("Part A (2/3)", ((android.widget.Button) ((LinearLayout) player.findViewById(R.id.section_container)).getChildAt(0)).getText().toString());
        assertTrue(((CompoundButton) ((LinearLayout) player.findViewById(R.id.options_container)).getChildAt(1)).isChecked());
        waitFor(() -> !text(player, R.id.timer_text).equals(startTime));

        // 3 of 10: q1, q2 and q6 are answered.
        click(player, R.id.submit_button);
        assertEquals("You have answered 3 of 10 questions. Submit the test?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirmLatestDialog();
        Intent result = next(player);
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("itm-test", result.getStringExtra("ASSESSMENT_id"));
        assertEquals("crs-basics", result.getStringExtra("COURSE_ID"));
        assertFalse(result.getBooleanExtra("IS_LIVE_TEST", true));

        List<JSONObject> stored = attempts("itm-test");
        assertEquals(1, stored.size());
        JSONObject attempt = stored.get(0);
        // The server's score is q1 right 2, q2 wrong -0.5, q6 right 1, for 2.5, with 2 right, 1
        // wrong and 7 skipped.
        assertEquals(2.5, attempt.getDouble("marksObtained"), 0.001);
        assertEquals(11, attempt.getDouble("assessmentTotalMarks"), 0.001);
        assertEquals(2, attempt.getInt("correctQuestions"));
        assertEquals(1, attempt.getInt("incorrectQuestions"));
        assertEquals(7, attempt.getInt("skippedQuestions"));
    }

    @Test
    public void sectionLimit_refusesOneAnswerTooMany_andTheServerCountsOnlyTheFirst() throws Exception {
        AssessmentPlayerActivity2 player = openBasicsQuiz();
        answer(player, "5");
        click(player, R.id.next_button);
        answer(player, "6");
        click(player, R.id.next_button);
        // The third question takes two selections, making three answered questions in Part A.
        answer(player, "4");
        answer(player, "8");
        click(player, R.id.next_button);
        // A fourth answer in Part A is refused with a toast, and nothing is kept for q4.
        answer(player, "9");
        waitForToast("You can answer only 3 questions in Part A. Clear an answer there first.");
        assertEquals(0, AssessmentDataManager.getInstance().getAnswerJsonArrayByQuestionId("q4").length());
        // Clearing the previous question's answer frees a place, so the same answer on q4 is then
        // kept as b.
        click(player, R.id.prev_button);
        click(player, R.id.clear_button);
        click(player, R.id.next_button);
        answer(player, "9");
        assertEquals("[\"b\"]", AssessmentDataManager.getInstance().getAnswerJsonArrayByQuestionId("q4").toString());

        // Four answers in Part A sent anyway: only the first three count, and Part A is worth 3 x 2.
        JSONObject reply = submit("itm-test", "{\"q1\":[\"b\"],\"q2\":[\"a\"],\"q3\":[\"c\",\"b\"],\"q4\":[\"b\"],\"q6\":[\"b\"]}", 60000);
        // Worked sum: q1 right +2, q2 wrong -0.5, q3 +2, q4 ignored as the fourth Part A answer,
        // q6 +1, giving 4.5.
        assertEquals(2 - 0.5 + 2 + 1, reply.getDouble("marksObtained"), 0.001);
        assertEquals(11, reply.getDouble("totalMarks"), 0.001);
    }

    @Test
    public void bookmarkInTheTest_isStoredAndRemoved() {
        AssessmentPlayerActivity2 player = openBasicsQuiz();
        click(player, R.id.next_button);
        // The second question starts bookmarked as bm-2. Removing the bookmark deletes that
        // record, and bookmarking the third adds one record for q3.
        assertEquals("Remove Bookmark", text(player, R.id.bookmark_button));
        click(player, R.id.bookmark_button);
        waitFor(() -> text(player, R.id.bookmark_button).equals("Add Bookmark"));
        assertEquals(null, server.find("questionBookmarks", "_id", "bm-2"));
        click(player, R.id.next_button);
        click(player, R.id.bookmark_button);
        waitFor(() -> text(player, R.id.bookmark_button).equals("Remove Bookmark"));
        assertEquals(1, server.rows("questionBookmarks", "questionId", "q3").size());
    }

    @Test
    public void multilingualQuestion_switchesLanguage() {
        AssessmentPlayerActivity2 player = openBasicsQuiz();
        // Only the second question offers a second language; its button reads EN, and one tap
        // shows the other text.
        assertFalse(shown(player, R.id.language_button));
        click(player, R.id.next_button);
        assertEquals("EN", text(player, R.id.language_button));
        click(player, R.id.language_button);
        assertEquals("10 - 4 कितना है?", text(player, R.id.question_text));
    }

    @Test
    public void maximumAttemptsReached_theTestDoesNotOpen() throws Exception {
        // Three recorded attempts reach the limit, so Start shows a toast and opens nothing, and
        // the server's isAttempted endpoint reports the count.
        for (int i = 0; i < 3; i++) {
            submit("itm-test", "{}", 1000);
        }
        AssessmentInstructionActivity instructions = start(AssessmentInstructionActivity.class, courseTest("itm-test", "Basics quiz", INSTRUCTIONS, false));
        click(instructions, R.id.start_test_button);
        waitForToast("You have used all your attempts for this test.");
        assertEquals(null, nextOrNull(instructions));
        assertEquals("{\"attempts\":3}", com.galridex.reader.network.ApiClient.doGetRequest("courses/crs-basics/assessments/itm-test/isAttempted",
                new java.util.HashMap<String, String>()).getResponse());
    }

    /** Downloads the course as the app does and unpacks it where downloaded courses live. */
    private void downloadCourse(String courseId, File base) throws Exception {
        // The session id goes in as authToken, and the archive unpacks into base/user1/courseId.
        URL url = new URL(server.getRoot() + "offline/courses/" + courseId + "/download?authToken=" + app.getSessionId());
        File dir = new File(base, "user1/" + courseId);
        dir.mkdirs();
        try (InputStream in = ((HttpURLConnection) url.openConnection()).getInputStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // Parent folders are made for each entry, so entries in subfolders unpack too.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    zip.transferTo(out);
                }
            }
        }
    }

    @Test
    public void offlineTest_loadsFromTheDownloadedCourse_andIsHandedInWhenBackOnline() throws Exception {
        // The app's own files folder serves as the downloaded-books base, with an empty type here
        // against "sdcard" in the card test.
        File base = new File(app.getFilesDir(), "courses");
        downloadCourse("crs-basics", base);
        prefs.setDownloadedBooksBasePath(base.getAbsolutePath(), "");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored; setting it to null makes the app
        // see no connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        AssessmentInstructionActivity instructions = start(AssessmentInstructionActivity.class,
                courseTest("itm-test", "Basics quiz", INSTRUCTIONS, false).putExtra("IS_DOWNLOADED", true));
        click(instructions, R.id.start_test_button);
        AssessmentPlayerActivity2 player = follow(instructions, AssessmentPlayerActivity2.class);
        assertEquals("What is 2 + 3?", text(player, R.id.question_text));
        answer(player, "5");
        click(player, R.id.submit_button);
        confirmLatestDialog();
        // Offline, the downloaded questions still load and take answers, but submitting fails with
        // a toast and nothing is stored. Once the network is back, the same answers are handed in,
        // and q1 right scores 2.
        waitForToast("No internet connection");
        assertTrue(attempts("itm-test").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(player, R.id.submit_button);
        confirmLatestDialog();
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), next(player).getComponent().getClassName());
        assertEquals(2, attempts("itm-test").get(0).getDouble("marksObtained"), 0.001);
    }

    @Test
    public void aSubmitThatFails_leavesTheTimeLimitRunning() throws Exception {
        AssessmentPlayerActivity2 player = openBasicsQuiz();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connection the submit fails, yet the timer keeps counting, as the changed text
        // shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(player, R.id.submit_button);
        confirmLatestDialog();
        waitForToast("No internet connection");
        String timeLeft = text(player, R.id.timer_text);
        waitFor(() -> !text(player, R.id.timer_text).equals(timeLeft));
    }

    @Test
    public void sdCardCourse_isScoredOnTheDevice_andShowsItsSolutions() throws Exception {
        // The card course carries the basics quiz in its contents.
        server.find("courses", "_id", "crs-sdcard").getJSONObject("galridex:resource").getJSONArray("galridex:items")
                .put(new JSONObject().put("id", "itm-test").put("type", "assessment").put("title", "Basics quiz"));
        File base = new File(app.getFilesDir(), "card");
        downloadCourse("crs-sdcard", base);
        // With the "sdcard" type the attempt is scored on the device: 1.50 (2 - 0.5), 50% accuracy
        // on two answers, 8 skipped, and no attempt reaches the server.
        prefs.setDownloadedBooksBasePath(base.getAbsolutePath(), "sdcard");
        Intent intent = courseTest("itm-test", "Basics quiz", INSTRUCTIONS, false).putExtra("IS_DOWNLOADED", true)
                .putExtra("COURSE_ID", "crs-sdcard").putExtra("COURSE_TYPE", "sdcard");
        AssessmentInstructionActivity instructions = start(AssessmentInstructionActivity.class, intent);
        click(instructions, R.id.start_test_button);
        AssessmentPlayerActivity2 player = follow(instructions, AssessmentPlayerActivity2.class);
        answer(player, "5");
        click(player, R.id.next_button);
        answer(player, "7");
        click(player, R.id.submit_button);
        confirmLatestDialog();
        CourseAssessmentAnalyticsActivity result = follow(player, CourseAssessmentAnalyticsActivity.class);
        assertEquals("1.50/11.00", text(result, R.id.marks_obtained));
        assertEquals("50.00 %", text(result, R.id.accuracy_textview));
        assertEquals("8", text(result, R.id.skipped_questions_label));
        assertTrue(attempts("itm-test").isEmpty());

        // Solutions also open from this device-scored result, with the answer marked against the
        // key.
        click(result, R.id.view_solution_label);
        AssessmentPlayerActivity2 solutions = follow(result, AssessmentPlayerActivity2.class);
        assertEquals("Correct", text(solutions, R.id.answer_status_text));
        assertEquals("2 + 3 = 5.", text(solutions, R.id.solution_text));
        assertFalse(shown(solutions, R.id.submit_button));
    }
}
