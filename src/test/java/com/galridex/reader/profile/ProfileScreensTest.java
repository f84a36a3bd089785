/*
 * Robolectric tests for the profile screen, its language choice and the edit profile page with
 * organisation-defined fields. A test seeds organisation and user data on the test server, signs
 * the learner in and starts ProfileActivity; the edit page is a ProfileZoomFragment swapped into
 * the content frame when the picture is clicked. Edits are driven through the fragment's views,
 * found by id or by the field key set as a view tag, and saves are checked against the server's
 * user record and the stored session info. File fields and the profile picture go through a
 * picture chooser that pickPicture answers with a cache file exposed by a fake content cursor.
 */
package com.galridex.reader.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SpLocaleHelper;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile page, the language choice and editing the profile.
 */
public class ProfileScreensTest extends ProfileTestBase {

    @Test
    public void profilePageShowsTheUserAndOpensEachAccountPage() throws Exception {
        signInLearner();
        ProfileActivity activity = start(ProfileActivity.class);
        TextView balance = activity.findViewById(R.id.my_wallet_balance);
        // The wallet balance only becomes visible after its request returns, so the wait also
        // guards the profile fields.
        waitFor(() -> balance.getVisibility() == View.VISIBLE);
        assertEquals("Asha Learner", text(activity, R.id.my_profile_name));
        assertEquals("9876543210", text(activity, R.id.my_profile_phone));
        assertEquals("learner@example.com", text(activity, R.id.my_profile_email));
        // 100 + 50 - 30 credits in the ledger, under the organisation's name for credits.
        assertEquals("Balance: 120 coins", balance.getText().toString());

        // Parallel arrays: each row id at index i must open the activity at the same index.
        int[] rows = {R.id.my_wallet_view, R.id.subscription_view, R.id.redeem_coupon_view, R.id.purchase_history_view,
                R.id.wishlist_container, R.id.profile_change_password_view};
        Class<?>[] pages = {WalletTransactionsActivity.class, MySubscriptionsActivity.class, RedeemCouponActivity.class,
                PurchaseHistoryActivity.class, MyWishListActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(pages[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The picture opens the edit page; Back zooms out to the profile again.
        activity.findViewById(R.id.my_profile_pic).performClick();
        settle();
        assertTrue(content(activity) instanceof ProfileZoomFragment);
        // The static flag is set while the edit page is showing and cleared when Back returns to
        // the profile.
        assertTrue(ProfileActivity.flag);
        assertEquals("Edit Profile", activity.getTitle().toString());
        activity.onBackPressed();
        waitFor(() -> content(activity) instanceof ProfileFragment);
        assertFalse(ProfileActivity.flag);
        assertEquals("My Profile", activity.getTitle().toString());
    }

    @Test
    public void withoutWalletOrWithSsoTheirRowsAreHidden() throws Exception {
        // Turning the wallet off and enabling single sign-on hides the wallet and password rows.
        server.org().put("learnerWallet", false).put("ssoEnabled", true);
        signInLearner();
        ProfileActivity activity = start(ProfileActivity.class);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.my_wallet_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.profile_change_password_view).getVisibility());
    }

    @Test
    public void choosingALanguageStoresAndAppliesItBeforeTheRestart() throws Exception {
        signInLearner();
        ProfileActivity activity = start(ProfileActivity.class);
        Spinner languages = activity.findViewById(R.id.language_spinner);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.language_view).getVisibility());
        assertEquals("English", languages.getSelectedItem());

