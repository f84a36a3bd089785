/*
 * Pages a fixed-format book in a ViewPager, building one BookViewFragment per page id with the
 * book id and widget width. The constructor that takes a BookEntity turns on sample mode, which
 * adds one trailing page showing the book's price and a buy button. Fragments currently attached
 * are tracked by position so callers can reach them, and getItemPosition makes every page rebuild
 * after a data change.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.BookViewFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class FixedFormatReaderAdapter extends FragmentStatePagerAdapter {

    private ArrayList<String> pageIds;
    private String mBookIdExist;
    private int mToatalWidth;
    private boolean isSample = false;
    /**
     * Static, so the end-of-sample page reads whichever book the latest sample-mode constructor
     * stored; only that constructor sets it, so that page needs a sample adapter created first.
     */
    private static BookEntity mBook;

    /**
     * Holds only live fragments: filled in instantiateItem and cleared in destroyItem.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookIdExist, int widgetWidth) {
        super(fm);
        this.pageIds = pageIds;
        this.mBookIdExist = bookIdExist;
        this.mToatalWidth = widgetWidth;
    }

    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookIdExist, int widgetWidth, BookEntity bookEntity) {
        super(fm);
        this.pageIds = pageIds;
        this.mBookIdExist = bookIdExist;
        this.mToatalWidth = widgetWidth;
        this.isSample = true;
        mBook = bookEntity;
    }

    @Override
    public Fragment getItem(int i) {
        // In sample mode the index equal to the page count is the extra end page, e.g. 10 page ids
        // give pages 0 to 9 and the end page at 10.
        if(isSample && i == pageIds.size())
            return new EndOfSampleFragment();
        else
            return BookViewFragment.newInstance(pageIds.get(i), mBookIdExist, mToatalWidth);
    }

    @Override
    public int getCount() {
        if(!isSample)
            return pageIds.size();
        else
            return pageIds.size()+1;
    }

    @Override
    public Parcelable saveState() {
        // Returning null means this adapter hands no saved page state to the pager.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // Returns null for a position whose fragment is not currently instantiated.
        return registeredFragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale, so notifyDataSetChanged recreates them
        // all.
        return POSITION_NONE;
    }

    public static class EndOfSampleFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            String mCurrencySymbol = SessionUtility.getInstance(getContext()).getCurrencySymbol();
            ImageView thumbnail = (ImageView) view.findViewById(R.id.sample_cover);
            TextView mrp = (TextView) view.findViewById(R.id.sample_mrp);
            TextView discount = (TextView) view.findViewById(R.id.sample_discount);
            Button priceButton = (Button) view.findViewById(R.id.sample_buy_button);
                // Glide is started only while the fragment is attached to an activity.
                if(getActivity() != null) {
                    Glide.with(getActivity()).load(mBook.getThumbnailUrl())
                            .transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);
                }
                // The discount string is parsed as a double; "25.4" shows the struck-through mrp
                // and " (25 % OFF)".
                if (Double.parseDouble(mBook.getDiscount()) > 0) {
                    mrp.setText(mCurrencySymbol + mBook.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    discount.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount()))+ " % OFF)");
                } else {
                    mrp.setText("");
                    discount.setText("");
                }
            priceButton.setText(getActivity().getString(R.string.buy_button_lable, mCurrencySymbol, mBook.getPrice()));

            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds the shared static book to the cart.
                    ShoppingCartUtil.addProductToCart(mBook, getActivity(), true);
                }
            });
            return view;
        }

        @Override
        public void onActivityCreated(@Nullable Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            @SuppressLint("RestrictedApi") Bundle bundle = getArguments();
        }
    }
}
