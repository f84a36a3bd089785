/*
 * Runs a search screen: a search box with background-loaded suggestions above a tabbed pager of
 * results. onCreate turns the intent's FROM_TAB or IS_DISCUSSION extras into fromTab, which then
 * chooses the hint, whether and from which endpoint suggestions load, and what the results adapter
 * receives. Either a pre-search query runs at once, or the box opens and suggestions load. Typing
 * hides the results and, outside the forum, reloads suggestions. Submitting or clicking a
 * suggestion goes through doSearch, and only the latest suggestion task is kept.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.SearchResultPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SearchActivity extends AppCompatActivity {

    private SearchBox search;
    /**
     * Starts empty so the equalsIgnoreCase checks fall through to the default branch when no extra
     * picks a tab.
     */
    private String fromTab = "";
    private SearchResultPagerAdapter mAdapter;
    private TabLayout mTabLayout;
    private UnScrollableViewPager mViewPager;
    private LinearLayout mSearchContainer;
    /**
     * Latest suggestion task, kept so that the next request can cancel it before starting its own.
     */
    private LoadAutoSuggestData mLoadAutoSuggestData;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and screen recording of this window, and it is set before
        // the layout is inflated.
        if (mApp.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_search);
        search = (SearchBox) findViewById(R.id.searchbox);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (UnScrollableViewPager) findViewById(R.id.search_result_view_pager);
        mSearchContainer = (LinearLayout) findViewById(R.id.search_container);

        // The recognizer's answer comes back through onActivityResult below.
        search.enableVoiceRecognition(this);
        Intent intent = getIntent();
        // FROM_TAB wins over IS_DISCUSSION, and with neither extra fromTab stays empty.
        if (intent.hasExtra("FROM_TAB")) {
            fromTab = intent.getStringExtra("FROM_TAB");
        } else if (intent.getBooleanExtra("IS_DISCUSSION", false)) {
            fromTab = "Public Forum";
        }

        // With a query passed in, the box is filled and results shown straight away, so no hint is
        // set and no suggestions are loaded.
        if (intent.hasExtra("PRE_SEARCH_QUERY")) {
            search.preSearch(intent.getStringExtra("PRE_SEARCH_QUERY"));
            doSearch(intent.getStringExtra("PRE_SEARCH_QUERY"));
        } else {
            search.openSearch(false);
            // Public Forum and Affiliate Links only get a hint, while any other tab loads default
            // suggestions for an empty query and opens the keyboard.
            if (fromTab.equalsIgnoreCase("Public Forum")) {
                search.setHint(mApp.getSpString(R.string.search_in_discussion_hint, "search_in_discussion_hint"));
            } else if (fromTab.equalsIgnoreCase("Affiliate Links")) {
                search.setHint(mApp.getSpString(R.string.course_search_hint, "course_search_hint"));
            } else {
                loadAutoSuggestData("", true);
            }
        }

        search.setMenuListener(() -> onBackPressed());

        search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchTermChanged(String term) {
                // The null check covers a FROM_TAB extra that held no string. In the forum, typing
                // only hides the results and requests no suggestions.
                if (fromTab == null || !fromTab.equalsIgnoreCase("Public Forum")) {
                    hideSearchContainer();
                    loadAutoSuggestData(term, false);
                } else {
                    hideSearchContainer();
                }
            }

            @Override
            public void onSearch(String searchTerm) {
                doSearch(searchTerm);
            }

            @Override
            public void onResultClick(SearchResult result) {
                //React to a result being clicked
                doSearch(result.title);
            }

            @Override
            public void onSearchCleared() {
                //Called when the clear button is clicked
            }

        });
    }

    /**
     * The first call builds the adapter and wires the pager and tabs, and later calls only pass
     * the new query to that adapter so nothing is rebuilt. The forum adapter also gets all the
     * intent extras as discussion arguments. When the adapter has a single page the tab strip is
     * hidden, and nothing here shows it again.
     */
    private void doSearch(String query) {

        if (mAdapter != null) {
            mAdapter.updateSearchQuery(query);
        } else {
            mAdapter = new SearchResultPagerAdapter(getSupportFragmentManager(), SearchActivity.this, query, fromTab);
            if (fromTab.equalsIgnoreCase("Public Forum")) {
                mAdapter.setDiscussionArgs(getIntent().getExtras());
            }
            mViewPager.setAdapter(mAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
        }
        if (mAdapter.getCount() == 1) {
            mTabLayout.setVisibility(View.GONE);
        }
        mSearchContainer.setVisibility(View.VISIBLE);
    }

    private void hideSearchContainer() {
        // INVISIBLE rather than GONE keeps the container's space in the layout while it is hidden.
        mSearchContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results under request code 1234 are handled, and the first match is the
        // recognizer's top-ranked one.
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            //Handle the voice recognition result here

            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            //Take the top result and populate the searchView with it
            search.populateEditText(matches.get(0));
        }
        // Still passed to super so other request codes get their usual handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadAutoSuggestData(String searchQuery, boolean openKeyboardFlag) {
        if (mLoadAutoSuggestData != null) {
            // cancel(true) interrupts the old task and stops its onPostExecute from running, but
            // entries it already posted with runOnUiThread are still added.
            mLoadAutoSuggestData.cancel(true);
        }
        mLoadAutoSuggestData = new LoadAutoSuggestData(openKeyboardFlag);
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchQuery);
    }

    /**
     * Fetches suggestions off the main thread and hands each to the search box on the main thread.
     * It returns "true" or "false" to say whether the box should be opened.
     */
    private class LoadAutoSuggestData extends AsyncTask<String, Void, String> {

        /**
         * Passed to openSearch when the task ends. It is true only for the empty-query load
         * started from onCreate.
         */
        private boolean openKeyboardFlag;

        private LoadAutoSuggestData(boolean openKeyboardFlag) {
            this.openKeyboardFlag = openKeyboardFlag;
        }

        @Override
        protected String doInBackground(String... params) {
            final SessionUtility sessionUtility = SessionUtility.getInstance(SearchActivity.this);
            final boolean isCourseSupported = fromTab.equalsIgnoreCase("Affiliate Links");
            // An empty query outside Affiliate Links first tries the organisation's
            // comma-separated defaultSearchSuggest value, so "a,b" adds two history entries and
            // returns without a network call. An empty value falls through to the request below
            // with an empty query.
            if ("".equals(params[0]) && !isCourseSupported) {
                String defaultRecentSearch = sessionUtility.getOrganizationInfoByString("defaultSearchSuggest");
                if (defaultRecentSearch.length() > 0) {
                    String[] defaultRecentSearchArray = defaultRecentSearch.split(",");
                    for (String str : defaultRecentSearchArray) {
                        //create result
                        SearchResult option = new SearchResult(str, getResources().getDrawable(R.drawable.ic_history));

                        //Add the search element on the UI thread, which reads the list
                        runOnUiThread(() -> search.addSearchable(option));
                    }
                    return "true";
                }
            }

            // Kept if the request throws, so the status check below reads Utility.NULL_STATUS_CODE
            // instead of having no response to check.
            ServiceResponse r = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String url;
            Map<String, String> params1 = new HashMap<String, String>();
            // Set from course support, but the Affiliate Links branch overwrites it with "course".
            if (sessionUtility.hasCourseSupport()) {
                params1.put("type", "courses");
            } else {
                params1.put("type", "eBooks");
            }
            // Affiliate Links asks organizations/suggestions by key and value, while other tabs
            // use the organisation's suggest path with a query. Both send the term in lower case.
            if (isCourseSupported) {
                params1.put("type", "course");
                params1.put("key", "galridex:resource.galridex:title");
                params1.put("pubId", "");
                params1.put("circleId", "");
                params1.put("value", params[0].toLowerCase());
                url = "organizations/suggestions";
            } else {
                params1.put("query", params[0].toLowerCase());
                url = "bs/organizations/" + mApp.getOrgId() + "/suggest";
            }

            try {
                r = ApiClient.doGetRequest(url, params1);
            } catch (IllegalStateException | IOException e1) {
                e1.printStackTrace();
            }
            // A status other than 200 skips parsing and still reaches the final "true", so the box
            // opens with whatever entries it already holds.
            if (r.getStatusCode() == 200) {
                try {
                    JSONArray suggestionArray = new JSONArray(r.getResponse());

                    // Course suggestions are plain strings, and others are objects labelled by
                    // their "_id". A parse error returns "false", but entries posted before it
                    // stay.
                    for (int i = 0; i < suggestionArray.length(); i++) {
                        if (isCourseSupported) {
                            SearchResult option = new SearchResult(suggestionArray.getString(i), getResources().getDrawable(R.drawable.ic_history));
                            runOnUiThread(() -> search.addSearchable(option));
                        } else {
                            SearchResult option = new SearchResult(suggestionArray.getJSONObject(i).getString("_id"), getResources().getDrawable(R.drawable.ic_history));
                            runOnUiThread(() -> search.addSearchable(option));
                        }


                    }
                    return "true";
                } catch (Exception e) {
                    return "false";
                }
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            // Only "true" opens the box, and the keyboard opens only when the task was built with
            // the flag set.
            if (status.equals("true")) {
                search.openSearch(openKeyboardFlag);
            }

        }
    }
}
