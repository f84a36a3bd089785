/*
 * Signs in a user of an institute from three fields: institute code, email and password. The click
 * handler checks the fields in order and, once all pass, starts InstituteLoginTask. The task posts
 * the login, stores the returned ids and token on the ApplicationLevel singleton and in the
 * session prefs, then fetches and saves the user's profile. It returns "true" or an error text,
 * and onPostExecute either shows that text or moves on to billing or home. The progressDialog
 * field is created in onPreExecute and dismissed in onPostExecute, so each login holds it for its
 * whole run.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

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

import org.json.JSONObject;

/**
 * Login of an institute's user: the institute's code goes with the login and stays with the session.
 */
public class InstituteUserLoginActivity extends AppCompatActivity {

    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    private EditText mCode, mEmail, mPassword;
    /**
     * Shared by the task's onPreExecute and onPostExecute; a new dialog is made for each login
     * attempt.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_institute_user_login);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mCode = findViewById(R.id.institute_code);
        mEmail = findViewById(R.id.institute_email);
        mPassword = findViewById(R.id.institute_password);
        mEmail.setHint(mApp.getSpString(R.string.email, "email"));
        mPassword.setHint(mApp.getSpString(R.string.password, "password"));
        Button login = findViewById(R.id.institute_login_submit);
        login.setText(mApp.getSpString(R.string.login, "login"));
        login.setOnClickListener(v -> {
            // Code and email are trimmed before use; the password is sent exactly as typed.
            String code = mCode.getText().toString().trim();
            String email = mEmail.getText().toString().trim();
            String password = mPassword.getText().toString();
            // Only the first failing field gets an error, checked as code, then email, then
            // password.
            if (code.isEmpty()) {
                mCode.setError(mApp.getSpString(R.string.session_enter_institute_code, "session_enter_institute_code"));
            } else if (!Utility.isValidEmail(email)) {
                mEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            } else if (password.trim().isEmpty()) {
                mPassword.setError(mApp.getSpString(R.string.please_enter_password, "please_enter_password"));
            } else {
                new InstituteLoginTask().execute(code, mPrefs.getOrgAlias() + "-" + email, password);
            }
        });
    }

    private class InstituteLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(InstituteUserLoginActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(mApp.getSpString(R.string.loading, "loading"));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> map = new HashMap<>();
            map.put("pubId", params[0]);
            map.put("email", params[1]);
            map.put("password", params[2]);
            map.put("app", "android");
            map.put("model", mApp.getDeviceName());
            map.put("deviceId", Utility.getDeviceId(InstituteUserLoginActivity.this));
            map.put("osversion", mApp.getOsVersion());
            // Starts as an empty placeholder; it is replaced by the post's result before anything
            // reads it.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doPostRequest("login", map);
                // The body is parsed before the status check so a failed login can show the
                // server's "message"; a body that is not JSON throws and falls to the generic
                // error.
                JSONObject object = new JSONObject(response.getResponse());
                if (response.getStatusCode() != 200) {
                    return object.optString("message", mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                }
                // Ids and token are set here, before the user/getById call below, which passes no
                // parameters of its own.
                mApp.setOrgId(object.getString("_id"));
                mApp.setUserId(object.getString("userId"));
                mApp.setSessionId(object.getString("authToken"));
                // Uses the server's userEmail when present, otherwise the prefixed email; the
                // institute code is saved with the session.
                mPrefs.createLoginSession(object.optString("userEmail", params[1]), params[2], object.optString("phone", ""),
                        params[0], object.getString("userId"), object.getString("authToken"));
                response = ApiClient.doGetRequest("user/getById", new HashMap<String, String>());
                // A non-200 profile response falls through to the generic error even though the
                // login session is already stored.
                if (response.getStatusCode() == 200) {
                    mPrefs.saveUserInPrefs(response.getResponse());
                    return "true";
                }
            } catch (Exception e) {
                // Network errors and missing JSON keys all end here and return the generic error
                // text.
                e.printStackTrace();
            }
            return mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong");
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // Any result other than "true" is itself the error text to show.
            if (!result.equals("true")) {
                Utility.alertdialog(InstituteUserLoginActivity.this, mApp.getSpString(R.string.error, "error"), result);
                return;
            }
            Intent intent = getIntent();
            // IS_CART_READY goes to billing; otherwise home, unless BOOK_ENTITY_FLAG is set, in
            // which case the activity just closes back to its caller.
            if ("true".equals(intent.getStringExtra("IS_CART_READY"))) {
                startActivity(new Intent(InstituteUserLoginActivity.this, BillingDetailsActivity.class));
            } else if (!intent.getBooleanExtra("BOOK_ENTITY_FLAG", false)) {
                startActivity(new Intent(InstituteUserLoginActivity.this, HomeScreenActivity.class));
            }
            finish();
        }
    }
}
