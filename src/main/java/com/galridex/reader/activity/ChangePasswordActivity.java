/*
 * Lets the user change the account password. The save button checks that both fields are
 * non-empty, then ChangePasswordTask posts them to "users/password/change" off the main thread.
 * onPostExecute picks one of three outcomes. An auth-token mismatch sends the user to login, and a
 * 200 stores the new password through SessionUtility and closes the screen. Anything else shows an
 * alert, with the server's "message" when the body carries one.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password: the current one and the new one go to the server, and on success the new
 * one is kept for the next silent login.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mApp = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(mApp.getSpString(R.string.changepassword, "changepassword"));
        EditText oldPassword = findViewById(R.id.old_password);
        EditText newPassword = findViewById(R.id.new_password);
        Button saveButton = findViewById(R.id.save_button);
        oldPassword.setHint(mApp.getSpString(R.string.profile_old_password, "profile_old_password"));
        newPassword.setHint(mApp.getSpString(R.string.profile_new_password, "profile_new_password"));
        saveButton.setText(mApp.getSpString(R.string.save, "save"));
        saveButton.setOnClickListener(v -> {
            String oldValue = oldPassword.getText().toString();
            String newValue = newPassword.getText().toString();
            // Only emptiness is checked here; no length or other rules are applied before the
            // request.
            if (oldValue.isEmpty() || newValue.isEmpty()) {
                Utility.alertdialog(this, mApp.getSpString(R.string.error, "error"),
                        mApp.getSpString(R.string.please_enter_password, "please_enter_password"));
            } else {
                // Plain execute() uses AsyncTask's default serial executor.
                new ChangePasswordTask(oldValue, newValue).execute();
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

    private class ChangePasswordTask extends AsyncTask<Void, Void, ServiceResponse> {

        /**
         * Captured at click time, so later edits to the fields change neither what is sent nor
         * what is stored on success.
         */
        private final String oldValue, newValue;

        ChangePasswordTask(String oldValue, String newValue) {
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("oldPassword", oldValue);
            params.put("newPassword", newValue);
            try {
                return ApiClient.doPostRequest("users/password/change", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                // An I/O or state failure becomes a response with an empty body and
                // Utility.NULL_STATUS_CODE, so onPostExecute always receives an object and never
                // null. An empty body cannot be parsed as JSON, so in the error branch the generic
                // message stays.
                return new ServiceResponse("", Utility.NULL_STATUS_CODE);
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            // The token check comes first and needs the whole body to equal that text, so it
            // applies whatever the status code.
            if (response.getResponse().equals("Auth token do not match")) {
                Utility.startLoginActivity(ChangePasswordActivity.this);
                finish();
            } else if (response.getStatusCode() == 200) {
                // Stored locally only after the server accepts the change, so the saved password
                // never runs ahead of the server's.
                SessionUtility.getInstance(ChangePasswordActivity.this).changePaswword(newValue);
                Toast.makeText(ChangePasswordActivity.this, mApp.getSpString(R.string.profile_password_changed, "profile_password_changed"), Toast.LENGTH_LONG).show();
                finish();
            } else {
                String message = mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong");
                try {
                    // Replaces the generic text only when the body is a JSON object with a
                    // "message" string; otherwise the exception is logged and the default stays.
                    message = new JSONObject(response.getResponse()).getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Utility.alertdialog(ChangePasswordActivity.this, mApp.getSpString(R.string.error, "error"), message);
            }
        }
    }
}
