/*
 * Fills grid cells for a list of video entities. Each cell shows a title and a thumbnail loaded by
 * Glide, and a tap passes the bound entity to the listener. The activity is held only for Glide's
 * requests, and the list is read but not changed.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

/**
 * Grid cells of library videos: thumbnail and title; a tap goes to the listener.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    private final Activity mActivity;
    private final ArrayList<BookEntity> mItems;
    private final OnItemClickListener mListener;

    public VideoListAdapter(Activity activity, ArrayList<BookEntity> items, OnItemClickListener listener) {
        mActivity = activity;
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BookEntity item = mItems.get(position);
        holder.title.setText(item.getTitle());
        // Glide.with(activity) ties the load to the activity's lifecycle. A failed load shows
        // ic_video, and loading into the holder's image view replaces any load left over from an
        // earlier binding.
        Glide.with(mActivity).load(item.getThumbnailUrl()).error(R.drawable.ic_video).into(holder.thumbnail);
        // Set on every bind so a reused cell reports the entity it currently shows.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.video_thumbnail);
            title = itemView.findViewById(R.id.video_title);
        }
    }
}
