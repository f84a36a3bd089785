/*
 * Shows RSS blog entries as rows with a title, description, date and optional cover image, and
 * reports taps through OnItemClickListener. When an entry has a cover, bind sets the thumbnail's
 * aspect ratio to the image's own width and height before Glide loads it. The image comes from the
 * organization domain, which the constructor reads once. refreshData swaps the whole list and
 * redraws every row.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

public class BlogsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<RSSItem> mRssItemList;
    private final OnItemClickListener listener;
    private final String orgDomainName;
    private final RequestManager mGlideRequests;
    /**
     * One ConstraintSet is reused for all rows; clone overwrites it from each row's layout before
     * any changes.
     */
    private final ConstraintSet set = new ConstraintSet();

    public interface OnItemClickListener{
        void onItemClick(RSSItem item);
    }

    public BlogsListAdapter(Context context, ArrayList<RSSItem> blogEntries, OnItemClickListener listener) {
        this.mRssItemList = blogEntries;
        this.listener = listener;
        this.mGlideRequests = Glide.with(context);
        orgDomainName = ApplicationLevel.getInstance().getOrgDomain();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.blog_item_list_row, parent, false);
        return new BlogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BlogViewHolder blogViewHolder = (BlogViewHolder) holder;
        blogViewHolder.bind(mRssItemList.get(position));
    }


    @Override
    public int getItemCount() {
        return mRssItemList.size();
    }

    public void refreshData(ArrayList<RSSItem> items){
        // Replaces the reference instead of copying, so later edits to the passed list show on the
        // next notify.
        mRssItemList = items;
        notifyDataSetChanged();
    }

    private class BlogViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout mLayout;
        TextView description;
        TextView title;
        TextView date;
        ImageView thumbnail;

        public BlogViewHolder(View itemView) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.parent_container);
            description = itemView.findViewById(R.id.news_description);
            title = itemView.findViewById(R.id.news_title);
            date = itemView.findViewById(R.id.pub_date);
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }

        public void bind(RSSItem rssItem) {

            description.setText(rssItem.getDescription());
            title.setText(rssItem.getTitle());
            date.setText(rssItem.getPubdate());
            if(rssItem.isCover()){
                set.clone(mLayout);
                // The ratio comes from the item's pixel size, e.g. 800 by 600 gives "800:600", so
                // the row reserves its height before the image arrives.
                set.setDimensionRatio(thumbnail.getId(), String.format("%d:%d",rssItem.getImgWidth(),rssItem.getImgHeight()));
                set.applyTo(mLayout);
                // Fetches the cover from the org domain's blog path for this item id at full
                // resolution rather than the view size.
                mGlideRequests.load("https://"+orgDomainName+"/blog/"+rssItem.getId()+"/cover")
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .override(Target.SIZE_ORIGINAL)
                        .into(thumbnail);

                thumbnail.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so recycled rows without a cover take no space.
                thumbnail.setVisibility(View.GONE);
            }

            // Set on each bind, so a recycled view reports its current item.
            itemView.setOnClickListener(view -> listener.onItemClick(rssItem));

        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, so an item's id changes when the list order changes.
        return position;
    }

}
