/*
 * Shows one page of a book in a WebView. newInstance packs the page id, book id and a target width
 * into the fragment's arguments. onCreateView reads them back to size the view and load the page
 * URL. The session, user and organisation ids are added to the URL as query parameters.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;

/**
 * One page of a fixed-format book, as the backend renders it, scaled to the pager's width.
 */
public class BookViewFragment extends Fragment {

    /**
     * Arguments are stored in the Bundle so they survive the fragment being recreated;
     * onCreateView reads the same three keys.
     */
    public static Fragment newInstance(String pageId, String bookIdExist, int width) {
        BookViewFragment fragment = new BookViewFragment();
        Bundle args = new Bundle();
        args.putString("PAGE_ID", pageId);
        args.putString("BOOK_ID", bookIdExist);
        args.putInt("WIDTH", width);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_view_fragment, container, false);
        WebView webView = view.findViewById(R.id.book_page_webview);
        Bundle args = getArguments();
        int width = args.getInt("WIDTH");
        // A width of 0 or less keeps the width from the layout file; a positive width such as 1080
        // replaces it before the view is laid out.
        if (width > 0) {
            webView.getLayoutParams().width = width;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Wide viewport and overview mode together zoom the page out to fit the view's width.
        // Built-in zoom with hidden controls allows pinch-zoom without on-screen buttons.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The URL is the API root, then the book id and page id, then the session, user and
        // organisation ids as query parameters read from the application singleton.
        webView.loadUrl(ApiClient.getApiRoot() + "books/" + args.getString("BOOK_ID") + "/pages/" + args.getString("PAGE_ID")
                + "?authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId());
        return view;
    }
}
