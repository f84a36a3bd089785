/*
 * Shows the comments of one discussion in a RecyclerView and lets the user delete their own
 * comment, or report another user's comment or the user themselves. The constructor takes the
 * comment list and feed id from a DiscussionEntity. onBindViewHolder fills each row and wires an
 * overflow menu whose choices start background tasks; each task kind lives in its own field, so
 * starting one cancels the previous task of that kind. The comment-report and delete tasks share
 * one progress dialog. A successful delete removes the row and publishes the updated list through
 * DiscussionFragment's static fields, while an auth-token mismatch sends the user to login and
 * finishes the activity.
 */
package com.galridex.reader.adapters;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ReportUserTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.TextViewLinkHandler;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Typed as CommentDetailActivity rather than a plain Context so the tasks can call finish() on
     * it after redirecting to login.
     */
    private final CommentDetailActivity mContext;
    /**
     * Holds the list reference taken from the DiscussionEntity. It may be null, which getItemCount
     * treats as empty and addComment replaces with a new list.
     */
    private ArrayList<CommentsEntity> mDataList;
    private final RequestManager mGlideRequests;
    /**
     * activityId is the discussion's feed id, sent as the "activityId" parameter of every report
     * and delete request. userId is the signed-in user's id, compared with each comment's author
     * to decide which menu items appear.
     */
    private final String activityId, userId;
    private final ApplicationLevel mApp;
    /**
     * One field per task kind so reportUserInBackground, reportCommentInBackground and
     * deleteCommentInBackground can cancel the earlier run of the same kind before starting a new
     * one.
     */
    private ReportUserTask mReportUserTask;
    private ReportCommentTask mReportCommentTask;
    private DeleteCommentTask mDeleteCommentTask;
    /**
     * Shared by ReportCommentTask and DeleteCommentTask. Its message is set only when it is
     * created, so a task that finds an existing dialog keeps that dialog's text.
     */
    private ProgressDialog progressDialog;

    public CommentsAdapter(CommentDetailActivity mContext, DiscussionEntity discussionEntity) {
        this.mContext = mContext;
        mDataList = discussionEntity.getComments();
        activityId = discussionEntity.getFeedId();
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        mGlideRequests = Glide.with(mContext);

    }


    /**
     * There is a single row layout, so viewType is not consulted.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_view, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ItemViewHolder.
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        final CommentsEntity item = mDataList.get(position);

        itemViewHolder.otherOptionsIcon.setVisibility(View.VISIBLE);
        // The listener captures this bind's position and item; the captured position is what a
        // later delete removes from mDataList.
        itemViewHolder.otherOptionsIcon.setOnClickListener(v -> {
            final PopupMenu popupMenu = new PopupMenu(mContext, v);
            popupMenu.getMenuInflater().inflate(R.menu.comments_overflow_menu, popupMenu.getMenu());
            final MenuItem deleteComment = popupMenu.getMenu().findItem(R.id.delete_comment);
            final MenuItem reportComment = popupMenu.getMenu().findItem(R.id.report_comment);
            final MenuItem reportUser = popupMenu.getMenu().findItem(R.id.report_user);
            deleteComment.setTitle(mApp.getSpString(R.string.delete_comment, "delete_comment"));
            reportComment.setTitle(mApp.getSpString(R.string.reportcomment, "reportcomment"));
            reportUser.setTitle(mApp.getSpString(R.string.reportuser, "reportuser"));
            // For another user's comment, delete is hidden and both report items are shown. For
            // the user's own comment, both reports are hidden and delete keeps its inflated
            // visibility. The match ignores case and needs a non-null author id.
            if (!item.getUserId().equalsIgnoreCase(userId)) {
                deleteComment.setVisible(false);
                reportUser.setVisible(true);
                reportComment.setVisible(true);
            } else {
                reportUser.setVisible(false);
                reportComment.setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(menuItem -> {

                if (menuItem.getItemId() == R.id.delete_comment) {
                    deleteCommentInBackground(position, item.getCommentId());
                } else if (menuItem.getItemId() == R.id.report_user) {
                    // Admin authors cannot be reported; the menu click is simply consumed without
                    // starting a task.
                    if (item.isAdmin()) {
                        return false;
                    }
                    reportUserInBackground(item.getUserId());
                } else if (menuItem.getItemId() == R.id.report_comment) {
                    // Only reporting a comment checks the login session here; delete and
                    // report-user start their tasks directly.
                    if (SessionUtility.getInstance(mContext).isLoggedIn()) {
                        reportCommentInBackground(item.getCommentId());
                    } else {
                        Toast.makeText(mContext, mApp.getSpString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            });
            popupMenu.show();


        });

        // The avatar is circle-cropped, and the bundled avatar drawable is shown if loading fails.
        mGlideRequests.load(item.getProfileUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemViewHolder.mProfileImageView);


        itemViewHolder.mProfileName.setText(item.getName());

        // The verified badge goes at the end of the name. It is explicitly cleared for non-admins
        // because recycled holders may still carry it from an earlier row.
        if (item.isAdmin()) {
            itemViewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            itemViewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }


        // A link tap opens in a Custom Tab when Utility supplies one. Otherwise a generic
        // ACTION_VIEW intent for the URL is started from the text view's context.
        itemViewHolder.mCommentTextView.setMovementMethod(new TextViewLinkHandler() {
            @Override
            public void onLinkClick(final String url) {
                final CustomTabsIntent intent = Utility.getChromeCustomTab(itemViewHolder.mCommentTextView.getContext());
                if (intent != null) {
                    intent.launchUrl(itemViewHolder.mCommentTextView.getContext(), Uri.parse(url));
                } else {
                    final Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse(url));
                    itemViewHolder.mCommentTextView.getContext().startActivity(intent2);
                }
            }
        });
        // The comment body is stored as HTML and rendered to styled text, so its links reach the
        // link handler set above.
        itemViewHolder.mCommentTextView.setText(Html.fromHtml(item.getCommentHtml()));
        itemViewHolder.mTimetampTextView.setText(item.getTime());


        // The attached image appears only when a URL exists. Setting GONE otherwise stops a
        // recycled holder from showing the previous row's image.
        if (item.getImgUrl() != null) {
            mGlideRequests.load(item.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemViewHolder.mCommentItemImageView);
            itemViewHolder.mCommentItemImageView.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.mCommentItemImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 for both a null and an empty list, so the adapter never dereferences a missing
     * list.
     */
    @Override
    public int getItemCount() {
        if (mDataList != null && mDataList.size() > 0) {
            return mDataList.size();
        } else {
            return 0;
        }
    }

    /**
     * Looks up each child view once per inflated row so binding does no findViewById calls.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mProfileImageView, otherOptionsIcon, mCommentItemImageView;
        private final TextView mProfileName, mTimetampTextView, mCommentTextView;

        public ItemViewHolder(View v) {
            super(v);
            mProfileImageView = v.findViewById(R.id.profile_pic);
            otherOptionsIcon = v.findViewById(R.id.drop_down_icon);
            mCommentItemImageView = v.findViewById(R.id.comment_image);
            mProfileName = v.findViewById(R.id.profile_name);
            mTimetampTextView = v.findViewById(R.id.timestamp);
            mCommentTextView = v.findViewById(R.id.txt_comment);

        }
    }

    /**
     * Appends the new comment at the end, creating the list first if the entity had none, then
     * redraws every row.
     */
    public void addComment(CommentsEntity commentsEntity) {
        if (mDataList == null)
            mDataList = new ArrayList<>();
        mDataList.add(commentsEntity);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's live list, not a copy, so callers see later additions and deletions.
     */
    public ArrayList<CommentsEntity> getCommentsData() {
        return mDataList;
    }

    /**
     * The id is just the position, so a row's id changes when an earlier comment is deleted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR so the request is not queued behind other AsyncTasks on the
     * default serial executor.
     */
    private void reportCommentInBackground(String commentId) {
        if (mReportCommentTask != null) {
            mReportCommentTask.cancel(true);
        }
        mReportCommentTask = new ReportCommentTask();
        mReportCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);
    }

    private void reportUserInBackground(String userId) {
        if (mReportUserTask != null) {
            mReportUserTask.cancel(true);
        }
        mReportUserTask = new ReportUserTask(mContext);
        mReportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }

    /**
     * pos is the adapter position captured at bind time. It is handed to the task so onPostExecute
     * knows which entry to drop.
     */
    private void deleteCommentInBackground(int pos, String commentId) {
        if (mDeleteCommentTask != null) {
            mDeleteCommentTask.cancel(true);
        }
        mDeleteCommentTask = new DeleteCommentTask(pos);
        mDeleteCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId);
    }

    public class ReportCommentTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built only when none exists, so a dialog already open from another
            // task is reused rather than stacked.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.reporting_comment, "reporting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // The result is one of four strings, "true", "false", "no_internet" or "Auth token do
            // not match", and onPostExecute switches on it. Network and state exceptions collapse
            // into "false".
            if (Utility.isInternetConnected(mContext)) {

                ServiceResponse response;
                Map<String, String> params = new HashMap<>();

                params.put("activityId", activityId);
                try {
                    // Posts to comments/<commentId>/reportabuse with the discussion's activityId
                    // as the only parameter.
                    response = ApiClient.doPostRequest("comments/" + strings[0] + "/reportabuse", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The token text is checked before the status code, so a mismatch leads to
                // re-login whatever status the server returned.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Nulling the dialog after dismissing it lets the next task build a fresh one carrying
            // its own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (s) {

                case "true":
                    Toast.makeText(mContext, mApp.getSpString(R.string.comment_reported, "comment_reported"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(mContext, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                // An invalid token ends the session flow: login is started and this activity is
                // finished, so the comment screen is not left open.
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    mContext.finish();
                    break;
                default:
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();

                    break;
            }


        }


    }

    public class DeleteCommentTask extends AsyncTask<String, Void, String> {
        /**
         * Index into mDataList of the comment being deleted, fixed when the task is created.
         */
        int pos;

        DeleteCommentTask(int selectedPosition) {
            pos = selectedPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.deleting_comment, "deleting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            if (Utility.isInternetConnected(mContext)) {

                ServiceResponse response;
                Map<String, String> params = new HashMap<>();

                params.put("activityId", activityId);
                try {
                    // Same request shape as reporting, but to comments/<commentId>/delete.
                    response = ApiClient.doPostRequest("comments/" + strings[0] + "/delete", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }


                // As with reporting, an auth mismatch takes priority over the HTTP status.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }

                if (response.getStatusCode() == 200) {
                    return "true";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (s) {
                case "true":
                    // Tell the discussion feed to pick up the changed comment list
                    DiscussionFragment.mRefreshMyFeed = true;
                    // Removes by the captured index. For example, deleting position 2 of five
                    // comments leaves four, and the former positions 3 and 4 shift to 2 and 3.
                    mDataList.remove(pos);
                    // Hands DiscussionFragment the same list object the adapter holds, together
                    // with the feed id, so the feed can update that discussion's comments.
                    DiscussionFragment.refreshCommentData = mDataList;
                    DiscussionFragment.mRefreshFeedId = activityId;
                    // A full refresh is needed because every row after the removed one changes
                    // position.
                    notifyDataSetChanged();
                    break;
                case "no_internet":
                    Toast.makeText(mContext, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    mContext.finish();
                    break;
                // "false" and any other result fall through to the generic error toast, and the
                // list stays unchanged.
                default:
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }


    }

}
