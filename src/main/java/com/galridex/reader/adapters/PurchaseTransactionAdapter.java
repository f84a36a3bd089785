/*
 * Shows the line items of a single order in a RecyclerView. Each row binds an entity's title,
 * type, quantity and price into four text views that are looked up once per holder. The list comes
 * from the caller and is only read here; a null list shows as empty.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.PurchaseItemEntity;

import java.util.ArrayList;

/**
 * The items of one order: title, type, quantity and price.
 */
public class PurchaseTransactionAdapter extends RecyclerView.Adapter<PurchaseTransactionAdapter.ItemViewHolder> {

    private final LayoutInflater mInflater;
    private final ArrayList<PurchaseItemEntity> mItems;

    public PurchaseTransactionAdapter(Context context, ArrayList<PurchaseItemEntity> items) {
        // The inflater comes from the constructor's context rather than the parent's, so rows
        // inflate with that context's theme.
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.purchase_transaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        PurchaseItemEntity item = mItems.get(position);
        holder.mTitle.setText(item.getTitle());
        holder.mType.setText(item.getType());
        holder.mQuantity.setText(item.getQuantity());
        holder.mPrice.setText(item.getPrice());
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows, so onBindViewHolder is never called and never reads the
        // missing list.
        return mItems == null ? 0 : mItems.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle, mType, mQuantity, mPrice;

        ItemViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.item_title);
            mType = itemView.findViewById(R.id.item_type);
            mQuantity = itemView.findViewById(R.id.item_quantity);
            mPrice = itemView.findViewById(R.id.item_price);
        }
    }
}
