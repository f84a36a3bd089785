/*
 * Fetches the organisation's settings for its domain on a background task. It then renews the
 * session of a user marked logged in but without a session id, and routes to HomeScreenActivity or
 * CourseWelcomeScreenActivity. start() resets the screen and launches LoadOrganizationTask, and
 * the retry button calls start() again after a failure. A failed fetch stops startup only when no
 * organisation was saved before; then an error message and the retry button replace navigation.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.SpLocaleHelper;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: loads the organisation's settings, applies the language, renews a lost session and
 * opens Home for a signed-in user, the welcome screen for anyone else.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    private TextView mMessage;
    private Button mRetryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mProgressBar = findViewById(R.id.splash_progress_bar);
        mMessage = findViewById(R.id.splash_message);
        mRetryButton = findViewById(R.id.splash_retry_button);
        mRetryButton.setOnClickListener(v -> start());
        start();
    }

    private void start() {
        mProgressBar.setVisibility(View.VISIBLE);
        mMessage.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
        new LoadOrganizationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadOrganizationTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // A saved domain wins; an empty one falls back to the org_domain resource.
            String domain = mPrefs.getGalridexAppOrgDomain();
            if (domain.isEmpty()) {
                domain = getString(R.string.org_domain);
            }
            Map<String, String> map = new HashMap<>();
            map.put("domain", domain);
            // Keeps NULL_STATUS_CODE when the request throws, which below separates a missing
            // connection from a server error.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequest("organizations/getByDomain", map, false);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            try {
                if (response.getStatusCode() == 200) {
                    mPrefs.saveOrganization(response.getResponse(), getVersionCode());
                } else if (mPrefs.getOrganization().isEmpty()) {
                    return response.getStatusCode() == Utility.NULL_STATUS_CODE ? "no_internet" : "false";
                }
                // Renewal runs only for a logged-in user with an empty session id. The user is
                // fetched only when renewal produced a session and no user is stored. Any
                // exception here is caught and the task still returns "true", so startup continues
                // without a session.
                if (mPrefs.isLoggedIn() && mApp.getSessionId().isEmpty()) {
                    ApiClient.doLoginTask();
                    if (!mApp.getSessionId().isEmpty() && mPrefs.getUser().isEmpty()) {
                        response = ApiClient.doGetRequest("user/getById", new HashMap<String, String>());
                        if (response.getStatusCode() == 200) {
                            mPrefs.saveUserInPrefs(response.getResponse());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The task can finish after the activity is already finishing; all UI work is skipped
            // then.
            if (isFinishing()) {
                return;
            }
            if (!result.equals("true")) {
                mProgressBar.setVisibility(View.GONE);
                mMessage.setText(result.equals("no_internet")
                        ? mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2")
                        : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                mMessage.setVisibility(View.VISIBLE);
                mRetryButton.setText(mApp.getSpString(R.string.try_again, "try_again"));
                mRetryButton.setVisibility(View.VISIBLE);
                return;
            }
            // Locale and app session are set up before navigation, and isLoggedIn is read again
            // here, after any renewal done in the background.
            if (mPrefs.isUpdateAppLanguage(SplashScreenActivity.this)) {
                SpLocaleHelper.setLocale(SplashScreenActivity.this, mPrefs.getLanguage());
            }
            mPrefs.createAppSession();
            Intent intent;
            if (mPrefs.isLoggedIn()) {
                intent = new Intent(SplashScreenActivity.this, HomeScreenActivity.class);
                intent.putExtra("GO_TO_TAB", Utility.getDefaultLandingTab(SplashScreenActivity.this));
            } else {
                intent = new Intent(SplashScreenActivity.this, CourseWelcomeScreenActivity.class);
            }
            startActivity(intent);
            // Finishing keeps back on the next screen from returning to the splash.
            finish();
        }
    }

    /**
     * Stored alongside the saved organisation; falls back to 1 when the package can't be found.
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
