/*
 * Serves as the base for Robolectric tests of the app. Before each test it starts a StubServer,
 * clears static state that would otherwise carry over between tests in one JVM, runs the
 * application's onCreate and records each activity created afterwards. After each test it waits
 * for the AsyncTask pool to go idle, stops the server and cancels every Timer field of the
 * recorded activities. The helpers sign in through ApiClient, open Home and wait on the main
 * looper. They assume startBackend has run, because they use server, app and prefs.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.internal.FacebookInitProvider;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.MyPdfBookmarks;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.Utility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stubserver.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each test gets a fresh stand-in backend with the seed's state and a fresh app session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected ApplicationLevel app;
    protected SessionUtility prefs;
    /**
     * Filled by the lifecycle callback registered in startBackend. JUnit makes a new instance for
     * each test method, so the list holds only this test's activities, which stopBackend scans for
     * timers.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        server = StubServer.start();
        // Statics are cleared before onCreate and before SessionUtility.getInstance, so both build
        // new singletons for this test instead of reusing the previous test's.
        freshProcess();
        app = (ApplicationLevel) RuntimeEnvironment.getApplication();
        app.onCreate();
        prefs = SessionUtility.getInstance(app);
        // Registered after onCreate, so only activities created during the test itself are
        // recorded.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                activities.add(activity);
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Android starts the providers the manifest declares; Facebook's starts its SDK.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.galridex.learn.reader.FacebookInitProvider");
        // No Play services here: the advertising-id service Razorpay asks for can't be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** The app's statics as a new process has them: tests share one JVM. */
    private static void freshProcess() throws Exception {
        // Each singleton is found by its private field name, which differs per class; a renamed
        // field makes getDeclaredField throw and fails the setup of every test.
        for (Class<?> type : new Class<?>[]{SessionUtility.class, ShoppingCartFragment.class, LocalBroadcastManager.class}) {
            Field instance = type.getDeclaredField(type == SessionUtility.class ? "sSharedPrefs"
                    : type == LocalBroadcastManager.class ? "mInstance" : "sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AssessmentDataManager.getInstance().destroyInstance();
        // Screens set these static flags to make other screens refresh or reload. Each goes back
        // to false or null so that a flag left by one test does not trigger work in the next.
        Utility.mRestartHomeScreen = false;
        HomeScreenActivity.mActivitityRestartedFlag = false;
        HomeScreenActivity.mRefreshProfilePic = false;
        CourseTocActivity2.sRefreshItemFlag = false;
        CourseTocActivity2.sRefreshItemAfterDiscussion = false;
        MyCoursesFragment.sRefreshCourseListFlag = false;
        MyCoursesFragment.sRefreshCourseProgress = false;
        MyCoursesFragment.mDownloading = false;
        ProfileFragment.mRefreshWallet = false;
        MyPdfBookmarks.reloadBookmarksFlag = false;
        DiscussionFragment.mRefreshFeed = false;
        DiscussionFragment.mRefreshMyFeed = false;
        DiscussionFragment.refreshCommentData = null;
        DiscussionFragment.mRefreshFeedId = null;
        DiscussionAdapter.isLoading = false;
        TrendingFeedsAdapter.isLoading = false;
        LeaderboardAdapter.isLoading = false;
        CourseAdapter.isLoading = false;
        AssessmentPlayerActivity2.countDownTimer = null;
    }

    @After
    public void stopBackend() throws Exception {
        // What the app's background tasks post must run now: the next test's start runs what is left before its app exists.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        server.stop();
        // The screens' minute timers run on threads that outlive the test.
        for (Activity activity : activities) {
            // getDeclaredFields sees only the fields declared on that class, so the loop climbs
            // from the concrete activity up to, but not into, Activity itself.
            for (Class<?> type = activity.getClass(); type != Activity.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    // The type must match exactly, so a field declared as a Timer subclass is not
                    // cancelled.
                    if (field.getType() == Timer.class) {
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(activity);
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        }
    }

    /** Loads the organisation's settings as the start does. */
    protected void loadOrganization() throws Exception {
        Map<String, String> params = new HashMap<>();
        // The domain comes from the app's resources, so the request asks for the organisation this
        // build is configured for.
        params.put("domain", app.getString(com.galridex.learn.reader.R.string.org_domain));
        ServiceResponse response = ApiClient.doGetRequest("organizations/getByDomain", params, false);
        prefs.saveOrganization(response.getResponse(), 1);
    }

    /** Signs in through the backend's login and keeps the session where the login screen keeps it. */
    protected void signIn(String email, String password) throws Exception {
        loadOrganization();
        Map<String, String> params = new HashMap<>();
        params.put("email", prefs.getOrgAlias() + "-" + email);
        params.put("password", password);
        JSONObject session = new JSONObject(ApiClient.doPostRequest("login", params).getResponse());
        app.setOrgId(session.getString("_id"));
        app.setUserId(session.getString("userId"));
        app.setSessionId(session.getString("authToken"));
        // phone is read with optString because it may be absent; the other keys use getString and
        // throw JSONException if the login answer lacks them.
        prefs.createLoginSession(session.getString("userEmail"), password, session.optString("phone"), "",
                session.getString("userId"), session.getString("authToken"));
        prefs.saveUserInPrefs(ApiClient.doGetRequest("user/getById", new HashMap<String, String>()).getResponse());
    }

    protected void signInLearner() throws Exception {
        signIn("learner@example.com", "secret1");
    }

    /** Home on My Courses, once the list has loaded. */
    protected ActivityController<HomeScreenActivity> home() {
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "My Courses")).setup();
        // The course list has loaded once its progress bar exists and is no longer VISIBLE; if the
        // bar never appears, waitFor fails after ten seconds.
        waitFor(() -> home.get().findViewById(R.id.course_progress_bar) != null
                && home.get().findViewById(R.id.course_progress_bar).getVisibility() != View.VISIBLE);
        return home;
    }

    /** Waits for the activity to start another one (not a permission request) and returns its intent. */
    protected Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so permission requests are
        // consumed one per round and skipped. The one-element array lets the lambda hand the match
        // back.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    /** The stand-in server's answer to an address the app made; it must answer it. */
    protected static String answered(String url) throws Exception {
        ServiceResponse response = ApiClient.doGetRequestByUrl(url);
        // The url doubles as the assertion message, so a failure names the address that was not
        // answered.
        assertEquals(url, 200, response.getStatusCode());
        assertNotEquals(url, StubServer.AUTH_FAILED, response.getResponse());
        return response.getResponse();
    }

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, ten seconds from the call, and it is checked only while
        // the condition is false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 100 ms, running the tasks due in that span, then
            // sleeps 20 ms of real time so background threads can progress. A condition that
            // becomes true on the third check costs about 300 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs what the last round posted, so even a condition already true on entry
        // flushes the main looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
