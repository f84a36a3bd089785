/*
 * Plays the test already loaded into the AssessmentDataManager singleton; an empty test closes the
 * screen at once. showQuestion(index) rebuilds the whole screen for one question from the manager.
 * Every change (option tap, typed answer, clear, language switch, bookmark) goes through
 * saveAnswer or the manager and then renders again. The timer lives in the public static
 * countDownTimer, cleared on each creation and started here only for course tests. Submitting
 * scores the test locally for SD-card courses or posts it through SubmitTask, then opens
 * CourseAssessmentAnalyticsActivity with the result extras.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The test player over AssessmentDataManager: one question at a time, answers kept per question,
 * section limits, bookmarks, the timer, solution mode; submitting opens the result screen.
 */
public class AssessmentPlayerActivity2 extends AppCompatActivity {

    /**
     * Cleared in each onCreate and set to this player's timer. mTimer keeps this instance's own
     * reference, which onDestroy cancels even if a later player has replaced the static.
     */
    public static CountDownTimer countDownTimer;

    private AssessmentDataManager mDataManager;
    private ApplicationLevel mApp;
    /**
     * Index of the question on screen. Only showQuestion sets it.
     */
    private int mIndex;
    /**
     * "" matches no language, so the first showQuestion falls back to the question's first
     * language or "en".
     */
    private String mLanguage = "";
    /**
     * mBinding is true while showQuestion fills the views, so the text watcher ignores those
     * writes. mTimeUp is set when the timer ends and makes failed submits offer a retry.
     * isSubmitting blocks a second submit while one runs.
     */
    private boolean isCompleted, isSubmitting, mBinding, mTimeUp;
    private TextView mNumberText, mTimerText, mQuestionText, mStatusText, mSolutionText;
    private LinearLayout mOptionsContainer, mSectionContainer;
    private EditText mSubjectiveAnswer;
    private Button mLanguageButton, mBookmarkButton, mPrevButton, mNextButton, mClearButton, mSubmitButton;
    /**
     * Section names in order of first appearance. The i-th name labels the i-th button added to
     * mSectionContainer, which refreshSections relies on.
     */
    private final ArrayList<String> mSections = new ArrayList<>();
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        mDataManager = AssessmentDataManager.getInstance();
        // An empty test shows an error and finishes before setContentView, so no view is ever
        // touched.
        if (mDataManager.getTotalQuestionCount() == 0) {
            Toast.makeText(this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (mApp.isScreenshotDisabled2()) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings. It is set
            // before the content view.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_assessment_player2);
        setTitle(mDataManager.getAssessmentTitle());
        isCompleted = getIntent().getBooleanExtra("IS_COMPLETED", false);

        mNumberText = findViewById(R.id.question_number_text);
        mTimerText = findViewById(R.id.timer_text);
        mQuestionText = findViewById(R.id.question_text);
        mStatusText = findViewById(R.id.answer_status_text);
        mSolutionText = findViewById(R.id.solution_text);
        mOptionsContainer = findViewById(R.id.options_container);
        mSectionContainer = findViewById(R.id.section_container);
        mSubjectiveAnswer = findViewById(R.id.subjective_answer);
        mLanguageButton = findViewById(R.id.language_button);
        mBookmarkButton = findViewById(R.id.bookmark_button);
        mPrevButton = findViewById(R.id.prev_button);
        mNextButton = findViewById(R.id.next_button);
        mClearButton = findViewById(R.id.clear_button);
        mSubmitButton = findViewById(R.id.submit_button);

        mPrevButton.setText(mApp.getSpString(R.string.prev_item, "prev_item"));
        mNextButton.setText(mApp.getSpString(R.string.next, "next"));
        mClearButton.setText(mApp.getSpString(R.string.clear_answer, "clear_answer"));
        mSubmitButton.setText(mApp.getSpString(R.string.submit, "submit"));
        // Prev is visible only when index > 0 outside bookmark mode, so index - 1 stays in range.
        mPrevButton.setOnClickListener(v -> showQuestion(mIndex - 1));
        mNextButton.setOnClickListener(v -> next());
        mClearButton.setOnClickListener(v -> {
            QuestionEntity question = mDataManager.getQuestionByIndex(mIndex);
            // Passing the stored answer as previous lets saveAnswer lower the section's attempted
            // count when an answered question is cleared.
            saveAnswer(question, answerOf(question), new JSONArray());
            showQuestion(mIndex);
        });
        mSubmitButton.setOnClickListener(v -> confirmSubmit());
        mBookmarkButton.setOnClickListener(v -> new BookmarkTask(mDataManager.getQuestionByIndex(mIndex)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        mLanguageButton.setOnClickListener(v -> {
            ArrayList<String> languages = mDataManager.getQuestionByIndex(mIndex).getLanguages();
            // Cycles through the question's languages. With ["en", "fr"] and "en" current: (0 + 1)
            // % 2 = 1 gives "fr", and from "fr" (1 + 1) % 2 = 0 gives "en". A language not in the
            // list gives indexOf -1, so the first entry.
            mLanguage = languages.get((languages.indexOf(mLanguage) + 1) % languages.size());
            showQuestion(mIndex);
        });
        mSubjectiveAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips the change made when showQuestion writes the stored answer into the field.
                if (mBinding) {
                    return;
                }
                QuestionEntity question = mDataManager.getQuestionByIndex(mIndex);
                JSONArray answer = new JSONArray();
                // Blank or whitespace-only text counts as no answer. Other text is stored
                // untrimmed as the only element.
                if (!s.toString().trim().isEmpty()) {
                    answer.put(s.toString());
                }
                // When the section limit rejects the answer, showQuestion writes the stored
                // (empty) answer back, which clears the typed text.
                if (!saveAnswer(question, answerOf(question), answer)) {
                    showQuestion(mIndex);
                }
            }
        });
        GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A horizontal fling faster than 500 px/s. A left fling (negative velocity) goes
                // to the next question and a right fling to the previous one, each only when the
                // matching button is visible, so swipes keep the buttons' bounds.
                if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 500) {
                    if (velocityX < 0 && mNextButton.getVisibility() == View.VISIBLE) {
                        next();
                    } else if (velocityX > 0 && mPrevButton.getVisibility() == View.VISIBLE) {
                        showQuestion(mIndex - 1);
                    }
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.question_scroll).setOnTouchListener((v, event) -> swipe.onTouchEvent(event));

