package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.DiscussionFragment;

/**
 * The public forum's pages: All, Mine and Trending, one per label; only All without labels (a
 * signed-out user). Only the page shown is resumed, so it picks up DiscussionFragment's refresh
 * flags when its tab is chosen.
 */
public class DiscussionFeedViewPagerAdapter extends FragmentPagerAdapter {

    private static final String[] FEED_TYPES = {"All", "Mine", "Trending"};
    private final String[] mLabels;

    public DiscussionFeedViewPagerAdapter(FragmentManager fm, String[] labels) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mLabels = labels;
    }

    @Override
    public Fragment getItem(int position) {
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", FEED_TYPES[position]);
        args.putBoolean("FROM_COURSE_TAB", false);
        args.putString("COURSE_ID", "");
        args.putString("CIRCLE_ID", "");
        args.putString("DISCUSSION_TYPE", "");
        args.putString("ITEM_ID", "");
        args.putBoolean("IS_SAMPLE", false);
        args.putBoolean("IS_DOWNLOADED", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mLabels == null ? 1 : Math.min(mLabels.length, FEED_TYPES.length);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mLabels == null ? null : mLabels[position];
    }
}
