/*
 * Runs a web single sign-on in a WebView and turns the token it returns into an app login session.
 * onCreate loads either a logout page or the sign-in URL, with a returnurl pointing at the
 * organisation's /login/ page. The WebViewClient watches navigations for a URL on that domain
 * carrying ?ssoToken=, stores the token in SessionUtility and starts ValidateUserTask. The task
 * posts the token to the login API, saves the returned ids and download lists, and fetches the
 * user record. onPostExecute then maps the task's result string to the course detail, billing,
 * home or login screen, or to a logout; in logout mode the first finished page load sends the user
 * home instead.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SSOActivity extends AppCompatActivity {

    private WebView mWebView;
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    /**
     * Compared against "true" in onPostExecute; it must be present whenever no course URL is
     * passed, since equals is called on it directly.
     */
    private String mIsCartReady;
    /**
     * Tab passed on to the home or login screen; on success a null or empty value is replaced with
     * the default landing tab.
     */
    private String mGoToTab;
    /**
     * Set only when COURSE_WEB_URL is passed; a non-empty value takes priority over the cart and
     * home routes after login.
     */
    private String mCourseWebUrl;
    private String mUrl;
    private String mReturnUrl;
    /**
     * Organisation domain; a navigation counts as the SSO callback only if its URL contains this
     * string as well as the token marker.
     */
    private String mDomain;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instamojo_pay);

        mWebView = findViewById(R.id.webview);
        mProgressBar = findViewById(R.id.webview_progress_bar);
        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        mIsCartReady = intent.getStringExtra("IS_CART_READY");
        mGoToTab = intent.getStringExtra("GO_TO_TAB");
        mUrl = intent.getStringExtra("URL");

        if (intent.hasExtra("COURSE_WEB_URL")) {
            mCourseWebUrl = intent.getStringExtra("COURSE_WEB_URL");
        }

        String orgDomainName = mPrefs.getOrgDomainName();
        mDomain = orgDomainName;
        mReturnUrl = "https://" + orgDomainName + "/login/";

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cookies, including third-party ones on API 21 and up, are accepted so the sign-in
        // session survives the redirects and can be copied at the callback.
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any TLS certificate error cancels the load instead of proceeding with it.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: for a callback ending in /login/?ssoToken=abc&x=1, the text after the
                // marker is abc&x=1, and splitting on & keeps abc. The marker includes the ?, so
                // the token is only found when it is the first query parameter.
                if (url.contains(mDomain) && url.contains("?ssoToken=")) {
                    String ssoToken = url.substring(url.indexOf("?ssoToken=") + "?ssoToken=".length()).split("&")[0];
                    mPrefs.saveSsoToken(ssoToken);
                    // The webview is hidden and true is returned, so the callback page is never
                    // rendered while the token is being validated.
                    mWebView.setVisibility(View.GONE);

                    // Cookies that the webview holds for the callback URL are copied to a fixed
                    // client-registration address before validation starts.
                    CookieManager cm = CookieManager.getInstance();
                    String cookie = cm.getCookie(url);
                    cookieManager.setCookie("https://eaccount.example/clientregistration", cookie);

                    // Validation runs on the shared thread pool, and its result drives navigation
                    // in onPostExecute.
                    new ValidateUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Flushes the cookies gathered during sign-in to persistent storage after each
                // page load.
                CookieSyncManager.getInstance().sync();
                mProgressBar.setVisibility(View.GONE);
                // In logout mode, the first page to finish loading closes this screen and opens
                // home on the default tab. The intent read here is the one captured in onCreate.
                if (intent.hasExtra("LOGOUT_URL")) {
                    Intent homeIntent = new Intent(SSOActivity.this, HomeScreenActivity.class);
                    String defaultTab = Utility.getDefaultLandingTab(SSOActivity.this);
                    homeIntent.putExtra("GO_TO_TAB", defaultTab);
                    startActivity(homeIntent);
                    finish();
                }
            }
        });

        // LOGOUT_URL takes precedence; otherwise the URL extra is required, because contains is
        // called on it.
        if (intent.hasExtra("LOGOUT_URL")) {
            mWebView.loadUrl(intent.getStringExtra("LOGOUT_URL"));
        } else {
            String pageUrl = "";
            if (mUrl.contains("?")) {
                pageUrl = mUrl + "&returnurl=" + URLEncoder.encode(mReturnUrl);
            } else {
                pageUrl = mUrl + "?returnurl=" + URLEncoder.encode(mReturnUrl);
            }
            mWebView.loadUrl(pageUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // If nothing is below this activity, home is started before super finishes this screen, so
        // back lands on the home screen instead of closing the task.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            String defaultTab = Utility.getDefaultLandingTab(this);
            intent.putExtra("GO_TO_TAB", defaultTab);
            startActivity(intent);
        }

        super.onBackPressed();
    }

    /**
     * Exchanges the stored SSO token for an app session off the main thread. doInBackground
     * returns "login" when no token is stored and "true" when both the login post and the user
     * fetch return 200. It returns "403" with mErrorMessage set when the login is refused, and
     * "false" in every other case, including network and JSON failures.
     */
    public class ValidateUserTask extends AsyncTask<Void, Void, String> {
        /**
         * Server message from a 403 reply; onPostExecute passes it to the login screen.
         */
        String mErrorMessage;

        @Override
        protected String doInBackground(Void... voids) {
            // Starts from a placeholder response so serviceResponse is not null even when the post
            // throws.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<>();

            String ssoToken = mPrefs.getSsoToken();
            if (ssoToken.isEmpty()) {
                return "login";
            }
            // The login call carries the token in the email field with an empty password and group
            // SSOTOKEN, plus device details.
            inputMap.put("email", ssoToken);
            inputMap.put("password", "");
            inputMap.put("group", "SSOTOKEN");
            inputMap.put("app", "android");
            inputMap.put("deviceId", Utility.getDeviceId(SSOActivity.this));
            inputMap.put("model", mApp.getDeviceName());
            inputMap.put("osversion", mApp.getOsVersion());
            try {
                serviceResponse = ApiClient.doPostRequest("login", inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            try {
                if (serviceResponse.getStatusCode() == 200) {
                    JSONObject loginResponse = new JSONObject(serviceResponse.getResponse());
                    String userEmail = loginResponse.has("userEmail") ? loginResponse.getString("userEmail") : "";
                    // These getString calls throw if a key is missing, which drops to the outer
                    // catch and returns "false"; userEmail and phone instead fall back to empty
                    // strings.
                    mApp.setOrgId(loginResponse.getString("_id"));
                    mApp.setUserId(loginResponse.getString("userId"));
                    mApp.setSessionId(loginResponse.getString("authToken"));

                    if (loginResponse.has("booksLastReadLocation")) {
                        mPrefs.saveLastReadLoacationOnLineJson(loginResponse.getJSONObject("booksLastReadLocation").toString());
                    }

                    // downloadedCourses is saved only when downloadedBooks is absent. Book counts
                    // are also reconciled with the local download list for this user.
                    if (loginResponse.has("downloadedBooks")) {
                        mPrefs.saveBookDownloadCountJson(loginResponse.getJSONArray("downloadedBooks").toString());
                        mPrefs.syncDownloadBookListOnReLogin(SSOActivity.this, loginResponse.getString("userId"));
                    } else if (loginResponse.has("downloadedCourses")) {
                        mPrefs.saveCourseDownloadCountJson(loginResponse.getJSONArray("downloadedCourses").toString());
                    }

                    // make another request to get and save user deep details

                    try {
                        // The map is cleared so the GET sends none of the login fields. Success
                        // also needs this call to return 200; otherwise the task falls through to
                        // "false", even though mApp already holds the new ids.
                        inputMap.clear();
                        serviceResponse = ApiClient.doGetRequest("/user/getById", inputMap);

                        if (serviceResponse.getStatusCode() == 200) {
                            mPrefs.saveUserInPrefs(serviceResponse.getResponse());
                            // The session is created only after the user record is stored, using
                            // the session id taken from authToken above.
                            mPrefs.createLoginSession(userEmail, "", loginResponse.optString("phone", ""), "", mApp.getUserId_2(), mApp.getSessionId());
                            Utility.updatePushNotificationId(mPrefs.getFcmPushToken());
                            return "true";
                        }
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                } else if(serviceResponse.getStatusCode() == 403) {
                    JSONObject loginResponse = new JSONObject(serviceResponse.getResponse());
                    mErrorMessage = loginResponse.getString("message");
                    return "403";
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // No stored token: the user is logged out with a message asking them to sign in
                // again.
                if (result.equalsIgnoreCase("login")) {
                    mPrefs.logoutUser(mApp.getSpString(R.string.login_again_msg,"login_again_msg"));
                    finish();
                } else if (result.equalsIgnoreCase("true")) {

                    // Routing after success, in priority order: course detail when a course URL
                    // was passed, billing when IS_CART_READY is "true", otherwise home. Each route
                    // clears the task, so back cannot return to the sign-in screen.
                    if (mCourseWebUrl != null && !mCourseWebUrl.isEmpty()) {
                        Intent intent = new Intent(SSOActivity.this, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", mCourseWebUrl);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else if (mIsCartReady.equals("true")) {
                        Intent intent = new Intent(SSOActivity.this, BillingDetailsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SSOActivity.this, HomeScreenActivity.class);
                        if (mGoToTab == null || mGoToTab.isEmpty()) {
                            mGoToTab = Utility.getDefaultLandingTab(SSOActivity.this);
                        }
                        intent.putExtra("GO_TO_TAB", mGoToTab);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    finish();
                } else if (result.equalsIgnoreCase("false")) {
                    mPrefs.logoutUser("");
                    finish();
                } else if (result.equals("403") && !isFinishing()) {
                    Intent intent = new Intent(SSOActivity.this, LoginScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("IS_CART_READY", "false");
                    intent.putExtra("GO_TO_TAB", mGoToTab);
                    intent.putExtra("ERROR_MESSAGE", mErrorMessage);

                    startActivity(intent);
                    finish();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
