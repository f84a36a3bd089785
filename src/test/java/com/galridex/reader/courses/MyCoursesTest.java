/*
 * Robolectric tests of the My Courses list on the home screen and the screens its rows lead to.
 * They check course data seeded on the server for user1, and the JSON the app caches per user in
 * its local database. The tests cover row labels, offline reuse of the cache, progress refresh
 * after moving through a course, which screen each kind of row opens, the redirect to
 * verification, the empty state with access-code redemption, and the forced block after too many
 * days offline.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MyCoursesTest extends CoursesTestBase {

    @Test
    public void listLoadsIsCachedPerUserAndShowsOffline() throws Exception {
        HomeScreenActivity home = home().get();
        View basics = row(home, R.id.course_items_list, "Learning Basics");
        assertEquals("Asha Mentor", ((TextView) basics.findViewById(R.id.course_item_author)).getText().toString());
        assertEquals(View.VISIBLE, row(home, R.id.course_items_list, "Old Course").findViewById(R.id.expired_label).getVisibility());
        assertEquals(View.VISIBLE, row(home, R.id.course_items_list, "Starter Bundle").findViewById(R.id.package_label).getVisibility());
        // The cache is keyed by user id: user1's JSON holds the course id, and a user never loaded
        // gets an empty string.
        assertTrue(GalridexDbUtility.getMyCoursesJsonFromDb("user1", app).contains("crs-basics"));
        assertEquals("", GalridexDbUtility.getMyCoursesJsonFromDb("user2", app));

        // A fresh home screen built while offline still lists "Step by Step", so the list comes
        // from the cached JSON.
        offline();
        assertNotNull(row(home().get(), R.id.course_items_list, "Step by Step"));
    }

    @Test
    public void progressUpdatesOnReturnFromACourse() throws Exception {
        ActivityController<HomeScreenActivity> home = home();
        ProgressBar bar = row(home.get(), R.id.course_items_list, "Step by Step").findViewById(R.id.course_progress_bar);
        assertEquals(33, bar.getProgress());
        ActivityController<CourseTocActivity2> toc = course(courseIntent("crs-flow", "Step by Step"));
        // The home screen is stopped before the broadcast, to mirror leaving it for the course.
        // The OPEN_COURSE_ITEM "next" from flw-2 is sent while the course screen is alive, and the
        // cached progress must rise from 33 to 66.
        home.pause().stop();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("OPEN_COURSE_ITEM")
                .putExtra("CURRENT_ITEM_ID", "flw-2").putExtra("ACTION", "next").putExtra("ENABLE_NEXT_ITEM", true));
        waitFor(() -> GalridexDbUtility.getMyCoursesJsonFromDb("user1", app).contains("\"progress\":66"));
        toc.pause().stop().destroy();
        // After the course screen is destroyed, restarting and resuming home must redraw the bar
        // at 66 from the updated cache.
        home.restart().resume();
        waitFor(() -> ((ProgressBar) row(home.get(), R.id.course_items_list, "Step by Step").findViewById(R.id.course_progress_bar)).getProgress() == 66);
    }

    @Test
    public void rowsOpenTheirScreens() throws Exception {
        HomeScreenActivity home = home().get();
        row(home, R.id.course_items_list, "Learning Basics").performClick();
        Intent open = started(home);
        assertEquals(CourseTocActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals("crs-basics", open.getStringExtra("COURSE_ID"));
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion rather than passing by accident.
        assertTrue(open.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false));
        assertFalse(open.getBooleanExtra("IS_SAMPLE", true));

        row(home, R.id.course_items_list, "Old Course").performClick();
        // An expired course shows a dialog instead of opening. It is dismissed so that later
        // dialog lookups do not see it.
        assertEquals(string(R.string.course_validity_expired_msg), dialogMessage());
        dialog().dismiss();

        row(home, R.id.course_items_list, "Starter Bundle").performClick();
        Intent pack = started(home);
        assertEquals(MyPackageCoursesActivity.class.getName(), pack.getComponent().getClassName());
        // The package screen is built from the intent home actually started, so it receives the
        // same extras a real launch would.
        MyPackageCoursesActivity packageScreen = Robolectric.buildActivity(MyPackageCoursesActivity.class, pack).setup().get();
        waitFor(() -> row(packageScreen, R.id.package_courses_list, "Scheduled Course") != null);
        assertNotNull(row(packageScreen, R.id.package_courses_list, "Step by Step"));
        assertEquals("Starter Bundle", packageScreen.getTitle().toString());
        row(packageScreen, R.id.package_courses_list, "Scheduled Course").performClick();
        assertEquals("crs-drip", started(packageScreen).getStringExtra("COURSE_ID"));
    }

    @Test
    public void anUnverifiedAccountIsSentToVerifyFirst() throws Exception {
        // The organization requires email verification and user1 is unverified. Signing in again
        // and opening home must start the verify screen without IS_MOBILE.
        server.org().put("userEmailVerify", true);
        server.find("users", "_id", "user1").put("emailVerified", false);
        signInLearner();
        Intent verify = started(home().get());
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        assertFalse(verify.hasExtra("IS_MOBILE"));

        // Adding mobile verification for an unverified phone switches the same redirect to
        // IS_MOBILE true.
        server.org().put("userMobileVerify", true);
        server.find("users", "_id", "user1").put("phoneVerified", false);
        signInLearner();
        assertTrue(started(home().get()).getBooleanExtra("IS_MOBILE", false));
    }

    @Test
    public void noCoursesOffersTheStoreAndAnAccessCodeAddsOne() throws Exception {
        // Removing from the end keeps the indices of the remaining entries valid, because
        // JSONArray.remove shifts later elements down.
        for (int i = server.table("enrolments").length() - 1; i >= 0; i--) {
            server.table("enrolments").remove(i);
        }
        ActivityController<HomeScreenActivity> home = home();
        View goToStore = home.get().findViewById(R.id.no_content_button2);
        assertEquals(View.VISIBLE, goToStore.getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.course_items_list).getVisibility());
        goToStore.performClick();
        waitFor(() -> home.get().getSupportFragmentManager().findFragmentByTag("Store") instanceof StoreCoursesFragment);

        RedeemCouponActivity redeem = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        EditText code = redeem.findViewById(R.id.access_code_input);
        code.setText("nocode");
        redeem.findViewById(R.id.apply_access_code_button).performClick();
        // The error is set once the server answers, so the test waits for it before reading the
        // message.
        waitFor(() -> code.getError() != null);
        assertEquals("This access code is not valid.", code.getError().toString());
        code.setText("welcome10");
        redeem.findViewById(R.id.apply_access_code_button).performClick();
        waitFor(redeem::isFinishing);
        assertEquals("Extra Practice is now in My Courses.", ShadowToast.getTextOfLatestToast());
        assertNotNull(enrolment("crs-extra"));
        // The static refresh flag must be set after a successful redemption. A new home screen
        // then lists the added course.
        assertTrue(MyCoursesFragment.sRefreshCourseListFlag);
        assertNotNull(row(home().get(), R.id.course_items_list, "Extra Practice"));

        RedeemCouponActivity again = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        EditText code2 = again.findViewById(R.id.access_code_input);
        // The code in capitals is refused as already owned, not as invalid, so code matching
        // ignores case.
        code2.setText("WELCOME10");
        again.findViewById(R.id.apply_access_code_button).performClick();
        waitFor(() -> code2.getError() != null);
        assertEquals("You already have this course.", code2.getError().toString());
    }

    @Test
    public void tooLongOfflineClosesTheList() throws Exception {
        // The first home() loads the list while online, before the offline limit is set.
        home();
        server.org().put("daysWithoutOnline", "10");
        loadOrganization();
        // The last sync is set to 12 days back: 12 * 24 * 3600 * 1000 = 1,036,800,000 ms, which is
        // more than the 10 allowed days. The L suffix keeps the product in long arithmetic.
        prefs.setPrefValueByKey("last_synced_date", String.valueOf(System.currentTimeMillis() - 12L * 24 * 3600 * 1000));
        offline();
        home();
        assertEquals(string(R.string.days_without_login_forced_msg), dialogMessage());
        // The block cannot be cancelled, so the user cannot dismiss it and return to the list.
        assertFalse(shadowOf(dialog()).isCancelable());
    }
}
