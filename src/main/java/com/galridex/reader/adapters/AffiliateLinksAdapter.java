/*
 * Lists affiliate links or codes in a RecyclerView and asks the listener for the next page when
 * the last row binds. The constructor flag picks one row layout for the whole adapter. Each row
 * shows a title, a link and a Glide thumbnail, and its copy and share icons pass the link to the
 * listener. Paging is gated by the static isLoading flag, which this class only sets to true.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AffiliateLinksEntity;

import java.util.ArrayList;

public class AffiliateLinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final AffiliateListener listener;
    /**
     * Held by reference, so upDateEntries shows changes the caller made to this same list.
     */
    private ArrayList<AffiliateLinksEntity> mItems;
    private LayoutInflater mInflater;
    /**
     * Static, so every instance shares it; while it is true, reaching the end requests nothing
     * more.
     */
    public static boolean isLoading;
    private RequestManager mGlideRequests;
    private Context mContext;
    private boolean isLink;

    public interface AffiliateListener {
        void copyItem(String link);

        void shareItem(String link);

        int getSkipCount();

        void loadMoreData(boolean isLoading);
    }

    public AffiliateLinksAdapter(Context context, ArrayList<AffiliateLinksEntity> items, AffiliateListener listener, boolean isLink) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mGlideRequests = Glide.with(context);
        mItems = items;
        this.listener = listener;
        this.isLink = isLink;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // isLink true inflates the link row and false the code row; viewType is ignored.
        if(isLink){
         view = mInflater.inflate(R.layout.affiliate_links_item, parent, false);
        } else {
            view = mInflater.inflate(R.layout.affiliate_codes_item, parent, false);
        }
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void upDateEntries() {
        notifyDataSetChanged();
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder{

        private ImageView mShareIcon, mCopyIcon;

        private ImageView mThumbnail;
        private TextView mLink, mTitle;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.course_item_title);
            mLink = (TextView) itemView.findViewById(R.id.course_item_link);
            mThumbnail = (ImageView) itemView.findViewById(R.id.course_item_thumnail);


            mCopyIcon = (ImageView) itemView.findViewById(R.id.link_copy);
            mShareIcon = (ImageView) itemView.findViewById(R.id.link_share);

        }



        public void bind(AffiliateLinksEntity affiliateItem, int position, AffiliateListener affiliateListener){
            // Paging triggers only when the very last row is bound.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
                mTitle.setText(affiliateItem.getTitle());
                mLink.setText(affiliateItem.getLink());
                // A failed or missing thumbnail falls back to the course cover drawable.
                mGlideRequests.load(affiliateItem.getThumbnailUrl())
                        .error(R.drawable.bg_course_cover)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mThumbnail);


            // Listeners are reset on every bind, so recycled rows act on their current item's
            // link.
            mCopyIcon.setOnClickListener(view -> affiliateListener.copyItem(affiliateItem.getLink()));

            mShareIcon.setOnClickListener(view -> affiliateListener.shareItem(affiliateItem.getLink()));

        }
    }


    private void loadMoreData() {

        // Return for not loading if there is not enough items
        if (mItems.size() < listener.getSkipCount() + 12) {
            return;
        }

        isLoading = true;
        listener.loadMoreData(true);
    }

    private boolean closeToEnd(int position) {
        // True only for the last index; on an empty list no position matches.
        return (mItems.size() - 1 == position);
    }



}
