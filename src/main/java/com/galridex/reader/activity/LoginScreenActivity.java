/*
 * Signs a user in with an email (or an alternate id) and a password, then decides which screen
 * comes next. onCreate reads the launch extras and hands off to SSOActivity when the organization
 * enables single sign-on; otherwise it builds the form, live validation and button handlers. The
 * login button validates the fields and starts doBackgroundTask, which posts the credentials,
 * stores the session and user details, and on the UI thread matches download folders on disk
 * against the stored download records before routing. Forgot password confirms first and then runs
 * ResetPasswordTask. Both tasks share the progressDialog field: each creates it when it is null
 * and clears it when finished.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginScreenActivity extends AppCompatActivity {
	private SessionUtility mPrefs;
	private ApplicationLevel mApp;
	private EditText mEmail, mPassword;
	/**
	 * String extra, not a boolean; only the exact value "true" sends a successful login on to
	 * billing.
	 */
	private String isCartReady;
	/**
	 * When non-null after login, the course detail screen opens; it is also forwarded to sign-up.
	 */
	private String mCourseWebUrlId;
	/**
	 * When true after login, this activity just finishes, returning to whichever screen started
	 * it.
	 */
	private boolean mBookEntityFlag;
	private TextInputLayout mInputLayoutEmail;
	private TextInputLayout mInputLayoutPassword;
	/**
	 * Shared by both tasks; null means the next task builds a new dialog with its own message.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Passed to the home screen; onCreate may replace it for coaching organizations or course
	 * platforms.
	 */
	private String mGoToTab;
	/**
	 * Error passed in by the launching intent; the login task keeps a separate field of the same
	 * name for server errors.
	 */
	private String mErrorMessage = null;
	/**
	 * Cached in onCreate and read again when handling a 403 login response.
	 */
	private String orgType = "";
	/**
	 * Empty unless alternate login support is on; non-empty turns off the email format check,
	 * changes how the id is sent, and parameterizes error messages.
	 */
	private String mEmailHintText = "";


	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mApp = ApplicationLevel.getInstance();
		mPrefs = SessionUtility.getInstance(LoginScreenActivity.this);
		// FLAG_SECURE keeps the window out of screenshots and screen recording; it is set before
		// any content is shown.
		if (mApp.isScreenshotDisabled()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);

		}

		Intent intent = getIntent();
		isCartReady = intent.getStringExtra("IS_CART_READY");
		if (intent.hasExtra("ERROR_MESSAGE")) {
			mErrorMessage = intent.getStringExtra("ERROR_MESSAGE");
		}

		if (intent.hasExtra("COURSE_WEB_URL")) {
			mCourseWebUrlId = intent.getStringExtra("COURSE_WEB_URL");
		}

		if (intent.hasExtra("GO_TO_TAB")) {
			mGoToTab = intent.getStringExtra("GO_TO_TAB");
		}

		if (intent.hasExtra("BOOK_ENTITY_FLAG")) {
			mBookEntityFlag = intent.getBooleanExtra("BOOK_ENTITY_FLAG", false);
		}

		// With SSO enabled, every relevant extra is forwarded and the activity finishes and
		// returns before any layout is set, so none of the fields below are initialized.
		if (mPrefs.getBooleanFromOrgByTag("ssoEnabled", false)) {
			Intent mIntent = new Intent(LoginScreenActivity.this, SSOActivity.class);
			mIntent.putExtra("IS_CART_READY", isCartReady);
			mIntent.putExtra("GO_TO_TAB", mGoToTab);
			// The SSO logout URL is added only when IS_LOGOUT is present and true.
			if (intent.hasExtra("IS_LOGOUT")) {
				boolean isLogout = intent.getBooleanExtra("IS_LOGOUT", false);
				if (isLogout) {
					mIntent.putExtra("LOGOUT_URL", mPrefs.getOrganizationInfoByString("ssoLogoutUrl"));
				}
			}
			// The course URL is forwarded only in the book-entity flow.
			if (mBookEntityFlag && intent.hasExtra("COURSE_WEB_URL")) {
				mIntent.putExtra("COURSE_WEB_URL", intent.getStringExtra("COURSE_WEB_URL"));
			}
			mIntent.putExtra("URL", mPrefs.getOrganizationInfoByString("ssoLoginUrl"));
			startActivity(mIntent);
			finish();
			return;
		}

		mApp = ApplicationLevel.getInstance();
		setContentView(R.layout.activity_login_screen);
		String[] perms = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

		// Permissions are requested with request code 1, and setup continues without waiting for
		// the user's answer.
		if (!Utility.hasPermissions(this, perms)) {
			ActivityCompat.requestPermissions(this, perms, 1);
		}


		TextView loginLabelTv = findViewById(R.id.loginLabel);
		loginLabelTv.setText(mApp.getSpString(R.string.log_in, "log_in"));
		Button loginButton = findViewById(R.id.loginButton);
		Button signUpButton = findViewById(R.id.signUpButton);
		TextView instituteSignInButton = findViewById(R.id.institute_login_button);
		TextView forgotPassword = findViewById(R.id.forgotPassword);
		mPassword = findViewById(R.id.password);
		mEmail = findViewById(R.id.emailId);
		mInputLayoutEmail = findViewById(R.id.input_layout_email);
		mInputLayoutPassword = findViewById(R.id.input_layout_password);

		// text shown in the button
		loginButton.setText(mApp.getSpString(R.string.login, "login"));
		signUpButton.setText(mApp.getSpString(R.string.signup, "signup"));
		mPassword.setHint(mApp.getSpString(R.string.password, "password"));
		forgotPassword.setText(mApp.getSpString(R.string.forgotpassword, "forgotpassword"));

		mEmail.setHint(mApp.getSpString(R.string.email, "email"));

		// Validation reruns on every edit, so an error disappears as soon as the field holds
		// non-blank text.
		mEmail.addTextChangedListener(new MyTextWatcher(mEmail));
		mPassword.addTextChangedListener(new MyTextWatcher(mPassword));

		// The hint becomes the email label, a slash, then altLoginDispName; the non-empty
		// mEmailHintText also enables ids that are not emails.
		if (mPrefs.getOrganizationInfoByString("alternateLoginSupport").equalsIgnoreCase("true")) {
			mEmailHintText = mApp.getSpString(R.string.email, "email") + "/" + mPrefs.getOrganizationInfoByString("altLoginDispName");
			mEmail.setHint(mEmailHintText);
		}

		instituteSignInButton.setVisibility(View.GONE);
		TextView additionalRemark = findViewById(R.id.additional_remark);
		// The remark is shown only when the packageName resource contains one particular
		// substring.
		if(getResources().getString(R.string.packageName).contains("iitianspace")) {
			additionalRemark.setVisibility(View.VISIBLE);
		} else {
			additionalRemark.setVisibility(View.GONE);
		}

		orgType = mPrefs.getOrgType();

		// Coaching organizations get no sign-up and always land on the default library tab,
		// overriding any GO_TO_TAB extra. Other course platforms fall back to the default landing
		// tab only when no tab was supplied.
		if (mPrefs.getOrgType().equals("coaching")) {
			signUpButton.setVisibility(View.GONE);
			LinearLayout seperatorLayout = findViewById(R.id.login_signup_seperator);
			if (seperatorLayout != null) {
				seperatorLayout.setVisibility(View.GONE);
			}
			mGoToTab = Utility.getDefaultLibraryTab(LoginScreenActivity.this);
		} else {
			if ((mGoToTab == null || mGoToTab.isEmpty()) && mPrefs.isCoursePlatform()) {
				mGoToTab = Utility.getDefaultLandingTab(LoginScreenActivity.this);
			}
		}

		// Forwards the cart and book flags but not the tab or course URL.
		instituteSignInButton.setOnClickListener(v -> {
            Intent mIntent = new Intent(LoginScreenActivity.this, InstituteUserLoginActivity.class);
            mIntent.putExtra("IS_CART_READY", isCartReady);
            mIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            startActivity(mIntent);
            finish();
        });

		loginButton.setOnClickListener(v -> {
            doLoginTask();
        });
		// The email is checked for format even when alternate ids are allowed; an empty field and
		// a malformed one give the same message.
		forgotPassword.setOnClickListener(arg0 -> {
			String email = mEmail.getText().toString();
			String error = "";
			if (email.length() == 0) {
				error = mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert");
			} else if (!Utility.isValidEmail(email)) {
				error = mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert");
			}
			if (error.length() != 0) {
				Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"), error);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginScreenActivity.this);
				builder.setTitle(mApp.getSpString(R.string.reset_password, "reset_password")).setMessage(mApp.getSpString(R.string.resetpasswordconfmsg, "resetpasswordconfmsg"))
						.setCancelable(true)
						.setNeutralButton(mApp.getSpString(R.string.ok, "ok"), (dialog, whichButton) -> {
                            //Wish to reset password and show message
                            if (Utility.isInternetConnected(LoginScreenActivity.this)) {
                                // The raw field text is sent; ResetPasswordTask adds the
                                // organization alias prefix.
                                new ResetPasswordTask().execute(email);
                            } else {
                                Toast.makeText(LoginScreenActivity.this,
                                        mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"),
                                        Toast.LENGTH_LONG).show();
                            }
                        }).show();
			}
		});

		// Sign-up finishes this screen and carries the routing extras so the flow can continue
		// after registration.
		signUpButton.setOnClickListener(arg0 -> {
            Intent mIntent = new Intent(LoginScreenActivity.this, UserSignUpActivity.class);
            mIntent.putExtra("IS_CART_READY", isCartReady);
            mIntent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
            mIntent.putExtra("GO_TO_TAB", mGoToTab);
            if (mCourseWebUrlId != null) {
                mIntent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
            }
            startActivity(mIntent);
            finish();
            overridePendingTransition(R.anim.bottom_in, R.anim.top_out); // animation
        });

		// Shown after the UI is built, so the alert has a populated window behind it.
		if (mErrorMessage != null && mErrorMessage.length() > 0) {
			Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"),
					mErrorMessage);
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Only dismissed here; the reference is kept until a task finishes or onDestroy runs.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		progressDialog = null;
		super.onDestroy();
	}

	/**
	 * Blank checks run first; the format check applies only without alternate login. Example:
	 * "abc" is rejected with alternate login off and sent with it on.
	 */
	private void doLoginTask() {
		if (!validateEmail()) {
			return;
		}

		if (!validatePassword()) {
			return;
		}
		String e = mEmail.getText().toString();
		String p = mPassword.getText().toString();
		if (mEmailHintText.isEmpty() && !Utility.isValidEmail(e)) {
			mInputLayoutEmail.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
			requestFocus(mEmail);
		} else if (Utility.isInternetConnected(getApplicationContext())) {
			// Hides the keyboard before the network call so the progress dialog is not covered.
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			// Order matters: doInBackground reads index 0 as the id and index 1 as the password.
			String[] params = {e, p};
			new doBackgroundTask().execute(params);
		} else {
			Toast.makeText(LoginScreenActivity.this,
					mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts second-level directories only, for example location/A/{x,y} plus location/B/{w} gives
	 * 3. Files at either level are ignored.
	 */
	private int getFileSystemItemCount(File location) {
		File[] files = location.listFiles();
		int count = 0;
		for (File f : files) {
			if (f.isDirectory()) {
				File[] f1 = f.listFiles();
				for (File file : f1) {
					if (file.isDirectory()) {
						++count;
					}
				}
			}
		}

		return count;
	}

	/**
	 * Each first-level directory name is recorded with updateCourseDownLoadList, even one with no
	 * subdirectories. Each directory inside it is marked DOWNLOADED with -1. Returns true only if
	 * at least one second-level directory was found.
	 */
	private boolean syncDownloadJson(File location) {
		boolean filesDownloaded = false;
		File[] files = location.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				File[] f1 = f.listFiles();
				mPrefs.updateCourseDownLoadList(f.getName());
				for (File file : f1) {
					if (file.isDirectory()) {
						filesDownloaded = true;
						DownloadUtils.syncLiveClassDownloadJson(mPrefs, f.getName(), file.getName(), "DOWNLOADED", -1);
					}
				}
			}
		}
		return filesDownloaded;
	}

	private boolean validateEmail() {
		// Trimmed, so whitespace-only input counts as empty, but untrimmed text is what gets sent.
		if (mEmail.getText().toString().trim().isEmpty()) {
			String error = mEmailHintText.length() == 0 ? mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert") : mApp.getSpString(R.string.please_enter_post_parameter, "please_enter_post_parameter", mEmailHintText);
			mInputLayoutEmail.setError(error);
			requestFocus(mEmail);
			return false;
		} else {
			// Clearing the text and disabling the error also removes the space the layout reserved
			// for the message.
			mInputLayoutEmail.setError(null);
			mInputLayoutEmail.setErrorEnabled(false);
		}
		return true;
	}

	private boolean validatePassword() {
		if (mPassword.getText().toString().trim().isEmpty()) {
			mInputLayoutPassword.setError(mApp.getSpString(R.string.please_enter_password, "please_enter_password"));
			requestFocus(mPassword);
			return false;
		} else {
			mInputLayoutPassword.setError(null);
			mInputLayoutPassword.setErrorEnabled(false);
		}
		return true;
	}

	private void requestFocus(View view) {
		// The keyboard is forced visible only if focus actually moved to the view.
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * One class serves both fields and dispatches on the watched view's id.
	 */
	private class MyTextWatcher implements TextWatcher {

		private View view;

		private MyTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable editable) {
			int id = view.getId();
			if (id == R.id.emailId) {
				validateEmail();
			} else if (id == R.id.password) {
				validatePassword();
			}
		}
	}

	/**
	 * Logs the user in and then loads the user details in the background.
	 */
	private class doBackgroundTask extends AsyncTask<String, String, String> {
		/**
		 * Starts at NULL_STATUS_CODE, so a request that throws falls through to "false".
		 */
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		/**
		 * Value stored in the session: the prefixed address, or userEmail from the server when
		 * present.
		 */
		String email = "";
		String password = "";
		String mErrorMessage = null;
		int mErrorCode = 0;

		public doBackgroundTask() {

		}

		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(LoginScreenActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.loading, "loading"));
			}

			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		protected String doInBackground(String... params) {
			Map<String, String> map = new HashMap<>();
			if (mEmailHintText.length() != 0 && params[0].indexOf('@') <= 0) {
				map.put("email", params[0]);
				mPrefs.saveEmailId2(params[0]);
			} else {
				String prefix = mPrefs.getOrgAlias() + "-";
				email = prefix + params[0];
				mPrefs.saveEmailId2(email);
				map.put("email", email);
			}
			password = params[1];
			map.put("password", params[1]);
			map.put("app", "android");
			map.put("model", mApp.getDeviceName());
			map.put("deviceId", Utility.getDeviceId(LoginScreenActivity.this));
			map.put("osversion", mApp.getOsVersion());
			// pubId is sent only when an institute login pub id is stored.
			if (mPrefs.getInstituteLoginPubId().length() > 0) {
				map.put("pubId", mPrefs.getInstituteLoginPubId());
			}
			//Login Api run
			//ApiClient makes a POST REQUEST and returns serviceResponse object
			try {
				response = ApiClient.doPostRequest("login", map);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}

			try {
				// Missing _id, userId or authToken makes getString throw; the outer catch turns
				// that into "false".
				if (response.getStatusCode() == 200) {
					JSONObject object = new JSONObject(response.getResponse());
					if(object.has("userEmail")){
						email = object.getString("userEmail");
					}
					mApp.setOrgId(object.getString("_id"));
					mApp.setUserId(object.getString("userId"));
					mApp.setSessionId(object.getString("authToken"));
					if (object.has("booksLastReadLocation")) {
						JSONObject bookLocationOnLineJson = object.getJSONObject("booksLastReadLocation");
						mPrefs.saveLastReadLoacationOnLineJson(bookLocationOnLineJson.toString());
					}
					// downloadedBooks takes precedence, so downloadedCourses is saved only when no
					// book list is present.
					if (object.has("downloadedBooks")) {
						JSONArray bookDownloadCountJsonArray = object.getJSONArray("downloadedBooks");
						mPrefs.saveBookDownloadCountJson(bookDownloadCountJsonArray.toString());
						mPrefs.syncDownloadBookListOnReLogin(LoginScreenActivity.this, object.getString("userId"));
					}else if (object.has("downloadedCourses")){
						JSONArray bookDownloadCountJsonArray = object.getJSONArray("downloadedCourses");
						mPrefs.saveCourseDownloadCountJson(bookDownloadCountJsonArray.toString());
					}
					// The session is created before the user details request, so it stays stored
					// even if that request fails and the task returns "false".
					mPrefs.createLoginSession(email, password,
							object.optString("phone", ""),"",
							object.getString("userId"), object.getString("authToken"));
					Utility.updatePushNotificationId(mPrefs.getFcmPushToken());
					//Login Api is run Ended
					map.clear();
					//Now User Api is run
					response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
					try {
						//user/getById -> is uesd to get USER DETAILS
						response = ApiClient.doGetRequest("user/getById", map);
					} catch (IllegalStateException | IOException e) {
						e.printStackTrace();
					}
					if (response.getStatusCode() == 200) {
						JSONObject result = new JSONObject(response.getResponse());
						mPrefs.saveUserInPrefs(result.toString());
						return "true";
					}
				} else if (response.getStatusCode() == 403) {
					// A body without message or errorCode throws here and ends as "false" instead
					// of "403".
					mErrorMessage = (new JSONObject(response.getResponse())).getString("message");
					mErrorCode = (new JSONObject(response.getResponse())).getInt("errorCode");
					return "403";
				} else if (response.getStatusCode() == 404) {
					return "404";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "false";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Nulling the dialog lets the next task build a new one with its own message.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (result.equals("true")) {
				// finish only queues the close, so the activities started below still launch.
				LoginScreenActivity.this.finish();
				if (Utility.mRestartHomeScreen) {
					HomeScreenActivity.mActivitityRestartedFlag = true;
				}

				// With no stored base path, one is derived and its folder name changed to
				// ".Download" (for example ".../Download" becomes ".../.Download"). It is saved
				// only if the user's folder exists and holds at least one downloaded item.
				if (mPrefs.getDownloadedBooksBasePath("").isEmpty()) {
					String path = DownloadUtils.getBasePath(LoginScreenActivity.this);
					if (!path.contains(".Download")) {
						// replace changes every occurrence of "Download" in the path, not just the
						// last segment.
						path = path.replace("Download", ".Download");
					}
					String userPath = path + "/" + mApp.getUserId_2();
					File location = new File(userPath);
					if (location.exists() && syncDownloadJson(location)) {
						mPrefs.setDownloadedBooksBasePath(path, "");
						mPrefs.setNewDownloadPath();
					}
				} else {
					// With a stored path, the user id is appended unless already present. A resync
					// runs only when disk holds more items than recorded, for example 5 against 3,
					// but not 3 against 3.
					int fileCount = DownloadUtils.getDownloadedItemCount(mPrefs);
					String downloadPath = mPrefs.getDownloadedBooksBasePath("");
					if (!downloadPath.contains(mApp.getUserId_2())) {
						downloadPath = mPrefs.getDownloadedBooksBasePath("") + "/" + mApp.getUserId_2();
					}
					File location = new File(downloadPath);
					if (location.exists()) {
						if (getFileSystemItemCount(location) > fileCount) {
							syncDownloadJson(location);
						}
					}
				}

				// Routing priority is course URL, then cart, then book flow (just close), then
				// home with the chosen tab.
				if (mCourseWebUrlId != null) {
					Intent intent = new Intent(LoginScreenActivity.this, StoreCourseDetailActivity.class);
					intent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
					startActivity(intent);
				} else if ("true".equals(isCartReady)) {
					Intent billingIntent = new Intent(LoginScreenActivity.this, BillingDetailsActivity.class);
					startActivity(billingIntent);
					LoginScreenActivity.this.finish();
				} else if (mBookEntityFlag) {
					LoginScreenActivity.this.finish();
				} else {
					Intent intent = new Intent(LoginScreenActivity.this, HomeScreenActivity.class);
					intent.putExtra("GO_TO_TAB", mGoToTab);
					startActivity(intent);
					LoginScreenActivity.this.finish();
				}
			} else if (result.equals("404")) {
				// 404 means unknown credentials; the message names the alternate id label when one
				// is configured.
				String error = mEmailHintText.length() == 0 ? mApp.getSpString(R.string.wrong_email_or_password_msg, "wrong_email_or_password_msg") : mApp.getSpString(R.string.wrong_email_or_password_parameterized_msg, "wrong_email_or_password_parameterized_msg", mEmailHintText);

				Toast.makeText(LoginScreenActivity.this, error, Toast.LENGTH_LONG).show();
			} else if (result.equals("403") && !isFinishing()) {
				// Error codes 100 and 102, and any coaching organization, get a plain alert; other
				// 403s offer sign-up.
				if (mErrorCode == 100 || mErrorCode == 102 || orgType.equals("coaching")) {
					Utility.alertdialog(LoginScreenActivity.this, mApp.getSpString(R.string.error, "error"),
							mErrorMessage);
				} else {
					new AlertDialog.Builder(LoginScreenActivity.this)
							.setTitle(mApp.getSpString(R.string.authentication_error, "authentication_error"))
							.setMessage(mErrorMessage)
							.setCancelable(true)
							.setPositiveButton(mApp.getSpString(R.string.signup, "signup"), (dialog, which) -> {
                                dialog.dismiss();
                                // Unlike the sign-up button, this path does not finish the login
                                // screen.
                                Intent intent = new Intent(LoginScreenActivity.this, UserSignUpActivity.class);
                                intent.putExtra("IS_CART_READY", isCartReady);
                                intent.putExtra("BOOK_ENTITY_FLAG", mBookEntityFlag);
                                intent.putExtra("GO_TO_TAB", mGoToTab);
                                if (mCourseWebUrlId != null) {
                                    intent.putExtra("COURSE_WEB_URL", mCourseWebUrlId);
                                }
                                startActivity(intent);
                            })
							.setNegativeButton(mApp.getSpString(R.string.try_again, "try_again"), (dialog, which) -> {
                                dialog.dismiss();
                            }).show();
				}
			} else {
				// Covers "false" and any other result.
				Toast.makeText(LoginScreenActivity.this,
						mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns "true" for any 200 response, even one whose body fails to parse, and "500"
	 * otherwise.
	 */
	private class ResetPasswordTask extends AsyncTask<String, Void, String> {

		String userEmail = "";
		String message = "";

		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog == null) {
				progressDialog = new ProgressDialog(LoginScreenActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.resetting_password, "resetting_password"));
			}
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		protected String doInBackground(String... params) {
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> map = new HashMap<>();
            // Course platforms use the v2 reset endpoint, all others v1.
            String urlPath = mPrefs.isCoursePlatform() ? "users/resetPassword/v2" : "users/resetPassword/v1";
			// The alias prefix is always added here, unlike login, which may send alternate ids as
			// typed.
			String prefix = mPrefs.getOrgAlias() + "-";
			map.put("email", prefix + params[0]);
			try {
				response = ApiClient.doPostRequest(urlPath, map);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				try {
					JSONObject object = new JSONObject(response.getResponse());
					if(object.has("status")){
					    String status = object.getString("status");
					    // Status "123" selects the valid-user message, but a message key in the
					    // same response overrides it.
					    if(status.equals("123")){
					        message = mApp.getSpString(R.string.valid_user_alert, "valid_user_alert");
                        }
                    }
                    if (object.has("email")){
                        userEmail = object.getString("email");
                    }
                    if (object.has("message")){
                        message = object.getString("message");
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "true";
			}
			return "500";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (result.equals("true")) {
				// Falls back to the field text and a default success message when the server omits
				// them.
				if (userEmail.isEmpty()) {
                    userEmail = mEmail.getText().toString();
                }
                if (message.isEmpty()) {
                    message = mApp.getSpString(R.string.reset_password_success_msg, "reset_password_success_msg", userEmail);
                }
				// A dialog needs a live window, so a finishing activity gets a toast instead.
				if (!isFinishing())
					Utility.alertdialog(LoginScreenActivity.this,
							mApp.getSpString(R.string.reset_password, "reset_password"), message);
				else
					Toast.makeText(LoginScreenActivity.this, message,
							Toast.LENGTH_LONG).show();
			} else if (result.equals("500")) {
				// Any non-200 response, including a request that threw, is shown as "no user
				// exists".
				Utility.alertdialog(LoginScreenActivity.this,
						mApp.getSpString(R.string.error, "error"),
						mApp.getSpString(R.string.no_user_exist_msg, "no_user_exist_msg"));
			} else {
				Utility.alertdialog(LoginScreenActivity.this,
						mApp.getSpString(R.string.error, "error"),
						mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
			}
		}
	}
}
