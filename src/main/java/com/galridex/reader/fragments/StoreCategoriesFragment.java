/*
 * Shows a vertical list of store categories handed in through the fragment arguments, and opens a
 * deeper category screen when one is tapped. onCreateView inflates the list and keeps the
 * arguments bundle. onActivityCreated then reads the list, breadcrumb, query, type and level from
 * that bundle and attaches the adapter, so it depends on onCreateView having run first. A tap
 * sends the same type, level, query and breadcrumb, plus the tapped title, to a new
 * StoreCategoryActivity and finishes the current activity.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";
    /**
     * Captured in onCreateView and read in onActivityCreated; null when the fragment has no
     * arguments, in which case the field defaults above stay in place.
     */
    Bundle args;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            mLevel = args.getInt("ITEM_LEVEL");
        }
        // mCategories is still null here if there were no arguments or no "ITEM_VRT_LIST" entry;
        // the adapter receives it as it is.
        mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(mCategories, this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = (RecyclerView) rootView.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        args = getArguments();
        return rootView;
    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {
        Intent mIntent = new Intent(getActivity(), StoreCategoryActivity.class);
        mIntent.putExtra("ITEM_TYPE", mType);
        // The level is forwarded unchanged; this fragment never increments it.
        mIntent.putExtra("ITEM_LEVEL", mLevel);
        mIntent.putExtra("ITEM_TITLE", item.getTitle());
        mIntent.putExtra("QUERY_DATA", mQueryData);
        mIntent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // Replace the current category screen with the selected one
        getActivity().finish();
        getActivity().startActivity(mIntent);
    }
}