        // The user picks French. The restart it schedules (System.exit after a second) is left
        // queued and never run here.
        languages.getOnItemSelectedListener().onItemSelected(languages, null, 2, 2);
        assertEquals("fr", prefs.getUserDefaultLang());
        assertEquals("fr", SpLocaleHelper.getLanguage(activity));
        // Once the preference is set, strings are read in French straight away.
        assertEquals("Une erreur s'est produite", app.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
        // A queued main-looper task with a positive time shows the restart was scheduled.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void whenTheOrganisationFixesTheLanguageNoPickerIsShown() throws Exception {
        server.org().put("canChooseLang", false);
        signInLearner();
        prefs.setUserDefaultLang("fr");
        ProfileActivity activity = start(ProfileActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.language_view).getVisibility());
        // A fixed organisation language also clears any stored user choice.
        assertEquals("", prefs.getUserDefaultLang());
    }

    @Test
    public void editProfileSavesEveryFieldAndUploadsFiles() throws Exception {
        ProfileZoomFragment edit = openEditPage(false);
        View page = edit.getView();
        // Granted up front so the picture chooser can start without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        // A required field left empty: one alert names the missing fields and nothing is sent.
        page.findViewById(R.id.save_button).performClick();
        // The alert names the empty required bio field, and the server record gains no city since
        // nothing was saved.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("About you"));
        assertFalse(server.find("users", "_id", "user1").has("city"));

        ((EditText) page.findViewById(R.id.first_name)).setText("Asha K");
        ((EditText) page.findViewById(R.id.edit_profile_phone)).setText("91234 56789");
        ((Spinner) page.findViewById(R.id.state_spinner)).setSelection(17);
        ((Spinner) page.findViewWithTag("city")).setSelection(1);
        RadioGroup gender = page.findViewWithTag("gender");
        ((RadioButton) gender.getChildAt(0)).setChecked(true);
        ((EditText) page.findViewWithTag("age")).setText("30");
        ((EditText) page.findViewWithTag("bio")).setText("Reader");
        page.findViewWithTag("dob").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, since date picker months count from zero; the field shows the date
        // as year-month-day.
        picker.updateDate(2000, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("2000-01-05", ((EditText) page.findViewWithTag("dob")).getText().toString());

        // The ID proof: the chosen picture is uploaded and its server name kept for the field.
        ((View) page.findViewWithTag("idProof").getParent()).findViewById(R.id.dynamic_upload_button).performClick();
        pickPicture(edit, "id_card.png");
        waitFor(() -> "id_card.png".equals(((EditText) page.findViewWithTag("idProof")).getText().toString()));
        // The second server file entry holds the stored name of the upload, which the save must
        // send in place of the shown file name.
        String stored = server.table("profileFiles").getJSONObject(1).getString("name");

        String code = ((CountryCodePicker) page.findViewById(R.id.ccp)).getSelectedCountryCodeWithPlus();
        page.findViewById(R.id.save_button).performClick();
        JSONObject user = server.find("users", "_id", "user1");
        waitFor(() -> user.has("city"));
        assertEquals("Asha K", user.getString("fname"));
        // Spaces are stripped from the phone and the picker's country code is put in front.
        assertEquals(code + "9123456789", user.getString("phone"));
        assertEquals(app.getResources().getStringArray(R.array.state_list)[17], user.getString("gstState"));
        assertEquals("Pune", user.getString("city"));
        assertEquals("Female", user.getString("gender"));
        assertEquals("30", user.getString("age"));
        assertEquals("2000-01-05", user.getString("dob"));
        assertEquals(stored, user.getString("idProof"));
        // The session copy updates asynchronously after the save.
        waitFor(() -> "Pune".equals(prefs.getUserInfoByStringKey("city")));
        assertEquals("Asha K", prefs.getUserInfoByStringKey("fname"));

        // The new profile picture: stored, served back as the thumbnail, and its version moved on.
        page.findViewById(R.id.icon_image_view).performClick();
        pickPicture(edit, "me.png");
        // A new picture raises the server version, here to 2, stores it in the session and asks
        // the home screen to reload the picture.
        waitFor(() -> "2".equals(prefs.getUserInfoByStringKey("profilePicVersion")));
        assertEquals(2, user.getInt("profilePicVersion"));
        assertTrue(HomeScreenActivity.mRefreshProfilePic);
        // The thumbnail endpoint must now return bytes.
        try (InputStream in = ApiClient.doGetInputStream(new URL(ApiClient.getApiRoot() + "profile/user1/thumb"))) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void aVerifiedPhoneIsLockedAndNotSent() throws Exception {
        View page = openEditPage(true).getView();
        assertFalse(page.findViewById(R.id.edit_profile_phone).isEnabled());
        ((EditText) page.findViewWithTag("bio")).setText("Reader");
        page.findViewById(R.id.save_button).performClick();
        JSONObject user = server.find("users", "_id", "user1");
        waitFor(() -> user.has("bio"));
        assertEquals("9876543210", user.getString("phone"));
    }

    /** Signs in with the organisation's custom profile fields and opens the edit page from the picture. */
    private ProfileZoomFragment openEditPage(boolean phoneVerified) throws Exception {
        // org.json accepts unquoted keys and single quotes, so this compact form parses; seven
        // fields cover number, list, radio, file, date and text, with phone and bio required.
        server.org().put("userProfileFields", new JSONArray("[{key: 'phone', displayName: 'Mobile', type: 'number', isRequired: true},"
                + "{key: 'city', displayName: 'City', type: 'list', listValues: ['Pune', 'Delhi']},"
                + "{key: 'gender', displayName: 'Gender', type: 'radio', listValues: ['Female', 'Male']},"
                + "{key: 'idProof', displayName: 'ID proof', type: 'file'},"
                + "{key: 'age', displayName: 'Age', type: 'number'},"
                + "{key: 'dob', displayName: 'Birth date', type: 'date'},"
                + "{key: 'bio', displayName: 'About you', type: 'text', isRequired: true}]"));
        // Set before sign-in so the session picks up the verified state.
        server.find("users", "_id", "user1").put("phoneVerified", phoneVerified);
        signInLearner();
        ProfileActivity activity = start(ProfileActivity.class);
        activity.findViewById(R.id.my_profile_pic).performClick();
        settle();
        return (ProfileZoomFragment) content(activity);
    }

    /** Answers the picture chooser the fragment started with a picture file of the device. */
    private void pickPicture(ProfileZoomFragment fragment, String name) throws Exception {
        Activity activity = fragment.getActivity();
        // Must follow the click that started the chooser; otherwise no pending request exists to
        // answer.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A fixed base64 picture is written so the upload has real image bytes.
            out.write(Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        }
        Uri uri = Uri.parse("content://com.galridex.test.pictures/" + name);
        // The content resolver answers a query for this URI with a cursor that gives the file
        // path.
        shadowOf(activity.getContentResolver()).setCursor(uri, new PathCursor(file.getAbsolutePath()));
        // Delivers the result to the activity as if the user had picked the URI, which the
        // fragment then uploads.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The media store's answer for one picture: its file path. */
    private static class PathCursor extends BaseCursor {
        private final String path;

        PathCursor(String path) {
            this.path = path;
        }

        @Override
        public int getColumnIndexOrThrow(String column) {
            return 0;
        }

        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public String getString(int column) {
            return path;
        }

        /**
         * Does nothing, so the code under test can close the cursor after reading it.
         */
        @Override
        public void close() {
        }
    }
}
