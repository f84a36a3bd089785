/*
 * Tests sign-in and logout through the organisation's single sign-on page. The organisation record
 * is switched to SSO before each test, so the login screen starts SSOActivity. The test then acts
 * as the web page by calling the WebView client's callbacks directly. A redirect to the app's
 * return address with an ssoToken parameter signs in through the backend. On logout the login
 * screen opens the logout page, and finishing that page sends the user home.
 */
package com.galridex.reader.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SSOActivity;
import com.galridex.reader.utility.SessionUtility;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;

/**
 * Sign-in through the organisation's SSO page: the test plays the page, which redirects with a token.
 */
public class SsoTest extends SessionTestBase {

    /**
     * The login and logout addresses the organisation gives the app; both are compared with what
     * the WebView loads.
     */
    private static final String LOGIN_URL = "https://sso.academy.example/login", LOGOUT_URL = "https://sso.academy.example/logout";

    @Before
    public void enableSso() throws Exception {
        // The record must be changed before the organisation is loaded, or the app would not see
        // SSO enabled.
        server.org().put("ssoEnabled", true).put("ssoLoginUrl", LOGIN_URL).put("ssoLogoutUrl", LOGOUT_URL);
        loadOrganization();
        // On a device the WebView makes CookieSyncManager available; Robolectric's WebView does not.
        CookieSyncManager.createInstance(app);
    }

    /**
     * With SSO on, the login screen starts SSOActivity at once; that intent is then used to start
     * the SSO screen itself.
     */
    private SSOActivity ssoPage(Intent loginIntent) {
        start(LoginScreenActivity.class, loginIntent);
        Intent sso = next();
        assertEquals("SSOActivity", screen(sso));
        return start(SSOActivity.class, sso);
    }

    /** The SSO page's part: it leaves its cookie on the organisation's domain, then redirects. */
    private static WebViewClient client(SSOActivity activity) {
        // The cookie is set on the app's return address before the client is handed back, the way
        // a real page would leave it before redirecting.
        CookieManager.getInstance().setCookie("https://academy.reader.example/login/", "sso_session=abc");
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
    }

    @Test
    public void ssoRedirectWithTokenSignsInAndLogoutGoesThroughTheLogoutPage() throws Exception {
        SSOActivity sso = ssoPage(new Intent().putExtra("IS_CART_READY", "false"));
        WebView page = sso.findViewById(R.id.webview);
        assertEquals(LOGIN_URL + "?returnurl=" + URLEncoder.encode("https://academy.reader.example/login/", "UTF-8"),
                shadowOf(page).getLastLoadedUrl());
        // Returning true means the client takes the redirect and the WebView does not load it; the
        // token in the URL is what signs in.
        assertTrue(client(sso).shouldOverrideUrlLoading(page, "https://academy.reader.example/login/?ssoToken=sso-learner-token"));
        Intent home = next();
        assertEquals("HomeScreenActivity", screen(home));
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        assertTrue(prefs.isLoggedIn());
        assertEquals("academy-learner@example.com", prefs.getUserDetails().get(SessionUtility.KEY_EMAIL));
        assertEquals("user1", sessionUser().getString("_id"));
        // An empty ssoTokens table shows that the backend used up the token at sign-in.
        assertEquals(0, server.table("ssoTokens").length());
        // The cookie the page set is readable for the client-registration address after sign-in.
        assertEquals("sso_session=abc", CookieManager.getInstance().getCookie("https://eaccount.example/clientregistration"));

        // Logging out starts the login screen with IS_LOGOUT, and that screen then opens the SSO
        // page on the logout URL.
        prefs.logoutUser("");
        Intent login = next();
        assertTrue(login.getBooleanExtra("IS_LOGOUT", false));
        start(LoginScreenActivity.class, login);
        Intent logoutPage = next();
        assertEquals(LOGOUT_URL, logoutPage.getStringExtra("LOGOUT_URL"));
        SSOActivity logout = start(SSOActivity.class, logoutPage);
        WebView logoutView = logout.findViewById(R.id.webview);
        assertEquals(LOGOUT_URL, shadowOf(logoutView).getLastLoadedUrl());
        // Finishing the logout page sends the user home on My Courses, and the session stays
        // cleared.
        client(logout).onPageFinished(logoutView, LOGOUT_URL);
        Intent after = next();
        assertEquals("HomeScreenActivity", screen(after));
        assertEquals("My Courses", after.getStringExtra("GO_TO_TAB"));
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void aRedirectThatCarriesMoreParametersSignsInWithTheTokenAlone() throws Exception {
        SSOActivity sso = ssoPage(new Intent().putExtra("IS_CART_READY", "false"));
        // An extra state parameter after the token is ignored; the token alone signs in.
        client(sso).shouldOverrideUrlLoading(sso.findViewById(R.id.webview),
                "https://academy.reader.example/login/?ssoToken=sso-learner-token&state=home");
        assertEquals("HomeScreenActivity", screen(next()));
        assertTrue(prefs.isLoggedIn());
    }

    @Test
    public void usedSsoTokenIsRefusedAndTheLoginScreenShowsWhy() throws Exception {
        // Removes the first stored token, so the redirect carries a token the backend no longer
        // holds.
        server.table("ssoTokens").remove(0);
        SSOActivity sso = ssoPage(new Intent().putExtra("IS_CART_READY", "false"));
        client(sso).shouldOverrideUrlLoading(sso.findViewById(R.id.webview),
                "https://academy.reader.example/login/?ssoToken=sso-learner-token");
        Intent login = next();
        assertEquals("LoginScreenActivity", screen(login));
        // The refused redirect returns to the login screen, which gets the server's reason in
        // ERROR_MESSAGE.
        assertEquals("The sign-in has expired", login.getStringExtra("ERROR_MESSAGE"));
        assertFalse(prefs.isLoggedIn());
    }
}
