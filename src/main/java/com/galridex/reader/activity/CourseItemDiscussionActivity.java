/*
 * Hosts DiscussionFragment for a single course item, with the title taken from the launching
 * intent. The fragment receives the item id, course id and sample flag from the intent, plus fixed
 * values: feed type "All", course-tab mode, an empty circle id and discussion type, and not
 * downloaded. When the app-level setting asks for it, screenshots of the window are blocked.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;

public class CourseItemDiscussionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationLevel mApp = ApplicationLevel.getInstance();

        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_course_item_discussion);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(intent.getStringExtra("ITEM_TITLE"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new DiscussionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FEED_TYPE", "All");
        bundle.putBoolean("FROM_COURSE_TAB", true);
        bundle.putBoolean("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE",false));
        bundle.putString("CIRCLE_ID", "");
        bundle.putString("ITEM_ID", intent.getStringExtra("ITEM_ID"));
        bundle.putString("COURSE_ID", intent.getStringExtra("COURSE_ID"));
        bundle.putString("DISCUSSION_TYPE", "");
        bundle.putBoolean("IS_DOWNLOADED", false);

        fragment.setArguments(bundle);
        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentTransaction.replace(R.id.discussion_frame, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // The reverse slide animations mirror slide_in and slide_out, which the file screen
            // uses when it opens this activity.
            overridePendingTransition(R.anim.reverse_slide_in, R.anim.reverse_slide_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
