/*
 * Exercises signing in with a code mailed to an address and then choosing one of the organisations
 * that have an account for it, all inside SwitchOrgActivity. A ViewFlipper holds the steps: e-mail
 * on child 0, code on child 1 and the organisation list on child 2. Tests wait on the displayed
 * child rather than for a fixed time, because each step changes only after the server answers.
 * Codes are read back from the stub server's outbox, and a fresh splash start then uses the login
 * saved for the chosen organisation.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.SwitchOrgActivity;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in with a mailed code and the choice of organisation (SwitchOrgActivity, started directly).
 */
public class SwitchOrgTest extends SessionTestBase {

    /**
     * Starts the screen, types the address and asks for a code; the answer arrives later, so
     * callers wait for a page or a toast.
     */
    private SwitchOrgActivity sendCode(String email) {
        SwitchOrgActivity activity = start(SwitchOrgActivity.class, null);
        type(activity, R.id.user_email, email);
        click(activity, R.id.get_otp_button);
        return activity;
    }

    /**
     * Polls until the flipper shows the given step.
     */
    private void waitForPage(SwitchOrgActivity activity, int page) {
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        waitFor(() -> flipper.getDisplayedChild() == page);
    }

    @Test
    public void mailedCodeListsTheOrganisationsAndThePickedOneIsSignedIntoAtTheStart() throws Exception {
        SwitchOrgActivity activity = sendCode("learner@example.com");
        waitForPage(activity, 1);
        type(activity, R.id.otp_view, outboxLast("loginCode").getString("code"));
        click(activity, R.id.verify_otp_button);
        waitForPage(activity, 2);
        RecyclerView list = activity.findViewById(R.id.org_list);
        // A RecyclerView creates no view holders until it is measured and laid out, so it gets a
        // 1000 by 1000 area before a row is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Submit saves the picked organisation's domain and a logged-in session whose stored
        // password is that organisation's mcode, then restarts at the splash.
        click(activity, R.id.submit_button);
        assertEquals("SplashScreenActivity", screen(next()));
        assertTrue(prefs.isLoggedIn());
        assertEquals("academy.reader.example", prefs.getGalridexAppOrgDomain());
        String mcode = prefs.getUserDetails().get(SessionUtility.KEY_PASSWORD);
        assertEquals(new JSONObject(prefs.getUserOrgs()).getString("mcode"), mcode);

        // A new splash start logs in with those saved details and goes straight home as user1.
        start(SplashScreenActivity.class, null);
        assertEquals("HomeScreenActivity", screen(next()));
        assertEquals("user1", app.getUserId_2());
        assertEquals("user1", sessionUser().getString("_id"));
    }

    @Test
    public void expiredOrWrongCodeIsRefused() throws Exception {
        SwitchOrgActivity activity = sendCode("learner@example.com");
        waitForPage(activity, 1);
        // Backdating the only stored code's expiry by one millisecond makes the correct code fail,
        // which shows that expiry is checked.
        server.table("loginCodes").getJSONObject(0).put("expires", System.currentTimeMillis() - 1);
        type(activity, R.id.otp_view, outboxLast("loginCode").getString("code"));
        click(activity, R.id.verify_otp_button);
        waitFor(() -> "The code is wrong or has expired".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the flipper stays on the code step.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    @Test
    public void unknownAddressGetsNoCodeAndSubmitNeedsAChoice() {
        SwitchOrgActivity activity = sendCode("stranger@example.com");
        // An address no organisation knows gets the server's message as a toast, and the screen
        // stays on the e-mail step.
        waitFor(() -> "No organisation has an account with this e-mail".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        // With no organisation chosen, submit is refused with the select_org_alert toast.
        click(activity, R.id.submit_button);
        assertEquals(app.getString(R.string.select_org_alert), ShadowToast.getTextOfLatestToast());
    }
}
