/*
 * Opens CourseTocActivity2 for a course item, first marking the item complete through
 * ItemCompleteTask unless the intent says it is already completed or a sample. The task answers
 * through the ItemCompleteListener callbacks: only onCompleted for the matching item enables that
 * item in the session and opens the player with ENABLE_NEXT_ITEM true, while the error and
 * no-internet callbacks hide the progress bar, show a toast and leave this activity open.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;

public class EmptyActivity extends AppCompatActivity implements ItemCompleteListener {

    private ItemCompleteTask mItemCompleteTask;
    private String mCourseId;
    private String mItemId;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        mProgressBar = findViewById(com.facebook.R.id.progress_bar);
        Intent dataIntent = getIntent();
        boolean isCompleted = dataIntent.getBooleanExtra("IS_COMPLETED", false);
        boolean isSample = dataIntent.getBooleanExtra("IS_SAMPLE", false);

        mCourseId = dataIntent.getStringExtra("COURSE_ID");
        mItemId = dataIntent.getStringExtra("CURRENT_ITEM_ID");

        // Completed or sample items skip the network call and open the player with
        // ENABLE_NEXT_ITEM false.
        if (isCompleted || isSample) {
            startCoursePlayer(false);
        } else {
            if (mItemCompleteTask != null) {
                mItemCompleteTask.cancel(true);
            }
            mItemCompleteTask = new ItemCompleteTask(EmptyActivity.this, EmptyActivity.this, mCourseId, mItemId,
                    0L);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompleted(String courseId, String itemId) {
        // Completions for any other item are ignored; the ids are compared case-insensitively.
        if (!itemId.equalsIgnoreCase(mItemId)) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        SessionUtility.getInstance(this).enableCourseItem(mCourseId, mItemId);
        startCoursePlayer(true);
    }

    @Override
    public void onError(String errorMessage) {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(EmptyActivity.this,errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void noInternetConnection() {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(EmptyActivity.this,ApplicationLevel.getInstance().getSpString(R.string.no_internet_connection2, "no_internet_connection2"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Every path out of this activity goes through here; it always asks for the "next" action and
     * finishes, and CLEAR_TOP drops activities above an existing CourseTocActivity2.
     */
    private void startCoursePlayer(boolean enableNextItem) {
        Intent intent = new Intent(EmptyActivity.this, CourseTocActivity2.class);
        intent.putExtra("CURRENT_ITEM_ID", mItemId);
        intent.putExtra("ACTION", "next");
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        intent.putExtra("IS_TAB", true);
        intent.putExtra("COURSE_ID", mCourseId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
