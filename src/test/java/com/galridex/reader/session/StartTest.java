/*
 * Drives the splash start-up and the welcome pager, checking which screen each case leads to and
 * what ends up in the saved preferences. Each test launches an activity with start, takes the
 * intent it fired with next, and compares that intent's target through screen. The stub server,
 * prefs and app inherited from SessionTestBase are shared by all steps of a test. Tests that point
 * the API_ROOT_SETTING property at a dead port put the saved root back before they end, because
 * later tests read the same setting.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseWelcomeScreenActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start (Splash) and the welcome pager.
 */
public class StartTest extends SessionTestBase {

    @Test
    public void newUserLoadsTheOrganisationAndSeesTheWelcomeScreen() {
        // With no saved organisation, the splash fetches it from the server, saves its alias and
        // id, and hands over to the welcome pager while finishing itself.
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        assertEquals("CourseWelcomeScreenActivity", screen(next()));
        assertTrue(splash.isFinishing());
        assertEquals("academy", prefs.getOrgAlias());
        assertEquals("org1", prefs.getOrgId());
    }

    @Test
    public void signedInUserLandsOnHomeOnTheTabGoToTabNames() throws Exception {
        // Signing in first makes the splash skip the welcome pager and pass the tab name My
        // Courses in GO_TO_TAB.
        signInLearner();
        start(SplashScreenActivity.class, null);
        Intent home = next();
        assertEquals("HomeScreenActivity", screen(home));
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        // The fired intent is replayed into a real HomeScreenActivity, which checks that the tab
        // name selects the matching bottom-navigation item and fragment.
        HomeScreenActivity activity = start(HomeScreenActivity.class, home);
        // The content frame can still be empty right after start, so the test waits until a
        // fragment is attached before reading it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) != null);
        assertEquals(R.id.section_my_courses, activity.<BottomNavigationView>findViewById(R.id.home_sections).getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof MyCoursesFragment);
    }

    @Test
    public void signedInUserWithoutTokenIsLoggedInAgainFirst() throws Exception {
        loadOrganization();
        // The session is saved with a password but with blank extra fields, including the token,
        // so the splash must log in again with the saved credentials before going home.
        prefs.createLoginSession("academy-learner@example.com", "secret1", "", "", "", "");
        start(SplashScreenActivity.class, null);
        assertEquals("HomeScreenActivity", screen(next()));
        // After that re-login, the app holds the server's user id and session id, the session id
        // is stored back as the token, and the saved user details are filled from the server's
        // record.
        assertEquals("user1", app.getUserId_2());
        assertEquals(app.getSessionId(), prefs.getUserDetails().get(SessionUtility.KEY_AUTH_TOCKEN));
        assertEquals("user1", sessionUser().getString("_id"));
        assertEquals("Asha Learner", prefs.getUserInfoByStringKey("fname"));
    }

    @Test
    public void unreachableServerGoesOnWithTheSavedOrganisationOrOffersARetry() throws Exception {
        // The real root is kept so it can be restored; a local port with no server behind it makes
        // every request from the splash fail.
        String root = ApiClient.getApiRoot();
        System.setProperty(ApiClient.API_ROOT_SETTING, "http://127.0.0.1:1/readerapi/");
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        TextView message = splash.findViewById(R.id.splash_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        // With no organisation saved yet, the splash cannot go on, so it shows the no-connection
        // message with a retry button and stays open.
        assertEquals(app.getString(R.string.no_internet_connection2), message.getText().toString());
        assertFalse(splash.isFinishing());

        // Restoring the root before the retry click lets the second attempt reach the stub server.
        System.setProperty(ApiClient.API_ROOT_SETTING, root);
        click(splash, R.id.splash_retry_button);
        assertEquals("CourseWelcomeScreenActivity", screen(next()));

        // The retry has now saved the organisation, so the same failure is passed over and the
        // welcome screen still opens.
        System.setProperty(ApiClient.API_ROOT_SETTING, "http://127.0.0.1:1/readerapi/");
        start(SplashScreenActivity.class, null);
        assertEquals("CourseWelcomeScreenActivity", screen(next()));
        // Restoring the root keeps later tests in the same run on the stub server.
        System.setProperty(ApiClient.API_ROOT_SETTING, root);
    }

    @Test
    public void unknownOrganisationDomainStopsTheStart() {
        // A domain the stub server knows no organisation for stops the start-up on the generic
        // error message.
        prefs.setGalridexAppOrgDomain("nowhere.example");
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        TextView message = splash.findViewById(R.id.splash_message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.somethingwentwrong), message.getText().toString());
    }

    /**
     * Opens the welcome pager and waits until its login label exists, since the pager's views are
     * not there right after start.
     */
    private CourseWelcomeScreenActivity welcome() {
        CourseWelcomeScreenActivity activity = start(CourseWelcomeScreenActivity.class, null);
        waitFor(() -> activity.findViewById(R.id.login_label) != null);
        return activity;
    }

    @Test
    public void welcomePagerLeadsToLoginRegisterAndSkip() throws Exception {
        // The organisation must be saved first, because the pager reads its options, such as
        // whether the skip button shows.
        loadOrganization();
        click(welcome(), R.id.login_label);
        Intent login = next();
        assertEquals("LoginScreenActivity", screen(login));
        // IS_CART_READY travels as the string "false", not as a boolean.
        assertEquals("false", login.getStringExtra("IS_CART_READY"));

        click(welcome(), R.id.register_label);
        Intent register = next();
        assertEquals("UserSignUpActivity", screen(register));
        assertFalse(register.getBooleanExtra("BOOK_ENTITY_FLAG", true));

        // Skipping goes home on the Store tab instead of My Courses.
        click(welcome(), R.id.skip_button);
        Intent skip = next();
        assertEquals("HomeScreenActivity", screen(skip));
        assertEquals("Store", skip.getStringExtra("GO_TO_TAB"));

        // Turning skipSignUpWelcomeScreen off and reloading the organisation hides the skip button
        // on a new welcome screen.
        server.org().put("androidOptions", new JSONObject().put("skipSignUpWelcomeScreen", false));
        loadOrganization();
        assertEquals(View.GONE, welcome().findViewById(R.id.skip_button).getVisibility());
    }
}
