package com.galridex.reader.session;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.galridex.reader.AppTestBase;
import com.galridex.reader.network.ApiClient;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Screens of the start and the sign-in, driven on the stand-in backend.
 */
public abstract class SessionTestBase extends AppTestBase {

    @Before
    public void clearFlags() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen any part of the app started. */
    protected Intent next() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String screen(Intent intent) {
        return intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for an alert (not a progress dialog) and gives its message. */
    protected String alertMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The user the backend sees for the app's session, or null when it refuses the session. */
    protected JSONObject sessionUser() throws Exception {
        String body = ApiClient.doGetRequest("user/getById", new HashMap<String, String>()).getResponse();
        return body.startsWith("{") ? new JSONObject(body) : null;
    }

    protected JSONObject outboxLast(String type) {
        for (int i = server.outbox.size() - 1; i >= 0; i--) {
            if (type.equals(server.outbox.get(i).optString("type"))) {
                return server.outbox.get(i);
            }
        }
        return null;
    }
}
