/*
 * Shows the result report of a finished course assessment: marks, accuracy, time taken, answer
 * breakdown, a donut chart, goal-wise results, remarks, rank and percentile, a leaderboard and a
 * chart of up to five attempts. For SD-card-based course types every figure comes from intent
 * extras and is shown at once; otherwise getCourseAssessmentReport fetches the report on a worker
 * thread, fills shared fields such as correctCnt, accuracy, mGoalsList and comparisonData, and its
 * onPostExecute moves them into the views. The pass check sets isPaasInCourseQuiz, which decides
 * whether the bottom action offers the solution or a re-attempt. It also decides whether leaving
 * the screen unlocks the next course item through a local broadcast. The solution/re-attempt
 * button branches on its own label text, so that label acts as state written by onPostExecute.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseGoalwiseListAdapter;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.customviews.DonutChart;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Written once per launch: onCreate reads the extras and wires the views, then either fills the
 * cards directly or starts the report task whose results land in the fields below.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {
    private LinearLayout mBottomContainer;
    private TextView mGoalsAnalyticsLabel, viewSolutionTextView, nextItemTextView;
    private TextView mTimeTakenTextView, marksTextView, mInCorrectQuestions, mCorrectQuestions, mSkippedQuestions;
    private String mCourseId, marksObtained, totalTimeTaken;
    private ProgressBar mProgressBar;
    private LoadAssessmentInstructionTask mLoadAssessmentInstructionTask;
    private String mAssessmentTitle = "";
    private TextView mChartLegendsTextView, mRemarksLabelTextView;
    private String accuracy;
    private DonutChart mDonutChart;
    /**
     * Set only by the report task: true when the score reaches the passing percentage, or when no
     * passing percentage is configured. Stays false on the SD-card path.
     */
    private boolean isPaasInCourseQuiz = false;
    DecimalFormat mNumberFormat;
    private String mCourseType;
    private String mAssessmentId = "";
    private String mItemIndexInToc = "";
    private ApplicationLevel mApp;
    private AssessmentDataManager mDataManager;
    /**
     * Number of attempts plotted, capped at five to match the five slots in comparisonData and the
     * D1 to D5 labels.
     */
    private int previousAttemptsCount;
    private LoadAssessmentTask mLoadAssessmentTask;
    private boolean isCourseDownloaded = false;
    private boolean isControlledFlow = false;
    /**
     * Cleared when the resource sets showSolutionsToLearner to false; onPostExecute then hides the
     * solution button unless a re-attempt is offered.
     */
    private boolean allowSolution = true;
    private int correctCnt, inCorrectCnt, skippedCnt;
    /**
     * Slot 0 holds the total question count, slots 1 to 3 the correct, incorrect and skipped
     * counts, filled on both the SD-card and network paths.
     */
    int[] expense = new int[4];
    /**
     * Marks of up to five attempts in plotting order; slot j is drawn at x = j by
     * openCompariosionChart.
     */
    int[] comparisonData = {0, 0, 0, 0, 0};
    /**
     * X positions for the comparison chart; its length of five also sets how many D labels are
     * added to the axis.
     */
    int[] index = {0, 1, 2, 3, 4};
    private final String[] mComparisonChartLabels = {"D1", "D2", "D3", "D4", "D5"};
    /**
     * Legend HTML for the comparison chart, one paragraph per attempt. The report task appends to
     * it and closes the body tag only when there is at least one attempt.
     */
    private final StringBuilder mComparisionChartHtml = new StringBuilder("<body>");
    private TextView mPreCourseTextView, mRankTextView, mPercentileTextView, mAccuracyTextView, mLeaderBoardLabel;
    private ScrollView mMainContainer;
    private CardView mPreCourseCard, mMarksCard, mReamrkCardView, mLeaderBoardCard;
    private String userMarks;
    private String mRemarkHtml;
    /**
     * Assessment total marks; also used as the y-axis maximum of the comparison chart and as the
     * divisor in the pass percentage.
     */
    double totalMarks;
    private LinearLayout mPercentileContainer, mRankContainer;
    private Button mLeaderBoardButton;
    private RecyclerView mLeaderBoardRecyclerView, mGoalsRecyclerView;
    private ArrayList<AssessmentGoalsEntity> mGoalsList;
    /**
     * Filled on the worker thread for live tests only and handed to LeaderboardAdapter in
     * onPostExecute; the task appends and never clears it.
     */
    private final ArrayList<LeaderBoardEntity> mLeaderBoardList = new ArrayList<>();
    private SessionUtility mPrefs;
    private WebView mRemarkTextView;
    private boolean isLiveTest = false;
    private boolean bookmarkSupport = false;
    private boolean isAlreadyCompleted = false;
    /**
     * Set when a failed attempt in a controlled flow offers a re-attempt. It then blocks the
     * next-item unlock in the next-item click handler and in onBackPressed, and it keeps the
     * solution button visible when solutions are disabled.
     */
    private boolean showReAttempt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_assessment_analytics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mDonutChart = findViewById(R.id.donutChart);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();

        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // preview.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        mMainContainer = findViewById(R.id.main_container);
        mBottomContainer = findViewById(R.id.bottom_container);
        mProgressBar = findViewById(R.id.course_report_progress_bar);
        mRemarksLabelTextView = findViewById(R.id.remark_textview_label);
        mChartLegendsTextView = findViewById(R.id.chart_legends_text);
        mGoalsAnalyticsLabel = findViewById(R.id.goal_wise_report_label);
        nextItemTextView = findViewById(R.id.next_item_label);
        viewSolutionTextView = findViewById(R.id.view_solution_label);
        marksTextView = findViewById(R.id.marks_obtained);
        mCorrectQuestions = findViewById(R.id.correct_questions_label);
        mInCorrectQuestions = findViewById(R.id.incorrect_questions_label);
        mSkippedQuestions = findViewById(R.id.skipped_questions_label);
        mTimeTakenTextView = findViewById(R.id.time_taken_textview);
        mAccuracyTextView = findViewById(R.id.accuracy_textview);
        mPreCourseTextView = findViewById(R.id.pre_course_textview);
        mRankTextView = findViewById(R.id.rank_textview);
        mPercentileTextView = findViewById(R.id.percentile_textview);
        mLeaderBoardLabel = findViewById(R.id.leader_board_label);
        TextView quickSummaryLabel = findViewById(R.id.quick_summary_textview_label);
        TextView previousAttemptLabel = findViewById(R.id.previous_attempt_comparision_label);
        mRemarkTextView = findViewById(R.id.remark_text_view);
        TextView breakDownLabel = findViewById(R.id.break_down_label);
        mMarksCard = findViewById(R.id.marks_card);
        mPreCourseCard = findViewById(R.id.pre_course_card);
        CardView chartCardView = findViewById(R.id.comparision_card);
        mReamrkCardView = findViewById(R.id.remark_card);
        mLeaderBoardCard = findViewById(R.id.leader_board_card);
        mPercentileContainer = findViewById(R.id.percentile_container);
        mRankContainer = findViewById(R.id.rank_container);
        mLeaderBoardButton = findViewById(R.id.view_leaderboard_button);
        mLeaderBoardRecyclerView = findViewById(R.id.leader_board_recycler_view);
        mGoalsRecyclerView = findViewById(R.id.goals_recycler_view);
        // Goal cards scroll sideways, one card per goal entry.
        mGoalsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        Bundle bundle = getIntent().getExtras();

        // IS_LIVE_TEST is read only when present, so isLiveTest keeps its false default otherwise.
        if (getIntent().hasExtra("IS_LIVE_TEST")) {
            isLiveTest = bundle.getBoolean("IS_LIVE_TEST");
        }
        mAssessmentTitle = bundle.getString("ASSESSMENT_TITLE");
        mAssessmentId = bundle.getString("ASSESSMENT_id");
        isCourseDownloaded = bundle.getBoolean("IS_COURSE_DOWNLOADED", false);
        // Defaults matter here: a missing IS_CONTROLLED_FLOW or BOOKMARK_SUPPORT extra counts as
        // true, while a missing IS_COURSE_DOWNLOADED or IS_COMPLETED counts as false.
        isControlledFlow = bundle.getBoolean("IS_CONTROLLED_FLOW", true);
        bookmarkSupport = bundle.getBoolean("BOOKMARK_SUPPORT", true);
        mCourseId = bundle.getString("COURSE_ID");
        mCourseType = bundle.getString("COURSE_TYPE");
        mItemIndexInToc = bundle.getString("INDEX");
        isAlreadyCompleted = bundle.getBoolean("IS_COMPLETED", false);
        getSupportActionBar().setTitle(mAssessmentTitle);
        mDataManager = AssessmentDataManager.getInstance();
        // Two fixed decimals for marks and accuracy, so 70 becomes "70.00" and 18.5 becomes
        // "18.50".
        mNumberFormat = new DecimalFormat("0.00");
        TextView mTotalAnswerLabel = findViewById(R.id.rank_label);
        TextView mPercentileLabel = findViewById(R.id.percentile_label);
        TextView mYourMarksLabel = findViewById(R.id.your_marks_label);
        TextView mAccuracyLabel = findViewById(R.id.accuracy_label);
        TextView mTotalTimeTakenLabel = findViewById(R.id.total_time_taken_label);
        TextView mCorrectAnsLabel = findViewById(R.id.answered_text);
        TextView mRankRemarkLabel = findViewById(R.id.rank_remark);
        TextView mInCorrectLabel = findViewById(R.id.unanswered_text);
        TextView mSkippedLabel = findViewById(R.id.not_visited_text);
        TextView mCourseRemarkLabel = findViewById(R.id.report_remark);

        mRemarksLabelTextView.setText(mApp.getSpString(R.string.remarks, "remarks"));
        quickSummaryLabel.setText(mApp.getSpString(R.string.quick_summary, "quick_summary"));
        mLeaderBoardLabel.setText(mApp.getSpString(R.string.leaderboard, "leaderboard"));
        mLeaderBoardButton.setText(mApp.getSpString(R.string.course_view_more, "course_view_more"));
        breakDownLabel.setText(mApp.getSpString(R.string.breakdown, "breakdown"));
        mGoalsAnalyticsLabel.setText(mApp.getSpString(R.string.goal_wise_report, "goal_wise_report"));
        previousAttemptLabel.setText(mApp.getSpString(R.string.comparison_with_previous_attempts, "comparison_with_previous_attempts"));
        viewSolutionTextView.setText(mApp.getSpString(R.string.view_solution, "view_solution"));
        mTotalAnswerLabel.setText(mApp.getSpString(R.string.rank_label, "rank_label"));
        mPercentileLabel.setText(mApp.getSpString(R.string.percentile, "percentile"));
        mYourMarksLabel.setText(mApp.getSpString(R.string.your_marks, "your_marks"));
        mAccuracyLabel.setText(mApp.getSpString(R.string.accuracy, "accuracy"));
        mTotalTimeTakenLabel.setText(mApp.getSpString(R.string.total_time_taken, "total_time_taken"));
        mRankRemarkLabel.setText(mApp.getSpString(R.string.rank_remark, "rank_remark"));
        mCorrectAnsLabel.setText(mApp.getSpString(R.string.correct, "correct"));
        mInCorrectLabel.setText(mApp.getSpString(R.string.incorrect, "incorrect"));
        mSkippedLabel.setText(mApp.getSpString(R.string.skipped, "skipped"));
        mCourseRemarkLabel.setText(mApp.getSpString(R.string.report_remark_note, "report_remark_note"));
        nextItemTextView.setText(mApp.getSpString(R.string.next_item, "next_item"));

        // An INDEX extra of "last" (any case) marks the final table-of-contents item, which has no
        // next item to open. onPostExecute may later make the button visible again.
        if (!mItemIndexInToc.equalsIgnoreCase("last")) {
            nextItemTextView.setVisibility(View.VISIBLE);
        } else {
            nextItemTextView.setVisibility(View.GONE);
        }

        // The screen finishes after each click; the broadcast tells the course screen which item
        // to open next.
        nextItemTextView.setOnClickListener((view) -> {
            // Unlocking applies only to a first passing attempt: a passed item that was already
            // completed, or a controlled-flow failure with a re-attempt pending, just navigates.
            if (isPaasInCourseQuiz && !isAlreadyCompleted && !(isControlledFlow && showReAttempt)) {
                // For non-SD-card courses the current item is recorded as enabled in
                // SessionUtility before the broadcast asks for the next item with unlocking on;
                // SD-card courses never unlock here.
                if (!Utility.isSdCardBasedCourse(mCourseType)) {
                    mPrefs.enableCourseItem(mCourseId, mAssessmentId);
                    openCourseItem(mAssessmentId, "next", true);
                } else {
                    openCourseItem(mAssessmentId, "next", false);
                }
            } else {
                openCourseItem(mAssessmentId, "next", false);
            }
            finish();
        });

        // One button serves two actions, chosen by its label: "view solution" opens the answers,
        // and the re-attempt label set in onPostExecute restarts the assessment.
        viewSolutionTextView.setOnClickListener(view -> {
            // Compares the current label with the view_solution string, so any text change in
            // onPostExecute switches this handler to the re-attempt branch.
            if (this.viewSolutionTextView.getText().equals(mApp.getSpString(R.string.view_solution, "view_solution"))) {
                // SD-card courses reuse the data already held by AssessmentDataManager and just
                // switch it to solution mode before opening the player.
                if (Utility.isSdCardBasedCourse(mCourseType)) {
                    mDataManager.setSolutionMode(true);
                    Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentPlayerActivity2.class);
                    this.startActivity(intent);
                } else {
                    // Other courses discard the cached assessment data and reload it through
                    // LoadAssessmentTask on the thread pool, so the solution view is built from a
                    // fresh copy.
                    mDataManager.destroyInstance();
                    mLoadAssessmentTask = new LoadAssessmentTask(CourseAssessmentAnalyticsActivity.this, mAssessmentTitle, mAssessmentId,
                            mCourseId, mCourseType, true, bookmarkSupport, isCourseDownloaded, isControlledFlow, mItemIndexInToc, false, isAlreadyCompleted);
                    mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // Re-attempt: the cached data is dropped and the instruction screen is opened
                // after its metadata loads.
                mDataManager.destroyInstance();
                loadAssessmentInstruction(mAssessmentTitle, mAssessmentId, mItemIndexInToc, isCourseDownloaded);
            }
        });

        mLeaderBoardButton.setOnClickListener((view) -> {
            // The profile thumbnail URL carries the stored profilePicVersion as a query value, so
            // a new picture gets a new URL.
            String imgUrl = ApiClient.getApiRoot() + "profile/" + mApp.getUserId_2() + "/thumb?&v=" + mPrefs.getUserInfoByStringKey("profilePicVersion");
            Intent leaderboardIntent = new Intent(this, LeaderBoardActivity.class);
            leaderboardIntent.putExtra("course_id", mCourseId);
            leaderboardIntent.putExtra("assessment_id", mAssessmentId);
            leaderboardIntent.putExtra("name", mPrefs.getUserInfoByStringKey("fname"));
            leaderboardIntent.putExtra("marks", userMarks);
            leaderboardIntent.putExtra("profile_pic_url", imgUrl);
            // The rank text passed on is whatever the rank view shows, including the "/total"
            // suffix added by the report task, for example "3/120".
            leaderboardIntent.putExtra("rank", mRankTextView.getText());
            startActivity(leaderboardIntent);
        });

        // SD-card-based courses get no network call: every figure comes from the intent, and the
        // rank, percentile, comparison chart, goals, remarks and leaderboard are hidden.
        if (Utility.isSdCardBasedCourse(mCourseType)) {
            mProgressBar.setVisibility(View.GONE);
            String temp = bundle.getString("MARKS_OBTAINED");
            totalMarks = bundle.getDouble("TOTAL_MARKS");
            correctCnt = bundle.getInt("CORRECT_COUNT");
            inCorrectCnt = bundle.getInt("INCORRECT_COUNT");
            skippedCnt = bundle.getInt("SKIPPED_COUNT");
            // The extra is already in seconds, unlike the network path, which divides a
            // millisecond value by 1000.
            totalTimeTaken = Utility.getDurationString(bundle.getInt("TIME_TAKEN_IN_SECS"));
            // With no answered questions the accuracy is "0" rather than a division by zero.
            if (correctCnt + inCorrectCnt == 0) {
                accuracy = "0";
            } else {
                // Integer division runs before formatting: 2 correct and 1 incorrect gives 200 / 3
                // = 66, shown as "66.00".
                accuracy = mNumberFormat.format(correctCnt * 100 / (correctCnt + inCorrectCnt));
            }
            expense[0] = bundle.getInt("TOTAL_QUESTION");
            expense[1] = bundle.getInt("CORRECT_COUNT");
            expense[2] = bundle.getInt("INCORRECT_COUNT");
            expense[3] = bundle.getInt("SKIPPED_COUNT");
            // The obtained marks are shown as passed in, while the total is formatted, for example
            // "18.5" and 25 give "18.5/25.00".
            marksObtained = temp + "/" + mNumberFormat.format(totalMarks);

            marksTextView.setText(this.marksObtained);
            mAccuracyTextView.setText(accuracy + " %");
            mTimeTakenTextView.setText(this.totalTimeTaken);
            mCorrectQuestions.setText(String.valueOf(correctCnt));
            mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
            mSkippedQuestions.setText(String.valueOf(skippedCnt));
            mRankContainer.setVisibility(View.GONE);
            mPercentileContainer.setVisibility(View.GONE);
            mPreCourseCard.setVisibility(View.GONE);
            mMarksCard.setVisibility(View.VISIBLE);
            chartCardView.setVisibility(View.GONE);
            mGoalsAnalyticsLabel.setVisibility(View.GONE);
            mGoalsRecyclerView.setVisibility(View.GONE);
            mReamrkCardView.setVisibility(View.GONE);
            mRemarksLabelTextView.setVisibility(View.GONE);
            mLeaderBoardCard.setVisibility(View.GONE);
            mLeaderBoardLabel.setVisibility(View.GONE);
            previousAttemptLabel.setVisibility(View.GONE);
            viewSolutionTextView.setVisibility(View.VISIBLE);
            mBottomContainer.setVisibility(View.VISIBLE);
        } else {
            // Other course types load the report from the server; the views stay hidden until
            // onPostExecute reveals them.
            new getCourseAssessmentReport().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // Same unlock rule as the next-item button, but the broadcast asks the course screen to
        // refresh instead of moving on.
        if (isPaasInCourseQuiz && !isAlreadyCompleted && !(isControlledFlow && showReAttempt)) {
            mPrefs.enableCourseItem(mCourseId, mAssessmentId);
            openCourseItem(mAssessmentId, "refresh", true);
        } else {
            super.onBackPressed();
        }
        // finish() runs on both branches, so the screen closes even when the system back handling
        // has already done so.
        finish();
    }

    /**
     * Runs one network round trip for the report. doInBackground returns "true", "false",
     * "HAS_SUBJECTIVE_QUESTIONS" or the auth-mismatch text, and onPostExecute switches on that
     * string.
     */
    private class getCourseAssessmentReport extends AsyncTask<Void, Void, String> {
        /**
         * Per-run results that doInBackground hands to onPostExecute; other results are written
         * straight into activity fields.
         */
        boolean hasPreviousAttempts = false;
        boolean showLeaderBoard = true;
        String htmlMessage = "";
        String minimumPassingMarks = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The report views stay hidden until onPostExecute reveals them, so half-filled cards
            // are never shown.
            mMainContainer.setVisibility(View.INVISIBLE);
            mBottomContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> param;
            JSONObject jsonObj;
            try {
                param = new HashMap<>();
                // Live tests first load the top of the organisation leaderboard; a non-200 reply
                // leaves the list empty and the report request still runs.
                if (isLiveTest) {
                    param.put("assessmentId", mAssessmentId);
                    param.put("courseId", mCourseId);
                    // limit 5 and skip 0 request the first page of five entries, which the
                    // view-more check in onPostExecute relies on.
                    param.put("limit", "5");
                    param.put("skip", "0");
                    ServiceResponse response = ApiClient.doGetRequest("assessments/" + mAssessmentId + "/org/reports", param);
                    if (response.getStatusCode() == 200) {
                        JSONObject leaderBoardJsonObject;
                        JSONArray leaderBoardJsonArray = new JSONObject(response.getResponse()).getJSONArray("data");
                        // Each row supplies a first name, marks formatted to two decimals, a rank,
                        // and a thumbnail URL built from its userId.
                        for (byte i = 0; i < leaderBoardJsonArray.length(); i++) {
                            LeaderBoardEntity leaderBoardEntity = new LeaderBoardEntity();
                            leaderBoardJsonObject = leaderBoardJsonArray.getJSONObject(i);
                            leaderBoardEntity.setName(leaderBoardJsonObject.getString("fname"));
                            leaderBoardEntity.setMarksObtainer(mNumberFormat.format(leaderBoardJsonObject.getDouble("marksObtained")));
                            leaderBoardEntity.setRank(leaderBoardJsonObject.getInt("rank"));
                            leaderBoardEntity.setProfileImageUrl(ApiClient.getApiRoot() + "profile/" + leaderBoardJsonObject.getString("userId") + "/thumb");
                            mLeaderBoardList.add(leaderBoardEntity);
                        }
                    }
                }
                // The map is cleared and reused so the report request carries only the assessment
                // and course ids.
                param.clear();
                param.put("assessmentId", mAssessmentId);
                param.put("courseId", mCourseId);

                ServiceResponse response = ApiClient.doGetRequest("v1/assessments/" + mAssessmentId + "/users", param);

                if (response.getStatusCode() == 200) {

                    // The server can answer 200 with a plain-text auth message instead of JSON;
                    // returning it as the result sends the user to login.
                    if (response.getResponse().trim().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }
                    JSONObject responseObj = new JSONObject(response.getResponse());
                    String studentsCount = "";
                    JSONObject assessmentReportObj;
                    assessmentReportObj = null;

                    // A live report stores the total student count inside the first element of
                    // orgAssessmentLevelReport, and only when that value is an array.
                    if (responseObj.has("liveReport")) {
                        assessmentReportObj = new JSONObject(response.getResponse()).getJSONObject("liveReport");
                        if (assessmentReportObj.has("orgAssessmentLevelReport")) {
                            if (assessmentReportObj.get("orgAssessmentLevelReport") instanceof JSONArray) {
                                // The leading slash lets the count be appended to the rank,
                                // turning rank 3 and 120 students into "3/120"; it stays empty
                                // when the count is absent.
                                studentsCount = "/" + assessmentReportObj.getJSONArray("orgAssessmentLevelReport").getJSONObject(0).getString("totalStudents");
                            }
                        }
                    } else if (new JSONObject(response.getResponse()).has("practiceReport")) {
                        // A practice report carries totalStudents directly on the report object.
                        assessmentReportObj = new JSONObject(response.getResponse()).getJSONObject("practiceReport");
                        studentsCount = "/" + assessmentReportObj.getString("totalStudents");
                    } else {
                        // A reply with neither report returns the sentinel that makes
                        // onPostExecute show the submitted dialog and close the screen.
                        return "HAS_SUBJECTIVE_QUESTIONS";
                    }

                    // Display switches such as leaderboard, showRank, custom messages, solutions
                    // and passing percentage are read from the assessment's resource object.
                    jsonObj = responseObj.getJSONObject("assessment").getJSONObject("galridex:resource");
                    showLeaderBoard = jsonObj.optBoolean("galridex:leaderboard", true);

                    JSONArray userAssessmentAttemptsArray = null;
                    JSONObject userAssessmentJson = null;

                    // Goals, rank and percentile are read only when the report has both goal-level
                    // and question-level sections.
                    if (assessmentReportObj.has("userGoalLevelReport") && assessmentReportObj.has("userQuestionLevelReport")) {
                        // The first question-level report's _id selects which goal rows belong to
                        // this attempt.
                        String userQuestionId = assessmentReportObj.getJSONArray("userQuestionLevelReport").getJSONObject(0).getString("_id");
                        boolean showRank = jsonObj.optBoolean("galridex:showRank", true);
                        mGoalsList = new ArrayList<>();
                        JSONArray goalsArray = assessmentReportObj.getJSONArray("userGoalLevelReport");
                        for (byte i = 0; i < goalsArray.length(); i++) {
                            AssessmentGoalsEntity entity = new AssessmentGoalsEntity();
                            JSONObject object = goalsArray.getJSONObject(i);
                            // Goal rows from other question-level reports are skipped; missing
                            // counts default to 0.
                            if (object.getString("questionLevelId").equals(userQuestionId)) {
                                entity.setGoalTitle(object.getString("goalName"));
                                entity.setCorrectQuestions(object.optInt("correctQuestions", 0));
                                entity.setIncorrectQuestions(object.optInt("incorrectQuestions", 0));
                                entity.setSkipped(object.optInt("skipped", 0));
                                entity.setTotalMarks(object.optInt("totalMarks", 0));
                                entity.setTotalQuestions(object.optInt("totalQuestions", 0));
                                entity.setMarksObtained(object.optInt("marksObtained", 0));
                                mGoalsList.add(entity);
                            }

                        }

                        // Element 0 of the attempts array supplies the headline figures below.
                        userAssessmentAttemptsArray = assessmentReportObj.getJSONArray("userAssessmentLevelReport");
                        userAssessmentJson = userAssessmentAttemptsArray.getJSONObject(0);

                        // Rank and percentile appear only when showRank is on (default true) and
                        // the session reports a course platform; each hide call posts to the UI
                        // thread because this code runs on a worker thread.
                        if (showRank && mPrefs.isCoursePlatform()) {
                            if (assessmentReportObj.has("rank")) {
                                // Rank plus the optional "/total" suffix, posted to the UI thread.
                                String rankText = assessmentReportObj.getString("rank") + studentsCount;
                                runOnUiThread(() -> mRankTextView.setText(rankText));
                            } else {
                                hideRankContainer();
                            }
                            // Percentile needs a percentile value and more than one student; with
                            // a single student the container is hidden.
                            if (assessmentReportObj.has("percentile") && assessmentReportObj.has("totalStudents") && assessmentReportObj.getInt("totalStudents") > 1) {
                                String percentileText = assessmentReportObj.getString("percentile");
                                runOnUiThread(() -> mPercentileTextView.setText(percentileText));
                            } else {
                                hidePercentileContainer();
                            }
                        } else {
                            hidePercentileContainer();
                            hideRankContainer();
                        }
                    }

                    // At most five attempts are plotted; for example, eight attempts still give a
                    // count of 5.
                    previousAttemptsCount = Math.min(userAssessmentAttemptsArray.length(), 5);

                    if (previousAttemptsCount > 0) {
                        hasPreviousAttempts = true;
                        // i walks the first attempts from the highest index down while j fills
                        // slots from 0 up. With three attempts, element 2 goes to D1, element 1 to
                        // D2 and element 0, the one shown in the headline figures, to D3.
                        for (int i = previousAttemptsCount - 1, j = 0; i >= 0; i--) {
                            index[j] = j;
                            long time = userAssessmentAttemptsArray.getJSONObject(i).getJSONObject("createdDate").getLong("time");
                            comparisonData[j] = userAssessmentAttemptsArray.getJSONObject(i).getInt("marksObtained");
                            j++;
                            // One legend line per slot, for example "D1: " and the attempt date in
                            // yyyy-MM-dd HH:mm format, matching the axis labels.
                            mComparisionChartHtml.append("<p>").append("D").append(String.valueOf((byte) j)).append(": ").append(Utility.getDateFromTimeInMillies(time, "yyyy-MM-dd HH:mm")).append("</p>");
                        }
                        mComparisionChartHtml.append("</body>");
                    }

                    // Headline figures come from attempt element 0; missing answer counts default
                    // to 0.
                    double marks = userAssessmentJson.getDouble("marksObtained");
                    totalMarks = userAssessmentJson.getDouble("assessmentTotalMarks");
                    correctCnt = userAssessmentJson.optInt("correctQuestions", 0);
                    inCorrectCnt = userAssessmentJson.optInt("incorrectQuestions", 0);
                    skippedCnt = userAssessmentJson.optInt("skippedQuestions", 0);

                    // The int cast applies before the division by 1000, and the resulting seconds
                    // are formatted by Utility.getDurationString.
                    totalTimeTaken = Utility.getDurationString((int) userAssessmentJson.getLong("totalTime") / 1000);
                    // Same integer accuracy formula as the SD-card path: 7 correct and 3 incorrect
                    // give 700 / 10 = 70, shown as "70.00".
                    if (correctCnt + inCorrectCnt > 0) {
                        accuracy = mNumberFormat.format((correctCnt * 100 / (correctCnt + inCorrectCnt)));
                    } else {
                        accuracy = "0";
                    }
                    expense[0] = userAssessmentJson.getInt("totalQuestions");
                    expense[1] = correctCnt;
                    expense[2] = inCorrectCnt;
                    expense[3] = skippedCnt;
                    // Kept separately for the leaderboard screen, which receives the marks without
                    // the total.
                    userMarks = mNumberFormat.format(marks);
                    marksObtained = userMarks + "/" + mNumberFormat.format(totalMarks);
                    // Percentage of total marks used for both custom messages and the pass check,
                    // for example 12 of 40 gives 30.0.
                    double percentage = 100 * marks / totalMarks;

                    // The first custom message whose range holds the percentage becomes the remark
                    // HTML; with none matching, the remark card stays hidden.
                    if (jsonObj.optBoolean("galridex:showCustomMessages", false)) {
                        // Negative scores are raised to 0 before matching, so they fall into a
                        // range starting at 0.
                        percentage = percentage < 0 ? 0 : percentage;
                        JSONArray messagesArray = jsonObj.getJSONArray("galridex:customMessages");
                        for (byte i = 0; i < messagesArray.length(); i++) {
                            JSONObject messageObj = messagesArray.getJSONObject(i);
                            int min = messageObj.optInt("min", 0);
                            int max = messageObj.optInt("max", 0);
                            // Both bounds are inclusive and the first match wins, so with ranges 0
                            // to 40 and 40 to 100 a score of exactly 40 takes the first message.
                            if (percentage >= min && percentage <= max) {
                                mRemarkHtml = messageObj.optString("msg", "");
                                break;
                            }
                        }
                    }
                    // Solutions are shown unless the resource sets this flag to false.
                    allowSolution = jsonObj.optBoolean("galridex:showSolutionsToLearner", true);
                    // Without a passing percentage every attempt counts as passed. With one, for
                    // example 40, a score of 30% fails and 40% or more passes.
                    if (jsonObj.has("galridex:passingPercentage")) {
                        double minPassingPercentage = jsonObj.optInt("galridex:passingPercentage");
                        if (percentage >= minPassingPercentage) {
                            isPaasInCourseQuiz = true;
                        } else {
                            isPaasInCourseQuiz = false;
                            // Converts the percentage into marks: 40% of 40 total marks gives 16,
                            // formatted as "16.00".
                            minimumPassingMarks = new DecimalFormat("#.00").format(minPassingPercentage * totalMarks / 100);
                            // Failure notice shown in the pre-course card when a re-attempt is
                            // offered; marks and total are plain doubles here, so 12 of 40 reads
                            // "12.0" and "40.0".
                            htmlMessage = "<body>" +
                                    "<p>You scored <span style='color:#b02019'>" + marks + "</span> marks" +
                                    " out of <span style='color:#025915'>" + totalMarks + "</font>.</p>" +
                                    "<p> Minimum passing marks are " + " <span style='color:#025915'>" +
                                    minimumPassingMarks + "</span></p>" +
                                    "</body>";
                        }
                    } else
                        isPaasInCourseQuiz = true;

                    // A non-200 report reply falls through to "false", as does any JSON or network
                    // exception, and onPostExecute shows a generic error toast for it.
                    return "true";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress bar hides for every result; the main container becomes visible only in
            // the "true" branch.
            mProgressBar.setVisibility(View.GONE);
            mBottomContainer.setVisibility(View.VISIBLE);
            // Branches on the sentinel strings returned by doInBackground.
            switch (result) {
                case "true":
                    marksTextView.setText(marksObtained);
                    mCorrectQuestions.setText(String.valueOf(correctCnt));
                    mInCorrectQuestions.setText(String.valueOf(inCorrectCnt));
                    mSkippedQuestions.setText(String.valueOf(skippedCnt));
                    mAccuracyTextView.setText(accuracy + " %");
                    mTimeTakenTextView.setText(totalTimeTaken);
                    mMarksCard.setVisibility(View.VISIBLE);
                    mPreCourseCard.setVisibility(View.GONE);
                    // The leaderboard appears only for live tests whose resource does not turn it
                    // off.
                    if (isLiveTest && showLeaderBoard) {
                        mLeaderBoardRecyclerView.setLayoutManager(new LinearLayoutManager(CourseAssessmentAnalyticsActivity.this, LinearLayoutManager.VERTICAL, false));
                        LeaderboardAdapter adapter = new LeaderboardAdapter(CourseAssessmentAnalyticsActivity.this, mLeaderBoardList);
                        mLeaderBoardRecyclerView.setAdapter(adapter);
                        mLeaderBoardCard.setVisibility(View.VISIBLE);
                        mLeaderBoardLabel.setVisibility(View.VISIBLE);

                        // Only five rows are requested, so five or more rows means more entries
                        // may exist and the view-more button is offered.
                        if (adapter.getItemCount() >= 5) {
                            mLeaderBoardButton.setVisibility(View.VISIBLE);
                        } else {
                            mLeaderBoardButton.setVisibility(View.GONE);
                        }
                    } else {
                        mLeaderBoardCard.setVisibility(View.GONE);
                        mLeaderBoardLabel.setVisibility(View.GONE);
                    }
                    // Draws the donut from the correct, incorrect and skipped counts just set.
                    openChart();
                    // Goals are null when the report lacked goal sections, and empty when no row
                    // matched the question-level id; both hide the goal section.
                    if (mGoalsList != null && mGoalsList.size() > 0) {
                        CourseGoalwiseListAdapter adapter = new CourseGoalwiseListAdapter(mGoalsList);
                        mGoalsRecyclerView.setAdapter(adapter);
                    } else {
                        mGoalsAnalyticsLabel.setVisibility(View.GONE);
                        mGoalsRecyclerView.setVisibility(View.GONE);
                    }
                    // The remark is the custom message picked in doInBackground; without one the
                    // remark card and label stay hidden.
                    if (mRemarkHtml == null || mRemarkHtml.isEmpty()) {
                        mReamrkCardView.setVisibility(View.GONE);
                        mRemarksLabelTextView.setVisibility(View.GONE);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On Lollipop and later, lets the remark page load http resources even
                            // though its base URL is https.
                            mRemarkTextView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        }

                        // Inlines the app's course stylesheet into the remark page; the stream
                        // closes when the block ends.
                        try (InputStream is = getResources().openRawResource(R.raw.course_activity_css)) {
                            // The buffer is sized by available() and filled in one read.
                            byte[] buffer = new byte[is.available()];
                            is.read(buffer);
                            String textContent =
                                    "<html><head><meta name=\"viewport\"" +
                                            " content=\"width=device-width, user-scalable=yes, initial-scale=1\"><meta http-equiv=\"Content-type\""
                                            + " value=\"text/html; charset=utf-8\">\n\n" +
                                            "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
                            // The regex matches a backslash followed by a double quote and turns
                            // it into &quot;. It runs before the remark is appended, so it only
                            // changes the inlined stylesheet.
                            textContent = textContent.replaceAll("\\\\\"", "&quot;") + "\n\n</head><body>" + mRemarkHtml + "</body></html>";
                            // Relative links and images in the remark resolve against the
                            // organisation domain, with https prepended when the stored domain has
                            // no scheme.
                            String orgBaseUrl = mApp.getOrgDomain();
                            if (!orgBaseUrl.contains("http")) {
                                orgBaseUrl = "https://" + orgBaseUrl;
                            }
                            mRemarkTextView.loadDataWithBaseURL(orgBaseUrl, textContent, "text/html", "UTF-8", null);
                            mReamrkCardView.setVisibility(View.VISIBLE);
                            mRemarksLabelTextView.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The comparison chart is drawn only when at least one attempt was read.
                    if (hasPreviousAttempts) {
                        openCompariosionChart();
                    }

                    // Passing shows both actions, and the solution button keeps its "view
                    // solution" label.
                    if (isPaasInCourseQuiz) {
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.VISIBLE);
                    } else if (isControlledFlow && !isAlreadyCompleted) {
                        // Failed first attempt in a controlled flow: the failure notice and a
                        // re-attempt button appear, and next item is hidden so the learner must
                        // retry.
                        showReAttempt = true;
                        mPreCourseTextView.setText(Html.fromHtml(htmlMessage), TextView.BufferType.SPANNABLE);
                        mPreCourseCard.setVisibility(View.VISIBLE);
                        viewSolutionTextView.setText(mApp.getSpString(R.string.re_attempt, "re_attempt"));
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.GONE);
                    } else {
                        // Otherwise the re-attempt label replaces the solution label but moving on
                        // is still allowed.
                        mPreCourseCard.setVisibility(View.GONE);
                        viewSolutionTextView.setText(mApp.getSpString(R.string.re_attempt, "re_attempt"));
                        viewSolutionTextView.setVisibility(View.VISIBLE);
                        nextItemTextView.setVisibility(View.VISIBLE);
                    }
                    // With solutions disabled the solution button goes, unless it is acting as
                    // re-attempt; if next item is also hidden, the whole bottom bar is removed.
                    if (!allowSolution && !showReAttempt) {
                        viewSolutionTextView.setVisibility(View.GONE);
                        if (nextItemTextView.getVisibility() == View.GONE) {
                            mBottomContainer.setVisibility(View.GONE);
                        }
                    }
                    mMainContainer.setVisibility(View.VISIBLE);
                    break;
                // Shows a non-cancelable dialog; its OK button clears the assessment data and
                // closes the screen, and the report views stay hidden.
                case "HAS_SUBJECTIVE_QUESTIONS":
                    mBottomContainer.setVisibility(View.GONE);
                    new AlertDialog.Builder(CourseAssessmentAnalyticsActivity.this)
                            .setTitle(mApp.getSpString(R.string.successfully_submitted, "successfully_submitted"))
                            .setMessage(mApp.getSpString(R.string.subjective_question_on_submit_msg, "subjective_question_on_submit_msg"))
                            .setCancelable(false)
                            .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> {
                                mDataManager.destroyInstance();
                                dialog.dismiss();
                                CourseAssessmentAnalyticsActivity.this.finish();
                            }).show();
                    break;
                // Cancelling the task and opening login replaces the report for an expired
                // session.
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(CourseAssessmentAnalyticsActivity.this);
                    break;
                // Covers "false", meaning a non-200 reply, a parse failure or any other exception
                // in doInBackground.
                default:
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Cancels any earlier instruction load so only the latest one can open the instruction screen.
     */
    private void loadAssessmentInstruction(String title, String assessmentId, String itemIndex, boolean isDownloaded) {
        if (mLoadAssessmentInstructionTask != null) {
            mLoadAssessmentInstructionTask.cancel(true);
        }
        mLoadAssessmentInstructionTask = new LoadAssessmentInstructionTask(title, assessmentId, itemIndex, isDownloaded);
        mLoadAssessmentInstructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the assessment metadata and then opens the instruction screen in place of this one.
     */
    private class LoadAssessmentInstructionTask extends AsyncTask<Void, Void, String> {
        String instructions;
        boolean showDefaultInstructions = false;
        String itemIndex;
        String title;
        String assessmentId;
        boolean isDownloaded;


        private LoadAssessmentInstructionTask(String title, String assessmentId, String itemIndex, boolean isDownloaded) {
            this.itemIndex = itemIndex;
            this.title = title;
            this.assessmentId = assessmentId;
            this.isDownloaded = isDownloaded;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(Void... voids) {
            HashMap<String, String> param = new HashMap<>();

            try {
                // Requests the assessment metadata with an extra true flag to ApiClient; failures
                // in the request or in parsing land in the catch and return "false".
                ServiceResponse response = ApiClient.doGetRequest("assessments/" + assessmentId + "/meta", param, true);
                // Only the first entry of the data array is read.
                JSONObject obj = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0).getJSONObject("galridex:resource");
                // The server title replaces the one passed in, so the instruction screen shows the
                // current name.
                this.title = obj.getString("galridex:title");
                instructions = obj.optString("galridex:instruction", "");
                showDefaultInstructions = obj.optBoolean("galridex:showInstructions", false);
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all view updates and navigation if the activity is already closing when the
            // load ends.
            if (!CourseAssessmentAnalyticsActivity.this.isFinishing()) {
                mProgressBar.setVisibility(View.GONE);
                if (result.equals("true")) {
                    Intent intent = new Intent(CourseAssessmentAnalyticsActivity.this, AssessmentInstructionActivity.class);
                    intent.putExtra("TITLE", this.title);
                    intent.putExtra("ITEM_ID", assessmentId);
                    intent.putExtra("COURSE_ID", mCourseId);
                    intent.putExtra("COURSE_TYPE", mCourseType);
                    intent.putExtra("IS_DOWNLOADED", isDownloaded);
                    intent.putExtra("SOLUTION_MODE", false);
                    intent.putExtra("IS_COMPLETED", isAlreadyCompleted);
                    intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                    intent.putExtra("INDEX", mItemIndexInToc);
                    intent.putExtra("ASSESSMENT_INSTRUCTION", instructions);
                    intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstructions);
                    intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
                    startActivity(intent);
                    // Closing this screen after starting the instruction screen keeps the report
                    // out of the back stack.
                    finish();
                } else {
                    Toast.makeText(CourseAssessmentAnalyticsActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Broadcasts the OPEN_COURSE_ITEM action with the current item id, an action such as "next" or
     * "refresh", and whether the next item should be unlocked.
     */
    private void openCourseItem(String nextItemId, String action, boolean enableNextItem) {
        Intent broadcastIntent = new Intent("OPEN_COURSE_ITEM");
        broadcastIntent.putExtra("CURRENT_ITEM_ID", nextItemId);
        broadcastIntent.putExtra("ACTION", action);
        broadcastIntent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(CourseAssessmentAnalyticsActivity.this).sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow follows the same unlock rule as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts to the UI thread because the report task calls this from doInBackground.
     */
    private void hideRankContainer() {
        runOnUiThread(() -> mRankContainer.setVisibility(View.GONE));
    }

    private void hidePercentileContainer() {
        runOnUiThread(() -> mPercentileContainer.setVisibility(View.GONE));
    }

    /**
     * Converts answer counts to degrees with integer division, for example 6 correct, 3 incorrect
     * and 1 skipped give 216 and 108 degrees, the rest of the ring being skipped.
     */
    private void openChart() {
        int totalQuestions = correctCnt + inCorrectCnt + skippedCnt;
        int correctAngle = (correctCnt * 360 / totalQuestions);
        int inCorrectAngle = (inCorrectCnt * 360 / totalQuestions);
        mDonutChart.setDonutChartIndexes(correctAngle, inCorrectAngle);
    }

    /**
     * Builds an AChartEngine line chart of the plotted attempts' marks and puts it in the
     * comparison container with the D-label legend under it.
     */
    private void openCompariosionChart() {
        // The series title is the prev_attempts_count string formatted with the number of attempts
        // plotted.
        XYSeries courseSeries = new XYSeries(mApp.getSpString(R.string.prev_attempts_count, "prev_attempts_count", previousAttemptsCount));

        // Only filled slots are added, so fewer than five attempts give a shorter line.
        for (int i = 0; i < previousAttemptsCount; i++) {
            courseSeries.add(i, comparisonData[i]);
        }
        final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(courseSeries);
        XYSeriesRenderer dataSetRenderer = new XYSeriesRenderer();
        dataSetRenderer.setColor(Color.rgb(0, 157, 72));
        dataSetRenderer.setPointStyle(PointStyle.CIRCLE);
        dataSetRenderer.setPointStrokeWidth(6);
        dataSetRenderer.setFillPoints(false);
        dataSetRenderer.setChartValuesSpacing(8);
        dataSetRenderer.setChartValuesTextSize(25);
        dataSetRenderer.setChartValuesTextAlign(Paint.Align.RIGHT);
        dataSetRenderer.setLineWidth(3);
        dataSetRenderer.setDisplayChartValues(true);

        XYMultipleSeriesRenderer chartRenderer = new XYMultipleSeriesRenderer();
        chartRenderer.setOrientation(XYMultipleSeriesRenderer.Orientation.HORIZONTAL);
        // Zero numeric x labels leaves the axis to the custom D1 to D5 labels added below.
        chartRenderer.setXLabels(0);
        chartRenderer.setChartTitle("");
        chartRenderer.setXTitle("");
        chartRenderer.setYTitle("");
        chartRenderer.setChartTitleTextSize(32);
        chartRenderer.setAxisTitleTextSize(30);
        chartRenderer.setLabelsTextSize(30);
        chartRenderer.setLegendTextSize(25);
        chartRenderer.setZoomButtonsVisible(false);
        chartRenderer.setPanEnabled(false, false);
        chartRenderer.setClickEnabled(false);
        chartRenderer.setZoomEnabled(false, false);
        chartRenderer.setShowGridY(false);
        chartRenderer.setShowGridX(false);
        chartRenderer.setFitLegend(true);
        chartRenderer.setShowGrid(false);
        chartRenderer.setZoomEnabled(false);
        chartRenderer.setExternalZoomEnabled(false);
        chartRenderer.setAntialiasing(true);
        chartRenderer.setInScroll(false);
        chartRenderer.setLegendHeight(30);
        chartRenderer.setXLabelsAlign(Paint.Align.CENTER);
        chartRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        chartRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        chartRenderer.setYLabels(8);
        chartRenderer.setYLabelsPadding(5);
        // The y axis runs up to the assessment's total marks, so every attempt is drawn on the
        // same full-score scale.
        chartRenderer.setYAxisMax(totalMarks);
        // The x range from -0.5 to 5 fits the five slots at 0 to 4 with a margin on each side.
        chartRenderer.setXAxisMin(-.5);
        chartRenderer.setXAxisMax(5);
        chartRenderer.setBarSpacing(1);
        chartRenderer.setBackgroundColor(Color.WHITE);
        chartRenderer.setMarginsColor(getResources().getColor(R.color.white));
        chartRenderer.setApplyBackgroundColor(true);
        chartRenderer.setMargins(new int[]{40, 40, 40, 40});
        // All five D labels are added even when fewer attempts exist, so the x axis keeps a fixed
        // five-slot layout.
        for (int i = 0; i < index.length; i++) {
            chartRenderer.addXTextLabel(i, mComparisonChartLabels[i]);
        }

        chartRenderer.addSeriesRenderer(dataSetRenderer);
        LinearLayout mChartContainer = findViewById(R.id.comparision_chart_container);
        // Clearing the container first keeps a redraw from stacking a second chart view.
        mChartContainer.removeAllViews();
        View mChartView = ChartFactory.getLineChartView(this, dataset, chartRenderer);
        mChartContainer.addView(mChartView);
        // The legend lists each D label with its attempt date, built by the report task.
        mChartLegendsTextView.setText(Html.fromHtml(mComparisionChartHtml.toString()));
        mChartContainer.setVisibility(View.VISIBLE);
    }
}
