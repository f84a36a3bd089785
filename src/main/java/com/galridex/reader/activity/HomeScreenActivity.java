/*
 * Runs the home screen. A bottom navigation bar swaps one of three fragments (My Courses, Store,
 * Public Forum) into home_content_frame, tagged with the section's name, and an options menu leads
 * to the other pages. The section comes from the intent's "GO_TO_TAB" extra or the default landing
 * tab, both at creation and when a new intent arrives. My Courses needs a signed-in user, so a
 * guest is sent to the login screen. Two static flags set elsewhere make onResume either rebuild
 * the activity or only redraw the menu, and the menu shows account items only to signed-in users.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

/**
 * Home: the My Courses, Store and Public Forum sections, and a menu to the other pages. The
 * forum puts its own tabs in the bar `tabs`.
 */
public class HomeScreenActivity extends AppCompatActivity {

    /** Set by the login screen when Home must be rebuilt for the signed-in user. */
    public static boolean mActivitityRestartedFlag = false;
    /** Set when the user's picture changed. */
    public static boolean mRefreshProfilePic = false;

    /**
     * Section names that also serve as fragment tags, "GO_TO_TAB" values and the "FROM_TAB" passed
     * to search; names arriving from intents are matched ignoring case.
     */
    private static final String MY_COURSES = "My Courses", STORE = "Store", PUBLIC_FORUM = "Public Forum";

