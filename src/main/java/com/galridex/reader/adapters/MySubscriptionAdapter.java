/*
 * Shows the user's subscriptions in a RecyclerView, one row per entry of a list the caller owns
 * and may keep appending to. Binding fills title, plan, status and details from each entity, shows
 * a stop button only for running ones, and passes a tap on that button to the listener. When the
 * last row is bound and the list is long enough, it sets the shared static isLoading flag and asks
 * the listener for more data; the listener's getSkipCount sets what counts as long enough.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.SubscriptionEntity;

import java.util.ArrayList;

/**
 * The user's subscriptions; a running one can be stopped. Binding the last row asks the listener
 * for the next page.
 */
public class MySubscriptionAdapter extends RecyclerView.Adapter<MySubscriptionAdapter.ItemViewHolder> {

    private final LayoutInflater mInflater;
    private final SubscriptionListener listener;
    private final ArrayList<SubscriptionEntity> mItems;
    /**
     * Static, so every instance shares it. Nothing in this class sets it back to false, so another
     * request is made only after other code clears it.
     */
    public static boolean isLoading;

    public interface SubscriptionListener {
        int getSkipCount();

        void loadMoreData(boolean loadMore);

        void stopSubscription(SubscriptionEntity subscription);
    }

    public MySubscriptionAdapter(Context context, SubscriptionListener listener, ArrayList<SubscriptionEntity> items) {
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
        mItems = items;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.subscription_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Fires only on the last row, when no load is running and the list holds at least
        // getSkipCount()+12 entries. With a skip count of 12, a 24-item list triggers on binding
        // position 23; a 20-item list never does.
        if (mItems.size() - 1 == position && !isLoading && mItems.size() >= listener.getSkipCount() + 12) {
            isLoading = true;
            listener.loadMoreData(true);
        }
        ApplicationLevel app = ApplicationLevel.getInstance();
        SubscriptionEntity item = mItems.get(position);
        holder.mTitle.setText(item.getTitle());
        holder.mPlan.setText(item.getPlan());
        holder.mStatus.setText(item.getStatus());
        holder.mDetails.setText(app.getSpString(R.string.profile_subscription_details, "profile_subscription_details",
                item.getDate(), item.getPaidCount(), item.getNextBillingDate()));
        holder.mStop.setText(app.getSpString(R.string.profile_stop_subscription, "profile_stop_subscription"));
        // The status check ignores case. The button's visibility is set on every bind because
        // holders are reused, so a row that is not running never keeps a stale stop button.
        holder.mStop.setVisibility("Running".equalsIgnoreCase(item.getStatus()) ? View.VISIBLE : View.GONE);
        holder.mStop.setOnClickListener(v -> listener.stopSubscription(item));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle, mPlan, mStatus, mDetails;
        final Button mStop;

        ItemViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.subscription_title);
            mPlan = itemView.findViewById(R.id.subscription_plan);
            mStatus = itemView.findViewById(R.id.subscription_status);
            mDetails = itemView.findViewById(R.id.subscription_details);
            mStop = itemView.findViewById(R.id.stop_button);
        }
    }
}
