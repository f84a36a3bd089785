/*
 * Lists wallet ledger entries in a RecyclerView over a caller-owned list. Each row shows title,
 * date, a signed amount with the credit label, and the balance after it through the
 * my_credits_label string; in expiring mode a row also shows its expiry date when it has one.
 * Binding the last row of a list at least getSkipCount()+12 long, while the static isLoading flag
 * is clear, sets that flag and calls loadMoreData(true).
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.WalletTransactionEntity;

import java.util.ArrayList;

/**
 * Wallet ledger rows: title, date, credits added or spent and the balance after; the expiring view
 * shows each entry's expiry date. Binding the last row asks the listener for the next page.
 */
public class WalletTransactionAdapter extends RecyclerView.Adapter<WalletTransactionAdapter.ItemViewHolder> {

    private final LayoutInflater mInflater;
    private final TransactionListener listener;
    private final ArrayList<WalletTransactionEntity> mItems;
    /**
     * Fixed at construction; when it is false, no expiry line is ever shown.
     */
    private final boolean isExpiring;
    private final String mCreditLabel;
    /**
     * Static and shared by all instances; it is set here and never cleared in this class.
     */
    public static boolean isLoading;

    public interface TransactionListener {
        int getSkipCount();

        void loadMoreData(boolean flag);
    }

    public WalletTransactionAdapter(Context context, TransactionListener listener, ArrayList<WalletTransactionEntity> items,
                                    boolean isExpiring, String creditLabel) {
        mInflater = LayoutInflater.from(context);
        this.listener = listener;
        mItems = items;
        this.isExpiring = isExpiring;
        mCreditLabel = creditLabel;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(mInflater.inflate(R.layout.wallet_transaction_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        if (mItems.size() - 1 == position && !isLoading && mItems.size() >= listener.getSkipCount() + 12) {
            isLoading = true;
            listener.loadMoreData(true);
        }
        ApplicationLevel app = ApplicationLevel.getInstance();
        WalletTransactionEntity item = mItems.get(position);
        holder.mTitle.setText(item.getTitle());
        holder.mDate.setText(item.getDate());
        // Positive amounts get an explicit "+", and negatives already carry "-" from the number.
        // With the label "credits", 50 shows "+50 credits", -20 shows "-20 credits" and 0 shows "0
        // credits".
        holder.mAmount.setText((item.getAmount() > 0 ? "+" : "") + item.getAmount() + " " + mCreditLabel);
        holder.mBalance.setText(app.getSpString(R.string.my_credits_label, "my_credits_label", item.getClosingBalance(), mCreditLabel));
        // Both branches set visibility, so a recycled holder from an expiring row never leaks its
        // date. An empty expiry date hides the line.
        if (isExpiring && !item.getExpiryDate().isEmpty()) {
            holder.mExpiry.setText(app.getSpString(R.string.profile_expires_on, "profile_expires_on", item.getExpiryDate()));
            holder.mExpiry.setVisibility(View.VISIBLE);
        } else {
            holder.mExpiry.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle, mDate, mAmount, mBalance, mExpiry;

        ItemViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.transaction_title);
            mDate = itemView.findViewById(R.id.date_view);
            mAmount = itemView.findViewById(R.id.amount_view);
            mBalance = itemView.findViewById(R.id.balance_view);
            mExpiry = itemView.findViewById(R.id.expiry_view);
        }
    }
}
