/*
 * Shows a test's instructions from the intent extras as HTML in a WebView and offers a Start
 * button. When SHOW_DEFAULT_INSTRUCTIONS is set, the organisation's default instructions are
 * appended after the test's own text. Start passes the extras it received, unchanged, to a
 * LoadAssessmentTask.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.LoadAssessmentTask;

/**
 * A test's instructions (its own, else the default rules when the test asks for them), then Start,
 * which loads the test as the course screen does when it skips this screen.
 */
public class AssessmentInstructionActivity extends AppCompatActivity {

    /**
     * Holds the last load. A repeated tap on Start cancels it before starting a new one, so only
     * the newest load keeps running.
     */
    private LoadAssessmentTask mLoadAssessmentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_instruction);
        ApplicationLevel app = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        setTitle(title);

        String instructions = intent.getStringExtra("ASSESSMENT_INSTRUCTION");
        // A missing extra becomes "", so the default text can be appended without a "null" in
        // front of it.
        String html = instructions == null ? "" : instructions;
        if (intent.getBooleanExtra("SHOW_DEFAULT_INSTRUCTIONS", false)) {
            html = html + app.getSpString(R.string.default_assessment_instructions, "default_assessment_instructions");
        }
        WebView webView = findViewById(R.id.instruction_web_view);
        webView.loadDataWithBaseURL(app.getOrgDomain().contains("http") ? app.getOrgDomain() : "https://" + app.getOrgDomain(),
                html, "text/html", "UTF-8", null);

        Button startButton = findViewById(R.id.start_test_button);
        startButton.setText(app.getSpString(R.string.starttest, "starttest"));
        startButton.setOnClickListener(v -> {
            if (mLoadAssessmentTask != null) {
                mLoadAssessmentTask.cancel(true);
            }
            // Forwards the extras with their defaults: bookmark support true, every other flag
            // false.
            mLoadAssessmentTask = new LoadAssessmentTask(this, title, intent.getStringExtra("ITEM_ID"), intent.getStringExtra("COURSE_ID"),
                    intent.getStringExtra("COURSE_TYPE"), intent.getBooleanExtra("SOLUTION_MODE", false),
                    intent.getBooleanExtra("BOOKMARK_SUPPORT", true), intent.getBooleanExtra("IS_DOWNLOADED", false),
                    intent.getBooleanExtra("IS_CONTROLLED_FLOW", false), intent.getStringExtra("INDEX"),
                    intent.getBooleanExtra("IS_SAMPLE", false), intent.getBooleanExtra("IS_COMPLETED", false));
            // Runs on the thread pool so it doesn't wait behind other AsyncTasks on the default
            // serial executor.
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }
}
