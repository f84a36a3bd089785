/*
 * Shows a store item's description in a WebView and reports back whether the user chose to add it
 * to the cart. onCreate builds one HTML string from intent extras and organization settings read
 * through SessionUtility, then loads it with the organization's domain as base URL. addItemToCart
 * and onBackPressed both finish with result code 2, and the IS_BUTTON_CLICKED extra (true or
 * false) tells the caller which one happened. Links tapped inside the page go through the inner
 * WebViewClient, which hands mailto/tel links to Utility.openInApp and opens web links in a Custom
 * Tab or in NewsLinkActivity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookDescriptionDetailActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and used only there to configure and load the page.
     */
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

        if (applicationLevel.isScreenshotDisabled()) {
            // FLAG_SECURE stops screenshots and screen recording of this window; it is set before
            // setContentView so the first frame is already covered.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_store_book_description_detail);

        webview = findViewById(R.id.book_description_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // This must run before the getSupportActionBar calls below, which otherwise return null
        // and skip the toolbar setup.
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(intent.getStringExtra("BOOK_TITLE"));
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        }

        TextView addToCart = findViewById(R.id.add_to_cart_button);
        addToCart.setText(applicationLevel.getSpString(R.string.add_to_cart, "add_to_cart"));

        SessionUtility sessionUtility = SessionUtility.getInstance(this);

        // Stays null if reading the organization JSON throws, and string concatenation then puts
        // the text "null" into the link.
        String domainName = null;

        String supportEmailBcc;

        try {
            JSONObject jsonObject = sessionUtility.getOrgResponseJson();

            // The org response may hold domainName as an array or a plain string; for an array
            // only the first entry is used, so ["a.org","b.org"] gives "a.org".
            if (jsonObject.get("domainName") instanceof JSONArray) {
                domainName = jsonObject.getJSONArray("domainName").getString(0);
            } else {
                domainName = jsonObject.getString("domainName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String downloadsPerDevice;
        boolean isCoursePlatform = sessionUtility.getBooleanFromOrgByTag("storeCourses");

        // Course platforms, flagged either by the org's storeCourses tag or by the session, use
        // the per-course download limit instead of the per-book one.
        if (isCoursePlatform || sessionUtility.isCoursePlatform()) {
            downloadsPerDevice = sessionUtility.getOrganizationInfoByString("downloadsPerCourse");
        } else {
            downloadsPerDevice = sessionUtility.getOrganizationInfoByString("downloadsPerBook");
        }

        supportEmailBcc = sessionUtility.getOrganizationInfoByString("supportEmailBCC");

        String packageName = getString(R.string.packageName);

        String productDisplayName;
        if ((sessionUtility.isCoursePlatform()) || packageName.contains("suraasa")) {
            productDisplayName = getResources().getString(R.string.courses_label);
        } else {
            productDisplayName = "eBook(s)";
        }

        // The empty default lets the isEmpty check below pick the built-in instructions when the
        // HOW_TO_USE extra is absent.
        String what_you_will_do = "";
        if (intent.hasExtra("HOW_TO_USE")) {
            what_you_will_do = intent.getStringExtra("HOW_TO_USE");
        }


        String content;

        // With no HOW_TO_USE text, a fixed purchase guide is appended, filled with the product
        // label, domain, download limit and support address; otherwise the raw CSS resource is
        // inlined and the supplied text follows the description.
        if (what_you_will_do.isEmpty()) {
            content = "<html><body style=\"margin:20px;\">" + intent.getStringExtra("BOOK_DESCRIPTION") + "<div><br/><br/>"
                    + "<h4>How to use:</h4>"
                    + "<p>After successful purchase, " + productDisplayName + " would be added to your Library.</p>"
                    + "<p>You can access the Library in the following ways :</p>"

                    + "<ul><li>In Android app, you can download " + productDisplayName + " from My " + productDisplayName + " section </li>"
                    + "<li>From Computer/iPhone/iPad, you can access your library by login on <a href=\"http://" + domainName + "\">" + domainName + "</a></li>"
                    + "</ul>"

                    + "<h4>Note:</h4><p>You can download this " + productDisplayName + " on " + downloadsPerDevice
                    + " devices only. For downloading on other devices, please remove the " + productDisplayName + " from previous device. "
                    + "For any issue, just drop an email to " + supportEmailBcc + "</p></div></body></html>";
        } else {
            String base64Css = null;

            try (InputStream katexCss = getResources().openRawResource(R.raw.course_activity_css)) {
                // The buffer is sized from available() and filled by one read; new String decodes
                // the bytes with the platform default charset.
                byte[] buffer = new byte[katexCss.available()];
                katexCss.read(buffer);
                base64Css = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
                // The regex matches a backslash followed by a double quote, so content:\"x\" in
                // the CSS becomes content:&quot;x&quot;.
                base64Css = base64Css.replaceAll("\\\\\"", "&quot;");
            } catch (Exception e) {
                e.printStackTrace();
            }

            content = "<html> <head>\n\n" +
                    "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n"
                    + base64Css +
                    "\n" +
                    "</head><body style=\"margin:20px;\">" + intent.getStringExtra("BOOK_DESCRIPTION") + "<div><br/><br/>"
                    + what_you_will_do + "</div></body></html>";
        }


        WebSettings settings = webview.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Local file access is off, while JavaScript stays on for the description HTML.
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the https-based page load some http content, such as images,
            // that strict mode would block.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        settings.setLoadsImagesAutomatically(true);

        webview.setLongClickable(false);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setWebViewClient(new DisPlayWebPageActivityClient());
        webview.setWebChromeClient(new WebChromeClient());
        // The https origin on the organization domain is what relative links and resources in the
        // description resolve against.
        String baseUrl = "https://" + ApplicationLevel.getInstance().getOrgDomain();
        webview.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);


    }

    public void addItemToCart(View view) {
        Intent intent = new Intent();
        intent.putExtra("IS_BUTTON_CLICKED", true);
        // Result code 2 is shared with onBackPressed, so the caller must read IS_BUTTON_CLICKED to
        // tell a cart request from a dismissal.
        setResult(2, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("IS_BUTTON_CLICKED", false);
        setResult(2, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routing the toolbar home button through onBackPressed gives it the same result,
                // IS_BUTTON_CLICKED false.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Keeps all link navigation out of this WebView: every branch of shouldOverrideUrlLoading
     * returns true, so the page itself never changes.
     */
    private class DisPlayWebPageActivityClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                Utility.openInApp(StoreBookDescriptionDetailActivity.this, url);
                return true;
            }
            if (!url.startsWith("https://") && !url.startsWith("http://")) {
                url = "http://" + url;
            }

            // Only builds whose packageName string contains "stucor" try a Custom Tab; if Utility
            // returns no intent they fall back to NewsLinkActivity like the other builds.
            if (getString(R.string.packageName).contains("stucor")) {
                CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(StoreBookDescriptionDetailActivity.this);

                if (customTabsIntent != null) {
                    customTabsIntent.launchUrl(StoreBookDescriptionDetailActivity.this, Uri.parse(url));
                    return true;
                } else {
                    startNewsLinkActivity(url);
                    return true;
                }
            } else {
                startNewsLinkActivity(url);
                return true;
            }
        }

        void startNewsLinkActivity(String url) {
            Intent newsLinkIntent = new Intent(StoreBookDescriptionDetailActivity.this, NewsLinkActivity.class);
            // An empty title is passed, and the URL travels as the intent data rather than as an
            // extra.
            newsLinkIntent.putExtra("TITLE", "");
            newsLinkIntent.setData(Uri.parse(url));
            startActivity(newsLinkIntent);
            // Called right after startActivity so that the slide animations apply to this
            // transition.
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

}
