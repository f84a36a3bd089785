/*
 * Tests password login against the backend the tests run on. They cover success, server refusals,
 * on-device field checks, forgot password, logout, and the release of download slots at login.
 * Each test starts the login screen after loading the organisation, types into the fields and
 * clicks, then reads the next started screen, the latest alert, the preferences, or the backend's
 * tables and outbox. The small helpers loginScreen, login and forgotPassword hold the steps the
 * tests share.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Password login, its refusals, forgot password, logout and the download slots freed after login.
 */
public class LoginTest extends SessionTestBase {

    /**
     * The organisation is loaded before the screen starts; IS_CART_READY is passed as the string
     * "false", not a boolean.
     */
    private LoginScreenActivity loginScreen() throws Exception {
        loadOrganization();
        return start(LoginScreenActivity.class, new Intent().putExtra("IS_CART_READY", "false"));
    }

    /**
     * Text is set straight on the fields, so no key events run, and the click starts the same path
     * a user's tap would.
     */
    private void login(LoginScreenActivity login, String email, String password) {
        type(login, R.id.emailId, email);
        type(login, R.id.password, password);
        click(login, R.id.loginButton);
    }

    @Test
    public void passwordLoginStoresTheSessionAndOpensHome() throws Exception {
        login(loginScreen(), "learner@example.com", "secret1");
        Intent home = next();
        assertEquals("HomeScreenActivity", screen(home));
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        assertTrue(prefs.isLoggedIn());
        assertEquals("user1", prefs.getUserDetails().get(SessionUtility.KEY_USER_ID));
        assertEquals("academy-learner@example.com", prefs.getUserDetails().get(SessionUtility.KEY_EMAIL));
        assertEquals(app.getSessionId(), prefs.getUserDetails().get(SessionUtility.KEY_AUTH_TOCKEN));
        assertEquals("Asha Learner", prefs.getUserInfoByStringKey("fname"));
        // Asking the backend with the app's session shows that the stored token is the one the
        // server accepts.
        assertEquals("user1", sessionUser().getString("_id"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginScreenActivity login = loginScreen();
        login(login, "learner@example.com", "nope");
        assertEquals("Wrong e-mail or password", alertMessage());
        assertFalse(prefs.isLoggedIn());
        // Peeking at the activity's own shadow checks that the login screen itself started nothing
        // after the refusal.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void unknownAccountOffersSignUp() throws Exception {
        LoginScreenActivity login = loginScreen();
        login(login, "stranger@example.com", "whatever");
        assertEquals("No account has this e-mail", alertMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the refusal alert leads to sign-up, and the intent asks it to go
        // to My Courses afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent signUp = next();
        assertEquals("UserSignUpActivity", screen(signUp));
        assertEquals("My Courses", signUp.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void emptyOrInvalidFieldsAreRefusedOnTheDevice() throws Exception {
        LoginScreenActivity login = loginScreen();
        TextInputLayout email = login.findViewById(R.id.input_layout_email);
        TextInputLayout password = login.findViewById(R.id.input_layout_password);
        // The three attempts each hit one check: an empty e-mail, then an empty password, then an
        // address without an @. String.valueOf turns the CharSequence error into text, and it
        // would give "null" if no error were set.
        login(login, "", "secret1");
        assertEquals(app.getString(R.string.valid_email_id_alert), String.valueOf(email.getError()));
        login(login, "learner@example.com", "");
        assertEquals(app.getString(R.string.please_enter_password), String.valueOf(password.getError()));
        login(login, "learner-at-example.com", "secret1");
        assertEquals(app.getString(R.string.valid_email_id_alert), String.valueOf(email.getError()));
        waitFor(() -> true);
        // No screen was started and no session was stored, so the checks kept every attempt on the
        // device.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(prefs.isLoggedIn());
    }

    private String forgotPassword(String email) throws Exception {
        LoginScreenActivity login = loginScreen();
        type(login, R.id.emailId, email);
        click(login, R.id.forgotPassword);
        // The first alert is a confirmation; its neutral button sends the request.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The confirmation stays the latest dialog until a new one opens, so the wait needs it by
        // reference; progress dialogs are skipped so the result alert is read, not the spinner.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return alertMessage();
    }

    @Test
    public void forgotPasswordMailsAResetLink() throws Exception {
        assertEquals(app.getString(R.string.reset_password_success_msg, "learner@example.com"),
                forgotPassword("learner@example.com"));
        // outboxLast searches from the newest entry, so it returns the most recent resetPassword
        // mail, or null when none was queued.
        JSONObject mail = outboxLast("resetPassword");
        assertEquals("learner@example.com", mail.getString("to"));
        assertEquals("users/resetPassword/v2", mail.getString("call"));
    }

    @Test
    public void forgotPasswordForUnknownAddressSaysNoSuchUser() throws Exception {
        assertEquals(app.getString(R.string.no_user_exist_msg), forgotPassword("stranger@example.com"));
        assertNull(outboxLast("resetPassword"));
    }

    @Test
    public void logoutEndsTheSessionOnServerAndDevice() throws Exception {
        signInLearner();
        String token = app.getSessionId();
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent().putExtra("GO_TO_TAB", "Store"));
        // clickMenuItem returns true only when the activity handles the item, so this also shows
        // that logout is offered to a signed-in learner.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_logout));
        Intent login = next();
        assertEquals("LoginScreenActivity", screen(login));
        assertTrue(login.getBooleanExtra("IS_LOGOUT", false));
        assertTrue(home.isFinishing());
        assertFalse(prefs.isLoggedIn());
        assertEquals("", app.getSessionId());
        // The old token and user id are put back on the app so sessionUser sends them; the wait
        // ends only when the backend refuses that session, which shows it was ended on the server
        // too.
        app.setSessionId(token);
        app.setUserId("user1");
        waitFor(() -> {
            try {
                return sessionUser() == null;
            } catch (Exception e) {
                // sessionUser declares Exception, so the lambda rethrows it unchecked as an
                // AssertionError and a failure ends the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void loginReleasesDownloadSlotsThisDeviceNoLongerHolds() throws Exception {
        String device = "device-under-test";
        // Fixes the device id, so the backend record can name this device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        JSONObject user = server.find("users", "_id", "user1");
        // book-gone is held by this device and one other, book-elsewhere only by the other; after
        // login book-gone should list just the other device, so its count goes from 2 to 1.
        user.put("downloadedBooks", new JSONArray()
                .put(new JSONObject().put("bookId", "book-gone").put("deviceId", new JSONArray().put(device).put("other-device")))
                .put(new JSONObject().put("bookId", "book-elsewhere").put("deviceId", new JSONArray().put("other-device"))));
        login(loginScreen(), "learner@example.com", "secret1");
        assertEquals("HomeScreenActivity", screen(next()));
        // The wait reads the record the test edited, so it sees the backend's change to
        // book-gone's device list.
        waitFor(() -> user.optJSONArray("downloadedBooks").optJSONObject(0).optJSONArray("deviceId").length() == 1);
        waitFor(() -> {
            try {
                return new JSONArray(prefs.getPrefValueByKey("downloaded_books_id_count")).getJSONObject(0)
                        .getJSONArray("deviceId").length() == 1;
            } catch (Exception e) {
                // Until the preference is written it is missing or unparseable, so any parse
                // failure means keep waiting.
                return false;
            }
        });
        // Both books stay in the local list; only this device's entry is dropped, and no book is
        // left downloaded here.
        assertEquals(2, new JSONArray(prefs.getPrefValueByKey("downloaded_books_id_count")).length());
        assertFalse(prefs.isBookDownloadableByDeviceId("book-gone", device));
        assertEquals("", prefs.getDownloadedBookList());
    }
}
