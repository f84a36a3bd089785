/*
 * Runs a live-class chat by polling the server: while the fragment is resumed, loadMessages
 * fetches messages past those already held, appends them and schedules the next poll.
 * insertNewMessage posts a message and then reloads, so the list only shows what the server
 * returns. Both go through chatRequest on a background thread and pass each response to
 * updateFlags, which reports blocked and chat-enabled changes to the listener. The main-thread
 * Handler, the isLoading flag and the message list are shared by all these paths.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.ChatMessageRecyclerAdapter;
import com.galridex.reader.entities.ChatMessage;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat of a live class (args ITEM_ID, ITEM_TITLE, FNAME, CHAT_TOKEN). Messages are kept by
 * the server per live item: the fragment polls for new ones while it is shown and posts the
 * learner's own. It tells its listener when the learner is blocked or the chat is switched off.
 */
public class ChatFragment extends Fragment {

    public interface ChatListener {
        void updateBlockedUserView(boolean shouldBlock);

        void disableChatByAdmin(boolean value);
    }

    /**
     * The delay in milliseconds between the end of one poll and the start of the next.
     */
    private static final int POLL_INTERVAL = 5000;

    private ChatListener mListener;
    /**
     * The adapter is given this same list, so appending here and notifying the adapter is how new
     * rows appear.
     */
    private final ArrayList<ChatMessage> mMessages = new ArrayList<>();
    private ChatMessageRecyclerAdapter mAdapter;
    private RecyclerView mChatList;
    private String mItemId, mChatToken, mName;
    /**
     * Boxed so that null can mean "not reported yet", which makes the first response always reach
     * the listener.
     */
    private Boolean mBlocked, mEnabled;
    /**
     * Prevents a second fetch from starting while one is in flight; the in-flight one reschedules
     * the poll when it finishes.
     */
    private boolean isLoading = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so that the instance removeCallbacks cancels is the same one that was
     * posted.
     */
    private final Runnable mPoll = this::loadMessages;
    private ApplicationLevel mApp;

    public void setChatListener(ChatListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener set through setChatListener takes precedence; the host activity is used only
        // when none was set and it implements ChatListener.
        if (mListener == null && context instanceof ChatListener) {
            mListener = (ChatListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        mApp = ApplicationLevel.getInstance();
        Bundle args = getArguments();
        mItemId = args.getString("ITEM_ID");
        mChatToken = args.getString("CHAT_TOKEN");
        mName = args.getString("FNAME");
        mChatList = v.findViewById(R.id.chat_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Fills the list from the bottom, as chats usually are, so a few messages sit next to the
        // input area.
        layoutManager.setStackFromEnd(true);
        mChatList.setLayoutManager(layoutManager);
        mAdapter = new ChatMessageRecyclerAdapter(mMessages, SessionUtility.getInstance(getActivity()).getOrgDomainName(), getActivity());
        mChatList.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts polling at once on each resume; onPause removes any pending poll, so no requests
        // are scheduled while the fragment is paused.
        mHandler.post(mPoll);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mPoll);
    }

    private void loadMessages() {
        // Drops any poll already queued, so a call from insertNewMessage does not leave two polls
        // scheduled.
        mHandler.removeCallbacks(mPoll);
        if (isLoading) {
            return;
        }
        isLoading = true;
        // The server skips this many messages: with 12 held, skip is "12" and only messages after
        // the twelfth come back.
        String skip = String.valueOf(mMessages.size());
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<>();
                params.put("skip", skip);
                return chatRequest("get", params);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Cleared before the isAdded check, so a result that arrives after detach cannot
                // leave polling stuck.
                isLoading = false;
                if (!isAdded()) {
                    return;
                }
                if (result != null) {
                    JSONArray messages = result.optJSONArray("messages");
                    int start = mMessages.size();
                    for (int i = 0; messages != null && i < messages.length(); i++) {
                        mMessages.add(new ChatMessage(messages.optJSONObject(i)));
                    }
                    // Notifies and scrolls only when something was added; inserting at start keeps
                    // existing rows in place.
                    if (mMessages.size() > start) {
                        mAdapter.notifyItemRangeInserted(start, mMessages.size() - start);
                        mChatList.scrollToPosition(mMessages.size() - 1);
                    }
                    updateFlags(result);
                }
                // Reschedules only while resumed; a failed or offline fetch returns null and is
                // still retried after the interval.
                if (isResumed()) {
                    mHandler.postDelayed(mPoll, POLL_INTERVAL);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Reads ("get") or posts to ("send") this class's chat; its JSON answer, or null offline or on failure. */
    private JSONObject chatRequest(String action, Map<String, String> params) {
        // Runs on a background thread from either task. Offline, it returns null without sending
        // anything.
        if (!Utility.isInternetConnected(mApp)) {
            return null;
        }
        // Adds the token to the caller's map, so each call must pass its own new map.
        params.put("chatToken", String.valueOf(mChatToken));
        String path = "liveclasses/" + mItemId + "/chat/" + action;
        try {
            // "send" is posted and any other action is sent as a GET. Any status other than 200,
            // or a body that does not parse, gives null.
            ServiceResponse response = action.equals("send")
                    ? ApiClient.doPostRequest(path, params) : ApiClient.doGetRequest(path, params);
            if (response.getStatusCode() == 200) {
                return new JSONObject(response.getResponse());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void updateFlags(JSONObject result) {
        // Missing keys count as not blocked and chat enabled.
        boolean blocked = result.optBoolean("blocked", false);
        boolean enabled = result.optBoolean("chatEnabled", true);
        // With no listener, the flags stay unrecorded, so a listener attached later still gets the
        // first values.
        if (mListener == null) {
            return;
        }
        // Calls the listener only on the first value or on a change, so repeated polls with the
        // same flags stay silent.
        if (mBlocked == null || mBlocked != blocked) {
            mBlocked = blocked;
            mListener.updateBlockedUserView(blocked);
        }
        if (mEnabled == null || mEnabled != enabled) {
            mEnabled = enabled;
            // Passes the enabled value itself, so true means the chat is on.
            mListener.disableChatByAdmin(enabled);
        }
    }

    public void insertNewMessage(String message) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<>();
                params.put("txt", message);
                params.put("uname", String.valueOf(mName));
                return chatRequest("send", params);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (!isAdded()) {
                    return;
                }
                // A null result means offline or a failed request; the learner sees a generic
                // error and no reload happens.
                if (result == null) {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.chat_send_error, "chat_send_error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The server turned the message down; its message is shown and the flags are
                // updated, since a rejection may carry a block or a disabled chat.
                if (!result.optBoolean("response", false)) {
                    Toast.makeText(getActivity(), result.optString("message"), Toast.LENGTH_SHORT).show();
                    updateFlags(result);
                }
                // Reloads so that the sent message appears from the server's copy, as the list is
                // never changed locally.
                loadMessages();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
