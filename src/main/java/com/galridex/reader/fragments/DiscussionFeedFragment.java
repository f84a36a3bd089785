/*
 * Shows the discussion feed as tabbed pages in a view pager whose tab strip belongs to the host
 * activity's layout. onAttach keeps the activity and the app instance, and onCreateView configures
 * the activity's tabs and builds the tab labels only for logged-in users. onActivityCreated then
 * sets the title, attaches the pager adapter with those labels, links the tabs and gives each tab
 * a custom label-and-icon view. LABELS and ICONS are indexed by tab position, so the tab count
 * must stay within their three entries.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.DiscussionFeedViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;

public class DiscussionFeedFragment extends Fragment {

    private UnScrollableViewPager mViewPager;
    private TabLayout mTabLayout;
    private Activity mActivity;
    private String[] LABELS;
    /**
     * Icons line up with LABELS by position: all, mine, trending.
     */
    private final int[] ICONS = new int[]{
            R.drawable.ic_all,
            R.drawable.ic_my_feed,
            R.drawable.ic_trending
    };

    ApplicationLevel mApp;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_v2, container, false);
        mViewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);

        // The TabLayout is looked up in the activity, not in this fragment's view, so the host
        // layout must contain it.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Labels are only built for logged-in users; otherwise LABELS stays null when passed to
        // the adapter.
        if (SessionUtility.getInstance(mActivity).isLoggedIn()) {
            LABELS = new String[]{
                    mApp.getSpString(R.string.all, "all"),
                    mApp.getSpString(R.string.mine, "mine"),
                    mApp.getSpString(R.string.trending, "trending")
            };
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity()!=null)
            getActivity().setTitle(mApp.getSpString(R.string.publicforum, "publicforum"));

        mViewPager.setAdapter(new DiscussionFeedViewPagerAdapter(getChildFragmentManager(), LABELS));
        mTabLayout.setupWithViewPager(mViewPager);
        // The offscreen limit equals the tab count, so every page stays alive while switching
        // tabs.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());

        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorSecondryLight));

        // Custom views are set only for more than one tab; a single tab or none hides the strip.
        if (mTabLayout.getTabCount() > 1) {
            for (byte i = 0; i < mTabLayout.getTabCount(); i++) {
                View tab = LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
                ((TextView) tab).setText(LABELS[i]);
                ((TextView) tab).setCompoundDrawablesWithIntrinsicBounds(ICONS[i], 0, 0, 0);
                mTabLayout.getTabAt(i).setCustomView(tab);
            }
        } else{
            mTabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
