/*
 * Shows a vertical list of categories passed in through the fragment arguments. A tap opens
 * LibraryVideoCategoryActivity with the tapped item's title plus the type, level, query data and
 * breadcrumb trail this fragment was given. The arguments are stored in onCreateView and unpacked
 * in onActivityCreated, where the adapter is attached to the list built earlier.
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
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class MyVideosCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private ArrayList<StoreCategoryEntity> mCategories;
    Bundle args;
    private ArrayList<String> mBreadCrum = new ArrayList<String>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = (RecyclerView) v.findViewById(R.id.store_categories_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mCategoriesList.setLayoutManager(linearLayoutManager);
        // Arguments are only stored here; onActivityCreated reads them after the RecyclerView
        // exists.
        args = getArguments();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments the fields keep their defaults and mCategories stays null, and that
        // null list is what the adapter receives.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            // Bundle.getInt returns 0 for a missing "ITEM_LEVEL", replacing the default of 1, and
            // the getString calls above likewise replace the "" defaults with null when a key is
            // absent.
            mLevel = args.getInt("ITEM_LEVEL");
        }

        StoreItemVerticalListAdapter adapter = new StoreItemVerticalListAdapter(mCategories, this);
        mCategoriesList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {

        Intent i = new Intent(getActivity(), LibraryVideoCategoryActivity.class);
        i.putExtra("ITEM_TYPE", mType);
        i.putExtra("ITEM_LEVEL", mLevel);
        i.putExtra("ITEM_TITLE", item.getTitle());

        i.putExtra("QUERY_DATA", mQueryData);
        i.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // The current activity is finished before the next one starts, so pressing back from the
        // new screen does not return to this list.
        getActivity().finish();
        getActivity().startActivity(i);
    }
}
