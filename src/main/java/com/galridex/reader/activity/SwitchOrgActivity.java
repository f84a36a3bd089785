/*
 * Lets a user choose which organisation to sign in to, using a three-page ViewFlipper: email
 * entry, one-time-code entry, then an organisation list. GenerateOtpTask posts the email and moves
 * to the code page on success. VerifyOtpTask posts the email and code, saves the raw reply through
 * SessionUtility, and parseResponse fills the shared mUserOrgs list and mCode before the list page
 * is shown. When started with the IS_FROM_HOME extra, the activity jumps to the list page and
 * rebuilds the orgs from that saved reply. Submitting the checked org writes a new login session
 * and the org's domain to preferences, then restarts at SplashScreenActivity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.DrawableButtonExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.UserOrgsAdapter;
import com.galridex.reader.entities.UserOrgsEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchOrgActivity extends AppCompatActivity {

    private TextInputLayout mEmailTextInputLayout;
    private EditText mUserEmail;
    private Button mGetOtpButton;
    private Button mVerifyOtpButton;

    private RecyclerView mOrgRecyclerView;
    /**
     * Filled only by parseResponse, which clears it first. The same list object is handed to
     * UserOrgsAdapter, and the submit handler reads the entity whose checked flag is set.
     */
    private final ArrayList<UserOrgsEntity> mUserOrgs = new ArrayList<>();
    private ViewFlipper mViewFlipper;

    /**
     * Set only by the OTP view's completion listener, so it stays empty until every digit is
     * entered, and verify refuses to run while it is empty.
     */
    private String mOTP = "";
    /**
     * Holds the mcode value from the last parsed reply, or the stored password pref when opened
     * from home. It is passed as the second argument of createLoginSession on submit.
     */
    private String mCode= "";
    /**
     * Read from the input field only when a code is requested, so verification and the saved
     * session use the address the code was sent to, not whatever the field holds later.
     */
    private String email = "";

    /**
     * True when launched with IS_FROM_HOME; submit then also clears the current user's details and
     * cart before the new session is written.
     */
    private boolean isFromHome = false;

    private SessionUtility mPrefs;

    private ApplicationLevel mApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = ApplicationLevel.getInstance();

        setContentView(R.layout.activity_switch_org);

        this.mEmailTextInputLayout = (TextInputLayout) this.findViewById(R.id.input_layout_email);
        this.mUserEmail = (EditText) this.findViewById(R.id.user_email);

        ImageView mBackArrowImage = (ImageView) this.findViewById(R.id.back_arrow);
        this.mGetOtpButton = (Button) this.findViewById(R.id.get_otp_button);
        Button mResendOtpButton = (Button) this.findViewById(R.id.resend_otp_button);
        this.mVerifyOtpButton = (Button) this.findViewById(R.id.verify_otp_button);
        Button mSubmitButton = (Button) this.findViewById(R.id.submit_button);
        OtpView mOtpView = (OtpView) this.findViewById(R.id.otp_view);
        this.mOrgRecyclerView = (RecyclerView) this.findViewById(R.id.org_list);
        this.mViewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);

        TextView mTermsAndPrivacyLabel=this.findViewById(R.id.terms_and_privacy_label);

        mPrefs=SessionUtility.getInstance(SwitchOrgActivity.this);



        // The link offsets below are fixed, so this string resource must be at least 97 characters
        // long or setSpan throws IndexOutOfBoundsException.
        SpannableString spannableString = new SpannableString(getString(R.string.terms_and_privacy_label));



        // Opens the terms page in a custom tab when Utility returns one, otherwise in
        // WebviewActivity with TITLE and URL extras. clickableSpan2 below does the same for the
        // privacy page.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(SwitchOrgActivity.this);
                if(customTabsIntent!=null)
                {
                    customTabsIntent.launchUrl(SwitchOrgActivity.this, Uri.parse("https://www.reader-app.example/termsofuse.html"));
                }
                else {
                    Intent webview = new Intent(SwitchOrgActivity.this, WebviewActivity.class);
                    webview.putExtra("TITLE", getString(R.string.termsofuse));
                    webview.putExtra("URL", "https://www.reader-app.example/termsofuse.html");
                    startActivity(webview);
                }

            }
        };


        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(SwitchOrgActivity.this);
                if(customTabsIntent!=null)
                {
                    customTabsIntent.launchUrl(SwitchOrgActivity.this, Uri.parse("https://www.reader-app.example/privacypolicy.html"));
                }
                else {
                    Intent webview = new Intent(SwitchOrgActivity.this, WebviewActivity.class);
                    webview.putExtra("TITLE", getString(R.string.privacypolicy));
                    webview.putExtra("URL", "https://www.reader-app.example/privacypolicy.html");
                    startActivity(webview);
                }


            }
        };


        // Character ranges of the terms and privacy links inside the label text
        spannableString.setSpan(clickableSpan,62,78, 0);
        spannableString.setSpan(clickableSpan2,83,97, 0);

        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),62,78,0);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),83,97,0);

        spannableString.setSpan(new UnderlineSpan(),62,78,0);
        spannableString.setSpan(new UnderlineSpan(),83,97,0);

        if(mTermsAndPrivacyLabel!=null) {
            // LinkMovementMethod routes taps on the label to the ClickableSpan handlers; without
            // it the spans are drawn but not clickable.
            mTermsAndPrivacyLabel.setMovementMethod(LinkMovementMethod.getInstance());
            mTermsAndPrivacyLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
            mTermsAndPrivacyLabel.setSelected(true);
        }


        if(getIntent().hasExtra("IS_FROM_HOME")) {
            isFromHome = true;
            // Email and code come from preferences because no code exchange happens on this path.
            // mCode is overwritten with the saved mcode if parseResponse gets that far.
            email = mPrefs.getUseremailWithoutAlias();
            mCode = mPrefs.getPrefValueByKey("password");

            // Skip straight to the organisation list page
            mViewFlipper.setVisibility(View.INVISIBLE);
            // Two steps from the first page land on the third, the list. The flipper stays
            // invisible unless at least one org is found.
            mViewFlipper.showNext();
            mViewFlipper.showNext();

            try {
                // Reads the JSON stored by VerifyOtpTask. A parse failure is only logged and
                // leaves mUserOrgs with whatever parseResponse added before it threw.
                parseResponse(new JSONObject(mPrefs.getUserOrgs()));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (mUserOrgs.size() > 0) {
                mOrgRecyclerView.setLayoutManager(new LinearLayoutManager(SwitchOrgActivity.this, LinearLayoutManager.VERTICAL, false));
                UserOrgsAdapter mUserOrgsAdapter = new UserOrgsAdapter(SwitchOrgActivity.this, mUserOrgs);
                mOrgRecyclerView.setAdapter(mUserOrgsAdapter);
                mViewFlipper.setVisibility(View.VISIBLE);
            } else {
                // With no orgs the flipper is never made visible again, so only this toast reports
                // the outcome.
                Toast.makeText(SwitchOrgActivity.this, getString(R.string.no_data_found), Toast.LENGTH_SHORT).show();
            }
        }


        // Progress spinners and text-change animation for the two buttons whose tasks call
        // showProgress and hideProgress on them.
        ProgressButtonHolderKt.bindProgressButton(this, mGetOtpButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(mGetOtpButton);

        ProgressButtonHolderKt.bindProgressButton(this, mVerifyOtpButton);
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(mVerifyOtpButton);


        // Goes back one page with a left-to-right slide, the reverse of the forward animations the
        // tasks set.
        mBackArrowImage.setOnClickListener(view -> {
            mViewFlipper.setInAnimation(SwitchOrgActivity.this,android.R.anim.slide_in_left);
            mViewFlipper.setOutAnimation(SwitchOrgActivity.this,android.R.anim.slide_out_right);
            mViewFlipper.showPrevious();
        });

        mOtpView.setOtpCompletionListener(otp -> mOTP = otp);

        mResendOtpButton.setOnClickListener(view -> {
            generateOtp(true);
        });

        mGetOtpButton.setOnClickListener(view -> {
            generateOtp(false);
        });

        mVerifyOtpButton.setOnClickListener(view -> {
            if (mOTP.isEmpty()) {
                Toast.makeText(SwitchOrgActivity.this, getString(R.string.enter_otp_alert), Toast.LENGTH_SHORT).show();
            } else {
                new VerifyOtpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email, mOTP);
            }
        });

        // Takes the first org whose checked flag is set. If none is checked, the user is asked to
        // pick one and nothing is saved.
        mSubmitButton.setOnClickListener(view -> {
            UserOrgsEntity userOrgsEntity = null;
            for (UserOrgsEntity org : mUserOrgs) {
                if (org.isChecked()) {
                    userOrgsEntity = org;
                    break;
                }
            }
            if (userOrgsEntity == null) {
                Toast.makeText(SwitchOrgActivity.this, getString(R.string.select_org_alert), Toast.LENGTH_SHORT).show();
            } else {

                if(isFromHome)
                {
                    // On the home path the previous user's details and cart are cleared first, so
                    // they do not carry over into the new org's session.
                    mPrefs.clearUserDetailsOnSwitchOrg();
                    ShoppingCartFragment.getInstance().clearCart();
                }

                mPrefs.saveEmailId2(
                        email
                );


                // email and mCode are the only non-empty values written into the new session here.
                mPrefs.createLoginSession(
                        email,
                        mCode,
                        "",
                        "",
                        "",
                        ""


                );


                // The chosen org's galridexDomain is saved before the splash screen is started and
                // this activity finishes, so the app restarts from the splash screen with the new
                // domain already stored.
                mPrefs.setGalridexAppOrgDomain(userOrgsEntity.getGalridexDomain());

                startActivity(new Intent(SwitchOrgActivity.this, SplashScreenActivity.class));
                finish();
            }
        });

    }

    /**
     * Validates the typed address with Utility.isValidEmail, showing a field error and focusing
     * the input if it fails. Otherwise it starts GenerateOtpTask when a connection is available.
     * resendOtpFlag is passed through so a resend leaves the page and the Get OTP button
     * untouched.
     */
    private void generateOtp(boolean resendOtpFlag) {

        this.email = this.mUserEmail.getText().toString();

        if (!Utility.isValidEmail(this.email)) {

            this.mEmailTextInputLayout.setError(mApp.getSpString(R.string.valid_email_id_alert,"valid_email_id_alert"));
            requestFocus(this.mUserEmail);

        } else {
            if (!Utility.isInternetConnected(SwitchOrgActivity.this)) {
                Toast.makeText(SwitchOrgActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                new GenerateOtpTask(resendOtpFlag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
            }

        }

    }

    /**
     * Forces the keyboard visible only when the view actually took focus.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Posts the email to spayeeapp/code/send and returns the string "true" or "false". On failure,
     * message holds the server's message or a generic one, and onPostExecute shows it.
     */
    private class GenerateOtpTask extends AsyncTask<String, Void, String> {
        String message = "";

        boolean resendOtpFlag = false;

        public GenerateOtpTask(boolean resendOtpFlag) {
            this.resendOtpFlag = resendOtpFlag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A resend is triggered from the code page, so the Get OTP spinner is shown only for
            // the first request.
            if(!resendOtpFlag)
            {
                mGetOtpButton.setPressed(true);
                DrawableButtonExtensionsKt.showProgress(mGetOtpButton, progressParams -> {
                    progressParams.setProgressColor(Color.WHITE);
                    progressParams.setGravity(2);
                    return Unit.INSTANCE;
                });
                mGetOtpButton.setEnabled(false);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Starts with NULL_STATUS_CODE so that if the post throws, the status check below
            // fails and the task returns "false".
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> codeMap = new HashMap<>();
            codeMap.put("email", params[0]);

            try {
                mServiceResponse = ApiClient.doPostRequest("spayeeapp/code/send", codeMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // When the status is not 200 or the body is not valid JSON, message is left empty, and
            // that empty text is what the failure toast shows.
            if (mServiceResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseJson = new JSONObject(mServiceResponse.getResponse());

                    // optBoolean treats a missing status as false; for example,
                    // {"status":false,"message":"x"} sets message to x and returns "false".
                    if (responseJson.optBoolean("status", false)) {
                        return "true";
                    } else if (responseJson.has("message")) {
                        message = responseJson.getString("message");
                    } else {
                        message = SwitchOrgActivity.this.getString(R.string.somethingwentwrong2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(!resendOtpFlag) {
                mGetOtpButton.setEnabled(true);
                // resendOtpFlag is always false inside this block, so the label restored is
                // get_otp.
                DrawableButtonExtensionsKt.hideProgress(mGetOtpButton, resendOtpFlag?getString(R.string.resend_otp):getString(R.string.get_otp));
                mGetOtpButton.setPressed(false);
                mGetOtpButton.setEnabled(true);
            }
            if (result.equalsIgnoreCase("true")) {
                // Only the first request flips to the code page, because a resend is already on
                // it.
                if(!resendOtpFlag) {
                    mViewFlipper.setInAnimation(SwitchOrgActivity.this, R.anim.slide_in_right);
                    mViewFlipper.setOutAnimation(SwitchOrgActivity.this, R.anim.slide_out_left);
                    mViewFlipper.showNext();
                }
                Toast.makeText(SwitchOrgActivity.this, getString(R.string.otp_sent_on, email), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SwitchOrgActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the email and entered code to spayeeapp/code/verify. On success, parseResponse fills
     * mUserOrgs on the worker thread before onPostExecute builds the list from it.
     */
    private class VerifyOtpTask extends AsyncTask<String, Void, String> {
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mVerifyOtpButton.setPressed(true);
            DrawableButtonExtensionsKt.showProgress(mVerifyOtpButton, progressParams -> {
                progressParams.setProgressColor(Color.WHITE);
                progressParams.setGravity(2);
                return Unit.INSTANCE;
            });
            mVerifyOtpButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {

            // Same NULL_STATUS_CODE default as GenerateOtpTask, so an exception during the post
            // yields "false".
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> codeMap = new HashMap<>();
            codeMap.put("email", params[0]);
            codeMap.put("code", params[1]);

            try {
                mServiceResponse = ApiClient.doPostRequest("spayeeapp/code/verify", codeMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mServiceResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseJson = new JSONObject(mServiceResponse.getResponse());

                    if (responseJson.optBoolean("status", false)) {
                        // The reply is saved before parsing, so if parseResponse throws, the catch
                        // below leads to "false" but the saved reply remains for the IS_FROM_HOME
                        // path.
                        mPrefs.setUserOrgs(mServiceResponse.getResponse());
                        parseResponse(responseJson);
                        return "true";
                    } else if (responseJson.has("message")) {
                        message = responseJson.getString("message");
                    } else {
                        message = SwitchOrgActivity.this.getString(R.string.somethingwentwrong2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mVerifyOtpButton.setEnabled(true);
            DrawableButtonExtensionsKt.hideProgress(mVerifyOtpButton, getString(R.string.verify_and_proceed));
            mVerifyOtpButton.setPressed(false);
            mVerifyOtpButton.setEnabled(true);

            if (result.equalsIgnoreCase("true")) {
                // Hides the keyboard left open from code entry before moving to the list page.
                View view = SwitchOrgActivity.this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) SwitchOrgActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // A new adapter is built over mUserOrgs on each success, so a repeated
                // verification shows the freshly parsed list.
                mOrgRecyclerView.setLayoutManager(new LinearLayoutManager(SwitchOrgActivity.this, LinearLayoutManager.VERTICAL, false));
                UserOrgsAdapter mUserOrgsAdapter = new UserOrgsAdapter(SwitchOrgActivity.this, mUserOrgs);
                mOrgRecyclerView.setAdapter(mUserOrgsAdapter);

                mViewFlipper.setInAnimation(SwitchOrgActivity.this, R.anim.slide_in_right);
                mViewFlipper.setOutAnimation(SwitchOrgActivity.this, R.anim.slide_out_left);
                mViewFlipper.showNext();
            } else {
                Toast.makeText(SwitchOrgActivity.this, message, Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Replaces mUserOrgs with the orgs in the reply and sets mCode from its mcode field. Because
     * the list is cleared first, a reply missing orgs or mcode throws JSONException and leaves the
     * list empty.
     */
    private void parseResponse(JSONObject responseJson) throws JSONException {
        mUserOrgs.clear();
        JSONArray mOrgsArray = responseJson.getJSONArray("orgs");
        mCode = responseJson.getString("mcode");
        // Each org is read as an object with "primaryDomain", "name" and "galridexDomain"; a missing
        // key throws JSONException and leaves the orgs added so far in mUserOrgs.
        for (byte i = 0; i < mOrgsArray.length(); i++) {
            UserOrgsEntity userOrgsEntity = new UserOrgsEntity();
            JSONObject jsonObject = mOrgsArray.getJSONObject(i);
            // Every org starts unchecked, so the submit handler finds no selection until one is
            // checked.
            userOrgsEntity.setChecked(false);
            userOrgsEntity.setOrgLogoUrl("https://" + (jsonObject.getString("primaryDomain")) + "/logo.png");
            userOrgsEntity.setOrgName(jsonObject.getString("name"));
            userOrgsEntity.setPrimaryDomain(jsonObject.getString("primaryDomain"));
            userOrgsEntity.setGalridexDomain(jsonObject.getString("galridexDomain"));
            mUserOrgs.add(userOrgsEntity);
        }
    }
}
