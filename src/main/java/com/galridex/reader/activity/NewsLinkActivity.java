/*
 * Opens the URL in the intent's data in a WebView with JavaScript and DOM storage enabled. A
 * progress bar shows from each page start to that page's finish. Back, including the up arrow,
 * steps back through the WebView's history first. Only when no history is left does it close the
 * screen with a reverse slide animation.
 */
package com.galridex.reader.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;

/**
 * Shows the web page in the intent's data inside the app, titled by the TITLE extra. Used where no
 * Custom Tab is at hand.
 */
public class NewsLinkActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_link);
        mWebView = findViewById(R.id.news_link_webview);
        ProgressBar progressBar = findViewById(R.id.news_link_progress_bar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // These callbacks fire for every navigation, not just the first load, so following a link
        // inside the page shows the bar again.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        mWebView.loadUrl(getIntent().getDataString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
            // Called after super.onBackPressed so the reverse slide replaces the default exit
            // animation.
            overridePendingTransition(R.anim.reverse_slide_in, R.anim.reverse_slide_out);
        }
    }
}
