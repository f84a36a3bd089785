/*
 * Runs a two-step verification screen for either the user's email address or phone number; the
 * mode is fixed in onCreate by whether the launching intent carries an "IS_MOBILE" extra. On the
 * first step the send button starts SendVerificationEmailTask or SendOTPTask, and on success the
 * ViewFlipper advances so the user can enter the code. In email mode the submit button posts the
 * code to the server through VerifyCodeTask. In phone mode it compares the code against the otp
 * field saved by SendOTPTask, then UpdateProfile posts the verified number. The tasks share
 * mUserEnteredValue, otp and one progressDialog, so a send must succeed before a submit can verify
 * anything.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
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

public class VerifyEmailActivity extends AppCompatActivity {

    private TextInputLayout mInputLayoutEmail;
    private EditText mEmailEditText, mVerifyCodeEditText, mPhoneNumberEditText;
    private TextInputLayout mInputLayoutVerifyCode;
    private ViewFlipper mViewFlipper;
    private TextView mTextLabel;
    /**
     * Set only by sendVerificationCode, to the typed email or to dial code plus number. Tasks read
     * it later from their background threads and from onPostExecute, and success handlers write it
     * into the session preferences.
     */
    private String mUserEnteredValue;
    /**
     * Only the OTP task is kept in a field, so that a second press of send can cancel the request
     * still in flight.
     */
    private SendOTPTask mSendOTPTask;
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    /**
     * Shared by all four tasks. Each onPreExecute builds a dialog only when this is null, so the
     * message shown is set by whichever task created it. Each onPostExecute dismisses the dialog
     * and nulls it, so the next task builds a fresh one with its own message.
     */
    private ProgressDialog progressDialog;
    private boolean isVerficationCompulsory = false, isMobileVerification = false;
    private CountryCodePicker ccp;
    /**
     * Null until SendOTPTask gets a successful response. After that it holds the code returned by
     * the server, and verifyCode compares the typed code against it.
     */
    private String otp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE is applied before setContentView. While it is set, the window's content is
        // blocked from screenshots and from non-secure displays.
        if(mApp.isScreenshotDisabled()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE
                    ,WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_verify_email);
        mViewFlipper = (ViewFlipper) findViewById(R.id.verify_email_view_flipper);
        Button skipButton = (Button) findViewById(R.id.skip_button);
        Button skipButton2 = (Button) findViewById(R.id.skip_button2);
        Button sendVerificationCodeButton = (Button) findViewById(R.id.send_code_button);
        Button verifyCodeButton = (Button) findViewById(R.id.verify_code_button);
        mTextLabel = (TextView) findViewById(R.id.text_label);
        TextView mLabel = (TextView) findViewById(R.id.label);
        TextView mRemark = (TextView) findViewById(R.id.remark);
        mVerifyCodeEditText = (EditText) findViewById(R.id.verification_code);
        mEmailEditText = (EditText) findViewById(R.id.email_id);
        LinearLayout mTelContainer = (LinearLayout) findViewById(R.id.phone_number_container);
        mPhoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit);
        ccp = (CountryCodePicker) findViewById(R.id.ccp);
        mInputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        mInputLayoutVerifyCode = (TextInputLayout) findViewById(R.id.input_layout_verify_code);
        mEmailEditText.setHint(mApp.getSpString(R.string.enter_email_id, "enter_email_id"));
        mPhoneNumberEditText.setHint(mApp.getSpString(R.string.enter_phone_number, "enter_phone_number"));
        skipButton.setText(mApp.getSpString(R.string.skip, "skip"));
        skipButton2.setText(mApp.getSpString(R.string.skip, "skip"));
        sendVerificationCodeButton.setText(mApp.getSpString(R.string.send_code, "send_code"));
        verifyCodeButton.setText(mApp.getSpString(R.string.submit, "submit"));


        // Both watchers re-validate on every edit. The phone field has no watcher, so it is
        // checked only when send is pressed.
        mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));
        mVerifyCodeEditText.addTextChangedListener(new MyTextWatcher(mVerifyCodeEditText));

        mPrefs = SessionUtility.getInstance(this);

        // Only the presence of the extra matters here; its value is never read.
        if (getIntent().hasExtra("IS_MOBILE")) {
            isMobileVerification = true;
        }

        // Phone verification is always compulsory. Email mode takes that flag from an organisation
        // setting instead.
        if (isMobileVerification) {
            isVerficationCompulsory = true;
            mLabel.setText(mApp.getSpString(R.string.verify_phone_label, "verify_phone_label"));
            mRemark.setText(mApp.getSpString(R.string.verify_phone_remark, "verify_phone_remark"));
            ccp.registerPhoneNumberTextView(mPhoneNumberEditText);
            ccp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(this));
            String phone = mPrefs.getUserInfoByStringKey("phone");
            // Only a non-empty stored number is pre-filled. The country picker's default country
            // has already been applied at this point, so the prefix below matches the dial code
            // the user sees.
            if (!phone.isEmpty()) {
                String prefix = ccp.getSelectedCountryCodeWithPlus();
                // For example, with prefix "+91" and a stored "+919876543210", the field shows
                // "9876543210". A number that does not start with the prefix is shown exactly as
                // stored.
                if (phone.startsWith(prefix)) {
                    mPhoneNumberEditText.setText(phone.replace(prefix, ""));
                } else {
                    mPhoneNumberEditText.setText(phone);
                }
            }
            mVerifyCodeEditText.setHint(mApp.getSpString(R.string.enter_otp_alert, "enter_otp_alert"));
            // Requests a numeric keypad for the OTP field. The email code field stays plain text.
            mVerifyCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mEmailEditText.setVisibility(View.GONE);
            mTelContainer.setVisibility(View.VISIBLE);

        }

        else {
            mLabel.setText(mApp.getSpString(R.string.verify_email_label, "verify_email_label"));
            mRemark.setText(mApp.getSpString(R.string.verify_email_remark, "verify_email_remark"));
            // Email mode pre-fills the address saved in the session, and the user can change it
            // before sending.
            mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
            mVerifyCodeEditText.setHint(mApp.getSpString(R.string.enter_verification_code, "enter_verification_code"));
            mVerifyCodeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mEmailEditText.setVisibility(View.VISIBLE);
            mTelContainer.setVisibility(View.GONE);
            isVerficationCompulsory = mPrefs.getBooleanFromOrgByTag("userEmailVerifyCompulsory");
        }

        // With both skip buttons hidden and onBackPressed ignoring back, the screen closes from
        // inside only after a successful verification or through the auth-token-mismatch route to
        // login.
        if (isVerficationCompulsory) {
            skipButton.setVisibility(View.GONE);
            skipButton2.setVisibility(View.GONE);
        }

        // Both skip buttons act the same way. They hide the keyboard first, because after finish()
        // there is no focused view left to take the window token from.
        skipButton.setOnClickListener(v -> {
            hideSoftKeyboard();
            finish();
        });
        skipButton2.setOnClickListener(v -> {
            hideSoftKeyboard();
            finish();
        });

        sendVerificationCodeButton.setOnClickListener(v -> sendVerificationCode());

        // The code is read at the moment of the click and is not trimmed, so surrounding spaces
        // reach both the local OTP comparison and the server.
        verifyCodeButton.setOnClickListener(v -> verifyCode(mVerifyCodeEditText.getText().toString()));
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * A single watcher class serves both fields. It keeps the view it was built for and picks the
     * validator by that view's id.
     */
    private class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        /**
         * Runs after each edit. Each validator sets or clears the error on its input layout; its
         * boolean result is ignored here.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            int id = view.getId();
            if (id == R.id.email_id) {
                validateEmail();
            } else if (id == R.id.verification_code) {
                validateVerificationCode();
            }
        }
    }

    /**
     * Validates the first step's input, records it in mUserEnteredValue, and starts the matching
     * send task on the thread pool. Nothing starts when the input is rejected.
     */
    private void sendVerificationCode(){
        if(isMobileVerification){
            mUserEnteredValue = mPhoneNumberEditText.getText().toString();
            // Phone input is only checked for emptiness; its format is left to the server.
            if(mUserEnteredValue.isEmpty()){
                Utility.alertdialog(this, mApp.getSpString(R.string.error , "error"),
                        mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            }
            else{
                // cancel(true) interrupts the previous OTP request. A cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so only the latest request updates the
                // screen and the otp field.
                if (this.mSendOTPTask != null)
                    mSendOTPTask.cancel(true);
                // For example, "+91" plus "98765 43210" gives "+9198765 43210". The spaces stay in
                // mUserEnteredValue, which is later saved as the phone number; only the copy
                // posted by SendOTPTask has them removed.
                String teNumberWithCountryCode = ccp.getSelectedCountryCodeWithPlus()+mUserEnteredValue;
                mUserEnteredValue = teNumberWithCountryCode;
                mSendOTPTask = new SendOTPTask();
                mSendOTPTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, teNumberWithCountryCode);
            }

        }else{
            mUserEnteredValue = mEmailEditText.getText().toString();
            // An invalid address puts the error on the email layout and moves focus there. The
            // task takes no parameters and reads mUserEnteredValue directly.
            if (!Utility.isValidEmail(mUserEnteredValue)) {
                mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
                requestFocus(mEmailEditText);
            } else {
                new SendVerificationEmailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }


    }
    /**
     * Email codes are checked by the server. Phone codes are checked here against otp, which stays
     * null until a send succeeds, so submitting before that always shows the invalid-code toast.
     */
    private void verifyCode(String code){
        if(isMobileVerification){
            if(otp!=null && otp.equals(code)){
                // Posts the number held in mUserEnteredValue, which is the one the OTP was sent
                // to, even if the field has been edited since.
                new UpdateProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserEnteredValue);
            }else{
                Toast.makeText(this, mApp.getSpString(R.string.invalid_otp, "invalid_otp"), Toast.LENGTH_LONG).show();
            }

        }else{
            new VerifyCodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code);
        }
    }

    /**
     * Marks the phone as verified on the user's profile. It returns "true" only for HTTP 200,
     * "no_internet" when offline, and "false" for any other status or any exception.
     */
    private class UpdateProfile extends AsyncTask<String, Void, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.verifying_your_phone, "verifying_your_phone"));
            }
            // Checking isShowing avoids calling show() twice on a dialog that another step already
            // displayed.
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Connectivity is checked before any request is built, so an offline device never
            // reaches ApiClient.
            if (Utility.isInternetConnected(VerifyEmailActivity.this)) {
                Map<String, String> postData = new HashMap<>();
                JSONObject userData = new JSONObject();
                try {
                    userData.put("phoneVerified",true);
                    userData.put("phone",strings[0]);
                    // The profile fields are sent as one JSON string inside the "userData" form
                    // field, not as separate form fields.
                    postData.put("userData", userData.toString());
                    // The profile path is built from mApp.getUserId_2(), so the request targets
                    // whatever id that call returns.
                    ServiceResponse serviceResponse = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", postData);
                    if (serviceResponse.getStatusCode() == 200) {
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s){
            super.onPostExecute(s);
            // The dialog is dismissed and nulled in every outcome, before the result is examined.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Only success updates the session. Both phoneVerified and the full number, including
            // its dial code, are written so that later reads of "phone" match what the server now
            // holds.
            if (s.equals("true")) {
                hideSoftKeyboard();
                mPrefs.updateUserInfoByKey("phoneVerified",true);
                mPrefs.updateUserInfoByKey("phone",mUserEnteredValue);
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.phone_verified_successfully, "phone_verified_successfully"), Toast.LENGTH_LONG).show();
                finish();
            } else if (s.equals("no_internet")) {
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Needs the focused view's window token. When nothing has focus the keyboard is left as it is.
     */
    private void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The keyboard is hidden even when back is then ignored in compulsory mode.
     */
    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        if (isVerficationCompulsory) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The dialog is dismissed but the reference is kept. A later onPostExecute skips it because it
     * is no longer showing, and a later onPreExecute reuses and shows the same object.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Dropping the reference before super.onDestroy keeps a task that finishes after destruction
     * from dismissing a dialog tied to this destroyed activity.
     */
    @Override
    public void onDestroy(){
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * Asks the server to email a verification code to mUserEnteredValue. Its varargs parameter is
     * unused.
     */
    private class SendVerificationEmailTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.sending_verification_code, "sending_verification_code"));
            }
            if (!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        protected String doInBackground(String... strings) {
            String resp;
            if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
                resp = "no_internet";
            } else {
                // The placeholder response carries Utility.NULL_STATUS_CODE, so when the request
                // throws, the status checks below see that code instead of a null reference.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("email", mUserEnteredValue);
                // pubId is added only when the session holds a non-empty institute login id.
                if (mPrefs.getInstituteLoginPubId().length() > 0)
                    postData.put("pubId", mPrefs.getInstituteLoginPubId());
                try {
                    serviceResponse = ApiClient.doPostRequest("/users/emailVerify/sendEmail", postData);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {
                    String responseString = serviceResponse.getResponse();
                    // A 200 whose trimmed body is exactly this text means the session token was
                    // rejected. The body is returned untrimmed, so the switch below matches it
                    // only when the server sends no surrounding whitespace.
                    if (responseString.trim().equals("Auth token do not match")) {
                        return responseString;
                    } else {
                        resp = "true";
                    }
                } else {
                    // 409 is reported separately so the user sees the email-already-exists
                    // message; every other non-200 status becomes "false".
                    if (serviceResponse.getStatusCode() == 409)
                        resp = "409";
                    else
                        resp = "false";
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (s) {
                case "Auth token do not match":
                    this.cancel(true);
                    // A rejected token sends the user to login and closes this screen.
                    Utility.startLoginActivity(VerifyEmailActivity.this);
                    finish();
                    break;
                case "true":
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.code_sent, "code_sent"), Toast.LENGTH_SHORT).show();
                    // The email message is HTML. Html.fromHtml renders the address in bold and the
                    // spam hint in italics.
                    String resultText = isMobileVerification ?  mApp.getSpString(R.string.otp_sent_on, "otp_sent_on", mUserEnteredValue) :
                            "<p>The 5 digit code has been sent to <b>" + mUserEnteredValue + "</b>.</p>" +
                            "<p><i>In case you didn't find in INBOX, please check in SPAM and other\n" +
                            "                folders.</i></p>";
                    Spanned result = Html.fromHtml(resultText);
                    mTextLabel.setText(result);
                    // The flipper advances only on a successful send; every failure leaves the
                    // first step in place so the user can retry.
                    mViewFlipper.showNext();
                    break;

                case "409":
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.email_already_exists_alert, "email_already_exists_alert"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Only checks that the trimmed text is non-empty. The full format check happens in
     * sendVerificationCode through Utility.isValidEmail.
     */
    private boolean validateEmail() {
        if (mEmailEditText.getText().toString().trim().isEmpty()) {
            if(isMobileVerification){
                mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
            }else
                mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
            requestFocus(mEmailEditText);
            return false;
        } else {
            mInputLayoutEmail.setError(null);
            mInputLayoutEmail.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Same emptiness-only rule for the code field, with the error text chosen by mode.
     */
    private boolean validateVerificationCode() {
        if (mVerifyCodeEditText.getText().toString().trim().isEmpty()) {
            if(isMobileVerification){
                mInputLayoutVerifyCode.setError(mApp.getSpString(R.string.enter_otp_alert, "enter_otp_alert"));
            }else
                mInputLayoutVerifyCode.setError(mApp.getSpString(R.string.please_enter_verification_code, "please_enter_verification_code"));
            requestFocus(mVerifyCodeEditText);
            return false;
        } else {
            mInputLayoutVerifyCode.setError(null);
            mInputLayoutVerifyCode.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * When focus is taken, the window's soft input mode is set to always visible. That setting
     * stays on the window after this call returns.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Sends the typed email code to the server. message holds the server's text for the "ERROR"
     * result.
     */
    private class VerifyCodeTask extends AsyncTask<String, String, String> {

        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null){
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.verifying_your_email, "verifying_your_email"));
            }
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }

        }

        protected String doInBackground(String... strings) {
            // Starts empty, so an unexpected path such as a JSON parse failure falls to the
            // generic error branch in onPostExecute.
            String resp = "";
            if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
                resp = "no_internet";
            } else {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postData = new HashMap<String, String>();
                postData.put("code", strings[0]);
                try {
                    serviceResponse = ApiClient.doPostRequest("/users/emailVerify/verifyCode", postData);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Checked before parsing because this body is not JSON and new JSONObject
                    // would throw on it.
                    if (serviceResponse.getStatusCode() == 200 && serviceResponse.getResponse().trim().equals("Auth token do not match"))
                        return serviceResponse.getResponse().trim();
                    // When the request threw, the body is the placeholder text, so parsing fails,
                    // resp stays "" and the user sees the generic error. The same happens for any
                    // non-JSON body, whatever its status.
                    JSONObject mResponse = new JSONObject(serviceResponse.getResponse());
                    if (serviceResponse.getStatusCode() == 200) {
                        resp = serviceResponse.getResponse();
                        if (resp.trim().equals("Auth token do not match"))
                            return resp;
                        // A 200 with no "response" key counts as success, since optBoolean
                        // defaults to true here. An explicit false shows the server's message, or
                        // the generic text when "message" is missing.
                        boolean responsebool = mResponse.optBoolean("response", true);
                        if (responsebool) {
                            resp = "true";
                        } else {
                            message = mResponse.optString("message", mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                            resp = "ERROR";
                        }
                    } else if (serviceResponse.getStatusCode() == 500) {
                        message = mResponse.optString("message", mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                        resp = "ERROR";
                    } else if (serviceResponse.getStatusCode() == 409){
                        resp = "409";
                    }else {
                        resp = "false";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The token-mismatch result leads to login, as in the send task.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(VerifyEmailActivity.this);
                finish();
            } else if (result.equals("409")) {
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.email_already_exists_alert, "email_already_exists_alert"), Toast.LENGTH_SHORT).show();
            } else if (result.equals("ERROR")) {
                Toast.makeText(VerifyEmailActivity.this, message, Toast.LENGTH_SHORT).show();
            } else if (result.equals("true") && mUserEnteredValue != null && !mUserEnteredValue.isEmpty()) {
                hideSoftKeyboard();
                mPrefs.updateUserInfoByKey("emailVerified", true);
                // Saves the address the code was sent to, which may differ from the one in the
                // session before this screen opened.
                mPrefs.updateUserEmail(mUserEnteredValue);
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.email_verified_successfully, "email_verified_successfully"), Toast.LENGTH_LONG).show();
                finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requests an SMS code for the full phone number and keeps the returned code in otp for the
     * local check in verifyCode.
     */
    private class SendOTPTask extends AsyncTask<String, Void, String>{
        /**
         * Holds the server's text for the "123" result, which onPostExecute shows as a toast.
         */
        String message;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VerifyEmailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.sending_verification_code, "sending_verification_code"));
            }
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }
        @Override
        protected String doInBackground(String... strings) {
            if (!Utility.isInternetConnected(VerifyEmailActivity.this)) {
                return "no_internet";
            }else{
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> postData = new HashMap<String, String>();
                // For example, "+9198765 43210" is posted as "+919876543210".
                postData.put("phone", strings[0].replaceAll(" ", ""));
                postData.put("token", "YOUR_SENDOTP_TOKEN");

                try {
                    serviceResponse = ApiClient.doPostRequest("signup/mobile/sendotp", postData);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                // Only a 200 body is parsed. Every other status, including the placeholder code
                // after an exception, returns "false".
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        // optBoolean defaults to false here, so a body without "response" is
                        // treated as declined and its message is shown.
                        if(jsonObject.optBoolean("response")){
                            // getString throws if "otp" is missing, which is caught below and
                            // reported as "false".
                            otp = jsonObject.getString("otp");
                            return "true";
                        }else{
                            message = jsonObject.optString("message", mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                            // "123" is this task's marker for a request the server declined with a
                            // message.
                            return "123";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                }
                else {
                    return "false";
                }
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // This task does not call super.onPostExecute; it dismisses the dialog and dispatches
            // on the result string directly.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (s) {
                case "Auth token do not match":
                    this.cancel(true);
                    Utility.startLoginActivity(VerifyEmailActivity.this);
                    finish();
                    break;
                case "true":
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.code_sent, "code_sent"), Toast.LENGTH_SHORT).show();
                    String resultText = mApp.getSpString(R.string.otp_sent_on, "otp_sent_on", mUserEnteredValue);
                    // Unlike the email task, the text is set as plain text without HTML rendering.
                    mTextLabel.setText(resultText);
                    mViewFlipper.showNext();
                    break;
                case "123":
                    Toast.makeText(VerifyEmailActivity.this, message, Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(VerifyEmailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
