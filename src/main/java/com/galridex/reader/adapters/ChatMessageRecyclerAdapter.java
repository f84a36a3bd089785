/*
 * Binds chat messages to rows showing the sender's name, the message text and a circular profile
 * picture. Admin senders get a verified badge after their name. Each avatar is loaded by user id
 * from the API root through Glide. The adapter keeps the caller's list without copying it.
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
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ChatMessage;
import com.galridex.reader.network.ApiClient;

import java.util.ArrayList;

public class ChatMessageRecyclerAdapter extends RecyclerView.Adapter<ChatMessageRecyclerAdapter.ViewHolder> {
    private final RequestManager mGlideRequests;
    private final ArrayList<ChatMessage> mMessages;
    public ChatMessageRecyclerAdapter(ArrayList<ChatMessage> messages, String orgDomain, Context context) {
        mMessages=messages;
        mGlideRequests = Glide.with(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_message_list_item, parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChatMessage chatMessage = mMessages.get(position);
        holder.userName.setText(chatMessage.getUname());
        holder.message.setText(chatMessage.getTxt());

        // The badge is cleared for non-admins because a recycled row may still carry it from an
        // earlier admin message.
        if(chatMessage.isIsadmin()){
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0,0, R.drawable.ic_verified_account,0);
        } else {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        // The avatar path is the API root plus profile, the user id and thumb; on failure the
        // default avatar drawable is shown.
        mGlideRequests.load(ApiClient.getApiRoot() + "profile/" + mMessages.get(position).getUid() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.profilePic);

    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Caches the three row views so each bind skips repeated view lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView message;
        ImageView profilePic;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.user_name_textView);
            message = itemView.findViewById(R.id.chat_message_message);
            profilePic = itemView.findViewById(R.id.item_profile_pic);
        }
    }
}
