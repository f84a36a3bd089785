/*
 * Lists payment transactions, each showing the user, the order id with its channel, the items,
 * date, amount, a profile picture and one status tag. Binding the last row asks the listener for
 * the next page. The constructor reads the three localized status labels once and keeps the
 * caller's list. The static isLoading flag keeps a second page request from starting while one is
 * pending, and the listener's skip count decides whether another page is requested. upDateEntries
 * only redraws, so the caller adds to the same list object first.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.TransactionEntity;

import java.util.ArrayList;

public class TransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String successLabel = null;
    private String failedLabel = null;
    private String initiatedLabel = null;
    private LayoutInflater mInflater;
    private ArrayList<TransactionEntity> mItems;
    private RequestManager mGlideRequests;
    private final TransactionsAdapter.TransactionListener listener;
    /**
     * Static, so it is shared by all instances. This class only ever sets it to true, in
     * loadMoreData; no further page is requested until other code clears it.
     */
    public static boolean isLoading;

    /**
     * Implemented by the owner of the data: getSkipCount reports how many items have already been
     * requested, and loadMoreData starts fetching the next page.
     */
    public interface TransactionListener {
        void loadMoreData(boolean isTaskEnabled);
        int getSkipCount();
    }

    public TransactionsAdapter(Context context, ArrayList<TransactionEntity> data, TransactionListener transactionListener) {
        mInflater = LayoutInflater.from(context);
        mGlideRequests = Glide.with(context);
        ApplicationLevel app = ApplicationLevel.getInstance();
        // The labels are fetched once here rather than on every bind.
        successLabel = app.getSpString(R.string.success,"success");
        failedLabel = app.getSpString(R.string.failed,"failed");
        initiatedLabel = app.getSpString(R.string.initiated,"initiated");
        mItems = data;
        listener = transactionListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.transaction_list_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mUserNameTextView;
        private TextView mOrderIdTextView;
        private TextView mItemsTextView;
        private TextView mDateTextView;
        private TextView mAmountTextView;
        private TextView mSuccessTag;
        private TextView mFailedTag;
        private TextView mInitiatedTag;
        private ImageView mProfileImageView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            mItemsTextView = itemView.findViewById(R.id.transaction_items);
            mOrderIdTextView = itemView.findViewById(R.id.order_id_label);
            mDateTextView = itemView.findViewById(R.id.date_view);
            mAmountTextView = itemView.findViewById(R.id.amount_view);
            mUserNameTextView = itemView.findViewById(R.id.profile_name);
            mSuccessTag = itemView.findViewById(R.id.success_label);
            mFailedTag = itemView.findViewById(R.id.failed_label);
            mInitiatedTag = itemView.findViewById(R.id.initiated_label);
            mProfileImageView = itemView.findViewById(R.id.profile_pic);
        }

        public void bind(final TransactionEntity data,final int position,final TransactionListener listener) {

            // Paging is driven by binding: only binding the last row, while no request is pending,
            // can start the next page.
            if(closeToEnd(position) && !isLoading) {
                loadMoreData();
            }

            // The picture is circle-cropped, and the avatar drawable is shown if loading fails.
            if(mGlideRequests != null) {
                mGlideRequests.load(data.getProfilePicUrl())
                        .apply(RequestOptions.circleCropTransform())
                        .error(R.drawable.avatar)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mProfileImageView);
            }

            mUserNameTextView.setText(data.getUserName()+" | "+data.getUserPhone());
            mItemsTextView.setText(data.getItems());
            mOrderIdTextView.setText("Order Id : "+data.getOrderId()+"("+data.getChannel()+")");
            mDateTextView.setText(data.getDate());
            mAmountTextView.setText(data.getAmount());
            // All three tags are hidden first because a recycled row may still show the tag of the
            // transaction it held before.
            mSuccessTag.setVisibility(View.GONE);
            mFailedTag.setVisibility(View.GONE);
            mInitiatedTag.setVisibility(View.GONE);

            // Exact, case-sensitive match. Any status other than these two codes falls through to
            // the initiated tag.
            if(data.getStatus().equals("TXN_SUCCESS")) {
                mSuccessTag.setText(successLabel);
                mSuccessTag.setVisibility(View.VISIBLE);
            }
            else if(data.getStatus().equals("TXN_FAILURE")) {
                mFailedTag.setText(failedLabel);
                mFailedTag.setVisibility(View.VISIBLE);
            }
            else {
                mInitiatedTag.setText(initiatedLabel);
                mInitiatedTag.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes no list because the adapter still holds the one given to the constructor. The caller
     * changes that list in place, then calls this.
     */
    public void upDateEntries() {
        notifyDataSetChanged();
    }

    /**
     * True only for the last index, e.g. position 11 in a 12-item list.
     */
    private boolean closeToEnd(int position) {
        if(mItems.size() - 1 == position) {
            return true;
        }
        return false;
    }

    private void loadMoreData() {

        // Compares against the skip count plus 12. With a skip count of 0, a 12-item list requests
        // the next page, but a 10-item list returns here because 10 < 12. With a skip count of 12,
        // 24 items load again.
        if(mItems.size() < (listener.getSkipCount() + 12))
            return;

        // Set before calling the listener so that a bind during the request cannot start a second
        // one.
        isLoading = true;
        listener.loadMoreData(true);
    }
}