        // One button per distinct non-empty section. refreshSections sets the labels.
        for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            String section = mDataManager.getQuestionByIndex(i).getSectionName();
            if (!section.isEmpty() && !mSections.contains(section)) {
                mSections.add(section);
                Button sectionButton = new Button(this);
                sectionButton.setAllCaps(false);
                // Jumps to the first question of that section.
                sectionButton.setOnClickListener(v -> showQuestion(firstIndexOfSection(section)));
                mSectionContainer.addView(sectionButton);
            }
        }

        // Cleared first, so the non-null checks below see only a timer made by this instance.
        countDownTimer = null;
        mTimerText.setVisibility(View.GONE);
        if (!mDataManager.isSolutionMode()) {
            // Recorded only outside solution mode. submit measures time taken from it.
            mDataManager.setStartDate(System.currentTimeMillis());
            if (mDataManager.getAssessmentTime() > 0) {
                mTimerText.setVisibility(View.VISIBLE);
                // The test time is in milliseconds and the label takes whole seconds, so 90000 ms
                // becomes 90.
                mTimerText.setText(Utility.getDurationString((int) (mDataManager.getAssessmentTime() / 1000)));
                countDownTimer = new CountDownTimer(mDataManager.getAssessmentTime(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        mTimerText.setText(Utility.getDurationString((int) (millisUntilFinished / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        // Set before submit, so a failed submit leads to the non-cancellable retry
                        // dialog.
                        mTimeUp = true;
                        mTimerText.setText(Utility.getDurationString(0));
                        Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.time_up_msg, "time_up_msg"), Toast.LENGTH_SHORT).show();
                        submit();
                    }
                };
                mTimer = countDownTimer;
            }
            // A course test had its instructions before it loaded; any other test shows them here.
            if (!mDataManager.isCourseQuiz()) {
                AssessmentInstructionsDialogFragment dialog = new AssessmentInstructionsDialogFragment();
                Bundle args = new Bundle();
                args.putString("ASSESSMENT_INSTRUCTION", mDataManager.getAssessmentInstruction());
                // is_timer tells the dialog whether a timer exists. For these tests the timer
                // isn't started here.
                args.putBoolean("is_timer", countDownTimer != null);
                dialog.setArguments(args);
                dialog.show(getSupportFragmentManager(), "instructions");
            } else if (countDownTimer != null) {
                // A course test's timer starts as soon as the player opens.
                countDownTimer.start();
            }
        }
        // The first render, which also sets mIndex to 0.
        showQuestion(0);
    }

    /**
     * A JSONException is treated as an unanswered question.
     */
    private JSONArray answerOf(QuestionEntity question) {
        try {
            return mDataManager.getAnswerJsonArrayByQuestionId(question.getQuestionId());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static boolean contains(JSONArray array, String value) {
        // Compares string forms through optString, so stored ids match whatever type the JSON
        // holds.
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The same set of options, in any order. */
    private static boolean isCorrect(QuestionEntity question, JSONArray answer) {
        JSONArray correct = question.getAnswer();
        // Needs equal length, and every answered id must be among the correct ones. Correct ["b",
        // "a"] with answer ["a", "b"] passes, while answer ["a"] fails on length.
        if (answer.length() != correct.length()) {
            return false;
        }
        for (int i = 0; i < answer.length(); i++) {
            if (!contains(correct, answer.optString(i))) {
                return false;
            }
        }
        return true;
    }

    private int firstIndexOfSection(String section) {
        for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            if (mDataManager.getQuestionByIndex(i).getSectionName().equals(section)) {
                return i;
            }
        }
        // 0 is returned when no question has the section. Callers pass names from mSections, so a
        // match exists.
        return 0;
    }

    private int answeredCount(String section) {
        int count = 0;
        for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            QuestionEntity question = mDataManager.getQuestionByIndex(i);
            // A null section counts answered questions across the whole test, as confirmSubmit
            // needs.
            if ((section == null || question.getSectionName().equals(section)) && answerOf(question).length() > 0) {
                count++;
            }
        }
        return count;
    }

    private void next() {
        if (mDataManager.isBookMarkMode()) {
            // In bookmark mode, Next loads the next bookmarked item through LoadAssessmentTask
            // instead of moving within this test.
            new LoadAssessmentTask(this, mDataManager.getNextBookMarkId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showQuestion(mIndex + 1);
        }
    }

    /**
     * Keeps the answer unless it would answer one more question of a section already at its
     * limit.
     */
    private boolean saveAnswer(QuestionEntity question, JSONArray previous, JSONArray answer) {
        // Only a move from unanswered to answered is checked against the limit. Changing or
        // clearing an answer is always kept.
        boolean wasAnswered = previous.length() > 0;
        boolean isAnswered = answer.length() > 0;
        String section = question.getSectionName();
        if (!wasAnswered && isAnswered && mDataManager.isSectionGrouping() && !mDataManager.isActiveSection(section)) {
            Toast.makeText(this, mApp.getSpString(R.string.section_limit_msg, "section_limit_msg",
                    mDataManager.getMaxQuestionCountBySectionName(section), section), Toast.LENGTH_SHORT).show();
            return false;
        }
        // The count changes only on that move: +1 when first answered and -1 when cleared.
        // Switching from option A to B leaves it as it is.
        if (wasAnswered != isAnswered) {
            mDataManager.updatedSectionAttemptedCount(section, isAnswered);
        }
        try {
            mDataManager.putUserAnswerByQuestionId(question.getQuestionId(), answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Run after each save so the section labels show the new counts.
        refreshSections();
        return true;
    }

    private void onOptionClicked(QuestionEntity question, String optionId) {
        JSONArray previous = answerOf(question);
        JSONArray answer = new JSONArray();
        if (question.getType().equals(QuestionEntity.MULTIPLE)) {
            // Multiple choice toggles the tapped id. Previous [a, c] with a tap on c gives [a]; a
            // tap on b gives [a, c, b]. Other types keep just the tapped id.
            for (int i = 0; i < previous.length(); i++) {
                if (!previous.optString(i).equals(optionId)) {
                    answer.put(previous.optString(i));
                }
            }
            if (!contains(previous, optionId)) {
                answer.put(optionId);
            }
        } else {
            answer.put(optionId);
        }
        saveAnswer(question, previous, answer);
        // Renders again so the check states show the stored answer, which undoes the widget's own
        // toggle when the save was rejected.
        showQuestion(mIndex);
    }

    private void refreshSections() {
        for (int i = 0; i < mSections.size(); i++) {
            String section = mSections.get(i);
            int max = mDataManager.getMaxQuestionCountBySectionName(section);
            ((Button) mSectionContainer.getChildAt(i)).setText(section + " (" + answeredCount(section)
                    + (max == Integer.MAX_VALUE ? "" : "/" + max) + ")");
        }
    }

    private void showQuestion(int index) {
        mIndex = index;
        // The text watcher ignores edits made while this is true, which it stays until the end of
        // this method.
        mBinding = true;
        int total = mDataManager.getTotalQuestionCount();
        QuestionEntity question = mDataManager.getQuestionByIndex(index);
        boolean solution = mDataManager.isSolutionMode();
        String section = question.getSectionName();
        // Shows the 1-based position and the total, for example 4 and 20, with " | " and the
        // section name after it when there is one.
        mNumberText.setText(mApp.getSpString(R.string.question_number, "question_number", index + 1, total)
                + (section.isEmpty() ? "" : " | " + section));
        // Keeps the chosen language if this question has it, else uses its first language, or "en"
        // when it lists none.
        if (!question.getLanguages().contains(mLanguage)) {
            mLanguage = question.getLanguages().isEmpty() ? "en" : question.getLanguages().get(0);
        }
        mLanguageButton.setVisibility(mDataManager.isQuestionMultiLingual(index) ? View.VISIBLE : View.GONE);
        mLanguageButton.setText(mLanguage.toUpperCase());
        mQuestionText.setText(Html.fromHtml(question.getText(mLanguage)));

        JSONArray answer = answerOf(question);
        mOptionsContainer.removeAllViews();
        boolean subjective = question.getType().equals(QuestionEntity.SUBJECTIVE);
        mSubjectiveAnswer.setVisibility(subjective ? View.VISIBLE : View.GONE);
        if (subjective) {
            // optString(0, "") leaves the field empty for an unanswered question.
            mSubjectiveAnswer.setText(answer.optString(0, ""));
            mSubjectiveAnswer.setEnabled(!solution);
        }
        for (int i = 0; !subjective && i < question.getOptions().length(); i++) {
            String optionId = question.getOptionId(i);
            // The radio buttons aren't in a RadioGroup. Single choice comes from onOptionClicked
            // storing only the tapped id, followed by the re-render.
            CompoundButton option = question.getType().equals(QuestionEntity.MULTIPLE) ? new CheckBox(this) : new RadioButton(this);
            option.setText(Html.fromHtml(question.getOptionText(i, mLanguage)));
            option.setChecked(contains(answer, optionId));
            option.setEnabled(!solution);
            // In solution mode the correct options turn green and chosen wrong ones red. Because
            // the correct check comes first, a chosen correct option stays green.
            if (solution && contains(question.getAnswer(), optionId)) {
                option.setTextColor(Color.rgb(46, 125, 50));
            } else if (solution && option.isChecked()) {
                option.setTextColor(Color.rgb(198, 40, 40));
            }
            option.setOnClickListener(v -> onOptionClicked(question, optionId));
            mOptionsContainer.addView(option);
        }

        // The status text is always set but shown only in solution mode for non-subjective
        // questions.
        mStatusText.setVisibility(solution && !subjective ? View.VISIBLE : View.GONE);
        if (answer.length() == 0) {
            mStatusText.setText(mApp.getSpString(R.string.skipped, "skipped"));
        } else if (isCorrect(question, answer)) {
            mStatusText.setText(mApp.getSpString(R.string.correct, "correct"));
        } else {
            mStatusText.setText(mApp.getSpString(R.string.incorrect, "incorrect"));
        }
        String solutionHtml = question.getSolution(mLanguage);
        // An empty solution hides the solution view.
        mSolutionText.setVisibility(solution && !solutionHtml.isEmpty() ? View.VISIBLE : View.GONE);
        mSolutionText.setText(Html.fromHtml(solutionHtml));

        mBookmarkButton.setVisibility(mDataManager.isBookmarkSupport() ? View.VISIBLE : View.GONE);
        // An empty bookmark id means the question isn't bookmarked, and BookmarkTask uses the same
        // test.
        mBookmarkButton.setText(question.getBookmarkId().isEmpty() ? mApp.getSpString(R.string.add_bookmark, "add_bookmark")
                : mApp.getSpString(R.string.remove_bookmark, "remove_bookmark"));
        boolean bookmarkMode = mDataManager.isBookMarkMode();
        mPrevButton.setVisibility(index > 0 && !bookmarkMode ? View.VISIBLE : View.GONE);
        // In bookmark mode Next shows while another bookmark id exists. Otherwise it shows until
        // the last question.
        mNextButton.setVisibility((bookmarkMode ? !mDataManager.getNextBookMarkId().isEmpty() : index < total - 1) ? View.VISIBLE : View.GONE);
        mClearButton.setVisibility(solution ? View.GONE : View.VISIBLE);
        mSubmitButton.setVisibility(solution ? View.GONE : View.VISIBLE);
        refreshSections();
        // Reset last, so every setText above stays unseen by the text watcher.
        mBinding = false;
    }

    private void confirmSubmit() {
        // The message takes the answered count and the total, for example 7 of 10.
        new AlertDialog.Builder(this)
                .setMessage(mApp.getSpString(R.string.submit_test_confirm, "submit_test_confirm", answeredCount(null), mDataManager.getTotalQuestionCount()))
                .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss())
                .setPositiveButton(mApp.getSpString(R.string.submit, "submit"), (dialog, which) -> {
                    dialog.dismiss();
                    submit();
                }).show();
    }

    /** Once the time is up, the test can only be submitted again. */
    private void retryTimeUpSubmit() {
        // Acts only after time is up. Other failures leave the player open for a manual submit.
        if (!mTimeUp) {
            return;
        }
        // Not cancellable, so the dialog can only be left by submitting again.
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(mApp.getSpString(R.string.time_up_msg, "time_up_msg"))
                .setPositiveButton(mApp.getSpString(R.string.submit, "submit"), (dialog, which) -> {
                    dialog.dismiss();
                    submit();
                }).show();
    }

    private void submit() {
        // Blocks a second submit while one is running or once the screen is finishing. SubmitTask
        // clears the flag when it completes, and the local path finishes the screen instead.
        if (isSubmitting || isFinishing()) {
            return;
        }
        isSubmitting = true;
        // Milliseconds since setStartDate. 125000 ms becomes 125 in TIME_TAKEN_IN_SECS on the
        // local path, and the server gets the millisecond value.
        long timeTaken = System.currentTimeMillis() - mDataManager.getStartDate();
        // SD-card courses are scored on the device and the timer is cancelled at once. On the
        // server path the timer is cancelled only after a successful submit.
        if (Utility.isSdCardBasedCourse(mDataManager.getCourseType())) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            openLocalResult(timeTaken);
        } else {
            new SubmitTask(timeTaken).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private Intent resultIntent() {
        Intent intent = new Intent(this, CourseAssessmentAnalyticsActivity.class);
        intent.putExtra("ASSESSMENT_id", mDataManager.getAssessmentId());
        intent.putExtra("ASSESSMENT_TITLE", mDataManager.getAssessmentTitle());
        intent.putExtra("IS_COURSE_DOWNLOADED", mDataManager.isCourseDownloaded());
        intent.putExtra("IS_CONTROLLED_FLOW", mDataManager.isControlledFlow());
        intent.putExtra("COURSE_ID", mDataManager.getCourseId());
        intent.putExtra("COURSE_TYPE", mDataManager.getCourseType());
        intent.putExtra("INDEX", mDataManager.getCourseTocItemIndex());
        // Any test outside a course is marked completed. A course test passes on the flag it was
        // opened with.
        intent.putExtra("IS_COMPLETED", isCompleted || !mDataManager.isCourseQuiz());
        intent.putExtra("ASSESSMENT_TYPE", mDataManager.getAssessmentType());
        intent.putExtra("BOOKMARK_SUPPORT", mDataManager.isBookmarkSupport());
        // A live test is one whose type is exactly "livetest".
        intent.putExtra("IS_LIVE_TEST", mDataManager.getAssessmentType().equals("livetest"));
        return intent;
    }

    /** A course on the SD card is scored here, by the answers it carries, with no server. */
    private void openLocalResult(long timeTaken) {
        int correct = 0, incorrect = 0, skipped = 0;
        double marks = 0, totalMarks = 0;
        // A section with a limit is worth only its best-marked questions up to the limit.
        Map<String, ArrayList<Double>> sectionMarks = new HashMap<>();
        for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            QuestionEntity question = mDataManager.getQuestionByIndex(i);
            String section = question.getSectionName();
            // Questions in a grouped section with a limit above 0 are collected per section. The
            // rest add their marks to the total directly.
            if (mDataManager.isSectionGrouping() && mDataManager.getMaxQuestionCountBySectionName(section) > 0) {
                if (!sectionMarks.containsKey(section)) {
                    sectionMarks.put(section, new ArrayList<>());
                }
                sectionMarks.get(section).add(question.getMarks());
            } else {
                totalMarks += question.getMarks();
            }
        }
        for (Map.Entry<String, ArrayList<Double>> section : sectionMarks.entrySet()) {
            // Sorted from highest down, then the first max are added. Marks [1, 4, 2] with a limit
            // of 2 add 4 + 2 = 6.
            java.util.Collections.sort(section.getValue(), java.util.Collections.reverseOrder());
            int max = mDataManager.getMaxQuestionCountBySectionName(section.getKey());
            for (int i = 0; i < section.getValue().size() && i < max; i++) {
                totalMarks += section.getValue().get(i);
            }
        }
        for (int i = 0; i < mDataManager.getTotalQuestionCount(); i++) {
            QuestionEntity question = mDataManager.getQuestionByIndex(i);
            JSONArray answer = answerOf(question);
            // An unanswered question counts as skipped. An answered subjective question counts in
            // none of the three tallies and earns no marks.
            if (answer.length() == 0) {
                skipped++;
            } else if (question.getType().equals(QuestionEntity.SUBJECTIVE)) {
                continue;
            } else if (isCorrect(question, answer)) {
                correct++;
                marks += question.getMarks();
            } else {
                incorrect++;
                // A wrong answer subtracts the question's negative marks, so the score can fall
                // below zero.
                marks -= question.getNegativeMarks();
            }
        }
        Intent intent = resultIntent();
        // Two decimals as a string, so 5.5 becomes "5.50" and -1 becomes "-1.00". TOTAL_MARKS goes
        // as a double.
        intent.putExtra("MARKS_OBTAINED", new java.text.DecimalFormat("0.00").format(marks));
        intent.putExtra("TOTAL_MARKS", totalMarks);
        intent.putExtra("CORRECT_COUNT", correct);
        intent.putExtra("INCORRECT_COUNT", incorrect);
        intent.putExtra("SKIPPED_COUNT", skipped);
        intent.putExtra("TIME_TAKEN_IN_SECS", (int) (timeTaken / 1000));
        intent.putExtra("TOTAL_QUESTION", mDataManager.getTotalQuestionCount());
        startActivity(intent);
        // Finishing keeps Back from returning to a submitted test.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels this instance's own timer, not whatever the static holds now.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    private class SubmitTask extends AsyncTask<Void, Void, String> {
        final long timeTaken;
        /**
         * Stays null if the request throws or the body isn't JSON. The error branch checks for
         * that.
         */
        JSONObject result;

        SubmitTask(long timeTaken) {
            this.timeTaken = timeTaken;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without a connection no request is made, and the status is "no_internet".
            if (!Utility.isInternetConnected(AssessmentPlayerActivity2.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("answers", mDataManager.getUserAnswers().toString());
            params.put("timeTaken", String.valueOf(timeTaken));
            String id = mDataManager.getAssessmentId(), courseId = mDataManager.getCourseId();
            // A sample goes to the preview course path, a course quiz to the course path, and any
            // other test to the standalone assessment path.
            String path = mDataManager.isSample() ? "preview/courses/" + courseId + "/assessments/" + id + "/submit"
                    : mDataManager.isCourseQuiz() ? "courses/" + courseId + "/assessments/" + id + "/submit" : "assessments/" + id + "/submit";
            try {
                ServiceResponse response = ApiClient.doPostRequest(path, params);
                // The auth-mismatch body is plain text, so it is recognised before JSON parsing.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                result = new JSONObject(response.getResponse());
                // The body is parsed for any status so its message can be shown. Only HTTP 200
                // counts as "true".
                return response.getStatusCode() == 200 ? "true" : "false";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception, including a body that isn't JSON, ends as "false".
            return "false";
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            // Cleared first so a retry can submit again.
            isSubmitting = false;
            if (isFinishing()) {
                return;
            }
            // On failure the timer keeps running. If it has already run out, mTimeUp leads to the
            // retry dialog below.
            if (status.equals("true") && countDownTimer != null) {
                countDownTimer.cancel();
            }
            // A sample shows the server's marksObtained and totalMarks and closes on OK, without
            // the result screen.
            if (status.equals("true") && mDataManager.isSample()) {
                new AlertDialog.Builder(AssessmentPlayerActivity2.this).setCancelable(false)
                        .setMessage(mApp.getSpString(R.string.sample_score_msg, "sample_score_msg",
                                result.optString("marksObtained"), result.optString("totalMarks")))
                        .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> finish()).show();
            } else if (status.equals("true")) {
                startActivity(resultIntent());
                finish();
            } else if (status.equals("Auth token do not match")) {
                Utility.startLoginActivity(AssessmentPlayerActivity2.this);
            } else if (status.equals("no_internet")) {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                retryTimeUpSubmit();
            } else {
                // Prefers the server's message and falls back to the generic error when there is
                // none.
                String message = result == null ? "" : result.optString("message", "");
                Toast.makeText(AssessmentPlayerActivity2.this, message.isEmpty() ? mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong") : message, Toast.LENGTH_SHORT).show();
                retryTimeUpSubmit();
            }
        }
    }

    /** Adds the question to the learner's bookmarks, or takes it off. */
    private class BookmarkTask extends AsyncTask<Void, Void, Boolean> {
        final QuestionEntity question;
        /**
         * Fixed when the task is built, from whether the question has a bookmark id.
         */
        final boolean add;
        String bookmarkId = "";

        BookmarkTask(QuestionEntity question) {
            this.question = question;
            add = question.getBookmarkId().isEmpty();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            try {
                ServiceResponse response;
                if (add) {
                    params.put("courseId", mDataManager.getCourseId());
                    params.put("assessmentId", mDataManager.getAssessmentId());
                    params.put("questionId", question.getQuestionId());
                    response = ApiClient.doPostRequest("bookmark/question/add", params);
                    if (response.getStatusCode() == 200) {
                        // The add response supplies the new id. A delete leaves it "", so storing
                        // it marks the question as not bookmarked.
                        bookmarkId = new JSONObject(response.getResponse()).getString("id");
                    }
                } else {
                    params.put("id", question.getBookmarkId());
                    response = ApiClient.doPostRequest("bookmark/question/delete", params);
                }
                // Needs HTTP 200 and a body other than the auth-mismatch text.
                return response.getStatusCode() == 200 && !response.getResponse().equals("Auth token do not match");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            if (isFinishing()) {
                return;
            }
            if (done) {
                question.setBookmarkId(bookmarkId);
                Toast.makeText(AssessmentPlayerActivity2.this, add ? mApp.getSpString(R.string.bookmark_added, "bookmark_added")
                        : mApp.getSpString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
                // Renders again only if the question is still the one on screen.
                if (mDataManager.getQuestionByIndex(mIndex) == question) {
                    showQuestion(mIndex);
                }
            } else {
                Toast.makeText(AssessmentPlayerActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
