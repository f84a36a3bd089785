/*
 * Robolectric tests of the search screen, opened with the FROM_TAB extra naming the tab it came
 * from. From My Courses, server-supplied suggestions narrow as text is typed, and picking one
 * shows store results for that title. From the forum, submitting text shows discussion results.
 * `field` finds the search box's text field, and `page` waits for the result pager and returns its
 * first fragment.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends CoursesTestBase {

    private SearchActivity search(String fromTab) {
        return Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("FROM_TAB", fromTab)).setup().get();
    }

    /**
     * Searches depth-first in child order and returns the first EditText found. It returns null
     * when there is none, including for a leaf view that is not an EditText, since the loop
     * condition then fails at once.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Fragment page(SearchActivity search) {
        ViewPager pager = search.findViewById(R.id.search_result_view_pager);
        // Results appear only after a query, so this waits for both the adapter and an attached
        // fragment. It then returns the first fragment in the activity's manager.
        waitFor(() -> pager.getAdapter() != null && !search.getSupportFragmentManager().getFragments().isEmpty());
        return search.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void suggestionsComeFromTheServerAndAResultShowsTheStore() throws Exception {
        SearchActivity search = search("My Courses");
        View box = search.findViewById(R.id.searchbox);
        // Both titles are listed before typing, which shows the suggestions load without a query.
        // "jav" must then remove "Design Thinking" and keep "Java Basics".
        waitFor(() -> findText(box, "Java Basics") != null && findText(box, "Design Thinking") != null);
        field(box).setText("jav");
        waitFor(() -> findText(box, "Design Thinking") == null && findText(box, "Java Basics") != null);
        findText(box, "Java Basics").performClick();
        Fragment results = page(search);
        assertEquals(StoreCoursesFragment.class, results.getClass());
        // The chosen suggestion becomes a JSON filter on the course title field, not free text.
        assertEquals("{\"galridex:resource.galridex:title\":\"Java Basics\"}", results.getArguments().getString("QUERY_DATA"));
        assertEquals(View.GONE, search.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_container).getVisibility());
        // Only the matching course may appear in the result list, so "Python Starter" is checked
        // to be absent.
        waitFor(() -> row(search, R.id.course_items_list, "Java Basics") != null);
        assertNull(row(search, R.id.course_items_list, "Python Starter"));
    }

    @Test
    public void fromTheForumTheResultsAreDiscussions() throws Exception {
        SearchActivity search = search("Public Forum");
        EditText field = field(search.findViewById(R.id.searchbox));
        // Coming from the forum changes the hint and the kind of result.
        assertEquals(string(R.string.search_in_discussion_hint), field.getHint().toString());
        field.setText("physics");
        // Typing in forum mode must not offer course titles as suggestions.
        assertNull(findText(search.findViewById(R.id.searchbox), "Learning Basics"));
        // The keyboard's search action submits the query, since there is no suggestion to pick
        // here.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Fragment results = page(search);
        assertEquals(DiscussionFragment.class, results.getClass());
        assertEquals("physics", results.getArguments().getString("SEARCH_QUERY"));
        // Forum results are searched across the whole feed ("All"), with the typed text passed
        // unchanged.
        assertEquals("All", results.getArguments().getString("FEED_TYPE"));
        waitFor(() -> findText(results.getView(), "How should I start with #physics? Any tips?") != null);
        assertNotNull(results.getView());
    }
}
