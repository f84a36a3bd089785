/*
 * Shows the organization's about page in a WebView with a progress bar. onCreateView keeps
 * references to the WebView and the progress bar, and onActivityCreated then does the rest. It
 * sets the title, picks the page URL from session settings and configures the WebView. It installs
 * a client that hands messenger join links to other apps and keeps every other navigation inside
 * the view, then loads the page.
 */
package com.galridex.reader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

public class AboutOrganizationFragment extends Fragment {

    private WebView aboutText;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, but onCreateView still runs for each
        // new view, so both view fields are reassigned every time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_fragment2, container, false);
        aboutText = (WebView) rootView.findViewById(R.id.webview);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress_bar);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ApplicationLevel mApp = ApplicationLevel.getInstance();
        // The title is set only while the fragment is attached to an activity, because getActivity
        // can return null.
        if(getActivity()!=null)
            getActivity().setTitle(mApp.getSpString(R.string.aboutus, "aboutus"));
        SessionUtility mPreferences = SessionUtility.getInstance(getActivity());
        String urlLocation;
        // On a course platform whose "aboutus" setting is "url" (any case), the organization's own
        // URL is used as given. Any other course platform uses the org domain's aboutus page with
        // a mobile query. Everything else uses a static aboutus.html stored under a path keyed by
        // the org alias.
        if(mPreferences.isCoursePlatform()){
            if(mPreferences.getOrganizationInfoByString("aboutus").equalsIgnoreCase("url")){
                urlLocation = mPreferences.getOrganizationInfoByString("aboutusURL");
            }else{
                urlLocation = "https://"+mApp.getOrgDomain()+"/aboutus?mobile";
            }
        }else{
            urlLocation = "https://s3-ap-southeast-1.amazonaws.com/content-bucket/pages/"+mPreferences.getOrgAlias()+"/aboutus.html";
        }

        aboutText.getSettings().setDefaultTextEncodingName("UTF-8");
        WebSettings setting = aboutText.getSettings();
        setting.setDefaultTextEncodingName("UTF-8");
        setting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Every load goes to the network instead of the WebView cache, so changes to the page show
        // at once.
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript runs for the remote page, while file access, including from file URLs, stays
        // off.
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccess(false);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        setting.setLoadsImagesAutomatically(true);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        aboutText.setWebChromeClient(new WebChromeClient());
        final String finalUrlLocation = urlLocation;
        aboutText.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL means the WebView never navigates on its own.
                // Ordinary links are loaded explicitly into this same view, and a null URL is
                // consumed without loading anything.
                if (url != null) {
                    // Messenger join links open in their own app; the about page is reloaded afterwards
                    if (url.startsWith("whatsapp://") || url.startsWith("tg:join") || url.startsWith("tg://join")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The messenger activity starts in a new task, and it is not stacked again
                        // if it is already on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app handles this link; stay on the about page.
                        }
                        // The about page is reloaded whether or not an app handled the link.
                        aboutText.loadUrl(finalUrlLocation);
                    }else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                // The favicon bitmap is not passed on; super receives null instead.
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
                // Focus moves to the WebView once loading ends, so the page receives key input.
                aboutText.requestFocus();
            }
        });

        aboutText.loadUrl(urlLocation);
    }
}
