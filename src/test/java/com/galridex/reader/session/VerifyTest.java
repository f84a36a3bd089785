/*
 * Covers VerifyEmailActivity in both of its modes: confirming a new e-mail address with a mailed
 * code, and, with IS_MOBILE set, confirming a phone number with a texted code. Before each test
 * the server's user1 record is marked unverified for both, and the learner is signed in. The field
 * user holds that same server-side JSONObject, so tests read the server's changes straight from
 * it. The flipper shows the entry step as child 0 and the code step as child 1.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ViewFlipper;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.VerifyEmailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Verifying the e-mail address (a mailed code) and the phone number (a texted code).
 */
public class VerifyTest extends SessionTestBase {

    /**
     * The stub server's own record for user1, so updates the server makes show up here without a
     * new lookup.
     */
    private JSONObject user;

    @Before
    public void signInUnverified() throws Exception {
        // The flags are cleared before signInLearner, so the signed-in session starts with both
        // unverified.
        user = server.find("users", "_id", "user1");
        user.put("emailVerified", false).put("phoneVerified", false);
        signInLearner();
    }

    /**
     * Starts the screen in e-mail mode, types the address and asks for a code; callers wait for
     * the server's answer.
     */
    private VerifyEmailActivity sendEmailCode(String email) {
        VerifyEmailActivity activity = start(VerifyEmailActivity.class, null);
        type(activity, R.id.email_id, email);
        click(activity, R.id.send_code_button);
        return activity;
    }

    @Test
    public void mailedCodeVerifiesTheAddress() throws Exception {
        // A new address is used, so the test can check that verification also replaces the
        // account's e-mail, both on the server and in the saved user JSON.
        VerifyEmailActivity activity = sendEmailCode("asha.new@example.com");
        waitFor(() -> ((ViewFlipper) activity.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild() == 1);
        // The code comes from the last outbox message of type emailVerify, which must be addressed
        // to the typed address.
        JSONObject mail = outboxLast("emailVerify");
        assertEquals("asha.new@example.com", mail.getString("to"));
        type(activity, R.id.verification_code, mail.getString("code"));
        click(activity, R.id.verify_code_button);
        waitFor(activity::isFinishing);
        assertEquals("asha.new@example.com", user.getString("email"));
        assertTrue(user.getBoolean("emailVerified"));
        assertTrue(prefs.getBooleanFromUserJson("emailVerified"));
        assertEquals("asha.new@example.com", prefs.getUseremailWithoutAlias());
    }

    @Test
    public void addressInUseIsRefused() throws Exception {
        // Another user already holding the address makes the server refuse to send a code; the
        // screen stays on step 0 and nothing is verified.
        server.table("users").put(new JSONObject().put("_id", "user2").put("email", "taken@example.com").put("password", "x"));
        VerifyEmailActivity activity = sendEmailCode("taken@example.com");
        waitFor(() -> app.getString(R.string.email_already_exists_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild());
        assertFalse(user.getBoolean("emailVerified"));
    }

    @Test
    public void wrongEmailCodeShowsTheServersMessage() throws Exception {
        VerifyEmailActivity activity = sendEmailCode("asha.new@example.com");
        waitFor(() -> ((ViewFlipper) activity.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild() == 1);
        // This is not the mailed code, so the server refuses it; its own message is shown as a
        // toast and the address stays unchanged.
        type(activity, R.id.verification_code, "00000x");
        click(activity, R.id.verify_code_button);
        waitFor(() -> "The code is wrong or has expired".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals("learner@example.com", user.getString("email"));
    }

    @Test
    public void textedCodeVerifiesThePhone() throws Exception {
        VerifyEmailActivity activity = start(VerifyEmailActivity.class, new Intent().putExtra("IS_MOBILE", true));
        // Phone mode pre-fills the current number from the user record.
        assertEquals("9876543210", ((android.widget.TextView) activity.findViewById(R.id.phone_number_edit)).getText().toString());
        // Back does not close the screen in phone mode.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        type(activity, R.id.phone_number_edit, "9123456789");
        click(activity, R.id.send_code_button);
        waitFor(() -> ((ViewFlipper) activity.findViewById(R.id.verify_email_view_flipper)).getDisplayedChild() == 1);
        JSONObject text = outboxLast("phoneOtp");
        assertTrue(text.getString("to").endsWith("9123456789"));

        // A code that is not a number is rejected at once with the invalid_otp toast, with no wait
        // needed.
        type(activity, R.id.verification_code, "wrong");
        click(activity, R.id.verify_code_button);
        assertEquals(app.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.verification_code, text.getString("code"));
        click(activity, R.id.verify_code_button);
        waitFor(activity::isFinishing);
        // The saved phone gets the country prefix, here +1 before the ten typed digits, and is
        // marked verified on the server and in the saved user JSON.
        assertEquals("+19123456789", user.getString("phone"));
        assertTrue(user.getBoolean("phoneVerified"));
        assertTrue(prefs.getBooleanFromUserJson("phoneVerified"));
    }
}
