/*
 * Shows videos handed in through the arguments in a grid whose column count comes from a resource,
 * and opens a tapped video. URLs containing "youtube.com" open in a web view activity, and all
 * other URLs open in a player activity. For the player, the URL gets the session, user and org
 * values from ApplicationLevel appended as query parameters. The fragment keeps the attached
 * activity as the context for the adapter and both intents, and retains its instance across
 * configuration changes.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class MyVideosFragment extends Fragment implements VideoListAdapter.OnItemClickListener {

    private Activity mActivity;
    private RecyclerView bsVideosGridView;
    private VideoListAdapter mAdapter;
    private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
    private ProgressBar mProgressBar;
    private String mQueryData = "";
    private String mLevel = "";
    private String mType = "";
    private Bundle args;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set on attach, before any view is built, so the adapter and click handlers always have a
        // context.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields when the activity is re-created, but onCreateView
        // still rebuilds the views each time.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        bsVideosGridView = (RecyclerView) v.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) v.findViewById(R.id.video_progress_bar);
        // The progress bar starts hidden because the items come from arguments and no network load
        // runs here.
        mProgressBar.setVisibility(View.GONE);

        // The column count is read from an integer resource, so it can differ by screen
        // configuration.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.video_columns_count_extra));
        bsVideosGridView.setLayoutManager(mGridLayoutManager);
        args = getArguments();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


        // The adapter is only set when the arguments hold "ITEM_LIST"; otherwise the grid stays
        // without an adapter and shows nothing.
        if (args != null && args.containsKey("ITEM_LIST")) {
            mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
            mType = args.getString("ITEM_TYPE");
            mQueryData = args.getString("OUERY_DATA");
            mLevel = args.getString("ITEM_LEVEL");

            mAdapter = new VideoListAdapter(mActivity, mItemsList, this);
            bsVideosGridView.setAdapter(mAdapter);
        }

    }

    @Override
    public void onItemClick(BookEntity item) {
        // This is a substring test on the whole URL, so "youtube.com" anywhere in it, even inside
        // a query string, selects the web view path.
        if (item.getVideoUrl().contains("youtube.com")) {
            Intent myIntent = new Intent(mActivity, SecondaryWebViewActivity.class);
            myIntent.putExtra("url_extra", item.getVideoUrl());
            myIntent.putExtra("video_id", item.getBookId());
            myIntent.putExtra("video_title", item.getTitle());
            myIntent.putExtra("video_type", item.getBookType());
            startActivity(myIntent);
        } else {

            ApplicationLevel mApp = ApplicationLevel.getInstance();

            // For example, a URL ending in "/clip.mp4" is sent as
            // "/clip.mp4?authToken=<session>&userId=<user>&orgId=<org>&mobile=mobile". The "?" is
            // added without checking whether the URL already has a query. The id, title and type
            // travel as extras beside the data URI.
            Intent intent = new Intent(mActivity, VideoPlayerActivity2.class)
                    .setData(Uri.parse(item.getVideoUrl()+"?authToken="+mApp.getSessionId() + "&userId="+ mApp.getUserId_2()+"&orgId="+mApp.getOrgId()+"&mobile=mobile"))
                    .putExtra("ITEM_ID", item.getBookId())
                    .putExtra("ITEM_TITLE", item.getTitle())
                    .putExtra("ITEM_TYPE", item.getBookType())
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");
            startActivity(intent);
        }
    }

}
