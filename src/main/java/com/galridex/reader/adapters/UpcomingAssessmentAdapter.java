/*
 * Lists upcoming assessments, each with a title, subject, total time and a button whose text is
 * the start time. Tapping a row hands its AssessmentEntity to the OnItemClickListener. Tapping the
 * button starts a LoadAssessmentTask on AsyncTask's thread pool. SpViewHolder does the binding and
 * keeps the button's original gravity so that recycled rows can switch alignment back.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;

public class UpcomingAssessmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AssessmentEntity> mAssessmentList = null;
    private Context context = null;
    /**
     * Given at construction and passed into every bind. It receives the entity of the row that was
     * tapped.
     */
    private final UpcomingAssessmentAdapter.OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(final AssessmentEntity item);
    }

    public UpcomingAssessmentAdapter(Context context, ArrayList<AssessmentEntity> assessmentList, UpcomingAssessmentAdapter.OnItemClickListener listener) {
        mAssessmentList = assessmentList;
        this.context = context;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.upcoming_assessment_list_item, parent, false);
        return new UpcomingAssessmentAdapter.SpViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UpcomingAssessmentAdapter.SpViewHolder viewHolder = (UpcomingAssessmentAdapter.SpViewHolder) holder;
        viewHolder.bind(mAssessmentList.get(position), position, mListener);
    }

    @Override
    public int getItemCount() {
        // size() is called directly, so the list given to the constructor or to updateEntries is
        // expected to be non-null.
        return this.mAssessmentList.size();
    }

    public void updateEntries(ArrayList<AssessmentEntity> data) {
        // Replaces the reference and redraws all rows, with no per-item tracking.
        mAssessmentList = data;
        notifyDataSetChanged();
    }

    private class SpViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView subTitleTextView;
        TextView totalTimeTextView;
        Button takeTestButton;
        /**
         * Captured from the freshly inflated layout before any bind changes it, so the else branch
         * in bind can restore it on a recycled row.
         */
        int defaultButtonGravity;
        public SpViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(com.mukesh.R.id.title);
            subTitleTextView = itemView.findViewById(R.id.sub_title);
            totalTimeTextView = itemView.findViewById(R.id.total_time);
            takeTestButton = itemView.findViewById(R.id.take_test_button);
            defaultButtonGravity = takeTestButton.getGravity();
        }

        public void bind(final AssessmentEntity item,final int position,final OnItemClickListener listener) {
            titleTextView.setText(item.getTitle());
            subTitleTextView.setText(item.getSubject());
            totalTimeTextView.setText(item.getTotalTime());
            takeTestButton.setText(item.getStartTime());

            // The button text is the start time. End alignment is applied only when that text
            // equals the localized take-test string; otherwise the inflated gravity is restored.
            if(takeTestButton.getText().toString().equalsIgnoreCase(context.getString(R.string.taketest))) {
                takeTestButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            } else {
                takeTestButton.setGravity(defaultButtonGravity);
            }

            // Listeners are set again on each bind so that a recycled row acts on its current
            // item, not an earlier one.
            itemView.setOnClickListener(view -> listener.onItemClick(item));

            takeTestButton.setOnClickListener(v -> {
                        // THREAD_POOL_EXECUTOR lets this task run in parallel with other
                        // AsyncTasks instead of waiting on the default serial executor. The task
                        // receives the title, the assessment id, false and an empty string.
                        new LoadAssessmentTask(context, item.getTitle(), item.getAssessmentId(),false,"").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
            );
        }
    }
}
