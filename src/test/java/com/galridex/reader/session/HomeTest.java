/*
 * Drives the home screen under Robolectric, once for a guest and once for a signed-in learner,
 * checking the bottom sections, the options menu and the tab strip above the content. Screens the
 * app starts are read in order through next(), so each test drains an intent before it checks the
 * one that follows. Section changes are made through the bottom bar or
 * selectItemWithInvalidateOptionsMenu, and fragment swaps are awaited with waitFor before anything
 * is asserted.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/**
 * Home for a guest: the sections, the menu and the sign-in My Courses asks for.
 */
public class HomeTest extends SessionTestBase {

    @Test
    public void guestHomeOpensTheStoreAndMyCoursesAsksForALogin() throws Exception {
        loadOrganization();
        // A null intent carries no GO_TO_TAB extra, so the guest lands wherever home opens by
        // default, which the asserts below pin to the store section.
        HomeScreenActivity home = start(HomeScreenActivity.class, null);
        // The fragment may be attached after setup returns, so the test waits for the content
        // frame to hold one before it reads the sections.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) != null);
        BottomNavigationView sections = home.findViewById(R.id.home_sections);
        assertEquals(3, sections.getMenu().size());
        assertEquals("My Courses", sections.getMenu().getItem(0).getTitle().toString());
        assertEquals("Public Forum", sections.getMenu().getItem(2).getTitle().toString());
        assertEquals(R.id.section_store, sections.getSelectedItemId());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof StoreCoursesFragment);
        // Drains the screen started while home opened, without checking it, so the next call
        // returns the search intent.
        next();

        // Builds the menu on a RoboMenu and prepares it after creating it, the order Android uses,
        // so the checked visibility is the prepared one.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        assertFalse(menu.findItem(R.id.action_logout).isVisible());
        assertTrue(menu.findItem(R.id.action_blogs).isVisible());
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_search));
        Intent search = next();
        assertEquals("SearchActivity", screen(search));
        assertEquals("Store", search.getStringExtra("FROM_TAB"));

        // For a guest, choosing My Courses starts the login screen with BOOK_ENTITY_FLAG set, and
        // the bar stays on the store: the selection is refused, not made.
        sections.setSelectedItemId(R.id.section_my_courses);
        Intent login = next();
        assertEquals("LoginScreenActivity", screen(login));
        assertTrue(login.getBooleanExtra("BOOK_ENTITY_FLAG", false));
        assertEquals(R.id.section_store, sections.getSelectedItemId());
    }

    @Test
    public void publicForumShowsItsTabsOnlyWhileItIsOpen() throws Exception {
        signInLearner();
        // GO_TO_TAB Store opens home on the store, where the tab strip must be hidden.
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent().putExtra("GO_TO_TAB", "Store"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(View.GONE, tabs.getVisibility());
        home.selectItemWithInvalidateOptionsMenu("Public Forum");
        // Both conditions are awaited together, so the visibility check runs only once the forum
        // fragment is shown and has filled the strip with three tabs.
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof DiscussionFeedFragment
                && tabs.getTabCount() == 3);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        home.selectItemWithInvalidateOptionsMenu("Store");
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof StoreCoursesFragment);
        assertEquals(View.GONE, tabs.getVisibility());
        // A count of zero shows that the tabs are removed when the forum closes, not just hidden.
        assertEquals(0, tabs.getTabCount());
    }
}
