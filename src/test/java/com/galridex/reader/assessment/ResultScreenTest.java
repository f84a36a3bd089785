/*
 * Records attempts on the test server with submit() and opens CourseAssessmentAnalyticsActivity
 * through openResult(). The tests then check the figures, remark, chart and the buttons offered.
 * The PASS answers score 5.5 of 11 on the basics quiz and clear its pass mark; a lone right answer
 * on q6 scores 1 and fails. The controlled-flow flag decides whether a fail still offers the next
 * item. Further tests follow the buttons into the solutions review, a re-attempt, the next-item
 * broadcast and the paged live-test leaderboard.
 */
package com.galridex.reader.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.LeaderBoardActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The result screen: marks and analysis, pass and fail, solutions, re-attempts, leaderboards. */
public class ResultScreenTest extends AssessmentTestBase {

    /** 5.5 of 11: right q1, q2, q6, q7; wrong q4 (-0.5). */
    private static final String PASS = "{\"q1\":[\"b\"],\"q2\":[\"b\"],\"q4\":[\"a\"],\"q6\":[\"b\"],\"q7\":[\"a\"]}";

    /**
     * Waits until the main container is shown and the progress bar is gone, so the figures checked
     * afterwards are loaded.
     */
    private CourseAssessmentAnalyticsActivity openResult(String id, String title, boolean live, boolean controlledFlow) {
        CourseAssessmentAnalyticsActivity screen = start(CourseAssessmentAnalyticsActivity.class, result(id, title, live, controlledFlow));
        waitFor(() -> shown(screen, R.id.main_container) && !shown(screen, R.id.course_report_progress_bar));
        return screen;
    }

