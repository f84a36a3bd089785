/*
 * Hosts the MyQuestionsBookmark fragment in content_frame under a localized title, and does
 * nothing else of its own.
 */
package com.galridex.reader.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyQuestionsBookmark;

/**
 * Home's "Bookmarked Questions": hosts the list of the learner's question bookmarks.
 */
public class BookmarkedQuestionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarked_questions);
        setTitle(ApplicationLevel.getInstance().getSpString(R.string.bookmarked_questions, "bookmarked_questions"));
        // Added only on first creation. After a configuration change the fragment manager restores
        // the existing fragment, and replacing it again would throw away that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MyQuestionsBookmark()).commit();
        }
    }
}
