/*
 * Shows the user's organisations as a single-choice list: each row has a name, primary domain,
 * logo and a checkbox that mirrors the entity's checked flag. Tapping a row clears the flag on
 * every entity, sets it on the tapped one and rebinds all rows. The checkbox and gray background
 * then move to the new choice. The two background colours are resolved once in the constructor.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.UserOrgsEntity;

import java.util.ArrayList;

public class UserOrgsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The selection state lives in these entities' checked flags. The list is kept by reference,
     * so the caller sees the same flags.
     */
    private ArrayList<UserOrgsEntity> mUserOrgs = null;
    private final RequestManager mGlideRequests;
    private int whiteColor;
    private int grayColor;

    public UserOrgsAdapter(Context context,ArrayList<UserOrgsEntity> dataList) {
        this.mUserOrgs = dataList;
        mGlideRequests = Glide.with(context);
        whiteColor = context.getResources().getColor(R.color.white);
        grayColor = context.getResources().getColor(R.color.windowBackground);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_org_list_item, parent, false);
        return new UserOrgsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserOrgsViewHolder viewHolder = (UserOrgsViewHolder) holder;
        viewHolder.bind(mUserOrgs.get(position));
    }

    @Override
    public int getItemCount() {
        return mUserOrgs.size();
    }

    private class UserOrgsViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextView primaryDomain;
        CheckBox checkBox;
        ImageView thumbnail;

        public  UserOrgsViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.org_title);
            primaryDomain = itemView.findViewById(R.id.org_domain);
            checkBox = itemView.findViewById(com.mukesh.R.id.checkbox);
            thumbnail = itemView.findViewById(R.id.org_logo);
        }
        public void bind(final UserOrgsEntity item) {
            name.setText(item.getOrgName());
            primaryDomain.setText(item.getPrimaryDomain());
            checkBox.setChecked(item.isChecked());

            // Both cases set a colour because a recycled row would otherwise keep the previous
            // row's background.
            if(item.isChecked())
                itemView.setBackgroundColor(grayColor);
            else
                itemView.setBackgroundColor(whiteColor);

                // ic_launcher is shown if the logo fails to load.
                mGlideRequests.load(item.getOrgLogoUrl())
                        .error(R.drawable.ic_launcher)
                        .into(thumbnail);

            itemView.setOnClickListener(v -> {
                // Clearing every entity first leaves at most one checked. For example, tapping the
                // third of three rows leaves only that one set.
                for(UserOrgsEntity values : mUserOrgs) {
                    values.setChecked(false);
                }
                item.setChecked(true);
                // A full refresh is needed because the previously checked row, wherever it is,
                // must also be rebound to lose its tick and gray background.
                notifyDataSetChanged();
            });
        }
    }
}
