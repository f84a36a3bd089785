/*
 * Shows store categories as a vertical RecyclerView list. Each row binds a category's title and
 * count, and a tap passes that category to the listener given to the constructor. The list is only
 * read here, never changed.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

/**
 * A vertical list of categories; a tap reports the category to the listener.
 */
public class StoreItemVerticalListAdapter extends RecyclerView.Adapter<StoreItemVerticalListAdapter.CategoryHolder> {

    public interface OnItemClickListener {
        void onItemClick(StoreCategoryEntity item);
    }

    private final ArrayList<StoreCategoryEntity> mCategories;
    private final OnItemClickListener mListener;

    public StoreItemVerticalListAdapter(ArrayList<StoreCategoryEntity> categories, OnItemClickListener listener) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of failing.
        mCategories = categories == null ? new ArrayList<>() : categories;
        mListener = listener;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        StoreCategoryEntity item = mCategories.get(position);
        holder.title.setText(item.getTitle());
        // A count of zero or less shows an empty string: 7 shows "7" and 0 shows nothing. The text
        // is set either way, so a reused holder never keeps an old count.
        holder.count.setText(item.getCount() > 0 ? String.valueOf(item.getCount()) : "");
        // The lambda captures this row's entity, so the listener gets the category bound here.
        holder.itemView.setOnClickListener(v -> mListener.onItemClick(item));
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;

        CategoryHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.category_title);
            count = itemView.findViewById(R.id.category_count);
        }
    }
}
