/*
 * Covers account creation through the sign-up screen and where the app goes once the account
 * exists. signUp loads the organisation, fills name, e-mail and password, and clicks the button.
 * Each test then reads the next started screen, the backend's users table, the preferences or the
 * screen's finishing state. The intent extras decide the route: GO_TO_TAB opens home on that
 * section, BOOK_ENTITY_FLAG with COURSE_WEB_URL opens that course, and BOOK_ENTITY_FLAG alone
 * sends the user back to the caller.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Sign up, and where it goes afterwards (as after a login).
 */
public class SignUpTest extends SessionTestBase {

    private UserSignUpActivity signUp(Intent intent, String email) throws Exception {
        loadOrganization();
        UserSignUpActivity activity = start(UserSignUpActivity.class, intent);
        type(activity, R.id.signup_name, "Ravi New");
        type(activity, R.id.signup_email, email);
        type(activity, R.id.signup_password, "pass123");
        click(activity, R.id.signup_button);
        // The activity is returned so callers can check whether it finished.
        return activity;
    }

    @Test
    public void signUpCreatesTheAccountSignsInAndOpensHomeOnGoToTab() throws Exception {
        signUp(new Intent().putExtra("IS_CART_READY", "false").putExtra("GO_TO_TAB", "Store"), "ravi@example.com");
        Intent home = next();
        assertEquals("HomeScreenActivity", screen(home));
        assertEquals("Store", home.getStringExtra("GO_TO_TAB"));
        // The new user is found in the backend by the typed address; its name and password are
        // stored as typed.
        JSONObject created = server.find("users", "email", "ravi@example.com");
        assertEquals("Ravi New", created.getString("fname"));
        assertEquals("pass123", created.getString("password"));
        assertTrue(prefs.isLoggedIn());
        // As after a login, the stored e-mail gets the academy- prefix.
        assertEquals("academy-ravi@example.com", prefs.getUserDetails().get(SessionUtility.KEY_EMAIL));
        assertEquals(created.getString("_id"), sessionUser().getString("_id"));
        assertEquals("Ravi New", prefs.getUserInfoByStringKey("fname"));
    }

    @Test
    public void signUpRoutesToTheCourseOrBackToTheCallerAsLoginDoes() throws Exception {
        signUp(new Intent().putExtra("IS_CART_READY", "false").putExtra("BOOK_ENTITY_FLAG", true)
                .putExtra("COURSE_WEB_URL", "learning-basics"), "one@example.com");
        // BOOK_ENTITY_FLAG with a course address opens that course's detail screen with the same
        // COURSE_WEB_URL.
        Intent course = next();
        assertEquals("StoreCourseDetailActivity", screen(course));
        assertEquals("learning-basics", course.getStringExtra("COURSE_WEB_URL"));

        // Sets the restart flag and logs the first account out; next() drains the screen the
        // logout starts, so the second sign-up begins with an empty queue.
        Utility.mRestartHomeScreen = true;
        prefs.logoutUser("bg_sso_login");
        next();
        // With BOOK_ENTITY_FLAG but no course address, sign-up finishes itself and starts nothing,
        // yet the account is still created on the backend.
        UserSignUpActivity caller = signUp(new Intent().putExtra("IS_CART_READY", "false")
                .putExtra("BOOK_ENTITY_FLAG", true), "two@example.com");
        waitFor(caller::isFinishing);
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNotNull(server.find("users", "email", "two@example.com"));
        // The home screen's restart flag ends up set after this route.
        assertTrue(HomeScreenActivity.mActivitityRestartedFlag);
    }

    @Test
    public void takenAddressIsRefusedWithTheServersMessage() throws Exception {
        UserSignUpActivity activity = signUp(new Intent(), "learner@example.com");
        assertEquals("An account with this e-mail already exists", alertMessage());
        assertFalse(prefs.isLoggedIn());
        assertFalse(activity.isFinishing());
    }
}