    /**
     * Counts adapter items rather than child views, so rows outside the laid-out area still count.
     */
    private static int rows(CourseAssessmentAnalyticsActivity screen, int id) {
        return ((RecyclerView) screen.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void resultScreen_showsMarksAccuracyTimeRankGoalsRemarkAndAttempts() throws Exception {
        submit("itm-test", PASS, 125000);
        CourseAssessmentAnalyticsActivity screen = openResult("itm-test", "Basics quiz", false, false);
        // Worked figures for PASS: q1, q2, q6 and q7 give 2 + 2 + 1 + 1, minus 0.5 for q4, which
        // is 5.5. Accuracy is 4 right of 5 answered, 80%. The other 5 of 10 questions are skipped.
        // 125000 ms is 2 min 5 s.
        assertEquals("5.50/11.00", text(screen, R.id.marks_obtained));
        assertEquals("80.00 %", text(screen, R.id.accuracy_textview));
        assertEquals("00:02:05", text(screen, R.id.time_taken_textview));
        assertEquals("4", text(screen, R.id.correct_questions_label));
        assertEquals("1", text(screen, R.id.incorrect_questions_label));
        assertEquals("5", text(screen, R.id.skipped_questions_label));
        assertEquals("2/3", text(screen, R.id.rank_textview));
        assertEquals("33.33", text(screen, R.id.percentile_textview));
        assertEquals(2, rows(screen, R.id.goals_recycler_view));
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.remark_text_view)).getLastLoadDataWithBaseURL().data.contains("Good work, you passed."));
        // A single attempt gives one chart with one legend entry, D1, and a course test shows no
        // leaderboard card.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.comparision_chart_container)).getChildCount());
        assertTrue(text(screen, R.id.chart_legends_text).startsWith("D1: "));
        assertFalse(shown(screen, R.id.leader_board_card));
        // A pass outside controlled flow offers solutions and the next item, and no minimum-marks
        // card.
        assertEquals("View Solution", text(screen, R.id.view_solution_label));
        assertTrue(shown(screen, R.id.next_item_label));
        assertFalse(shown(screen, R.id.pre_course_card));
    }

    @Test
    public void passInControlledFlow_nextUnlocksTheNextItem() throws Exception {
        submit("itm-test", PASS, 60000);
        List<Intent> sent = new ArrayList<>();
        // Collects the local broadcast the screen sends to open a course item, so its action and
        // flag can be checked.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
        CourseAssessmentAnalyticsActivity screen = openResult("itm-test", "Basics quiz", false, true);
        // In controlled flow a pass lets next unlock the following item. It sends one "next"
        // broadcast with ENABLE_NEXT_ITEM set, and the result screen finishes.
        click(screen, R.id.next_item_label);
        waitFor(() -> !sent.isEmpty());
        assertEquals("next", sent.get(0).getStringExtra("ACTION"));
        assertTrue(sent.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failInControlledFlow_offersOnlyReattempt_whichOpensTheInstructionsAgain() throws Exception {
        submit("itm-test", PASS, 60000);
        // The second, failing attempt is the one shown: q6 alone scores 1.00. The quoted pass
        // mark, 4.40, is 40% of the 11 total, and the chart now holds a second attempt, D2.
        submit("itm-test", "{\"q6\":[\"b\"]}", 30000);
        CourseAssessmentAnalyticsActivity screen = openResult("itm-test", "Basics quiz", false, true);
        assertEquals("1.00/11.00", text(screen, R.id.marks_obtained));
        assertTrue(shown(screen, R.id.pre_course_card));
        assertTrue(text(screen, R.id.pre_course_textview).matches("(?s).*Minimum passing marks are\\s+4\\.40.*"));
        // After a fail in controlled flow the solution button becomes Reattempt and next is
        // hidden.
        assertEquals("Reattempt", text(screen, R.id.view_solution_label));
        assertFalse(shown(screen, R.id.next_item_label));
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.remark_text_view)).getLastLoadDataWithBaseURL().data.contains("Keep practising"));
        assertTrue(text(screen, R.id.chart_legends_text).contains("D2: "));

        // Reattempt reopens the instructions for the same item with the controlled-flow flag kept,
        // and starting from there opens the player.
        click(screen, R.id.view_solution_label);
        AssessmentInstructionActivity again = follow(screen, AssessmentInstructionActivity.class);
        assertEquals("itm-test", again.getIntent().getStringExtra("ITEM_ID"));
        assertTrue(again.getIntent().getBooleanExtra("IS_CONTROLLED_FLOW", false));
        click(again, R.id.start_test_button);
        follow(again, AssessmentPlayerActivity2.class);
    }

    @Test
    public void failOutsideControlledFlow_offersReattemptAndNext() throws Exception {
        // q1 answered a is wrong, so negative marking leaves -0.50. Outside controlled flow a fail
        // offers both Reattempt and next, with no pass-mark card.
        submit("itm-test", "{\"q1\":[\"a\"]}", 30000);
        CourseAssessmentAnalyticsActivity screen = openResult("itm-test", "Basics quiz", false, false);
        assertEquals("-0.50/11.00", text(screen, R.id.marks_obtained));
        assertEquals("Reattempt", text(screen, R.id.view_solution_label));
        assertTrue(shown(screen, R.id.next_item_label));
        assertFalse(shown(screen, R.id.pre_course_card));
    }

    @Test
    public void viewSolutions_showsTheLearnersAnswersAgainstTheKey() throws Exception {
        submit("itm-test", PASS, 60000);
        CourseAssessmentAnalyticsActivity screen = openResult("itm-test", "Basics quiz", false, false);
        // View Solution opens the player in review: options are disabled, there is no submit
        // button, and each question is marked against the key.
        click(screen, R.id.view_solution_label);
        AssessmentPlayerActivity2 solutions = follow(screen, AssessmentPlayerActivity2.class);
        assertEquals("Correct", text(solutions, R.id.answer_status_text));
        assertEquals("2 + 3 = 5.", text(solutions, R.id.solution_text));
        assertFalse(shown(solutions, R.id.submit_button));
        assertFalse(((ViewGroup) solutions.findViewById(R.id.options_container)).getChildAt(0).isEnabled());
        // Three steps from question 1 reach q4, answered wrong in PASS, and one more reaches q5,
        // which PASS leaves out.
        for (int i = 0; i < 3; i++) {
            click(solutions, R.id.next_button);
        }
        assertEquals("Incorrect", text(solutions, R.id.answer_status_text));
        click(solutions, R.id.next_button);
        assertEquals("Skipped", text(solutions, R.id.answer_status_text));
        // Viewing solutions must not record another attempt.
        assertEquals(1, attempts("itm-test").size());
    }

    @Test
    public void liveTestResult_showsTopFive_andTheFullLeaderboardPaged() throws Exception {
        // Four live answers score 6.00 of 10.00 and rank 8 of 14. The card lists six rows and
        // links to the full board.
        submit("itm-livetest", "{\"lq1\":[\"a\"],\"lq2\":[\"b\"],\"lq3\":[\"a\"],\"lq4\":[\"a\"]}", 300000);
        CourseAssessmentAnalyticsActivity screen = openResult("itm-livetest", "Weekly live test", true, false);
        assertEquals("6.00/10.00", text(screen, R.id.marks_obtained));
        assertEquals("8/14", text(screen, R.id.rank_textview));
        assertEquals("28.57", text(screen, R.id.percentile_textview));
        assertTrue(shown(screen, R.id.leader_board_card));
        assertEquals(6, rows(screen, R.id.leader_board_recycler_view));
        assertTrue(shown(screen, R.id.view_leaderboard_button));

        click(screen, R.id.view_leaderboard_button);
        Intent intent = next(screen);
        // The leaderboard intent carries the learner's rank and marks as this screen shows them.
        assertEquals("8/14", intent.getCharSequenceExtra("rank").toString());
        assertEquals("6.00", intent.getStringExtra("marks"));
        LeaderBoardActivity board = start(LeaderBoardActivity.class, intent);
        RecyclerView list = board.findViewById(R.id.leaderboard_recycler_view);
        // The full board loads 13 items first and 2 more once scrolled to the last. Scrolling to
        // the new end loads nothing more, so the count stays at 15.
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollToPosition(12);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(14);
        waitFor(() -> true);
        assertEquals(15, list.getAdapter().getItemCount());
    }
}
