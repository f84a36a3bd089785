/*
 * Shows an assessment's per-goal results, one card per entry of the given list, with marks and
 * question counts formatted through the app's string lookup.
 */
package com.galridex.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.util.ArrayList;

/**
 * One card per goal of an assessment result: marks and the correct, incorrect and skipped counts.
 */
public class CourseGoalwiseListAdapter extends RecyclerView.Adapter<CourseGoalwiseListAdapter.GoalViewHolder> {

    /**
     * Kept as given and never changed here, so its size is the card count.
     */
    private final ArrayList<AssessmentGoalsEntity> mGoalsList;

    public CourseGoalwiseListAdapter(ArrayList<AssessmentGoalsEntity> goalsList) {
        mGoalsList = goalsList;
    }

    @NonNull
    @Override
    public GoalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GoalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.goalwise_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GoalViewHolder holder, int position) {
        AssessmentGoalsEntity goal = mGoalsList.get(position);
        ApplicationLevel app = ApplicationLevel.getInstance();
        holder.title.setText(goal.getGoalTitle());
        // Marks are passed as obtained then total. The counts line below passes correct,
        // incorrect, skipped and total, in that order.
        holder.marks.setText(app.getSpString(R.string.goal_marks, "goal_marks", goal.getMarksObtained(), goal.getTotalMarks()));
        holder.counts.setText(app.getSpString(R.string.goal_counts, "goal_counts", goal.getCorrectQuestions(),
                goal.getIncorrectQuestions(), goal.getSkipped(), goal.getTotalQuestions()));
    }

    @Override
    public int getItemCount() {
        return mGoalsList.size();
    }

    /**
     * Caches the three text views once per inflated card.
     */
    static class GoalViewHolder extends RecyclerView.ViewHolder {
        final TextView title, marks, counts;

        GoalViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.goal_title);
            marks = itemView.findViewById(R.id.goal_marks);
            counts = itemView.findViewById(R.id.goal_counts);
        }
    }
}
