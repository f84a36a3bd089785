/*
 * Robolectric tests that drive the reader's web page player through its item kinds: inlined
 * articles, time-windowed articles, link items, backend activity forms, unsaved forms and plain
 * pages. Each test builds an intent with the base class's item helpers, starts the player, and
 * waits until the asynchronous work has produced the observable result. That result is read back
 * through the WebView shadow (the last loaded URL or HTML), the next started activity, alert
 * dialogs, toasts, course broadcasts, or the course progress kept on the backend.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.EmptyActivity;
import com.galridex.reader.activity.NewsLinkActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.network.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebviewTest extends PlayerTestBase {

    private WebviewActivity open(Intent intent) {
        return start(WebviewActivity.class, intent);
    }

    /**
     * The shadow records loads without rendering, so tests check what the activity asked the view
     * to load rather than what a browser would show.
     */
    private static ShadowWebView web(WebviewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * Returns null until the activity has called loadDataWithBaseURL, which lets waitFor poll for
     * the article fetch to finish; a URL load alone leaves it null.
     */
    private static String page(WebviewActivity activity) {
        ShadowWebView.LoadDataWithBaseURL loaded = web(activity).getLastLoadDataWithBaseURL();
        return loaded == null ? null : loaded.data;
    }

    @Test
    public void anArticleIsFetchedAndInlinedWithTheReaderFilesAndItsSettingsCallThePage() throws Exception {
        WebviewActivity activity = open(itemIntent(WebviewActivity.class, "itm-article", "article"));
        waitFor(() -> page(activity) != null);
        String html = page(activity);
        assertTrue(html.contains("<div id=\"articleHtml\"><h2>How to study</h2>"));
        assertTrue(html.contains("jQuery v3"));
        assertTrue(html.contains("function changeTextAlignment(alignment)"));
        assertTrue(html.contains("#articleHtml.line-height-large"));
        assertTrue(html.contains("MathJax.Hub.Queue"));
        assertTrue(html.contains("name: 'Asha Learner'"));
        // The base URL is the API root, so relative resource paths in the inlined page resolve
        // against the backend and reach the interception below.
        assertEquals(ApiClient.getApiRoot(), web(activity).getLastLoadDataWithBaseURL().baseUrl);

        // Its image comes from the backend through the page's interception.
        WebViewClient client = web(activity).getWebViewClient();
        // Calls the client directly with an article image URL, since the shadow never issues
        // requests itself; the response must carry the backend's bytes and a PNG type.
        WebResourceResponse image = client.shouldInterceptRequest(activity.findViewById(R.id.webview),
                ApiClient.getApiRoot() + "articles/crs-basics/itm-article/images/plan.png");
        assertEquals("image/png", image.getMimeType());
        assertEquals(0x89, image.getData().read());

        assertTrue(toolbarMenu(activity).findItem(R.id.print_article).isVisible());
        // Printing is triggered only to show it does not throw; the settings item then inflates
        // the panel whose controls are clicked below.
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.print_article));
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.settings));
        TextView size = activity.findViewById(R.id.text_size_label);
        // Each control sends a javascript: URL into the page; the font button raises the size by
        // one, here giving 19.
        activity.findViewById(R.id.increase_font_btn).performClick();
        assertEquals("javascript: updateFontSize('19');", web(activity).getLastLoadedUrl());
        activity.findViewById(R.id.black_background).performClick();
        assertEquals("javascript: changeTheme('night');", web(activity).getLastLoadedUrl());
        activity.findViewById(R.id.line_height_large).performClick();
        assertEquals("javascript: changeLineHeight('line-height-large');", web(activity).getLastLoadedUrl());
        activity.findViewById(R.id.justify).performClick();
        assertEquals("javascript: changeTextAlignment('justify');", web(activity).getLastLoadedUrl());
        // Worked trace: 19 becomes 20, 21, 22, and the last two clicks change nothing, so the
        // label stays at 22 and the button is disabled at that cap.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.increase_font_btn).performClick();
        }
        assertEquals("22", size.getText().toString());
        assertFalse(activity.findViewById(R.id.increase_font_btn).isEnabled());
    }

    @Test
    public void anArticleOutsideItsTimeWindowIsRefused() throws Exception {
        // Changes the shared item content before starting, so the player reads a window opening
        // one day ahead and closing two days ahead, which makes the current time fall before it.
        JSONObject content = itemContent("itm-article");
        content.put("availability", "timebased");
        content.put("startTime", System.currentTimeMillis() + 86400000L);
        content.put("endTime", System.currentTimeMillis() + 2 * 86400000L);
        WebviewActivity activity = open(itemIntent(WebviewActivity.class, "itm-article", "article"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This item is available only from "));
        // No page may have been loaded when the item is refused.
        assertEquals(null, page(activity));
        // Confirming the refusal needs a looper turn before the activity reports that it is
        // finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkItemCompletesThenOpensInACustomTabWithTheNextItemAction() throws Exception {
        // With a custom tabs browser installed, the link item is marked complete on the backend
        // before the tab opens and the player closes.
        installCustomTabsBrowser();
        WebviewActivity activity = open(itemIntent(WebviewActivity.class, "itm-link", "link"));
        waitFor(activity::isFinishing);
        assertTrue(completed(COURSE, "itm-link"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.reader-app.example/reading-list.html", tab.getDataString());
        // The tab carries a bottom bar and a pending intent; that intent leads to the empty
        // activity with the current item and the completed flag, which is how the course moves to
        // its next item.
        assertNotNull(tab.getParcelableExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS));
        android.app.PendingIntent next = tab.getParcelableExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_PENDINGINTENT);
        Intent emptyActivity = shadowOf(next).getSavedIntent();
        assertEquals(EmptyActivity.class.getName(), emptyActivity.getComponent().getClassName());
        assertEquals("itm-link", emptyActivity.getStringExtra("CURRENT_ITEM_ID"));
        assertTrue(emptyActivity.getBooleanExtra("IS_COMPLETED", false));
    }

    @Test
    public void withoutCustomTabsACompletedLinkOpensInTheAppsOwnPage() throws Exception {
        // No custom tabs browser is installed, and the intent already says the item is completed,
        // so the player only opens its own link page.
        WebviewActivity activity = open(itemIntent(WebviewActivity.class, "itm-link", "link").putExtra("IS_COMPLETED", true));
        waitFor(activity::isFinishing);
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsLinkActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("Item itm-link", news.getStringExtra("TITLE"));
        NewsLinkActivity page = start(NewsLinkActivity.class, news);
        assertEquals("https://www.reader-app.example/reading-list.html",
                shadowOf((WebView) page.findViewById(R.id.news_link_webview)).getLastLoadedUrl());
        assertEquals("Item itm-link", page.getSupportActionBar().getTitle());
        // Because the item arrived already completed, no completion is posted to the backend.
        assertFalse(completed(COURSE, "itm-link"));
    }

    @Test
    public void anActivityFormLoadsAndItsSubmitUnlocksTheNextItem() throws Exception {
        WebviewActivity activity = open(itemIntent(WebviewActivity.class, "itm-activity", "activity"));
        String url = web(activity).getLastLoadedUrl();
        // The form URL carries the API version, session token, user and organisation; the exact
        // string pins the query order.
        assertEquals(ApiClient.getApiRoot() + "/courses/mobile/crs-basics/activities/itm-activity/get?apiVersion=2&authToken="
                + app.getSessionId() + "&userId=user1&orgId=org1", url);
        // The backend serves that page and takes its submit.
        String form = answered(url);
        assertTrue(form.contains("Your goal for this course"));
        ApiClient.doPostRequest("courses/mobile/crs-basics/activities/itm-activity/submit", params("goal", "Finish in May"));
        assertEquals("Finish in May", progress(COURSE, "itm-activity").getJSONObject("activityData").getString("goal"));

        Object formJs = web(activity).getJavascriptInterface("FormJsInterface");
        // The bridge object is registered under "FormJsInterface"; reflection with setAccessible
        // reaches onSubmit whatever its visibility, just as the page's script would call it.
        java.lang.reflect.Method onSubmit = formJs.getClass().getDeclaredMethod("onSubmit");
        onSubmit.setAccessible(true);
        onSubmit.invoke(formJs);
        assertEquals(app.getString(R.string.data_saved_successfully), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.next_item_label).performClick();
        idle();
        // The first course broadcast must ask to enable the next item, since the form was saved.
        assertTrue(courseBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnsavedFormMovesOnWithoutUnlocking() {
        WebviewActivity activity = open(itemIntent(WebviewActivity.class, "itm-form", "form"));
        // The label reads "Next" for an unsaved form.
        assertEquals("Next", ((TextView) activity.findViewById(R.id.next_item_label)).getText().toString());
        activity.findViewById(R.id.next_item_label).performClick();
        idle();
        // The default of true makes the check fail if the extra is missing, so it proves an
        // explicit false was sent.
        assertFalse(courseBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", true));
        assertFalse(completed(COURSE, "itm-form"));
    }

    @Test
    public void aPlainPageLoadsItsUrlWithoutCourseControls() {
        // Without an item id the activity acts as a plain browser for the given URL and title.
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("TITLE", "Terms of use")
                .putExtra("URL", "https://www.reader-app.example/termsofuse.html");
        WebviewActivity activity = open(intent);
        assertEquals("https://www.reader-app.example/termsofuse.html", web(activity).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_container).getVisibility());
        assertEquals("Terms of use", activity.getSupportActionBar().getTitle());
        // No course bar and no menu items are shown for such a page.
        assertEquals(0, toolbarMenu(activity).size());

        installCustomTabsBrowser();
        // Copies the same intent with IS_TAB set; with a custom tabs browser the activity finishes
        // at once and hands the URL to the tab.
        WebviewActivity tab = open(new Intent(intent).putExtra("IS_TAB", true));
        assertTrue(tab.isFinishing());
        assertEquals("https://www.reader-app.example/termsofuse.html", shadowOf(tab).getNextStartedActivity().getDataString());
    }
}