    private BottomNavigationView mSections;
    private TabLayout mTabLayout;
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    /**
     * Name of the section now shown, null until one has been shown. It lets showSection skip
     * reloading the same section and tells it whether a guest redirect happened before any section
     * appeared.
     */
    private String mCurrentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mTabLayout = findViewById(R.id.tabs);
        mSections = findViewById(R.id.home_sections);
        // When showSection returns false, the bar does not mark the tapped item as selected.
        mSections.setOnItemSelectedListener(item -> showSection(item.getItemId()));
        selectItemWithInvalidateOptionsMenu(getGoToTab(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectItemWithInvalidateOptionsMenu(getGoToTab(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is cleared before acting, so the rebuild or redraw happens once. The restart
        // flag wins, and Utility.mRestartHomeScreen, set when a guest was sent to log in, is
        // cleared along with it.
        if (mActivitityRestartedFlag) {
            mActivitityRestartedFlag = false;
            Utility.mRestartHomeScreen = false;
            recreate();
        } else if (mRefreshProfilePic) {
            mRefreshProfilePic = false;
            invalidateOptionsMenu();
        }
    }

    private String getGoToTab(Intent intent) {
        String tab = intent.getStringExtra("GO_TO_TAB");
        // A null or empty extra falls back to the landing tab chosen by Utility.
        return tab == null || tab.isEmpty() ? Utility.getDefaultLandingTab(this) : tab;
    }

    /** Opens the section of that name ("My Courses", "Store" or "Public Forum"). */
    public void selectItemWithInvalidateOptionsMenu(String tabName) {
        // Any name that is neither Store nor Public Forum, null included, maps to My Courses.
        int id = STORE.equalsIgnoreCase(tabName) ? R.id.section_store
                : PUBLIC_FORUM.equalsIgnoreCase(tabName) ? R.id.section_public_forum : R.id.section_my_courses;
        // If the item is already selected, showSection is called directly instead of going through
        // the bar.
        if (mSections.getSelectedItemId() == id) {
            showSection(id);
        } else {
            mSections.setSelectedItemId(id);
        }
        // Redrawn because the menu's visible items depend on the sign-in state.
        invalidateOptionsMenu();
    }

    private boolean showSection(int id) {
        if (id == R.id.section_my_courses && !mPrefs.isLoggedIn()) {
            // A guest signs in first; the login screen comes back here and Home is rebuilt.
            Utility.mRestartHomeScreen = true;
            // Written back into this activity's intent so that Home, once rebuilt after login,
            // opens My Courses.
            getIntent().putExtra("GO_TO_TAB", MY_COURSES);
            Intent intent = new Intent(this, LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", "false");
            intent.putExtra("BOOK_ENTITY_FLAG", true);
            startActivity(intent);
            // When no section has been shown yet, e.g. a guest whose landing tab is My Courses,
            // Store is selected so Home isn't left empty behind the login screen. That selection
            // comes back into showSection through the listener.
            if (mCurrentTab == null) {
                mSections.setSelectedItemId(R.id.section_store);
            }
            // False leaves the bar's earlier selection in place.
            return false;
        }
        String name = id == R.id.section_store ? STORE : id == R.id.section_public_forum ? PUBLIC_FORUM : MY_COURSES;
        // Re-selecting the shown section does nothing while its fragment is still found under its
        // tag. After recreation mCurrentTab is null, so the section is replaced afresh.
        if (name.equals(mCurrentTab) && getSupportFragmentManager().findFragmentByTag(name) != null) {
            return true;
        }
        mCurrentTab = name;
        // Detaching any pager and clearing the forum's tabs keeps them from showing under another
        // section. The bar is visible only for the forum, which fills it itself.
        mTabLayout.setupWithViewPager(null);
        mTabLayout.removeAllTabs();
        mTabLayout.setVisibility(name.equals(PUBLIC_FORUM) ? View.VISIBLE : View.GONE);
        Fragment fragment = name.equals(MY_COURSES) ? new MyCoursesFragment()
                : name.equals(STORE) ? new StoreCoursesFragment() : new DiscussionFeedFragment();
        // Tagged with the section name so the check above can find it.
        getSupportFragmentManager().beginTransaction().replace(R.id.home_content_frame, fragment, name).commit();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean signedIn = mPrefs.isLoggedIn();
        menu.findItem(R.id.action_profile).setVisible(signedIn);
        // Blogs depend only on the news-update setting, not on sign-in.
        menu.findItem(R.id.action_blogs).setVisible(mPrefs.isNewsUpdate());
        menu.findItem(R.id.action_question_bookmarks).setVisible(signedIn);
        menu.findItem(R.id.action_upcoming_tests).setVisible(signedIn);
        menu.findItem(R.id.action_refer_earn).setVisible(signedIn && mPrefs.isReferralMarketing());
        menu.findItem(R.id.action_affiliate).setVisible(signedIn && mPrefs.allowLearnerAsAffiliate());
        menu.findItem(R.id.action_logout).setVisible(signedIn);
        if (signedIn) {
            MenuItem profile = menu.findItem(R.id.action_profile);
            // Picture address, e.g. API root R, user id 5 and version 3 give R +
            // "profile/5/thumb?&v=3". A new version gives a new URL, so Glide's cache, keyed by
            // URL, loads the picture afresh.
            String url = ApiClient.getApiRoot() + "profile/" + mApp.getUserId_2() + "/thumb?&v="
                    + mPrefs.getUserInfoByStringKey("profilePicVersion");
            Glide.with(this).load(url).apply(RequestOptions.circleCropTransform())
                    .into(new CustomTarget<Drawable>(96, 96) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            profile.setIcon(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        if (id == R.id.action_search) {
            intent = new Intent(this, SearchActivity.class);
            intent.putExtra("FROM_TAB", mCurrentTab);
        } else if (id == R.id.action_profile) {
            intent = new Intent(this, ProfileActivity.class);
        } else if (id == R.id.action_videos) {
            intent = new Intent(this, LibraryVideoCategoryActivity.class);
        } else if (id == R.id.action_store_categories) {
            intent = new Intent(this, StoreCategoryActivity.class);
        } else if (id == R.id.action_blogs) {
            intent = new Intent(this, BlogListActivity.class);
        } else if (id == R.id.action_question_bookmarks) {
            intent = new Intent(this, BookmarkedQuestionsActivity.class);
        } else if (id == R.id.action_upcoming_tests) {
            intent = new Intent(this, UpcomingAssessmentsActivity.class);
        } else if (id == R.id.action_refer_earn || id == R.id.action_affiliate || id == R.id.action_about
                || id == R.id.action_contact) {
            intent = new Intent(this, AccountPageActivity.class);
            intent.putExtra("PAGE", id == R.id.action_refer_earn ? "refer" : id == R.id.action_affiliate ? "affiliate"
                    : id == R.id.action_about ? "about" : "contact");
        } else if (id == R.id.action_logout) {
            // Logs out through SessionUtility and closes Home without opening another screen.
            mPrefs.logoutUser("");
            finish();
            return true;
        }
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
