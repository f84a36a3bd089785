/*
 * Signs up a new user and then stores the session. signUp validates the name, email, password and
 * optional phone, and SignUpTask posts them to "signup". On success the returned ids and token are
 * stored in ApplicationLevel and SessionUtility, and the next screen is chosen from the intent's
 * extras. IS_CART_READY, COURSE_WEB_URL, GO_TO_TAB and BOOK_ENTITY_FLAG are read once in onCreate.
 * They are either passed on to the login screen or used to pick where to go after signup. The
 * progress dialog field is created in onPreExecute and dismissed in onPostExecute or in onPause.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates an account, keeps its session as the login screen does and goes where the login screen
 * goes after a login.
 */
public class UserSignUpActivity extends AppCompatActivity {

    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    private EditText mName, mEmail, mPassword, mPhone;
    /**
     * Compared with the string "true"; any other value, including null, skips the billing screen.
     */
    private String isCartReady;
    private String mCourseWebUrlId;
    private String mGoToTab;
    /**
     * When true, and neither a course URL nor a ready cart is present, a successful signup only
     * closes this screen and opens nothing.
     */
    private boolean mBookEntityFlag;
    /**
     * Read from the org setting userMobileVerify; when true, an empty phone field blocks signup.
     */
    private boolean mPhoneRequired;
    /**
     * Shared by the task and onPause so the dialog is dismissed if the activity pauses during the
     * request.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        if (mApp.isScreenshotDisabled()) {
            // FLAG_SECURE blocks screenshots and screen recording of this window when the
            // app-level setting asks for it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_user_sign_up);
        Intent intent = getIntent();
        isCartReady = intent.getStringExtra("IS_CART_READY");
        mCourseWebUrlId = intent.getStringExtra("COURSE_WEB_URL");
        mGoToTab = intent.getStringExtra("GO_TO_TAB");
        mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);

        mName = findViewById(R.id.signup_name);
        mEmail = findViewById(R.id.signup_email);
        mPassword = findViewById(R.id.signup_password);
        mPhone = findViewById(R.id.signup_phone);
        Button signUpButton = findViewById(R.id.signup_button);
        Button loginButton = findViewById(R.id.signup_login_button);
        mName.setHint(mApp.getSpString(R.string.name, "name"));
        mEmail.setHint(mApp.getSpString(R.string.email, "email"));
        mPassword.setHint(mApp.getSpString(R.string.password, "password"));
        mPhone.setHint(mApp.getSpString(R.string.phone, "phone"));
        signUpButton.setText(mApp.getSpString(R.string.signup, "signup"));
        loginButton.setText(mApp.getSpString(R.string.alreadyuser, "alreadyuser"));
        // Read once here, so the phone rule stays fixed for this screen's lifetime.
        mPhoneRequired = mPrefs.getBooleanFromOrgByTag("userMobileVerify");

        signUpButton.setOnClickListener(v -> signUp());
        loginButton.setOnClickListener(v -> {
            Intent login = new Intent(UserSignUpActivity.this, LoginScreenActivity.class);
            login.putExtra("IS_CART_READY", isCartReady);
            login.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            login.putExtra("GO_TO_TAB", mGoToTab);
            // COURSE_WEB_URL is forwarded only when present; the other extras are forwarded even
            // when null.
            if (mCourseWebUrlId != null) {
                login.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
            }
            startActivity(login);
            // Closing this screen means back from login does not return to signup.
            finish();
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks the fields in order and stops at the first failure, marking only that field. For
     * example, an empty name together with a bad email shows only the name error. A password of
     * spaces alone is rejected, but a valid password is sent untrimmed.
     */
    private void signUp() {
        String name = mName.getText().toString().trim();
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        String phone = mPhone.getText().toString().trim();
        if (name.isEmpty()) {
            mName.setError(mApp.getSpString(R.string.valid_name_alert, "valid_name_alert"));
        } else if (!Utility.isValidEmail(email)) {
            mEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
        } else if (password.trim().isEmpty()) {
            mPassword.setError(mApp.getSpString(R.string.please_enter_password, "please_enter_password"));
        } else if (mPhoneRequired && phone.isEmpty()) {
            mPhone.setError(mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
        } else if (!Utility.isInternetConnected(this)) {
            Toast.makeText(this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"),
                    Toast.LENGTH_LONG).show();
        } else {
            // doInBackground reads the values by index, so the order name, email, password, phone
            // must stay.
            new SignUpTask().execute(name, email, password, phone);
        }
    }

    private class SignUpTask extends AsyncTask<String, Void, String> {
        /**
         * Set only from the message of a non-200 JSON body; while it is empty, the generic error
         * text is shown.
         */
        String mErrorMessage = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made per attempt; it is not cancelable, so back cannot dismiss it
            // during the request.
            progressDialog = new ProgressDialog(UserSignUpActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(mApp.getSpString(R.string.loading, "loading"));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            String email = mPrefs.getOrgAlias() + "-" + params[1];
            mPrefs.saveEmailId2(email);
            map.put("fname", params[0]);
            map.put("email", email);
            map.put("password", params[2]);
            // An empty phone is left out of the request rather than sent blank.
            if (!params[3].isEmpty()) {
                map.put("phone", params[3]);
            }
            map.put("app", "android");
            map.put("model", mApp.getDeviceName());
            map.put("deviceId", Utility.getDeviceId(UserSignUpActivity.this));
            map.put("osversion", mApp.getOsVersion());
            // This default stands in when the request throws. Its code is not 200, and its empty
            // body fails the "{" check, so the user sees the generic error.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doPostRequest("signup", map);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            try {
                if (response.getStatusCode() == 200) {
                    JSONObject object = new JSONObject(response.getResponse());
                    if (object.has("userEmail")) {
                        // A server-supplied userEmail replaces the prefixed one for the stored
                        // session.
                        email = object.getString("userEmail");
                    }
                    // getString throws JSONException if _id, userId or authToken is missing; the
                    // outer catch then makes the task return "false".
                    mApp.setOrgId(object.getString("_id"));
                    mApp.setUserId(object.getString("userId"));
                    mApp.setSessionId(object.getString("authToken"));
                    if (object.has("booksLastReadLocation")) {
                        mPrefs.saveLastReadLoacationOnLineJson(object.getJSONObject("booksLastReadLocation").toString());
                    }
                    if (object.has("downloadedBooks")) {
                        // downloadedBooks takes precedence; downloadedCourses is saved only when
                        // the response has no book list.
                        JSONArray books = object.getJSONArray("downloadedBooks");
                        mPrefs.saveBookDownloadCountJson(books.toString());
                        mPrefs.syncDownloadBookListOnReLogin(UserSignUpActivity.this, object.getString("userId"));
                    } else if (object.has("downloadedCourses")) {
                        mPrefs.saveCourseDownloadCountJson(object.getJSONArray("downloadedCourses").toString());
                    }
                    // The session stores the account email, the password as typed, the server's
                    // phone (or empty), the userId and the auth token.
                    mPrefs.createLoginSession(email, params[2], object.optString("phone", ""), "",
                            object.getString("userId"), object.getString("authToken"));
                    // Push-token registration and the profile fetch have their own catch, so
                    // failures there still leave the signup as "true".
                    try {
                        Utility.updatePushNotificationId(mPrefs.getFcmPushToken());
                        response = ApiClient.doGetRequest("user/getById", new HashMap<String, String>());
                        if (response.getStatusCode() == 200) {
                            mPrefs.saveUserInPrefs(new JSONObject(response.getResponse()).toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "true";
                } else if (response.getResponse().trim().startsWith("{")) {
                    mErrorMessage = new JSONObject(response.getResponse()).optString("message");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so a later onPause does not touch a dialog that is already gone.
            progressDialog = null;
            if (!result.equals("true")) {
                Utility.alertdialog(UserSignUpActivity.this, mApp.getSpString(R.string.error, "error"),
                        mErrorMessage.isEmpty() ? mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong") : mErrorMessage);
                return;
            }
            // The destination is picked in this order: the course URL, then the cart (billing),
            // then home unless the book flag is set.
            finish();
            if (Utility.mRestartHomeScreen) {
                // Copies the static Utility.mRestartHomeScreen state into HomeScreenActivity's
                // static flag.
                HomeScreenActivity.mActivitityRestartedFlag = true;
            }
            if (mCourseWebUrlId != null) {
                Intent intent = new Intent(UserSignUpActivity.this, StoreCourseDetailActivity.class);
                intent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
                startActivity(intent);
            } else if ("true".equals(isCartReady)) {
                startActivity(new Intent(UserSignUpActivity.this, BillingDetailsActivity.class));
            } else if (!mBookEntityFlag) {
                Intent intent = new Intent(UserSignUpActivity.this, HomeScreenActivity.class);
                intent.putExtra("GO_TO_TAB", mGoToTab);
                startActivity(intent);
            }
        }
    }
}
