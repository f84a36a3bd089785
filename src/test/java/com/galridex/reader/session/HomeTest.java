package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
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
        HomeScreenActivity home = start(HomeScreenActivity.class, null);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) != null);
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("My Courses", tabs.getTabAt(0).getText().toString());
        assertEquals("Public Forum", tabs.getTabAt(2).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof StoreCoursesFragment);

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

        tabs.getTabAt(0).select();
        Intent login = next();
        assertEquals("LoginScreenActivity", screen(login));
        assertTrue(login.getBooleanExtra("BOOK_ENTITY_FLAG", false));
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void publicForumTakesOverTheTabBarAndBackBringsTheSectionsBack() throws Exception {
        signInLearner();
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent().putExtra("GO_TO_TAB", "Store"));
        TabLayout tabs = home.findViewById(R.id.tabs);
        home.selectItemWithInvalidateOptionsMenu("Public Forum");
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof DiscussionFeedFragment
                && tabs.getTabAt(0).getTag() == null);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Store", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof StoreCoursesFragment);
    }
}
