/*
 * Shows discussion feed posts: the author's avatar and name, with a verified mark for admins, and
 * the post's HTML text with clickable links. Each row also has an optional image kept at its own
 * aspect ratio, a timestamp, a pin icon and a comment-count link. Binding the last row may ask the
 * owning TrendingFeedsActivity for more posts through its getSkip and loadFeedTask, guarded by the
 * static isLoading flag. Tapping the comment count or the answer view opens CommentDetailActivity
 * with the whole post as an extra. updateEntries swaps the list and redraws.
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;

import java.util.ArrayList;

public class TrendingFeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<DiscussionEntity> mDataList;
    private TrendingFeedsActivity mItemParent;
    /**
     * One ConstraintSet is reused for every bind. It is refilled by clone before each use, so
     * constraints from a previous row do not carry over.
     */
    private ConstraintSet set = new ConstraintSet();
    private ApplicationLevel mApp;
    private RequestManager mGlideRequests;
    /**
     * Static and shared by every instance. It is only set to true here, so paging stays blocked
     * until other code clears it.
     */
    public static boolean isLoading;

    public TrendingFeedsAdapter(TrendingFeedsActivity parent, ArrayList<DiscussionEntity> dataList) {
        mDataList = dataList;
        mItemParent = parent;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = Glide.with(mItemParent);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Checked before binding: reaching the last row with no request pending may trigger the
        // next page.
        if(closeToEnd(position) && !isLoading) {
            loadMoreData();
        }

        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        final DiscussionEntity obj = mDataList.get(position);

        mGlideRequests.load(obj.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(viewHolder.mProfileImageView);

        viewHolder.mProfileName.setText(obj.getName());

        // Both branches set the drawable so that a recycled row from an admin post does not keep
        // the badge.
        if (obj.isAdmin()) {
            viewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            viewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // LinkMovementMethod makes the links in the Html.fromHtml text respond to taps.
        viewHolder.mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolder.mQuestionTextView.setText(Html.fromHtml(obj.getPostHtml()));
        if (obj.getImgUrl() != null) {
            // Copies the row's current constraints, changes only the image's ratio and applies
            // them back. For example, width 640 and height 480 give "640:480", so the image keeps
            // that shape at whatever size the layout gives it.
            set.clone(viewHolder.mLayout);
            set.setDimensionRatio(viewHolder.mFeedItemImageView.getId(), String.format("%d:%d", obj.getImgWidth(), obj.getImgHeight()));
            set.applyTo(viewHolder.mLayout);
            mGlideRequests.load(obj.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.mFeedItemImageView);
            viewHolder.mFeedItemImageView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mFeedItemImageView.setVisibility(View.GONE);
        }

        viewHolder.mTimeStamp.setText(obj.getCreatedDate());

        // The comment count is passed into the localized string as a format argument. INVISIBLE,
        // rather than GONE, keeps the view's space in the layout when there are no comments.
        if (obj.getComments() != null && obj.getComments().size() > 0) {
            viewHolder.mCommentCount.setText(mApp.getSpString(R.string.view_comment, "view_comment", obj.getComments().size()));
            viewHolder.mCommentCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mCommentCount.setVisibility(View.INVISIBLE);
        }

        // The options icon is hidden on every row of this feed.
        viewHolder.otherOptionsIcon.setVisibility(View.GONE);
        if (obj.isPinned()) {
            viewHolder.pinIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pinIcon.setVisibility(View.GONE);
        }

        // obj is captured per bind, so each listener opens the post currently shown in that row.
        // Passing it through putExtra requires it to be Serializable or Parcelable.
        viewHolder.mCommentCount.setOnClickListener(v -> {
            Intent intent = new Intent(mItemParent, CommentDetailActivity.class);
            intent.putExtra("comments_data", obj);
            mItemParent.startActivity(intent);
        });

        viewHolder.mAnswerTextView.setOnClickListener(v -> {
            Intent intent = new Intent(mItemParent, CommentDetailActivity.class);
            intent.putExtra("comments_data", obj);
            mItemParent.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateEntries(ArrayList<DiscussionEntity> data) {
        mDataList = data;
        notifyDataSetChanged();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout mLayout;
        private TextView mProfileName;
        private TextView mTimeStamp;
        private TextView mQuestionTextView;
        private TextView mAnswerTextView;
        private ImageView mProfileImageView;
        private ImageView mFeedItemImageView;
        private ImageView otherOptionsIcon;
        private TextView mCommentCount;
        private ImageView pinIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.linearLayout);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
            otherOptionsIcon = itemView.findViewById(R.id.drop_down_icon);
            mFeedItemImageView = itemView.findViewById(R.id.feed_image);
            pinIcon = itemView.findViewById(R.id.pin_icon);
            mProfileName = itemView.findViewById(R.id.profile_name);
            mTimeStamp = itemView.findViewById(R.id.timestamp);
            mQuestionTextView = itemView.findViewById(R.id.txt_question);
            mAnswerTextView = itemView.findViewById(R.id.btn_answer);
            mCommentCount = itemView.findViewById(R.id.txt_comments_count);
        }
    }

    private boolean closeToEnd(int position) {
        if (mDataList.size() - 1 == position) {
            return true;
        }
        return false;
    }

    private void loadMoreData() {
        // With getSkip() at 0, a list of 12 posts goes on to load, while 11 posts return here
        // because 11 < 12.
        if(mDataList.size() < (mItemParent.getSkip() + 12))
            return;

        // Set before starting the task so that further binds while it runs do not start another
        // load.
        isLoading = true;
        mItemParent.loadFeedTask("");
    }
}
