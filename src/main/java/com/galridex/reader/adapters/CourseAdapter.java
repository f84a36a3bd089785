/*
 * Binds store course entries into a RecyclerView list, picking one of two row layouts from a
 * string resource and filling each row with title, publisher or package course count, pricing,
 * ratings, thumbnail and user counts. Pricing text depends on whether the page is a description
 * page, whether a tax-free price is present, and on the discount parsed from the entry. Binding
 * the last row asks the listener for more entries once the list is at least twelve past its skip
 * count, guarded by the static isLoading flag; new pages arrive through upDateEntries, which
 * appends them. Button taps lead to a preview screen, a detail screen, single-click checkout, a
 * recurring payment or the cart.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so upDateEntries appends into the caller's list when one was given; it
     * may be null, and then getItemCount reports zero until the first update.
     */
    private ArrayList<BookEntity> courseList;
    private final Context mContext;
    /**
     * US locale parsing means a discount such as "12.5" reads as 12.5 whatever the device locale.
     */
    private final NumberFormat nf;
    private final OnItemClickListener listener;
    private final RequestManager mGlideRequests;
    private final String mCurrencySymbol;
    private final ApplicationLevel mApp;
    /**
     * Loaded once and reused as the leading icon of every package row's publisher line.
     */
    private final Drawable mPackageDrawable;
    /**
     * Static, so shared by every instance: loadMoreData sets it to true before asking for more
     * entries, and nothing in this class sets it back to false.
     */
    public static boolean isLoading;
    /**
     * Read once from the session's organisation setting "courseRatings"; rows show ratings only
     * while this is true.
     */
    private final boolean isCourseRatingsAllowed;
    /**
     * When true, the row button shows a preview action for sample entries and is hidden for the
     * rest, instead of showing a price.
     */
    private final boolean isFromDescriptionPage;

    /**
     * Callbacks from rows to the host: item taps, requests for the next page, and the skip count
     * that loadMoreData compares against.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        void loadMoreData(boolean loadMore);
        int getSkipCount();
    }

    public CourseAdapter(Context context, ArrayList<BookEntity> courseList, String currencySymbol,
                         boolean isFromDescriptionPage, OnItemClickListener listener) {
        this.mContext = context;
        this.courseList = courseList;
        this.listener = listener;
        this.mCurrencySymbol = currencySymbol;
        this.isFromDescriptionPage = isFromDescriptionPage;
        mApp = ApplicationLevel.getInstance();
        isCourseRatingsAllowed = SessionUtility.getInstance(context).getBooleanFromOrgByTag("courseRatings");
        mPackageDrawable = context.getResources().getDrawable(R.drawable.ic_package_gray);
        mGlideRequests = Glide.with(context);
        nf = NumberFormat.getInstance(Locale.US);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The resource value is compared to "true" ignoring case to choose the ebook-style layout;
        // bind dereferences every view VideoViewHolder looks up, so both layouts need all of those
        // ids.
        String showCourseWithebook = this.mContext.getString(R.string.show_ebooks_card_in_course_platform);
        if(showCourseWithebook.equalsIgnoreCase("true"))
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item_ebookview, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((VideoViewHolder) holder).bind(courseList.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        if (courseList != null) {
            return courseList.size();
        }
        return 0;
    }

    /**
     * Appends rather than replaces, creating the list when it is null, then redraws every row; an
     * empty list changes nothing but the redraw.
     */
    public void upDateEntries(ArrayList<BookEntity> courseDataList) {
        if (courseList != null) {
            courseList.addAll(courseDataList);
        } else {
            courseList = new ArrayList<>();
            courseList.addAll(courseDataList);
        }
        notifyDataSetChanged();
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mThumbnail;
        private final TextView mTitle;
        private final TextView mPackageTagTextView;
        private final TextView publisher;
        private final TextView mrp;
        private final TextView discountTv;
        private final Button priceBtn;
        private final TextView mUserCount;
        private final TextView mDiscussionCount;
        private final LinearLayout mCountsContainer;
        private final RatingBar mRatingBar;
        private final TextView mRatingLabel;
        private final LinearLayout mRatingContainer;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mrp = (TextView) itemView.findViewById(R.id.item_mrp);
            publisher = (TextView) itemView.findViewById(R.id.course_item_publisher);
            discountTv = (TextView) itemView.findViewById(R.id.item_discount);
            priceBtn = (Button) itemView.findViewById(R.id.buy_course_button);
            mTitle = (TextView) itemView.findViewById(R.id.course_item_title);
            mPackageTagTextView = (TextView) itemView.findViewById(R.id.package_label);
            mUserCount = (TextView) itemView.findViewById(R.id.user_count);
            mDiscussionCount = (TextView) itemView.findViewById(R.id.discussion_count);
            mCountsContainer = (LinearLayout) itemView.findViewById(R.id.user_count_container);
            mRatingContainer = (LinearLayout) itemView.findViewById(R.id.ratings_container);
            mThumbnail = (ImageView) itemView.findViewById(R.id.course_item_thumnail);
            mRatingBar = (RatingBar) itemView.findViewById(R.id.avg_rating_bar);
            mRatingLabel = (TextView) itemView.findViewById(R.id.rating_label);
        }

        public void bind(final BookEntity item,
                  final int position, final OnItemClickListener listener) {
            double discount;
            // Binding the final row triggers the next page request, unless a request is already
            // flagged as in progress.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
            mTitle.setText(item.getTitle());

            // Visibility and drawables are set on both branches because recycled holders keep
            // whatever the previous row set.
            if (item.getCourseType().equalsIgnoreCase("package")) {
                if (item.isHidePackageRibbon()) {
                    mPackageTagTextView.setVisibility(View.GONE);
                } else {
                    mPackageTagTextView.setVisibility(View.VISIBLE);
                }
                // Package rows show the number of contained courses with the package icon in place
                // of a publisher name.
                publisher.setText(mApp.getSpString(R.string.course_count, "course_count", item.getCourseCountInPackage()));
                publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                publisher.setCompoundDrawablePadding(5);
            }
            else {
                mPackageTagTextView.setVisibility(View.GONE);
                publisher.setText(item.getPublisher());
                publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                publisher.setCompoundDrawablePadding(0);
            }
            // A parse failure falls back to a discount of 0, so the row is priced as undiscounted.
            try {
                discount = nf.parse(item.getDiscount()).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
                discount = 0.0;
            }
            // set price or discount text
            if(isFromDescriptionPage) {
                if (item.isSample()) {
                    priceBtn.setText(mApp.getSpString(R.string.preview, "preview"));
                    priceBtn.setVisibility(View.VISIBLE);
                } else {
                    priceBtn.setVisibility(View.GONE);
                }
            }
            else {
                // With a tax-free price present the button shows that price and no discount
                // percentage; without it the button shows the price or mrp and a rounded
                // percentage. A price or mrp of exactly "0" makes the row free, labelled "add" or
                // "free" in the two cases.
                if (item.getPriceWithoutTax() != null) {
                    if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                        mrp.setText("");
                        mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        discountTv.setText("");
                        priceBtn.setText(mApp.getSpString(R.string.add, "add"));
                    } else {
                        if (discount > 0) {
                            mrp.setText(mCurrencySymbol + item.getMrp());
                            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            discountTv.setText("");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable",
                                    mCurrencySymbol, item.getPriceWithoutTax()));
                        } else {
                            mrp.setText("");
                            discountTv.setText("");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable",
                                    mCurrencySymbol, item.getPriceWithoutTax()));
                        }
                    }
                } else {
                    if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                        mrp.setText("");
                        mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                        discountTv.setText("");
                        priceBtn.setText(mApp.getSpString(R.string.free, "free"));
                    } else {
                        if (discount > 0) {
                            mrp.setText(mCurrencySymbol + item.getMrp());
                            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // Math.round rounds half up, so a discount of 12.5 shows "(13% off)".
                            discountTv.setText("(" + Math.round(discount) + "% off)");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable",
                                    mCurrencySymbol, item.getPrice()));
                        } else {
                            // With no discount the mrp stays visible without strike-through and
                            // also becomes the button's price.
                            mrp.setText(mCurrencySymbol + item.getMrp());
                            mrp.setPaintFlags(mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            discountTv.setText("");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable",
                                    mCurrencySymbol, item.getMrp()));
                        }

                    }
                }
            }
            // set ratings if present
            if (isCourseRatingsAllowed && item.isAllowReview() && item.getTotalRatings()>0) {
                // Shown only when the organisation allows ratings, the entry allows reviews and it
                // has at least one rating; a rating string such as "4.5" is parsed to 4.5 for the
                // bar.
                mRatingLabel.setText(mApp.getSpString(R.string.rating_lable, "rating_lable", item.getRating(), item.getTotalRatings()));
                mRatingBar.setRating(Float.parseFloat(item.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            }
            else {
                mRatingContainer.setVisibility(View.GONE);
            }

            // load thumbnail
            mGlideRequests.load(item.getThumbnailUrl()).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(mThumbnail);
              // set user count
            if (item.getUserCount() > 0) {
                // Both counts show only when the user count is positive; otherwise the discussion
                // count is hidden along with it.
                mUserCount.setText(String.valueOf(item.getUserCount()));
                mDiscussionCount.setText(String.valueOf(item.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            }
            else {
                mCountsContainer.setVisibility(View.GONE);
            }
            // The thumbnail and the whole row both report a tap to the listener, while the price
            // button has its own routing below.
            mThumbnail.setOnClickListener(view -> listener.onItemClick(item));

            priceBtn.setOnClickListener(v -> {
                    // Checks run in order: a sample on a description page opens the table of
                    // contents in preview mode with its sample sections, then product variants
                    // open the detail screen with a variant message, then the purchase flow.
                    if(isFromDescriptionPage && item.isSample()) {
                        Intent previewIntent = new Intent(mContext, CourseTocActivity2.class);
                        previewIntent.putExtra("IS_DOWNLOADED", false);
                        previewIntent.putExtra("TITLE", item.getTitle());
                        previewIntent.putExtra("COURSE_ID", item.getBookId());
                        previewIntent.putExtra("COURSE_TYPE", item.getCourseType());
                        previewIntent.putExtra("IS_SAMPLE", true);
                        previewIntent.putExtra("SAMPLE_SECTIONS", item.getSampleSectionJsonArray());
                        previewIntent.putExtra("COURSE_TOC_ITEMS",item.getCourseTocItemsJsonArray());
                        mContext.startActivity(previewIntent);
                    }
                    else if (item.isProductVariant()) {
                        Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                        intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(intent);
                    }
                    else {
                        // Single-click checkout applies only to paid entries; a price or mrp of
                        // "0" goes to the cart instead.
                        if(item.isSingleClickCheckout()) {
                            if(!item.getPrice().equals("0") && !item.getMrp().equals("0"))
                                SingleClickCheckoutUtil.startCheckOut(item, mContext, true);
                            else
                                ShoppingCartUtil.addProductToCart(item, mContext, true);
                        } else {
                            // only the first validity variant of the first product variant decides
                            boolean isSubscription = item.isAllowSubscription()
                                    && item.getProductVariants().get(0).getValidityVariants().get(0)
                                    .getSubscriptionType().equals("RECURRING");

                            // The && above short-circuits, so the variant lists are read only when
                            // subscriptions are allowed, and then each needs a first element or
                            // get(0) throws.
                            if(isSubscription)
                                ShoppingCartUtil.startRecurringPayment(mContext, item);
                            else
                                ShoppingCartUtil.addProductToCart(item, mContext, true);
                        }
                    }
            });

            itemView.setOnClickListener(view -> listener.onItemClick(item));
        }
    }

    private boolean closeToEnd(int currentPosition) {
        // true when the last entry is being bound
        return courseList.size() - 1 == currentPosition;
    }

    private void loadMoreData() {
        // Requires at least twelve entries beyond the skip count: with a skip count of 0, 12
        // entries request more but 8 do not, since 8 < 12; with a skip count of 12, at least 24
        // are needed.
        if (courseList.size() < 12 + listener.getSkipCount())
            return;
        isLoading = true;
        listener.loadMoreData(true);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an entry's id changes whenever rows shift.
        return position;
    }
}
