/*
 * Drives a RecyclerView list of courses in one of three modes: the main list, archived courses, or
 * package courses, fixed by which constructor is used. Each row shows course details and an
 * overflow popup menu; menu choices either go to the OnItemClickListener callbacks or start a
 * local remove-from-device flow. SD-card import and removal run as AsyncTasks that call the server
 * and update preferences. They then move the row's download status through "download",
 * "downloading" and "remove" before redrawing the list. Both tasks share the one progressDialog
 * field, and both clear the static MyCoursesFragment.mDownloading flag.
 */
package com.galridex.reader.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose rows are VideoViewHolder instances bound from courseList. Rows rely on the
 * BookEntity download-status string, which this class rewrites in place as imports and removals
 * finish.
 */
public class MyCourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    public static final String TAG = "MyCourseListAdapter";
    /**
     * Replaced wholesale by upDateEntries. May be null, which getItemCount reports as zero rows.
     */
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    private final Context mContext;
    private final SessionUtility prefs;
    private final RequestManager mGlideRequests;
    private final ApplicationLevel mApp;
    /**
     * Created lazily and shared by the import and delete tasks. Whichever task finishes first
     * dismisses it and sets it back to null, so a later task builds a fresh one.
     */
    private ProgressDialog progressDialog;
    /**
     * At most one of isArchiveCourses and isPackageCourses is true. Both stay false for the main
     * list built by the three-argument constructor.
     */
    private boolean isArchiveCourses = false;
    /**
     * Organization setting "archiveCourseSupport". When false, the archive icon is hidden for
     * downloadable courses and the archive menu entry is hidden once a course is on the device.
     */
    private boolean showArchiveCourseFlag = true;
    /**
     * Substituted into the not-downloadable alert text. Falls back to a fixed default address when
     * the organization setting is an empty string.
     */
    private String mSupportEmail;
    private final String courseLabel;
    private final String sdCardCourseLabel;
    private final String packageLabel;
    private final String expiredLabel;
    private final String liveStatusLabel;
    private boolean isPackageCourses = false;

    /**
     * Callbacks into the host. The int arguments are the adapter position stored in the row's
     * archive icon tag at bind time.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        void onStartCourseImport(BookEntity entity);
        void archiveCourse(String courseId,int position);
        void unArchiveCourse(String courseId, int position);
        void downloadCertificate(String courseId,int position);
    }

    /**
     * Main-list constructor. It is the only one that reads the organization's archive-support
     * setting.
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context context, ArrayList<BookEntity> courseList) {
        this.courseList = courseList;
        this.listener = listener;
        mContext = context;
        prefs = SessionUtility.getInstance(context);
        mGlideRequests = Glide.with(mContext);
        mApp = ApplicationLevel.getInstance();
        // Defaults to true when the organization has no such setting.
        showArchiveCourseFlag = prefs.getBooleanFromOrgByTag("archiveCourseSupport", true);
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if(mSupportEmail.length() == 0){
            mSupportEmail = "support@company.example";
        }
        // Labels are looked up once here, so each bind reuses the same strings instead of
        // resolving them per row.
        courseLabel = mApp.getSpString(R.string.course_label,"course_label");
        sdCardCourseLabel = mApp.getSpString(R.string.sd_card_course_label,"sd_card_course_label");

        packageLabel = mApp.getSpString(R.string.package_label,"package_label");
        expiredLabel = mApp.getSpString(R.string.expired,"expired");
        liveStatusLabel = mApp.getSpString(R.string.live_now,"live_now");

    }

    /**
     * The flag picks archive mode when true and package mode when false. showArchiveCourseFlag
     * keeps its field default of true here, because this constructor never reads the organization
     * setting.
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context context, ArrayList<BookEntity> courseList,boolean fromArchive) {
        this.courseList = courseList;
        this.listener = listener;
        mContext = context;
        if(fromArchive) {
            isArchiveCourses = true;
        } else {
            isPackageCourses = true;
        }
        prefs = SessionUtility.getInstance(context);
        mGlideRequests = Glide.with(mContext);
        mApp = ApplicationLevel.getInstance();
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if(mSupportEmail.length() == 0){
            mSupportEmail = "support@company.example";
        }
        courseLabel = mApp.getSpString(R.string.course_label,"course_label");
        sdCardCourseLabel = mApp.getSpString(R.string.sd_card_course_label,"sd_card_course_label");

        packageLabel = mApp.getSpString(R.string.package_label,"package_label");
        expiredLabel = mApp.getSpString(R.string.expired,"expired");
        liveStatusLabel = mApp.getSpString(R.string.live_now,"live_now");

    }

    /**
     * Every row uses the same layout. The int argument is the view type, which is ignored here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int pos) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_course_item, viewGroup ,false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast is always valid, because onCreateViewHolder only ever creates VideoViewHolder.
        VideoViewHolder holder = (VideoViewHolder) viewHolder;
        holder.bind(courseList.get(i), i, listener);

    }

    @Override
    public int getItemCount() {
        if(null != courseList)
            return courseList.size();
        else
            return 0;
    }

    private void init() {
    }

    /**
     * Row ids are simply adapter positions, so an id follows the position rather than the course.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's views. Labels that never change between courses are set once in the
     * constructor instead of on every bind.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        TextView instructor;
        TextView validity;
        ImageView sdCardCourseDownloadStatus;
        ImageView mArchiveIcon;

        private final TextView mUserCount;
        private final TextView mDiscussionCount;
        private final TextView mLiveStatus;
        private final TextView mCourseLabelTextView;
        private final TextView mPackageLabelTextView;
        private final TextView mExpiredLabelTextView;
        private final LinearLayout mCountsContainer;
        ImageView thumbnail;
        private final ProgressBar mCourseProgress;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.course_item_title);
            instructor = itemView.findViewById(R.id.course_item_author);
            validity = itemView.findViewById(R.id.course_item_subject);
            sdCardCourseDownloadStatus = itemView.findViewById(R.id.sd_card_course_status);
            mArchiveIcon = itemView.findViewById(R.id.archive_course_icon);
            mUserCount = itemView.findViewById(R.id.user_count);
            mDiscussionCount = itemView.findViewById(R.id.discussion_count);
            mLiveStatus = itemView.findViewById(R.id.live_status);
            mCourseLabelTextView = itemView.findViewById(R.id.course_label);
            mPackageLabelTextView = itemView.findViewById(R.id.package_label);
            mExpiredLabelTextView = itemView.findViewById(R.id.expired_label);
            mCountsContainer = itemView.findViewById(R.id.user_count_container);
            thumbnail = itemView.findViewById(R.id.course_item_thumnail);
            mCourseProgress = itemView.findViewById(R.id.course_progress_bar);
            // These three texts are the same for every course, so they are set once per holder
            // rather than per bind.
            mPackageLabelTextView.setText(packageLabel);
            mExpiredLabelTextView.setText(expiredLabel);
            mLiveStatus.setText(liveStatusLabel);
        }

        /**
         * Every visibility is set on both branches where possible, because holders are recycled
         * and would otherwise keep a previous course's state. Later blocks can override earlier
         * ones. The archive icon is first set by package mode and then may be changed again by the
         * download-status branch below.
         */
        public void bind(final BookEntity item, int pos, OnItemClickListener listener) {
            title.setText(item.getTitle());
            if (item.getPublisher().isEmpty()) {
                instructor.setVisibility(View.GONE);
            } else {
                instructor.setText(item.getPublisher());
                instructor.setVisibility(View.VISIBLE);
            }
            validity.setText(item.getSubject());

            // The validity line shows only when the subject text is non-empty and the course asks
            // for it.
            if (!item.getSubject().isEmpty() && item.isShowValidity()) {
                validity.setVisibility(View.VISIBLE);
            } else {
                validity.setVisibility(View.GONE);
            }

            // In package mode the icon is kept visible only for courses that have a certificate,
            // since that is the only entry left in that menu for them.
            if(isPackageCourses && !item.isCertificate()) {
                mArchiveIcon.setVisibility(View.INVISIBLE);
            } else {
                mArchiveIcon.setVisibility(View.VISIBLE);
            }

            // The position is kept as the view tag, so the click handler reports the position from
            // the latest bind.
            mArchiveIcon.setTag(pos);

            if(item.isExpired()) {
                mExpiredLabelTextView.setVisibility(View.VISIBLE);
                title.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            } else {
                mExpiredLabelTextView.setVisibility(View.GONE);
                title.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
            }

            // The live badge shows if either count is positive. For example, 0 live tests and 2
            // live classes shows it.
            if(item.getLiveTestCount() <= 0 && item.getLiveClassCount() <= 0) {
                mLiveStatus.setVisibility(View.GONE);
            } else {
                mLiveStatus.setVisibility(View.VISIBLE);
            }

            // The discussion count is shown only alongside a positive user count. A course with 0
            // users hides both counts.
            if(item.getUserCount() > 0) {
                mUserCount.setText(String.valueOf(item.getUserCount()));
                mDiscussionCount.setText(String.valueOf(item.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mCountsContainer.setVisibility(View.GONE);
            }


            final BookEntity finalItem = item;

            // Falls back to the default cover drawable when the thumbnail load fails.
            mGlideRequests.load(item.getThumbnailUrl()).error(R.drawable.bg_course_cover).transition(DrawableTransitionOptions.withCrossFade()).into(thumbnail);

            // Package-type courses carry no progress bar, so it shows only for other types, with
            // getCourseProgress as its value.
            if(item.getCourseType().equalsIgnoreCase("package")){
                mPackageLabelTextView.setVisibility(View.VISIBLE);
                mCourseLabelTextView.setVisibility(View.GONE);
                mCourseProgress.setVisibility(View.GONE);
            } else {
                mCourseProgress.setProgress(item.getCourseProgress());
                mCourseProgress.setVisibility(View.VISIBLE);
                mPackageLabelTextView.setVisibility(View.GONE);
                mCourseLabelTextView.setVisibility(View.VISIBLE);
            }

            // The SD-card branch applies only outside archive mode and to courses not downloaded
            // item by item. "download" or "downloading" shows the import icon, and "remove" shows
            // the remove icon.
            if(!isArchiveCourses && !Utility.isIndivisualItemDownload(item.getCourseType())) {
                if(item.getDonloadStatus().equalsIgnoreCase("download") || item.getDonloadStatus().equalsIgnoreCase("downloading")) {
                    sdCardCourseDownloadStatus.setBackgroundResource(R.drawable.ic_import_course);
                    mCourseLabelTextView.setText(sdCardCourseLabel);
                    sdCardCourseDownloadStatus.setVisibility(View.VISIBLE);
                    // With archive support off, a course not yet on the device gets no overflow
                    // icon.
                    if(!showArchiveCourseFlag){
                        mArchiveIcon.setVisibility(View.INVISIBLE);
                    }
                } else if(item.getDonloadStatus().equalsIgnoreCase("remove")) {
                    sdCardCourseDownloadStatus.setBackgroundResource(R.drawable.ic_remove_course);
                    mCourseLabelTextView.setText(sdCardCourseLabel);
                    sdCardCourseDownloadStatus.setVisibility(View.VISIBLE);
                    mArchiveIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Archived and item-by-item courses show the plain course label with no SD-card
                // status icon.
                sdCardCourseDownloadStatus.setVisibility(View.GONE);
                mCourseLabelTextView.setText(courseLabel);
                if(!showArchiveCourseFlag){
                    mArchiveIcon.setVisibility(View.INVISIBLE);
                }
            }

            // A row tap passes the whole entity to the host, which decides between opening and
            // importing.
            itemView.setOnClickListener(v -> {
                listener.onItemClick(item);
            });

            // The icon is disabled while the popup is built and enabled again right after show.
            mArchiveIcon.setOnClickListener(v -> {
                mArchiveIcon.setEnabled(false);

                // Read from the tag, not from the bind argument, so the value matches the last
                // bind of this holder.
                int posVal = (int) v.getTag();

                PopupMenu popupMenu = new PopupMenu(mContext, v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                // Package mode hides the archive entry. Delete is offered only for courses
                // downloaded as a whole and currently in "remove" state.
                if(isPackageCourses) {
                    inflater.inflate(R.menu.overflow_menu_archive, popupMenu.getMenu());
                    popupMenu.getMenu().findItem(R.id.download_certificate).setVisible(item.isCertificate());
                    popupMenu.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.menu_remove_course).setTitle(mApp.getSpString(R.string.delete_course_label,"delete_course_label"));
                    popupMenu.getMenu().findItem(R.id.download_certificate).setTitle(mApp.getSpString(R.string.download_certificate,"download_certificate"));
                    if(Utility.isIndivisualItemDownload(item.getCourseType()))
                    {
                        popupMenu.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                    }
                    else {
                        popupMenu.getMenu().findItem(R.id.menu_remove_course).setVisible(item.getDonloadStatus().equalsIgnoreCase("remove"));
                    }
                } else {
                    // Archive mode offers only unhide and, when available, the certificate
                    // download.
                    if (isArchiveCourses) {
                        inflater.inflate(R.menu.overflow_menu_unarchive, popupMenu.getMenu());
                        popupMenu.getMenu().findItem(R.id.menu_remove_course).setVisible(false);

                        popupMenu.getMenu().findItem(R.id.menu_remove_item).setTitle(mApp.getSpString(R.string.unhide,"unhide"));
                        popupMenu.getMenu().findItem(R.id.download_certificate).setTitle(mApp.getSpString(R.string.download_certificate,"download_certificate"));
                        popupMenu.getMenu().findItem(R.id.download_certificate).setVisible(item.isCertificate());
                    } else {
                        // Main list: the archive entry becomes "add to archive".
                        inflater.inflate(R.menu.overflow_menu_archive, popupMenu.getMenu());
                        popupMenu.getMenu().findItem(R.id.download_certificate).setVisible(item.isCertificate());
                        popupMenu.getMenu().findItem(R.id.menu_remove_item).setTitle(mApp.getSpString(R.string.add_to_archive,"add_to_archive"));
                        popupMenu.getMenu().findItem(R.id.menu_remove_course).setTitle(mApp.getSpString(R.string.delete_course_label,"delete_course_label"));
                        popupMenu.getMenu().findItem(R.id.download_certificate).setTitle(mApp.getSpString(R.string.download_certificate,"download_certificate"));
                        if(Utility.isIndivisualItemDownload(item.getCourseType()))
                        {
                            popupMenu.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                        }
                        else {
                            // Delete appears only once the course is on the device. In that state,
                            // archive support off also removes the archive entry, leaving delete
                            // and possibly the certificate.
                            if (item.getDonloadStatus().equalsIgnoreCase("remove")) {
                                popupMenu.getMenu().findItem(R.id.menu_remove_course).setVisible(true);
                                if (!showArchiveCourseFlag) {
                                    popupMenu.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                                }
                            } else {
                                popupMenu.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                            }
                        }
                    }
                }
                popupMenu.show();
                mArchiveIcon.setEnabled(true);
                // Dispatch order matters. The certificate is checked first. In archive mode any
                // other item means unarchive. In the main list the archive entry archives, and any
                // remaining item (delete) runs the local removal flow.
                popupMenu.setOnMenuItemClickListener(item1 -> {
                    if(item1.getItemId() == R.id.download_certificate) {
                        listener.downloadCertificate(finalItem.getBookId(),posVal);
                    } else {
                        if (isArchiveCourses) {
                            listener.unArchiveCourse(finalItem.getBookId(), posVal);
                        } else {
                            if (item1.getItemId() == R.id.menu_remove_item) {
                                listener.archiveCourse(finalItem.getBookId(), posVal);
                            } else {
                                removeSdCardCourse(finalItem);
                            }
                        }
                    }
                    // Returning false leaves the click reported as not consumed by this handler.
                    return false;
                });
            });
        }
    }

    /**
     * Removal needs the network because the server must be told. Offline, only a toast is shown
     * and nothing is changed.
     */
    private void removeSdCardCourse(BookEntity finalItem) {
        if(Utility.isInternetConnected(mContext)) {
            new AlertDialog.Builder(mContext).setTitle(mApp.getSpString(R.string.delete_course_label,"delete_course_label"))
                    .setMessage(mApp.getSpString(R.string.delete_course_alert,"delete_course_alert"))
                    .setCancelable(true)
                    .setNeutralButton(mApp.getSpString(R.string.ok,"ok"), (dialog, which)
                            -> deleteCourseInBackground(finalItem.getBookId(),finalItem.getCourseType()))
                    .setNegativeButton(mApp.getSpString(R.string.cancel,"cancel"), (dialog, which) -> dialog.dismiss()).show();
        } else {
            Toast.makeText(mContext, mApp.getSpString(R.string.delete_course_network_alert,"delete_course_network_alert"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message is filled with the organization's per-course download limit and the support
     * address.
     */
    public void showCourseNotDownloadableAlert() {
        Utility.alertdialog(mContext, mApp.getSpString(R.string.download_error,"download_error"), mApp.getSpString(R.string.course_not_downloadable_alert,"course_not_downloadable_alert", prefs.getOrganizationInfoByString("downloadsPerCourse"),mSupportEmail));
    }

    /**
     * Non-cancelable, so the user must press OK to leave it.
     */
    public void showCourseActivationAlertMessage(){
        new AlertDialog.Builder(mContext).setMessage(mApp.getSpString(R.string.show_course_activation_alert_message,"show_course_activation_alert_message")).setCancelable(false)
                .setPositiveButton(mApp.getSpString(R.string.ok,"ok"), (dialog, id) -> dialog.dismiss()).show();
    }

    /**
     * Swaps the list reference and redraws every row. Row positions stored in tags are refreshed
     * on rebind.
     */
    public void upDateEntries(ArrayList<BookEntity> mBooks) {
        this.courseList = mBooks;
        notifyDataSetChanged();
    }

    /**
     * The organization's "downloadsPerCourse" must be an integer string, because parseInt throws
     * otherwise. For example, with a limit of 3, a count of 2 returns true. A count of 3 defers to
     * whether this device id is already allowed for the course.
     */
    public boolean isCourseDownloadable(String bookId) {
        int allowedDownloadCount = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        if(prefs.getCourseDownloadCountByCourseId(bookId) < allowedDownloadCount) {
            return true;
        } else {
            return prefs.isCourseDownloadableByDeviceId(bookId, Utility.getDeviceId(mContext));
        }
    }

    public boolean isCourseDownloaded(String bookId) {
        String downloadedCourseList = prefs.getDownloadedCoursesIdList();
        // The stored ids are comma-separated, and the split absorbs spaces around commas, so "a1,
        // b2 ,c3" gives a1, b2 and c3. Matching is exact, so "b" does not match "b2".
        List<String> myBooks = Arrays.asList(downloadedCourseList.split("\\s*,\\s*"));
        if(myBooks.contains(bookId))
            return true;
        else
            return false;
    }

    /**
     * Asks for confirmation before handing off to the listener to begin an import. Cancel only
     * closes the dialog.
     */
    public void handleSdCardTypeCoursesOnClickEvent(BookEntity item) {
        new AlertDialog.Builder(mContext).setMessage(mApp.getSpString(R.string.import_sdcard_course_msg,"import_sdcard_course_msg")).setCancelable(false)
                .setPositiveButton(mApp.getSpString(R.string.import_course,"import_course"), (dialog, id) -> {
                    dialog.dismiss();
                    browseCourseFolder(item);
                }).setNegativeButton(mApp.getSpString(R.string.cancel,"cancel"), (dialog, id) -> dialog.dismiss()).show();
    }

    private void browseCourseFolder(BookEntity item) {
        listener.onStartCourseImport(item);
    }


    /**
     * Resets the row to "download" and clears the global downloading flag. Passing "sdcard" here
     * deletes nothing on disk, because deleteCourseOnFileSystem returns early for that type.
     */
    private void onImportFailed(String courseId,String downloadType) {
        deleteCourseOnFileSystem(courseId, downloadType);
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(courseId, "download");
        notifyDataSetChanged();
    }

    /**
     * Used after a successful removal to put the row back into the not-downloaded state.
     */
    private void onCheckIncompleted(String courseId) {
        updateCourseDownloadStatusInListItem(courseId, "download");
        notifyDataSetChanged();
    }

    /**
     * Only the first entry with a matching id is updated. An unknown id changes nothing. Callers
     * must redraw afterwards themselves.
     */
    private void updateCourseDownloadStatusInListItem(String courseId, String downloadStatus){
        for(BookEntity r:courseList)
        {
            if(r.getBookId().equals(courseId))
            {
                r.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    /**
     * Marks the row as downloading and records the chosen folder URI as the SD-card base path
     * before the background check starts. The row therefore shows progress state even if the
     * import later fails.
     */
    public void processImportedCourse2(Uri path, String bookId) {
        updateCourseDownloadStatusInListItem(bookId, "downloading");
        notifyDataSetChanged();
        prefs.setDownloadedBooksBasePath(path.toString(),"sdcard");
        importCourseInBackground2(bookId, path);
    }

    /**
     * Runs a pipeline that returns a string. "no_data" means no matching course folder. "false" or
     * "" means a server failure. Any other value is the server's downloadedCourses JSON array
     * text, which is saved before the row is set to "remove".
     */
    private void importCourseInBackground2(final String courseId, final Uri sourcePath) {
        new AsyncTask < Void, Integer, String > () {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A dialog left by another running task is reused as is, keeping that task's style
                // and message.
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(mApp.getSpString(R.string.processing,"processing"));
                }

                if (!progressDialog.isShowing()){
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void...unused) {
                boolean coursesFound = false;

                // The URI is treated as a document tree. Only its direct children are checked, not
                // nested folders.
                DocumentFile courseRootFolder = DocumentFile.fromTreeUri(mContext, sourcePath);
                DocumentFile[] allCourses = courseRootFolder.listFiles();
                if(allCourses != null) {
                    for (DocumentFile courseFolder : allCourses) {
                        // Uses a substring match, so any child whose name contains the course id
                        // counts as found. For id "12", a folder named "course_12" matches.
                        if (courseFolder.getName().contains(courseId)) {
                            coursesFound = true;
                            break;
                        }
                    }
                }

                if(coursesFound) {
                    return getCourseReportAndUpdateDownloadStatus(courseId);
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // A missing folder fails before any network call, with a path-specific message.
                if(result.equals("no_data")){
                    onImportFailed(courseId, "sdcard");
                    Utility.alertdialog(mContext, mApp.getSpString(R.string.import_course_error,"import_course_error"), mApp.getSpString(R.string.import_path_error,"import_path_error"));
                } else if(result.equals("false") || result.length() <= 0) {
                    onImportFailed(courseId, "sdcard");
                    String message = mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong");
                    Utility.alertdialog(mContext, mApp.getSpString(R.string.import_course_error,"import_course_error"), message);
                } else {
                    // On success the course id joins the downloaded list, and the server's
                    // per-course download counts replace the stored ones.
                    prefs.updateCourseDownLoadList(courseId);
                    prefs.saveCourseDownloadCountJson(result);
                    onDownloadcompleted(courseId);
                    Utility.alertdialog(mContext, mApp .getSpString(R.string.import_successful,"import_successful"), mApp .getSpString(R.string.course_import_success_msg,"course_import_success_msg"));
                }
            }
        }.execute(null, null, null);
    }

    private void onDownloadcompleted(String courseId) {
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(courseId, "remove");
        notifyDataSetChanged();
    }

    /**
     * Two requests run in order: fetch and store the course report, then register the download for
     * this device. A failed GET returns "false" at once without registering. If the POST fails it
     * is retried once, but only when the device is online. Otherwise the result stays "".
     */
    private String getCourseReportAndUpdateDownloadStatus(final String courseId) {
        String response = "";
        // One map serves both requests. It is still empty for the GET and gets deviceId and model
        // only before the POST.
        Map<String, String> params = new HashMap<>();
        //get course report
        ServiceResponse response1 = new ServiceResponse("",Utility.NULL_STATUS_CODE);
        try{
            String url = "courses/" + courseId + "/report/get";
            response1 = ApiClient.doGetRequest(url,params);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        int statusCode = response1.getStatusCode();
        if(statusCode == 200){
            try {
                JSONObject courseReportObj = new JSONObject();
                courseReportObj.put("course_id",courseId);
                // Stored as {"course_id": id, "report": body}. A body that is not a JSON object
                // skips saving, but registration still goes ahead.
                courseReportObj.put("report",new JSONObject(response1.getResponse()));
                prefs.saveCourseReportJsonArray(courseId,courseReportObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //now update download status on server
            params.put("deviceId",Utility.getDeviceId(mContext));
            params.put("model",mApp .getDeviceName());

            String url = "/offline/courses/"+courseId+"/downloaded";
            try {
                response1  = ApiClient.doPostRequest(url, params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            statusCode = response1.getStatusCode();
            // Worked case: the POST returns 503 and the device is online, so it is retried. A 200
            // reply with {"downloadedCourses":[...]} then returns the array text.
            if(statusCode == 200){
                JSONArray downloadedCourses;
                try {
                    JSONObject jsonObject = new JSONObject(response1.getResponse());
                    downloadedCourses = jsonObject.getJSONArray("downloadedCourses");
                    response = downloadedCourses.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // If the first POST failed and the device is offline, response stays "", which the
                // caller treats as failure.
                if(Utility.isInternetConnected(mContext)){
                    try {
                        response1  = ApiClient.doPostRequest(url, params);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    statusCode = response1.getStatusCode();
                    if(statusCode == 200){
                        JSONArray downloadedCourses;
                        try {
                            JSONObject jsonObject = new JSONObject(response1.getResponse());
                            downloadedCourses = jsonObject.getJSONArray("downloadedCourses");
                            response = downloadedCourses.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        response = "false";
                    }
                }
            }

        } else {
            response = "false";
        }
        return response;
    }

    /**
     * Tells the server the course is removed from this device, then deletes local files for
     * non-SD-card courses. The string result follows the same conventions as the import task. Only
     * a non-empty, non-"false" result updates preferences and resets the row.
     */
    private void deleteCourseInBackground(final String bookId, final String downloadType) {
        new AsyncTask < Void, Void, String > () {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.removing_course_from_device,"removing_course_from_device"));
                }

                if (!progressDialog.isShowing()) progressDialog.show();
            }

            @Override
            protected String doInBackground(Void...unused) {
                Map<String, String> params = new HashMap<>();
                String response = "";
                // Starts with the null status code so an exception from the POST leads to the
                // retry branch.
                ServiceResponse response1 = new ServiceResponse("",Utility.NULL_STATUS_CODE);
                params.put("deviceId", Utility.getDeviceId(mContext));
                params.put("studentUserId", mApp.getUserId_2());
                String url = "/offline/courses/"+bookId+"/remove";
                try {
                    response1  = ApiClient.doPostRequest(url, params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int statusCode = response1.getStatusCode();
                // removeCourseData runs on any 200 reply, even when the body fails to parse and
                // response stays "".
                if(statusCode == 200){
                    JSONArray downloadedCourses;
                    try {
                        JSONObject jsonObject = new JSONObject(response1.getResponse());
                        downloadedCourses = jsonObject.getJSONArray("downloadedCourses");
                        response = downloadedCourses.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A local deletion failure turns a server success into "false".
                    if(removeCourseData(bookId, downloadType))
                    return response;
                    else
                        return "false";
                } else {
                    // Mirrors the import flow. There is one retry when online, and an empty string
                    // when offline.
                    if(Utility.isInternetConnected(mContext)) {
                        try {
                            response1 = ApiClient.doPostRequest(url, params);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        statusCode = response1.getStatusCode();
                        if (statusCode == 200) {
                            JSONArray downloadedCourses;
                            try {
                                JSONObject jsonObject = new JSONObject(response1.getResponse());
                                downloadedCourses = jsonObject.getJSONArray("downloadedCourses");
                                response = downloadedCourses.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (removeCourseData(bookId, downloadType))
                                return response;
                            else
                                return "false";
                        } else {
                            return "false";
                        }
                    } else{
                        return "";
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The empty string from the offline case and "false" both show the generic error
                // toast and leave the row unchanged.
                if(result.equals("false") || result.length() <= 0) {
                    String message = mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong");
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } else {
                    // The id leaves the downloaded list, the counts are replaced, and the row
                    // returns to "download".
                    prefs.removeCourseFromDownloadedCourseList(bookId);
                    prefs.saveCourseDownloadCountJson(result);
                    onCheckIncompleted(bookId);
                    Toast.makeText(mContext, mApp.getSpString(R.string.course_removed_from_device,"course_removed_from_device"), Toast.LENGTH_LONG).show();
                }
            }

            // SD-card courses count as removed without touching files. Other types depend on
            // deleteCourseOnFileSystem finding and deleting the folder.
            private boolean removeCourseData(String bookId, String downloadType) {
                if(downloadType.equalsIgnoreCase("sdcard")) {
                    return true;
                } else {
                    if(deleteCourseOnFileSystem(bookId, downloadType)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Courses of type "sdcard" report success without deleting anything. Other types delete
     * basePath/userId/bookId.
     */
    private boolean deleteCourseOnFileSystem(String bookId, String downloadType) {
        if(downloadType.equalsIgnoreCase("sdcard")) {
            return true;
        } else {
            // An empty stored base path means there is nothing to locate, so the method returns
            // false.
            String basePath = prefs.getDownloadedBooksBasePath("");
            File path = null;
            if (basePath.length() > 0) {
                basePath += "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookId;
                path = new File(basePath);
                if (path.exists()) {
                    // deleteQuietly reports failure through its return value instead of throwing.
                    return FileUtils.deleteQuietly(path);
                }
            }
            // Reached when there is no base path or the course folder does not exist. Either way
            // this counts as a failed deletion.
            return false;
        }
    }
}
