/*
 * Shows the user's bookmarked questions as a grid of WebViews, fetched from the "bookmark/get"
 * endpoint in pages of 100. onActivityCreated reads four raw resources (styles, jQuery, a bookmark
 * script and MathJax) into HTML fragments that wrap every item, then starts the first load.
 * LoadBookmarks runs on the thread pool, appends the parsed entries to mBookmarksList and asks the
 * adapter to redraw. Binding the last row asks for the next page through loadMoreData(true). The
 * skip offset, mLoadMoreFlag and isLoading are shared between the adapter and the task, and a
 * script inside each page can call BookMarkJSHandler to open the assessment for a bookmark.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.QuestionBookMarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestionsBookmark extends Fragment {

    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoItemTextLabel;

    /**
     * Kept from onAttach so the adapter can inflate rows with it.
     */
    private Context mContext;
    private MyQuestionsBookmarkAdapter mAdapter;

    /**
     * Set by loadMoreData and read in LoadBookmarks.onPreExecute to choose between a next page
     * (footer spinner, skip grows) and a first page (main spinner, skip reset); onPostExecute
     * clears it.
     */
    private boolean mLoadMoreFlag = false;
    /**
     * Offset sent to the server in steps of 100; it is rolled back by 100 when a next-page load
     * fails, so it points at the page last asked for.
     */
    private int skip = 0;
    private LoadBookmarks mLoadBookmarks;
    private ApplicationLevel mApp;
    /**
     * Rows shown by the adapter; it grows only when onPostExecute appends a page that parsed
     * successfully.
     */
    private ArrayList<QuestionBookMarkEntity> mBookmarksList = new ArrayList<>();
    private LoadAssessmentTask mLoadAssessmentTask;

    /**
     * These are filled with complete script or style tags in onActivityCreated and stay empty if
     * reading a resource throws, so the page is then built without that part.
     */
    private String assessmentCss = "";
    private String assessmentJs = "";
    private String jquery = "";
    private String mathJaxJsSource = "";
    /**
     * Head of every row's page, up to the opening body tag; each bound item is placed between this
     * and postHtmlString.
     */
    private String preHtmlString;
    private String postHtmlString;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) rootView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) rootView.findViewById(R.id.no_data_text);
        mItemsRecyclerView.setLayoutManager(
                new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();

        Resources res = getResources();
        try {
            // Each resource is read with one read() into a buffer sized by available(), decoded
            // with the platform default charset and wrapped in its tag. An exception at any step
            // skips the remaining resources and leaves their strings empty.
            InputStream in_s = res.openRawResource(R.raw.question_bookmark);
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            in_s.close();

            in_s = res.openRawResource(R.raw.jquery_min);
            b = new byte[in_s.available()];
            in_s.read(b);
            jquery = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            in_s.close();

            in_s = res.openRawResource(R.raw.mathjax);
            b = new byte[in_s.available()];
            in_s.read(b);
            mathJaxJsSource = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";
            in_s.close();

            in_s = res.openRawResource(R.raw.bookmark);
            byte[] b1 = new byte[in_s.available()];
            in_s.read(b1);
            assessmentCss = "<style type=\"text/css\">\n\n" + new String(b1) + "\n\n</style>";
            in_s.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The CSS comes first, then jQuery, then the bookmark script, so that script can use
        // jQuery; MathJax is also loaded from the app's assets with the TeX/MathML config.
        preHtmlString =
                "<html> <head>\n\n<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n\n" +
                        assessmentCss +
                        "\n\n\n\n" +
                        jquery +
                        "\n\n" +
                        assessmentJs +
                        "\n\n\n\n<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n\n\n\n</head><body>";

        // The inline MathJax source sits at the end of the body, after the question markup.
        postHtmlString =
                mathJaxJsSource +
                        "</body>\n\n</html>";

        mAdapter = new MyQuestionsBookmarkAdapter();
        mItemsRecyclerView.setAdapter(mAdapter);
        // Only a fragment with an empty list fetches; if the view is recreated while the fragment
        // keeps its list, the loaded rows are reused.
        if (mBookmarksList.size() == 0) {
            loadMoreData(false);
        }
    }

    private class MyQuestionsBookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * True only for the last loaded row; binding that row is what asks for the next page.
         */
        private boolean closeToEnd(int position) {
            if (position == mBookmarksList.size() - 1) {
                return true;
            }
            return false;
        }

        /**
         * Pages further only when the list holds at least skip + 100 rows, that is, when every
         * page so far came back full. Example: skip 0 with 100 rows gives 100 < 100, which is
         * false, so the page at skip 100 is fetched; with 57 rows the method returns and nothing
         * more is asked for. isLoading is set first so that later binds of the last row don't
         * start a second load.
         */
        private void loadBookmarkData() {
            if (mBookmarksList.size() < (getSkipCount() + 100))
                return;
            isLoading = true;
            loadMoreData(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.bookmark_webview_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).bind(mBookmarksList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mBookmarksList.size();
        }

        public void upDateEntries() {
            notifyDataSetChanged();
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private WebView webview;

            public ItemViewHolder(View view) {
                super(view);
                webview = (WebView) view.findViewById(R.id.webview);
            }

            /**
             * Each bind rebuilds the whole page and reloads it, so a recycled WebView shows only
             * the current item.
             */
            public void bind(QuestionBookMarkEntity item, int position) {
                if (closeToEnd(position) && !isLoading) {
                    loadBookmarkData();
                }
                WebSettings webViewSettings = webview.getSettings();
                webViewSettings.setJavaScriptEnabled(true);

                webViewSettings.setLoadWithOverviewMode(true);
                webViewSettings.setLoadsImagesAutomatically(true);

                webview.setHorizontalScrollBarEnabled(false);
                webview.setVerticalScrollBarEnabled(false);

                webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

                final String mimeType = "text/html";
                final String encoding = "UTF-8";

                // The bookmark and quiz ids go into data attributes so the page script can read
                // them and pass an id to JsInterface.loadBookMark; the title, date and question
                // text are inserted as raw HTML.
                String questionHtml =
                        "<div class=\"question_text\" data-id='" + item.getId() + "' data-quizid='" + item.getQuizId() + "'>\n" +
                                item.getQuizTitle() +
                                "<div class=\"date\">" + item.getCreatedDate() + "</div>" +
                                "<div class=\"question\">" +
                                item.getQuestionText() +
                                "</div>\n" +
                                "</div> ";

                String htmlString = preHtmlString + questionHtml + postHtmlString;
                // Exposes BookMarkJSHandler to page scripts under the name JsInterface; it is
                // added before loadDataWithBaseURL so the page loaded next can see it.
                webview.addJavascriptInterface(new BookMarkJSHandler(), "JsInterface");

                // The API root is the base URL, so relative links and images in the question text
                // resolve against the server.
                webview.loadDataWithBaseURL(ApiClient.getApiRoot(), htmlString, mimeType, encoding, null);
            }

        }
    }

    public int getSkipCount() {
        return skip;
    }

    /**
     * Cancels any running load before starting a new one; a cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so its page is never merged. The flag is set before execution
     * because onPreExecute reads it.
     */
    public void loadMoreData(boolean flag) {
        mLoadMoreFlag = flag;

        if (mLoadBookmarks != null) {
            mLoadBookmarks.cancel(true);
        }
        mLoadBookmarks = new LoadBookmarks();
        mLoadBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadBookmarks extends AsyncTask<Void, Void, String> {

        /**
         * Filled on the background thread and merged into mBookmarksList on the main thread only
         * when the whole page parsed, so a failed page adds nothing.
         */
        private ArrayList<QuestionBookMarkEntity> mLoaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            if (mLoadMoreFlag == true) {
                // Moves to the next page before doInBackground builds the request; onPostExecute
                // undoes this on failure.
                skip += 100;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {

            // Results are string codes ("true", "false" or "no_internet") that onPostExecute
            // matches.
            if (getActivity() == null)
                return "false";

            if (!Utility.isInternetConnected(getActivity()))
                return "no_internet";


            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("type", "question");
            paramsMap.put("limit", "100");
            paramsMap.put("skip", "" + skip);

            try {
                ServiceResponse response = ApiClient.doGetRequest("bookmark/get", paramsMap);

                // Any status other than 200, an IOException or a missing key (each getString
                // throws JSONException) ends in "false". createdDate arrives as an object whose
                // "$date" string is converted by Utility.stringToGalridexDate.
                if (response.getStatusCode() == 200) {
                    JSONObject jObject = new JSONObject(response.getResponse());
                    JSONArray data = jObject.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        QuestionBookMarkEntity bookmark = new QuestionBookMarkEntity();
                        bookmark.setCourseId(item.getString("courseId"));
                        bookmark.setCreatedDate(Utility.stringToGalridexDate(item.getJSONObject("createdDate").getString("$date")));
                        bookmark.setId(item.getString("_id"));
                        bookmark.setQuestionId(item.getString("itemId"));
                        bookmark.setQuestionText(item.getString("textSummary"));
                        bookmark.setQuizId(item.getString("assessmentId"));
                        bookmark.setQuizTitle(item.getString("quizeTitle"));
                        mLoaded.add(bookmark);
                    }
                    return "true";
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("true")) {
                // The list is updated before the isAdded check, so the page is kept even if the
                // fragment is detached; only the view work below is skipped then.
                mBookmarksList.addAll(mLoaded);
            } else if (mLoadMoreFlag) {
                skip -= 100;
            }
            if (!isAdded() || getActivity() == null)
                return;

            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;

            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equalsIgnoreCase("true")) {
                mAdapter.upDateEntries();
                // The label is shown only when a successful load leaves the list empty.
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(getContext(), mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
            // Clears the flag set by loadBookmarkData so that binding the last row can ask again;
            // after a failure this lets the same page be retried.
            if (isLoading) {
                isLoading = false;
            }
        }
    }

    /**
     * Shared by the adapter and LoadBookmarks; it is set in bind and cleared in onPostExecute,
     * both on the main thread.
     */
    private boolean isLoading = false;

    @Override
    public void onDestroy() {
        // Stops an assessment load that is still running when the fragment is destroyed.
        if (mLoadAssessmentTask != null)
            mLoadAssessmentTask.cancel(true);
        super.onDestroy();

    }

    private class BookMarkJSHandler {

        /**
         * Called from page script with a bookmark's id; each call cancels the previous assessment
         * load so only the latest one proceeds.
         */
        @JavascriptInterface
        public void loadBookMark(String id) {
            if (mLoadAssessmentTask != null)
                mLoadAssessmentTask.cancel(true);

            mLoadAssessmentTask = new LoadAssessmentTask(getActivity(), id);
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
