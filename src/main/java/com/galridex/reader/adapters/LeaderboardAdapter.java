/*
 * Shows a leaderboard in a RecyclerView whose first row is a header and whose other rows map to
 * list entries shifted by one. Built with the activity constructor it paginates, and the header
 * shows the current user's name, rank, marks and picture; built with a plain context it never
 * paginates, and the header shows column labels. Binding the last entry asks the activity to load
 * more once enough entries are present, guarded by the static isLoading flag.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.entities.LeaderBoardEntity;

import java.util.ArrayList;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so the activity can add entries to the same list and then call
     * updateEntries.
     */
    private ArrayList<LeaderBoardEntity> mDataList;
    private Context mContext;
    private RequestManager mGlideRequests;
    /**
     * True only for the activity constructor; it also guards loadMoreData, which needs
     * mItemParent, set only by that constructor.
     */
    private boolean isPagination;
    private LeaderBoardActivity mItemParent;
    /**
     * The current user's header values, used only in pagination mode.
     */
    private String userName, marks, rank, profileUrl;
    private ApplicationLevel mApp;
    /**
     * Static and shared by every instance; loadMoreData sets it to true and nothing in this class
     * clears it.
     */
    public static boolean isLoading;

    public LeaderboardAdapter(LeaderBoardActivity mItemParent, ArrayList<LeaderBoardEntity> mDataList, String userName, String rank, String marks, String profileUrl) {
        this.mDataList = mDataList;
        this.mItemParent = mItemParent;
        isPagination = true;
        this.userName = userName;
        this.marks = marks;
        this.rank = rank;
        this.profileUrl = profileUrl;
        this.mContext = mItemParent;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = Glide.with(this.mContext);
    }

    public LeaderboardAdapter(Context context, ArrayList<LeaderBoardEntity> mDataList) {
        this.mDataList = mDataList;
        this.mContext = context;
        isPagination = false;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = Glide.with(this.mContext);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leaderboard_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemholder = (ItemViewHolder) holder;
        LeaderBoardEntity item;
        if (isPagination && closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        // Position 0 is the header; the bold style set here is reset on entry rows because the
        // same holder may be recycled into one.
        if (position == 0) {
            itemholder.mProfileName.setTypeface(itemholder.mProfileName.getTypeface(), Typeface.BOLD);
            itemholder.mRankTextView.setTypeface(itemholder.mRankTextView.getTypeface(), Typeface.BOLD);
            itemholder.mMarksTextView.setTypeface(itemholder.mMarksTextView.getTypeface(), Typeface.BOLD);
            if (isPagination) {
                itemholder.mProfileName.setText(userName);
                itemholder.mMarksTextView.setText(marks);
                itemholder.mRankTextView.setText(rank);
                mGlideRequests.load(profileUrl).apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(itemholder.mProfileImageView);
            } else {
                itemholder.mProfileName.setText(mApp.getSpString(R.string.name, "name"));
                itemholder.mMarksTextView.setText(mApp.getSpString(R.string.marks, "marks"));
                itemholder.mRankTextView.setText(mApp.getSpString(R.string.rank, "rank"));
                // The image is hidden for the label header and shown again for entry rows below.
                itemholder.mProfileImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Entry rows read index position - 1, so position 1 shows the first entry.
            item = mDataList.get((position - 1));
            itemholder.mProfileName.setTypeface(Typeface.create(itemholder.mProfileName.getTypeface(), Typeface.NORMAL));
            itemholder.mRankTextView.setTypeface(Typeface.create(itemholder.mRankTextView.getTypeface(), Typeface.NORMAL));
            itemholder.mMarksTextView.setTypeface(Typeface.create(itemholder.mMarksTextView.getTypeface(), Typeface.NORMAL));
            itemholder.mProfileImageView.setVisibility(View.VISIBLE);
            itemholder.mProfileName.setText(item.getName());
            itemholder.mMarksTextView.setText(item.getMarksObtainer());
            itemholder.mRankTextView.setText(String.valueOf(item.getRank()));
            mGlideRequests.load(item.getProfileImageUrl()).apply(RequestOptions.circleCropTransform())
                    .error(R.drawable.avatar).transition(DrawableTransitionOptions.withCrossFade()).into(itemholder.mProfileImageView);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows one row.
        return mDataList.size() + 1;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mProfileName;
        private TextView mRankTextView;
        private TextView mMarksTextView;
        private ImageView mProfileImageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mProfileName = itemView.findViewById(R.id.profile_name);
            mRankTextView = itemView.findViewById(R.id.rank_text_view);
            mMarksTextView = itemView.findViewById(R.id.marks_text_view);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
        }
    }

    public void updateEntries() {
        // Only redraws; new entries must already be in the shared list.
        notifyDataSetChanged();
    }


    private boolean closeToEnd(int currentPosition) {
        // position 0 is the header row, so the last entry sits at mDataList.size()
        return mDataList.size() == currentPosition;
    }

    private void loadMoreData() {
        // Needs twelve entries beyond the activity's skip value: with a skip of 0, 12 entries
        // trigger a load and 11 do not.
        if (mDataList.size() < 12 + mItemParent.getSkip()) {
            return;
        }
        isLoading = true;
        mItemParent.loadLeaderBoardData();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the header is always id 0.
        return position;
    }
}
