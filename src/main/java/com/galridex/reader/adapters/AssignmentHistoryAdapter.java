/*
 * Lists an assignment's submission records, one row per entry of the list it is given, and passes
 * file taps back to the caller. Each bound row fills its text from the entity and hides the file,
 * note and message views when their text is empty.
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
import com.galridex.reader.entities.AssignmentHistoryEntity;

import java.util.ArrayList;

/**
 * The submissions of an assignment: date, file (tap to download), status, note and review message.
 */
public class AssignmentHistoryAdapter extends RecyclerView.Adapter<AssignmentHistoryAdapter.HistoryViewHolder> {

    /**
     * Receives the path and name of the tapped submission's file; the adapter itself downloads
     * nothing.
     */
    public interface OnItemClickListener {
        void onItemClick(String filePath, String fileName);
    }

    private final Context mContext;
    /**
     * Kept as the caller's own list, so the caller's changes appear once the caller notifies the
     * adapter.
     */
    private final ArrayList<AssignmentHistoryEntity> mHistoryList;
    private final OnItemClickListener mListener;

    public AssignmentHistoryAdapter(Context context, ArrayList<AssignmentHistoryEntity> historyList, OnItemClickListener listener) {
        mContext = context;
        mHistoryList = historyList;
        mListener = listener;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(mContext).inflate(R.layout.assignment_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        AssignmentHistoryEntity item = mHistoryList.get(position);
        holder.date.setText(item.getDate());
        holder.status.setText(item.getStatus());
        // Visibility is set on every bind because row views are reused; an empty file name hides
        // the link. For example, name report.pdf and size 2 MB show as "report.pdf (2 MB)".
        holder.file.setVisibility(item.getFileName().isEmpty() ? View.GONE : View.VISIBLE);
        holder.file.setText(item.getFileName() + " (" + item.getFileSize() + ")");
        // Re-attached on each bind so a reused row reports the item it shows now, not the one it
        // showed before.
        holder.file.setOnClickListener(v -> mListener.onItemClick(item.getFilePath(), item.getFileName()));
        holder.notes.setVisibility(item.getNotes().isEmpty() ? View.GONE : View.VISIBLE);
        holder.notes.setText(item.getNotes());
        holder.message.setVisibility(item.getMessage().isEmpty() ? View.GONE : View.VISIBLE);
        holder.message.setText(item.getMessage());
    }

    @Override
    public int getItemCount() {
        return mHistoryList.size();
    }

    /**
     * Looks up the five text views once per row view, so binding does not search the layout again.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        final TextView date, status, file, notes, message;

        HistoryViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.history_date);
            status = itemView.findViewById(R.id.history_status);
            file = itemView.findViewById(R.id.history_file);
            notes = itemView.findViewById(R.id.history_notes);
            message = itemView.findViewById(R.id.history_message);
        }
    }
}
