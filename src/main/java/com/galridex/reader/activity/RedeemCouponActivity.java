/*
 * Sends the typed access code to the server and reports the outcome. The click handler checks the
 * trimmed code and the connection before starting ApplyAccessCodeTask. The task posts the code,
 * keeps the server's message and maps the reply to one of four results. onPostExecute turns these
 * into closing, a field error, a login redirect or a toast, and the apply button stays disabled
 * while a request runs.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies an access code: the server adds the code's course to the user's courses.
 */
public class RedeemCouponActivity extends AppCompatActivity {

    private EditText mCodeInput;
    private Button mApplyButton;
    private ProgressBar mProgressBar;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_coupon);
        mApp = ApplicationLevel.getInstance();
        setTitle(mApp.getSpString(R.string.redeem_access_code, "redeem_access_code"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mCodeInput = findViewById(R.id.access_code_input);
        mApplyButton = findViewById(R.id.apply_access_code_button);
        mProgressBar = findViewById(R.id.redeem_progress_bar);
        mApplyButton.setText(mApp.getSpString(R.string.apply_access_code, "apply_access_code"));
        // An empty code is flagged on the field and never sent. Surrounding blanks are stripped,
        // so "  AB1  " is sent as "AB1".
        mApplyButton.setOnClickListener(v -> {
            String code = mCodeInput.getText().toString().trim();
            if (code.isEmpty()) {
                mCodeInput.setError(mApp.getSpString(R.string.enter_coupon_code, "enter_coupon_code"));
            } else if (!Utility.isInternetConnected(this)) {
                Toast.makeText(this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                // Runs on the thread pool, so it doesn't wait behind other AsyncTasks on the
                // default serial executor.
                new ApplyAccessCodeTask(code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ApplyAccessCodeTask extends AsyncTask<Void, Void, String> {
        private final String code;
        /**
         * Written in doInBackground and read in onPostExecute; it stays "" when the body has no
         * message field.
         */
        private String message = "";

        ApplyAccessCodeTask(String code) {
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mApplyButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("code", code);
            ServiceResponse response;
            try {
                // An IOException ends as the generic something-went-wrong toast.
                response = ApiClient.doPostRequest("users/accessCode/redeem", params);
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            // The body must parse as JSON even on success, so a 200 reply that doesn't parse
            // becomes "false". Example: a 400 reply of {"message":"M"} yields "refused", and the
            // code field shows M as its error.
            try {
                message = new JSONObject(response.getResponse()).optString("message", "");
            } catch (JSONException e) {
                return "false";
            }
            return response.getStatusCode() == 200 ? "true" : "refused";
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // Re-enabled for every result, so the user can try again after a refusal or failure.
            mApplyButton.setEnabled(true);
            switch (result) {
                case "true":
                    // Sets MyCoursesFragment's static sRefreshCourseListFlag before this screen
                    // closes, then shows the server's message.
                    MyCoursesFragment.sRefreshCourseListFlag = true;
                    Toast.makeText(RedeemCouponActivity.this, message, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case "refused":
                    mCodeInput.setError(message);
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(RedeemCouponActivity.this);
                    finish();
                    break;
                default:
                    Toast.makeText(RedeemCouponActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
