/*
 * Shows a list of BookEntity rows, each with a publisher, a title and a thumbnail that Glide
 * loads. The thumbnail size depends on a type string given at construction. The constructor keeps
 * the list reference, the type and a Glide RequestManager tied to the context. onCreateViewHolder
 * inflates a row and caches its views in SpViewHolder, and onBindViewHolder fills them by
 * position. upDateEntries swaps in a new list and redraws every row.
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
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

public class StorePackageDetailPageBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied. A null list is allowed and counts as zero rows in
     * getItemCount.
     */
    private ArrayList<BookEntity> bookList = null;
    private Context mContext;
    private String mType = null;
    private RequestManager mGlideRequests;

    public StorePackageDetailPageBookListAdapter(Context context, ArrayList<BookEntity> aBookList, String type) {

        this.bookList = aBookList;
        mType = type;
        mContext = context;
        mGlideRequests = Glide.with(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new SpViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SpViewHolder iView = (SpViewHolder) holder;
        iView.publisher.setText(bookList.get(position).getPublisher());
        iView.title.setText(bookList.get(position).getTitle());
        // The match ignores case, so "Courses" or "COURSES" also get the wider box: the values
        // Utility.pixelsToDip gives for 105 by 70, against 50 by 70 for any other type. Both
        // branches set width and height because a recycled row keeps whatever size its previous
        // bind left.
        if (mType.equalsIgnoreCase("courses")) {
            iView.thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext, 105);
            iView.thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext, 70);
        } else {
            iView.thumbnail.getLayoutParams().width = Utility.pixelsToDip(mContext,50);
            iView.thumbnail.getLayoutParams().height = Utility.pixelsToDip(mContext,70);
        }

        // Despite its name, aPackageId holds the entry's thumbnail URL, which Glide loads with a
        // cross-fade.
        String aPackageId = bookList.get(position).getThumbnailUrl();
        mGlideRequests.load(aPackageId)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(iView.thumbnail);
    }

    @Override
    public int getItemCount() {

        if(null!= bookList) {
            return this.bookList.size();
        }
        return 0;
    }

    public void upDateEntries(ArrayList<BookEntity> bookList) {
        this.bookList = bookList;
        // Replaces the reference and asks RecyclerView to rebind every visible row, since no
        // per-item change is tracked.
        notifyDataSetChanged();
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {
        TextView publisher;
        TextView title;
        ImageView thumbnail;

        public SpViewHolder(View itemView) {
            super(itemView);

            publisher = (TextView) itemView.findViewById(R.id.bs_package_item_publisher);
            title = (TextView) itemView.findViewById(R.id.bs_package_item_title);
            thumbnail = (ImageView) itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }
}
