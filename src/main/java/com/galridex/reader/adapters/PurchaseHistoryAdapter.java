/*
 * Lists past orders in a RecyclerView over a caller-owned list, showing order id, formatted date,
 * amount and items in each row. A tap first reports the order to the listener, then opens
 * PurchaseTransactionActivity with the order entity as the "Items" extra. Binding the last row of
 * a list at least getSkipCount()+12 long, while the static isLoading flag is clear, sets that flag
 * and calls loadMoreData(true).
 */
package com.galridex.reader.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

/**
 * Lists the user's orders; a tap opens the order's detail. Binding the last row asks the listener
 * for the next page.
 */
public class PurchaseHistoryAdapter extends RecyclerView.Adapter<PurchaseHistoryAdapter.ItemViewHolder> {

    private final ArrayList<PurchaseHistoryEntity> mItems;
    private final PurchaseHistoryListener listener;
    /**
     * Static, so it is shared across instances. Only this class's bind sets it, and it is never
     * cleared here.
     */
    public static boolean isLoading;

    public interface PurchaseHistoryListener {
        int getSkipCount();

        void onItemClick(PurchaseHistoryEntity data);

        void loadMoreData(boolean loadMoreFlag);
    }

    public PurchaseHistoryAdapter(ArrayList<PurchaseHistoryEntity> items, PurchaseHistoryListener listener) {
        mItems = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // For example, with a skip count of 0 and 12 items, binding position 11 requests more.
        if (mItems.size() - 1 == position && !isLoading && mItems.size() >= listener.getSkipCount() + 12) {
            isLoading = true;
            listener.loadMoreData(true);
        }
        PurchaseHistoryEntity data = mItems.get(position);
        holder.mOrderId.setText(data.getOrderId());
        holder.mDate.setText(Utility.stringToGalridexDate(data.getDate()));
        holder.mAmount.setText(data.getAmount());
        holder.mItems.setText(data.getItems());
        // The listener hears of the tap before the detail screen starts. The lambda captures the
        // entity bound here, so a reused holder opens the order it currently shows.
        holder.itemView.setOnClickListener(v -> {
            listener.onItemClick(data);
            Intent intent = new Intent(v.getContext(), PurchaseTransactionActivity.class);
            intent.putExtra("Items", data);
            v.getContext().startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView mOrderId, mDate, mAmount, mItems;

        ItemViewHolder(View itemView) {
            super(itemView);
            mOrderId = itemView.findViewById(R.id.order_id_view);
            mDate = itemView.findViewById(R.id.date_view);
            mAmount = itemView.findViewById(R.id.amount_view);
            mItems = itemView.findViewById(R.id.transaction_items);
        }
    }
}
