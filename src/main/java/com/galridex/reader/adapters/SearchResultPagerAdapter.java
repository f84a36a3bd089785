/*
 * Builds the result pages for one search query and picks the page kind from the tab the search
 * started on. "Public Forum" gives one DiscussionFragment, "Affiliate Links" gives two
 * AffiliateLinksFragment pages (links, then codes), and any other tab gives one
 * StoreCoursesFragment. getItem puts the query into each fragment's arguments as it builds it.
 * updateSearchQuery stores a new query, and together with POSITION_NONE this makes the pager
 * rebuild every page; setDiscussionArgs affects only discussion pages built after the call.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages of search results for a query: the forum's discussions from "Public Forum", the
 * affiliate links and codes from "Affiliate Links", and the store's products from anywhere else.
 */
public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;
    private final String mFromTab;
    private String mQuery;
    private Bundle mDiscussionArgs = new Bundle();

    public SearchResultPagerAdapter(FragmentManager fm, Context context, String query, String fromTab) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mQuery = query;
        // A null tab becomes empty, so the equalsIgnoreCase calls never see null and an empty tab
        // falls through to the store branch.
        mFromTab = fromTab == null ? "" : fromTab;
    }

    public void updateSearchQuery(String query) {
        mQuery = query;
        notifyDataSetChanged();
    }

    public void setDiscussionArgs(Bundle args) {
        mDiscussionArgs = args == null ? new Bundle() : args;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        Fragment fragment;
        if (mFromTab.equalsIgnoreCase("Public Forum")) {
            args.putString("FEED_TYPE", "All");
            // The stored args are copied after FEED_TYPE, so they may replace it. They come before
            // SEARCH_QUERY, so the current query always wins.
            args.putAll(mDiscussionArgs);
            args.putString("SEARCH_QUERY", mQuery);
            fragment = new DiscussionFragment();
        } else if (mFromTab.equalsIgnoreCase("Affiliate Links")) {
            // Position 0 is the links page and position 1 the codes page, matching getPageTitle.
            args.putBoolean("IS_LINK", position == 0);
            args.putString("SEARCH_QUERY", mQuery);
            fragment = new AffiliateLinksFragment();
        } else {
            JSONObject queryData = new JSONObject();
            try {
                // The query becomes the value of a single title key. The JSON text, not the
                // object, goes into the arguments.
                queryData.put("galridex:resource.galridex:title", mQuery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            args.putString("ITEM_TYPE", SessionUtility.getInstance(mContext).hasCourseSupport() ? "courses" : "eBooks");
            args.putString("QUERY_DATA", queryData.toString());
            fragment = new StoreCoursesFragment();
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** Every page is made again for a new query. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return mFromTab.equalsIgnoreCase("Affiliate Links") ? 2 : 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (mFromTab.equalsIgnoreCase("Public Forum")) {
            return app.getSpString(R.string.search_discussions_tab, "search_discussions_tab");
        } else if (mFromTab.equalsIgnoreCase("Affiliate Links")) {
            return position == 0 ? app.getSpString(R.string.search_links_tab, "search_links_tab")
                    : app.getSpString(R.string.search_codes_tab, "search_codes_tab");
        }
        return app.getSpString(R.string.search_store_tab, "search_store_tab");
    }
}
