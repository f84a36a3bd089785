/*
 * Drives a discussion feed list: adapter position 0 is a header row with a horizontal strip of
 * filter tags and a start-discussion entry, and every later position shows mDataList at index
 * position minus one. Binding the last post asks the owning DiscussionFragment for the next page,
 * and tapping a tag clears the posts, resets the fragment's skip and reloads with a filter taken
 * from that tag. Overflow-menu actions run AsyncTasks that call the API, share the single
 * progressDialog field, and on success update the list or the fragment's static refresh flags.
 * mGroupList is shared by the outer adapter, which checks it and passes it in intents, and the
 * inner GroupsAdapter, which fills and displays it.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Posts in display order; adapter position p shows mDataList.get(p - 1) because the header
	 * occupies position 0.
	 */
	private final ArrayList<DiscussionEntity> mDataList;
	private final DiscussionFragment mItemParent;
	/**
	 * mType "All" (any case) decides four things: whether others' posts offer report options,
	 * whether the start-discussion block shows, how tags are loaded, and which refresh flag a
	 * delete sets.
	 */
	private final String mType, discussionCircleId;
	/**
	 * Static, so it is shared by every instance of this adapter. loadMoreData sets it to true and
	 * nothing in this class sets it back, so further page loads stay blocked until other code
	 * clears it.
	 */
	public static boolean isLoading = false;
    /**
     * Tag entries for the header strip. They are filled lazily by GroupsAdapter.setData and read
     * by the start-discussion click check, which treats one entry or none as having no groups.
     */
    private final ArrayList<GroupEntity> mGroupList;
	private final ApplicationLevel mApp;
	private final SessionUtility mPrefs;
	/**
	 * One dialog shared by the report and delete tasks. It is created lazily in onPreExecute and
	 * dismissed and nulled in onPostExecute, so overlapping tasks reuse whichever dialog is
	 * already showing.
	 */
	private ProgressDialog progressDialog;
	private final String userId;
	/**
	 * Each task reference is kept so that starting another task of the same kind first cancels the
	 * running one.
	 */
	private ReportUserTask mReportUserTask;
	private ReportDiscussionTask mReportDiscussionTask;
	private DeleteDiscussionTask mDeleteDiscussionTask;
	private final String mCourseID, mItemId;
	private boolean isCoursePlatform = false;
	private final boolean isFromCourse;
	private final boolean isCourseDownloaded, isSample;
	/**
	 * Reused for every row; it is cloned from each row's layout before the image ratio changes, so
	 * no constraint from a previously bound row carries over.
	 */
	private final ConstraintSet set = new ConstraintSet();
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Stays null if the fragment has neither a context nor an activity at construction; every
	 * image load checks it first.
	 */
	private RequestManager mGlideRequests;

    /**
     * Stores the feed and course context. courseId, itemId, isCourseDownloaded and isSample are
     * only forwarded into intents when fromCourse is true, but isSample also blocks starting a
     * discussion. Glide is bound to the fragment's context, falling back to its activity.
     */
    public DiscussionAdapter(DiscussionFragment item, String type, boolean fromCourse, String circleId, String courseId, String itemId, boolean isCourseDownloaded, boolean isSample) {
    	mDataList = new ArrayList<>();
    	mGroupList = new ArrayList<>();
    	discussionCircleId = circleId;
    	mType = type;
    	mCourseID = courseId;
    	mItemId = itemId;
    	mItemParent = item;
    	isFromCourse = fromCourse;
    	this.isCourseDownloaded = isCourseDownloaded;
    	this.isSample = isSample;

    	mApp = ApplicationLevel.getInstance();
		mPrefs = SessionUtility.getInstance(item.getActivity());
		// Compared against each post's owner id to choose between the report and delete menu
		// items.
		userId = mApp.getUserId_2();

    	if(item.getContext() != null) {
			mGlideRequests = Glide.with(item.getContext());
		} else if(item.getActivity() != null){
			mGlideRequests = Glide.with(item.getActivity());
		}

		// Read once, so a later change to the preference does not affect an adapter that already
		// exists.
		if(mPrefs.isCoursePlatform()) {
			isCoursePlatform = true;
		}
    }
    
    @NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    	Context context = parent.getContext();
    	View view;
    	if(viewType == TYPE_HEADER) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discussion_feed_item_header, parent, false);
			return new HeaderViewHolder(view);
		} else if (viewType == TYPE_ITEM) {
			view = LayoutInflater.from(context).inflate(R.layout.discussion_feed_item, parent, false);
			return new ItemViewHolder(view);
		}
		return null;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ItemViewHolder) {
			// Converts the adapter position to a list index; for example, adapter position 1 reads
			// mDataList index 0.
			position--;
			// True only for the last post. With 12 posts, binding adapter position 12 (index 11)
			// calls loadMoreData unless a load is already flagged.
			if(closeToEnd(position)) {
				if(!isLoading) {
					loadMoreData();
				}
			}
			final ItemViewHolder viewHolder = (ItemViewHolder) holder;
			// The list index captured here is what the delete task later removes, so it refers to
			// the list as it was when this row was bound.
			final int i = position;
			final DiscussionEntity entity = mDataList.get(position);

			viewHolder.otherOptionsIcon.setOnClickListener(v -> {
				PopupMenu popup = new PopupMenu(mItemParent.getActivity(), v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.discussion_overflow_menu, popup.getMenu());
				MenuItem reportPost = popup.getMenu().findItem(R.id.report_post);
				MenuItem deletePost = popup.getMenu().findItem(R.id.delete_post);
				MenuItem reportUser = popup.getMenu().findItem(R.id.report_user);

				reportPost.setTitle(mApp.getSpString(R.string.reportabuse, "reportabuse"));
				deletePost.setTitle(mApp.getSpString(R.string.delete_post, "delete_post"));
				reportUser.setTitle(mApp.getSpString(R.string.reportuser, "reportuser"));

				// On the "All" feed, posts by other users show report-post and report-user. For
				// the user's own posts and for other feed types, both report items are hidden and
				// delete keeps the visibility given in the menu resource.
				if(mType.equalsIgnoreCase("All") && !entity.getOwnerId().equalsIgnoreCase(userId)) {
					// show report abuse option
					deletePost.setVisible(false);
					reportUser.setVisible(true);
					reportPost.setVisible(true);
				} else {
					// show delete option
					reportPost.setVisible(false);
					reportUser.setVisible(false);
				}
				// Returns false on every path. Report-user on an admin's post returns early
				// without doing anything, and report-post needs a logged-in session.
				popup.setOnMenuItemClickListener(item -> {
					if(item.getItemId() == R.id.delete_post) {
						//show progress bar and delete post
						deletePostInBackground(i, entity.getFeedId());
					} else if(item.getItemId() == R.id.report_user) {
						//report user unless the owner is an admin
						if(!entity.isAdmin()) {
							reportUserInBackground(entity.getOwnerId());
						} else {
							return false;
						}
					} else if(item.getItemId() == R.id.report_post) {
						if(mPrefs.isLoggedIn()) {
							// report post
							String feedId = entity.getFeedId();
							reportPostInBackground(feedId);
						} else {
							Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.default_login_alert, "default_login_alert"), Toast.LENGTH_SHORT).show();
						}
					}
					return false;
				});
				popup.show();
			});

			if(entity.isPinned()) {
				viewHolder.pinIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.pinIcon.setVisibility(View.GONE);
			}

			// The course tag and its separator dot show together only when the post has a
			// non-empty course item title.
			if(!entity.getCourseItemTitle().isEmpty()) {
				viewHolder.mCourseTitleTag.setText(entity.getCourseItemTitle());
				viewHolder.dot.setVisibility(View.VISIBLE);
				viewHolder.mCourseTitleTag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dot.setVisibility(View.GONE);
				viewHolder.mCourseTitleTag.setVisibility(View.GONE);
			}

			if(mGlideRequests != null) {
				mGlideRequests.load(entity.getProfileImageUrl())
						.apply(RequestOptions.circleCropTransform())
						.error(R.drawable.avatar)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(viewHolder.mProfileImageView);
			}
			// The width:height ratio is set before the image loads so the view reserves its
			// height; for example, 1200 by 800 gives "1200:800". The image is then loaded at its
			// original size.
			if(entity.getImgUrl() != null) {
				set.clone(viewHolder.mLayout);
				set.setDimensionRatio(viewHolder.mFeedItemImageView.getId(), String.format("%d:%d", entity.getImgWidth(), entity.getImgHeight()));
				set.applyTo(viewHolder.mLayout);

				if(mGlideRequests != null) {
					mGlideRequests.load(entity.getImgUrl())
							.transition(DrawableTransitionOptions.withCrossFade())
							.override(Target.SIZE_ORIGINAL).into(viewHolder.mFeedItemImageView);
				}
				viewHolder.mFeedItemImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mFeedItemImageView.setVisibility(View.GONE);
			}

			viewHolder.mProfileName.setText(entity.getName());
			// Admin authors get a verified badge at the end of the name; otherwise the drawables
			// are cleared so a recycled row loses an old badge.
			if(entity.isAdmin()) {
				viewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_verified_account,0);
			} else {
				viewHolder.mProfileName.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}

			// Links starting with the organisation alias open through a plain ACTION_VIEW intent.
			// Other links open in a Chrome Custom Tab, and fall back to ACTION_VIEW when
			// getChromeCustomTab returns null.
			viewHolder.mQuestionTextView.setMovementMethod(new TextViewLinkHandler() {
				@Override
				public void onLinkClick(String url) {
					boolean launchIntent = false;
					if(url.startsWith(mPrefs.getOrgAlias())) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						viewHolder.mQuestionTextView.getContext().startActivity(intent);
					} else {
						CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(viewHolder.mQuestionTextView.getContext());
						if(customTabsIntent != null) {
							customTabsIntent.launchUrl(viewHolder.mQuestionTextView.getContext(), Uri.parse(url));
						} else {
							launchIntent = true;
						}
					}
					if(launchIntent) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						viewHolder.mQuestionTextView.getContext().startActivity(intent);
					}
				}
			});

			viewHolder.mQuestionTextView.setText(Html.fromHtml(entity.getPostHtml()));

			viewHolder.mAnswerTextView.setText(mApp.getSpString(R.string.comment, "comment"));
			viewHolder.mTimeStamp.setText(entity.getCreatedDate());

			// The count shows only when a post has at least one comment. INVISIBLE, unlike GONE,
			// keeps the row's space.
			if(entity.getComments() != null && entity.getComments().size() > 0) {
				viewHolder.mCommentCount.setText(mApp.getSpString(R.string.view_comment, "view_comment", entity.getComments().size()));
				viewHolder.mCommentCount.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mCommentCount.setVisibility(View.INVISIBLE);
			}

			// Start Comment list screen by clicking on comment count text view
			viewHolder.mCommentCount.setOnClickListener(v -> {
				// The comment count, the comment button and the image each pass the entity as
				// "comments_data" and add the course extras only when isFromCourse is set.
				Intent intent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
				intent.putExtra("comments_data", entity);
				if(isFromCourse) {
					intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("ITEM_ID", mItemId);
					intent.putExtra("IS_SAMPLE", isSample);
				}
				mItemParent.getActivity().startActivity(intent);
			});

			viewHolder.mAnswerTextView.setOnClickListener(v -> {
				Intent intent = new Intent(mItemParent.getActivity(), CommentDetailActivity.class);
				intent.putExtra("comments_data", entity);
				if(isFromCourse) {
					intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("ITEM_ID", mItemId);
					intent.putExtra("IS_SAMPLE", isSample);
				}
				mItemParent.getActivity().startActivity(intent);
			});

			viewHolder.mFeedItemImageView.setOnClickListener(v -> {
				// An image tap opens PostDetailActivity instead of the comment screen, with the
				// same extras.
				Intent intent = new Intent(mItemParent.getActivity(), PostDetailActivity.class);
				intent.putExtra("comments_data", entity);
				if(isFromCourse) {
					intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("ITEM_ID", mItemId);
					intent.putExtra("IS_SAMPLE", isSample);
				}
				mItemParent.getActivity().startActivity(intent);
			});
		}
		else if(holder instanceof  HeaderViewHolder) {
			HeaderViewHolder header = (HeaderViewHolder)holder;
			// The tag strip is hidden only for the non-course "All" feed on a course platform.
			// Otherwise each header bind calls setData, which builds the tags once and redraws
			// them on later binds.
			if(!isFromCourse && isCoursePlatform && mType.equalsIgnoreCase("All")) {
				header.tagsViewList.setVisibility(View.GONE);
			} else {
				header.tagsAdapter.setData();
				header.tagsViewList.setVisibility(View.VISIBLE);
			}
			if(isFromCourse) {
				header.mHintTextView.setText(mApp.getSpString(R.string.enter_chat_hint, "enter_chat_hint"));
			} else {
				header.mHintTextView.setText(mApp.getSpString(R.string.start_discussion_label, "start_discussion_label"));
			}

			if(mGlideRequests != null) {
				// The thumbnail URL is built as the API root followed by "profile/<userId>/thumb";
				// the same URL is passed on to StartDiscussionActivity.
				mGlideRequests.load(ApiClient.getApiRoot() + "profile/" + mApp.getUserId_2() + "/thumb")
						.apply(RequestOptions.circleCropTransform())
						.error(R.drawable.avatar)
						.transition(DrawableTransitionOptions.withCrossFade())
						.into(header.mProfileImageView);
			}

			header.mPostQuestionConatiner.setOnClickListener(v -> {
				// Outside a course and off the course platform, one entry or none counts as no
				// groups, because the server-loaded list always starts with the synthetic "All"
				// entry. Taps made before the group request finishes, while the list is still
				// empty, also get this toast.
				if(!isFromCourse && !isCoursePlatform && (mGroupList == null || mGroupList.size() <= 1)) {
					Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.user_not_part_of_any_group_alert, "user_not_part_of_any_group_alert"), Toast.LENGTH_LONG).show();
					return;
				}

				// Sample courses may read discussions but not start one.
				if(isSample) {
					Toast.makeText(mItemParent.getActivity(),
							mApp.getSpString(R.string.enroll_in_course_alert, "enroll_in_course_alert"),
							Toast.LENGTH_SHORT)
							.show();
					return;
				}

				Intent intent = new Intent(mItemParent.getActivity(), StartDiscussionActivity.class);
				intent.putExtra("profile_url", ApiClient.getApiRoot() + "profile/" + mApp.getUserId_2() + "/thumb");

				if(isFromCourse) {
					intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
					intent.putExtra("IS_FROM_COURSE", true);
					intent.putExtra("CIRCLE_ID", discussionCircleId);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("ITEM_ID", mItemId);
				}

				// On the course platform only a flag is sent; otherwise the whole tag list goes
				// along, including the synthetic "All" entry.
				if(isCoursePlatform) {
					intent.putExtra("IS_COURSE", true);
				} else {
					intent.putExtra("groups_data", mGroupList);
				}
				mItemParent.getActivity().startActivity(intent);
			});
			// Hide "Start Discussion" block unless the feed type is "All".
			if(!mType.equalsIgnoreCase("All")) {
				header.mPostQuestionConatiner.setVisibility(View.GONE);
				header.devider1.setVisibility(View.GONE);
				header.devider2.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		if(isPositionHeader(position)) {
			return TYPE_HEADER;
			}
		return TYPE_ITEM;
	}

    @Override
    public int getItemCount() {
        // Adds one for the header, so an empty feed still shows the header row.
        return mDataList.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so an id changes whenever items shift, for example after a delete.
        return position;
    }

    /**
     * Called by tag clicks before a filtered reload; the notify also rebinds the header, which
     * redraws the tag highlights.
     */
    public void clearAdapterData() {
		mDataList.clear();
		notifyDataSetChanged();
	}

    /**
     * Appends to the end and does no de-duplication; callers that want a fresh feed clear it
     * first.
     */
    public void updateEntries(ArrayList<DiscussionEntity> items) {
        mDataList.addAll(items);
        notifyDataSetChanged();
    }

	private boolean closeToEnd(int position) {
    	return ((mDataList.size()-1) == position);
	}

	/**
	 * Treats 12 as the page size. Fewer than 12 posts means no paging and no end view. With skip 0
	 * and 12 posts, 12 >= 12 starts a load; with skip 12 and 20 posts, 20 < 24 shows the end view
	 * instead.
	 */
	private void loadMoreData() {
		if(mDataList.size() < 12) {
			return;
		}
    	if(!(mDataList.size() >= (mItemParent.getSkip() + 12))) {
			mItemParent.showFeedEndView();
			return;
		}
		isLoading = true;
		mItemParent.loadFeedTask(mType);
	}

	/**
	 * Caches the post row's child views so binding does not repeat the lookups.
	 */
	private static class ItemViewHolder extends RecyclerView.ViewHolder {

		private final ConstraintLayout mLayout;
		private final ImageView mProfileImageView, mFeedItemImageView, otherOptionsIcon, pinIcon;
		private final TextView mProfileName, mCourseTitleTag, mTimeStamp, mQuestionTextView, mAnswerTextView, mCommentCount;
		private final View dot;
		
		public ItemViewHolder(View view) {
			super(view);
			mLayout = view.findViewById(R.id.linearLayout);
			mProfileImageView = view.findViewById(R.id.profile_pic);
			mFeedItemImageView = view.findViewById(R.id.feed_image);
			otherOptionsIcon = view.findViewById(R.id.drop_down_icon);
			pinIcon = view.findViewById(R.id.pin_icon);
			mProfileName = view.findViewById(R.id.profile_name);
			mCourseTitleTag = view.findViewById(R.id.course_item_tag);
			mTimeStamp = view.findViewById(R.id.timestamp);
			mQuestionTextView = view.findViewById(R.id.txt_question);
			mAnswerTextView = view.findViewById(R.id.btn_answer);
			mCommentCount = view.findViewById(R.id.txt_comments_count);
			dot = view.findViewById(R.id.dot);
		}
	}

	/**
	 * Fetches the discussion circles on a background thread and returns a list whose first entry
	 * is a synthetic, active "All" followed by each circle, inactive. A failed request, an
	 * IOException or a non-200 status gives an empty list, while a parse error part way through
	 * returns the entries read so far.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadGroupDataTask extends AsyncTask<String,String,ArrayList<GroupEntity>> {

		GroupDelegate delegate;
		private void setDelegate(GroupDelegate delegate) {
			this.delegate = delegate;
		}

		@Override
		protected ArrayList<GroupEntity> doInBackground(String... params) {
			
			// Starts from NULL_STATUS_CODE so a thrown IOException falls through to the empty-list
			// path instead of a null response.
			ServiceResponse handlerResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			HashMap<String, String> httpParams = new HashMap<>();
			try {
				handlerResponse = ApiClient.doGetRequest("/circles/discussions/enabled/get", httpParams);
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}
			
			ArrayList<GroupEntity> groupList = new ArrayList<>();
			if (handlerResponse.getStatusCode() == 200) {

				try {
					JSONObject jsonObj = new JSONObject(handlerResponse.getResponse());
					JSONArray jarray = jsonObj.getJSONArray("data");
					
					GroupEntity obj = new GroupEntity();
					obj.setGroupId("All");
					// The name is padded with spaces; the tag click trims it before comparing it
					// with "All".
					obj.setGroupName("  All  ");
					obj.setIsActive(true);

					groupList.add(obj);
					for(int i = 0;i < jarray.length();i++) {

						GroupEntity groupObj = new GroupEntity();
						JSONObject groupJson =jarray.getJSONObject(i);
						groupObj.setGroupId(groupJson.getString("_id"));
						groupObj.setGroupName(groupJson.getString("name"));
						groupObj.setIsActive(false);
						groupList.add(groupObj);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return groupList;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<GroupEntity> result) {
			// With no delegate the result is dropped.
			if (delegate!=null)
        	    delegate.onTaskFinishGettingData(result);
		}
	}

	private interface GroupDelegate {
		
		void onTaskFinishGettingData(ArrayList<GroupEntity> result);
	}

	/**
	 * Shows the outer mGroupList as selectable tags. The list is built so exactly one tag is
	 * active, and a tap keeps it that way.
	 */
	private class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements GroupDelegate {

		private LoadGroupDataTask mLoadGroups;

		@Override
		public void onTaskFinishGettingData(ArrayList<GroupEntity> result) {
			addData(result);
		}

		/**
		 * Builds tags only while the list is empty, so repeated header binds do not duplicate
		 * them. Course chat gets All, Started, Commented and Tagged with All active; the "All"
		 * feed loads circles from the server; other feeds get Started, Commented and Tagged with
		 * Started active. The fixed tags have empty ids, so their clicks filter by name.
		 */
		public void setData() {
			if(mGroupList.size() == 0) {
				if(isFromCourse) {
					// add All, Started , Commented, Tagged tags for Chat
					GroupEntity entity = new GroupEntity();
					entity.setGroupName("All");
					entity.setGroupId("");
					entity.setIsActive(true);
					mGroupList.add(entity);

					entity = new GroupEntity();
					entity.setGroupName("Started");
					entity.setGroupId("");
					entity.setIsActive(false);
					mGroupList.add(entity);

					entity = new GroupEntity();
					entity.setGroupName("Commented");
					entity.setGroupId("");
					entity.setIsActive(false);
					mGroupList.add(entity);

					entity = new GroupEntity();
					entity.setGroupName("Tagged");
					entity.setGroupId("");
					entity.setIsActive(false);
					mGroupList.add(entity);
					notifyDataSetChanged();
				} else if (mType.equalsIgnoreCase("All")) {
					// While this request is running the list stays empty, so another header bind
					// calls this again and loadGroupData cancels the earlier request.
					loadGroupData();
				} else {
					GroupEntity entity = new GroupEntity();
					entity.setGroupName("Started");
					entity.setGroupId("");
					entity.setIsActive(true);
					mGroupList.add(entity);

					entity = new GroupEntity();
					entity.setGroupName("Commented");
					entity.setGroupId("");
					entity.setIsActive(false);
					mGroupList.add(entity);

					entity = new GroupEntity();
					entity.setGroupName("Tagged");
					entity.setGroupId("");
					entity.setIsActive(false);
					mGroupList.add(entity);
					notifyDataSetChanged();
				}
			} else {
				notifyDataSetChanged();
			}
		}

		/**
		 * Appends without checking for duplicates; a null result only triggers a redraw.
		 */
		public void addData(ArrayList<GroupEntity> item) {
			
			if(item != null) {
				mGroupList.addAll(item);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.textview_with_rounded_end_gray, parent, false);
			return new GroupViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			
			GroupViewHolder holderItem = (GroupViewHolder) viewHolder;
			final GroupEntity entity = mGroupList.get(position);
			holderItem.tag.setText(entity.getGroupName());

			// An inactive tag gets the gray background and the active tag the rounded highlight;
			// both branches set it because rows are recycled.
			if(!entity.isActive()) {
				holderItem.tag.setBackgroundResource(R.drawable.bg_rounded_end_gray);
			} else {
				holderItem.tag.setBackgroundResource(R.drawable.bg_rounded_left_right);
			}

			holderItem.tag.setOnClickListener(v -> {
				// make the tapped group the only active one and reload the feed
				if(!entity.isActive())  {

					for (GroupEntity item : mGroupList) {
						item.setIsActive(false);
					}

					// Uses the position captured at bind time, which is the same entry as entity.
					GroupEntity obj = mGroupList.get(position);
					obj.setIsActive(true);
					// Clearing notifies the outer adapter, which rebinds the header; setData then
					// sees a non-empty list and notifies this adapter, which redraws the new
					// highlight.
					clearAdapterData();
					mItemParent.setSkip(0);
					// The filter passed on depends on context. Course chat and feeds other than
					// "All" pass the tag name, so tapping "Tagged" calls loadFeedTask("Tagged").
					// The "All" feed passes the server circle id. An "All" tag always passes
					// mType.
					if(isFromCourse) {
						if(entity.getGroupName().trim().equalsIgnoreCase("All")) {
							mItemParent.loadFeedTask(mType);
						} else {
							mItemParent.loadFeedTask(entity.getGroupName());
						}
					} else if (mType.equalsIgnoreCase("All")) {
						if(entity.getGroupName().trim().equalsIgnoreCase("All")) {
							mItemParent.loadFeedTask(mType);
						} else {
							mItemParent.loadFeedTask(entity.getGroupId());
						}
					} else {
						if(entity.getGroupName().trim().equalsIgnoreCase("All")) {
							mItemParent.loadFeedTask(mType);
						} else {
							mItemParent.loadFeedTask(entity.getGroupName());
						}
					}
				}
			});
		}
		
		private class GroupViewHolder extends RecyclerView.ViewHolder {
			
			private final TextView tag;
			
			public GroupViewHolder(View view) {
				super(view);
				tag = view.findViewById(R.id.tag_textview);
			}
		}
		
		@Override
		public int getItemCount() {
			return mGroupList.size();
		}
		
		/**
		 * Runs on the thread pool, so it is not queued behind other AsyncTasks on the serial
		 * executor.
		 */
		private void loadGroupData() {
			
			if(mLoadGroups != null) {
				mLoadGroups.cancel(true);
			}
			
			mLoadGroups = new LoadGroupDataTask();
			mLoadGroups.setDelegate(this);

			mLoadGroups.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}
	
	/**
	 * Each header holder creates its own GroupsAdapter, but all of them read and change the same
	 * mGroupList.
	 */
	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		private final RecyclerView tagsViewList;
		private final ImageView mProfileImageView;
		private final TextView mHintTextView;
		private final LinearLayout mPostQuestionConatiner;
		private final GroupsAdapter tagsAdapter;
		private final View devider1, devider2;
		
		public HeaderViewHolder(View view) {
			super(view);
			Context context = view.getContext();
			
			tagsViewList = view.findViewById(R.id.discussion_groups_recycler_view);
			
			mProfileImageView = view.findViewById(R.id.profile_pic);
			mHintTextView = view.findViewById(R.id.profile_name);
			mPostQuestionConatiner = view.findViewById(R.id.post_question_container);
			devider1 = view.findViewById(R.id.devider1);
			devider2 = view.findViewById(R.id.devider2);
			tagsViewList.setLayoutManager(new LinearLayoutManager(context,RecyclerView.HORIZONTAL, false));
			tagsViewList.setNestedScrollingEnabled(false);
			tagsAdapter = new GroupsAdapter();
			tagsViewList.setAdapter(tagsAdapter);
		}
		
	}
	
	private boolean isPositionHeader(int position) {
		return position == 0;
	}
	
    /**
     * Cancels any earlier report request so only the latest one drives the shared dialog and
     * toast.
     */
    private void reportPostInBackground(String feedId) {
    	if(mReportDiscussionTask != null) {
    		mReportDiscussionTask.cancel(true);
    	}
    	mReportDiscussionTask = new ReportDiscussionTask();
    	mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    /**
     * The parameter holds the post owner's id; ReportUserTask is given the activity for its own
     * UI.
     */
    private void reportUserInBackground(String entity) {

		if (mReportUserTask != null) {
			mReportUserTask.cancel(true);
		}

		mReportUserTask = new ReportUserTask(mItemParent.getActivity());
		mReportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
	}

	/**
	 * The list index goes to the task so a successful delete can remove that row locally without
	 * reloading.
	 */
	private void deletePostInBackground(int i, String feedId) {
		if(this.mDeleteDiscussionTask != null) {
			this.mDeleteDiscussionTask.cancel(true);
		}
		this.mDeleteDiscussionTask = new DeleteDiscussionTask(i);
		this.mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
	}

	/**
	 * Posts to the feed's reportabuse endpoint and turns the outcome into a string: "true",
	 * "false", "no_internet", or the auth-mismatch text taken from the response body.
	 */
	public class ReportDiscussionTask extends AsyncTask<String, Void, String> {


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(mItemParent.getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.reporting_post, "reporting_post"));
			}

			if(!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The connectivity check runs on the worker thread before any request, so offline
			// users get a specific toast.
			if (Utility.isInternetConnected(mItemParent.getActivity())) {

				ServiceResponse handlerResponse = null;
				HashMap<String, String> httpParams = new HashMap<>();

				try {
					handlerResponse = ApiClient.doPostRequest("/feeds/"+ params[0] +"/reportabuse", httpParams);
				} catch (IllegalStateException | IOException e) {
					e.printStackTrace();
					return "false";
				}

				if (handlerResponse.getResponse().equals("Auth token do not match")) {
					return "Auth token do not match";
				} else if (handlerResponse.getStatusCode() != 200) {
					return "false";
				}
				return "true";
			} else {
				return "no_internet";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			switch (result) {
				case "true":
					Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.post_reported, "post_reported"), Toast.LENGTH_SHORT).show();
					break;
				// An auth mismatch sends the user to login and finishes the host activity.
				case "Auth token do not match":
					cancel(true);
					Utility.startLoginActivity(mItemParent.getActivity());
					mItemParent.getActivity().finish();
					break;
				case "no_internet":
					Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts to the activity's delete endpoint and returns the same result strings as the report
	 * task; pos is the list index captured at bind time.
	 */
	public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {

		int pos;
		DeleteDiscussionTask(int i) {
			pos = i;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(mItemParent.getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(mApp.getSpString(R.string.deleting_post, "deleting_post"));
			}

			if(!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (Utility.isInternetConnected(mItemParent.getActivity())) {

				ServiceResponse handlerResponse;
				HashMap<String, String> httpParams = new HashMap<>();

				try {
					handlerResponse = ApiClient.doPostRequest("/activities/"+params[0]+"/delete", httpParams);
				} catch (IllegalStateException | IOException e) {
					e.printStackTrace();
					return "false";
				}

				if (handlerResponse.getResponse().equals("Auth token do not match")) {
					return "Auth token do not match";
				} else if (handlerResponse.getStatusCode() != 200) {
					return "false";
				}
				return "true";
			} else {
				return "no_internet";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			switch (result) {
				case "true":
					// On success it sets a static flag on DiscussionFragment, mRefreshMyFeed when
					// this is the "All" feed and mRefreshFeed otherwise, then removes the row. For
					// example, deleting the post bound at adapter position 3 removes mDataList
					// index 2.
					if(mType.equalsIgnoreCase("All")) {
						DiscussionFragment.mRefreshMyFeed = true;
					} else {
						DiscussionFragment.mRefreshFeed = true;
					}
					mDataList.remove(pos);
					notifyDataSetChanged();
					// Removing the last post switches the fragment to its no-content view.
					if(mDataList.size() == 0) {
						mItemParent.showNoContentView();
					}
					break;
				case "Auth token do not match":
					cancel(true);
					Utility.startLoginActivity(mItemParent.getActivity());
					mItemParent.getActivity().finish();
					break;
				case "no_internet":
					Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(mItemParent.getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns the live list that backs the tags, so changes made by callers show up in the tag
	 * strip.
	 */
	public ArrayList<GroupEntity> getUserGroups() {
		return mGroupList;
	}

	/**
	 * Makes the first tag the only active one. It changes only the flags, so the highlight updates
	 * the next time the tag adapter is notified, for example by setData when the header is
	 * rebound.
	 */
	public void refreshAllGroupData() {

		if(mGroupList != null && mGroupList.size() > 0) {
			for(GroupEntity item : mGroupList ) {
				item.setIsActive(false);
			}
			mGroupList.get(0).setIsActive(true);
		}
	}
}
