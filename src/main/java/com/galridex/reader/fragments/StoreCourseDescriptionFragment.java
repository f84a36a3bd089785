/*
 * Renders a course or video description as styled HTML in a web view, and shows embedded video
 * full screen over the activity. onActivityCreated configures the web view and reads a raw CSS
 * resource into courseCss, wrapped in a style tag. It then either renders the description passed
 * in the arguments or, when the item is flagged as downloaded, fetches the description on a
 * background task. Both paths wrap the text in the same HTML skeleton with courseCss and load it
 * against the organisation domain as the base URL. The nested chrome client puts a custom view on
 * the decor view and restores the saved UI flags and orientation when hiding it.
 */
package com.galridex.reader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCourseDescriptionFragment extends Fragment {

    private NestedWebView mWebView;
    /**
     * Filled once in onActivityCreated, before either loading path runs, and stays null if reading
     * the resource throws.
     */
    String courseCss = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.plain_webview, container, false);
        mWebView = (NestedWebView) rootView.findViewById(R.id.webview);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // Nested scrolling on views exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= 21) {
            mWebView.setNestedScrollingEnabled(true);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if(Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(0);
        }
        try (InputStream ins = getResources().openRawResource(R.raw.course_activity_css)) {

            int size = ins.available();

            byte[] buffer = new byte[size];

            ins.read(buffer);

            courseCss = new String(buffer);
            // Wrapping the raw CSS in a style element lets it be pasted directly into the head of
            // each generated page.
            courseCss = "<style type=\"text/css\">\n\n" + courseCss + "\n\n</style>";
            // The regex matches a literal backslash followed by a double quote, so the two
            // characters \" in the CSS become &quot;.
            courseCss = courseCss.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Installing any WebViewClient, even an empty one, makes link navigation stay inside this
        // web view.
        mWebView.setWebViewClient(new WebViewClient() {});
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // These defaults apply when there are no arguments: with an empty description and not
        // downloaded, the static path shows the no-description string.
        String descriptionText = "";
        boolean isDownloaded = false;
        String mVideoId = "";
        String mCourseId = "";
        boolean isSample = false;
        Bundle extras = getArguments();
        if (extras != null) {
            descriptionText = extras.getString("ITEM_DESCRIPTION");
            // COURSE_ID goes into mVideoId and ITEM_ID into mCourseId; loadVideoDescription places
            // them as courses/<mVideoId>/videos/<mCourseId>.
            mVideoId = extras.getString("COURSE_ID");
            mCourseId = extras.getString("ITEM_ID");
            isSample = extras.getBoolean("IS_SAMPLE");
            isDownloaded = extras.getBoolean("IS_ITEM_DOWNLOADED");
        }
        if (isDownloaded) {
            loadVideoDescription(mVideoId, mCourseId, isSample);
        } else {
            // A null check is needed because getString returns null when the key is missing.
            if (descriptionText == null || descriptionText.isEmpty()) {
                descriptionText = ApplicationLevel.getInstance().getSpString(R.string.nodescavailable, "nodescavailable");
            }
            // Same skeleton as in onPostExecute below; a change to the head has to be made in both
            // places to keep the two paths alike.
            String dataToDisplay = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + courseCss + "\n</head><body>" + descriptionText + "</body></html>";
            String baseUrl = ApplicationLevel.getInstance().getOrgDomain();

            if (!baseUrl.contains("http")) {
                baseUrl = "https://" + baseUrl;
            }
            mWebView.loadDataWithBaseURL(baseUrl, dataToDisplay, "text/html", "UTF-8", null);
        }
    }

    /**
     * Fetches the description off the main thread. The string result doubles as a status:
     * "no_internet", "false" and "Auth token do not match" are sentinels, and success yields the
     * description text or an empty string.
     */
    private void loadVideoDescription(final String mVideoId, final String mCourseId, final boolean isSample) {

        AsyncTask<Void, Void, String> mLoadVideoDescriptionTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (Utility.isInternetConnected(getActivity())) {

                    ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> params1 = new HashMap<>();
                    try {
                        // Sample items use a path with a "preview" prefix and the two-argument
                        // request; other items add a true flag to the request.
                        if (isSample) {
                            serviceResponse = ApiClient.doGetRequest("preview" + "/" + "courses" + "/" + mVideoId + "/" + "videos" + "/" + mCourseId + "/" + "get", params1);
                        } else {
                            serviceResponse = ApiClient.doGetRequest("courses" + "/" + mVideoId + "/" + "videos" + "/" + mCourseId + "/" + "get", params1, true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "false";
                    }

                    // This is checked before the status code, so the response gets its own
                    // sentinel whatever its status.
                    if (serviceResponse.getResponse().equals("Auth token do not match")) {
                        return "Auth token do not match";
                    }
                    // A non-200 status skips parsing and reaches the final return of "false".
                    if (serviceResponse.getStatusCode() == 200) {
                        try {
                            JSONObject mJsonObjectResponse = new JSONObject(serviceResponse.getResponse());
                            JSONObject resource = mJsonObjectResponse.getJSONObject("galridex:resource");
                             // optString yields "" when the key is absent, and onPostExecute
                             // treats that like a failure.
                             return resource.optString("galridex:description", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    }
                } else {
                    return "no_internet";
                }
                return "false";
            }

            @Override
            protected void onPostExecute(String descriptionText) {
                super.onPostExecute(descriptionText);

                // An empty result and every sentinel show a fixed fallback page without the
                // stylesheet; anything else is rendered with courseCss.
                if (descriptionText.isEmpty() || descriptionText.equalsIgnoreCase("no_internet") || descriptionText.equalsIgnoreCase("false") || descriptionText.equalsIgnoreCase("Auth token do not match")) {
                    mWebView.loadDataWithBaseURL("https://servers.example/readerapi/", "<html><body>" + "No description found." + "</body></html>", "text/html", "UTF-8", null);
                } else {
                    String dataToDisplay = "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" + courseCss + "\n</head><body>" + descriptionText + "</body></html>";
                    String baseUrl = ApplicationLevel.getInstance().getOrgDomain();

                    if (!baseUrl.contains("http")) {
                        baseUrl = "https://" + baseUrl;
                    }
                    mWebView.loadDataWithBaseURL(baseUrl, dataToDisplay, "text/html", "UTF-8", null);
                }
            }
        };
        // The three Void arguments are ignored by doInBackground.
        mLoadVideoDescriptionTask.execute(null, null, null);
    }

    /**
     * Tracks at most one custom view at a time; a non-null mCustomView means one is currently on
     * the decor view.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private View mCustomView;

        private CustomViewCallback mCustomViewCallback;

        protected FrameLayout mFullscreenContainer;

        private int mOriginalOrientation;

        private int mOriginalSystemUiVisibility;

        MyWebChromeClient() {
        }

        /**
         * Returns the placeholder drawable as the poster the web view shows for video before
         * playback starts.
         */
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getResources(), R.drawable.course_place_holder);
        }

        /**
         * Reverses onShowCustomView step by step: removes the view, restores the saved UI flags
         * and orientation, then notifies the web view. It depends on a prior show call, because it
         * uses the stored callback.
         */
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            getActivity().setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second show request while a view is already displayed hides the current one
            // instead of replacing it.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            // The visibility flags and orientation are saved before anything changes, so
            // onHideCustomView can put them back.
            this.mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getActivity().getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            // Immersive fullscreen for the custom (video) view
            getActivity().getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }
}
