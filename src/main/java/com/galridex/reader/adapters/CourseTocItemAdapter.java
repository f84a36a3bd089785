/*
 * Flattens a list of course sections into RecyclerView rows. A section's children appear only
 * while its index is in the expanded set, and each row is marked locked, completed or
 * downloadable. A tap on a section row toggles it and rebuilds the rows; a tap on any other row
 * goes to the listener with a first/last tag. For item-wise downloadable courses, the download
 * control starts a background fetch-and-unpack thread whose states leave it only as broadcasts.
 * refreshUi stores a new state, redraws the matching row, and can open a PDF the caller asked to
 * see once it is downloaded.
 */
package com.galridex.reader.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.GalridexNotificationManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The expandable table of contents: sections with their items, lock and completion marks, and for
 * item-wise downloadable courses each item's download state. Item downloads run here and report
 * their progress as the local broadcast PUBLISH_DOWNLOAD_PROGRESS.
 */
public class CourseTocItemAdapter extends RecyclerView.Adapter<CourseTocItemAdapter.RowHolder> {

    /**
     * Bundle key under which the expanded section indices are saved and restored.
     */
    private static final String KEY_EXPANDED = "CourseTocItemAdapter.expanded";

    public interface OnItemClickListener {
        void onItemClick(CourseTocItem item, String index);
        void openPdf(CourseTocItem item, String index);
        void showProgressContainer(String text);
        void hideProgressContainer();
        boolean isItemPdf(String itemId);
        boolean isItemWiseDiscussionEnabled();
        void showDownloadQualityBottomSheet(String itemId, String itemTitle, String itemType, String queryData);
        void requestPermission();
    }

    private final Context mContext;
    private final String mCourseId;
    private final List<CourseTocParent> mParents;
    private final OnItemClickListener mListener;
    /**
     * Null when built with the item-wise constructor, which turns off the sample lock in bind.
     */
    private final ArrayList<String> mSampleIds;
    private final boolean isItemWiseDownload;
    /**
     * Holds indices into mParents, not section objects, so they stay correct only while the
     * section list keeps its order.
     */
    private final Set<Integer> mExpanded = new HashSet<>();
    /**
     * The visible rows: each CourseTocParent, followed by its CourseTocItem children when it is
     * expanded. buildRows rebuilds this after every change to mExpanded.
     */
    private final List<Object> mRows = new ArrayList<>();
    /**
     * Last progress percentage per item id, kept so a recycled or newly bound row shows the
     * current value.
     */
    private final Map<String, Integer> mProgress = new HashMap<>();
    private final SessionUtility mPrefs;
    private final ApplicationLevel mApp;
    /**
     * Empty when no PDF is waiting. "*" means the next download should open its PDF; any other
     * value is the id of the item whose finished download opens it.
     */
    private String mOpenPdfAfterDownload = "";

    public CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> parents, OnItemClickListener listener, ArrayList<String> sampleIds) {
        this(context, courseId, parents, listener, sampleIds, false);
    }

    public CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> parents, OnItemClickListener listener, boolean itemWiseDownload) {
        this(context, courseId, parents, listener, null, itemWiseDownload);
    }

    private CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> parents, OnItemClickListener listener, ArrayList<String> sampleIds, boolean itemWiseDownload) {
        mContext = context;
        mCourseId = courseId;
        mParents = parents;
        mListener = listener;
        mSampleIds = sampleIds;
        isItemWiseDownload = itemWiseDownload;
        mPrefs = SessionUtility.getInstance(context);
        mApp = ApplicationLevel.getInstance();
        // Rows must exist before the first getItemCount call; nothing is expanded yet, so only
        // section rows appear.
        buildRows();
    }

    private void buildRows() {
        // Cleared first so that repeated calls rebuild from scratch instead of appending
        // duplicates.
        mRows.clear();
        for (int i = 0; i < mParents.size(); i++) {
            CourseTocParent parent = mParents.get(i);
            mRows.add(parent);
            if (mExpanded.contains(i)) {
                mRows.addAll(parent.getChildList());
            }
        }
    }

    public void expandParent(CourseTocParent parent) {
        // indexOf gives -1 for a section not in the list, and the range check below ignores it.
        expandParent(mParents.indexOf(parent));
    }

    public void expandParent(int parentIndex) {
        // Set.add returns false for a section that is already expanded, so a repeat call skips the
        // rebuild and redraw.
        if (parentIndex >= 0 && parentIndex < mParents.size() && mExpanded.add(parentIndex)) {
            buildRows();
            notifyDataSetChanged();
        }
    }

    private void toggleParent(int parentIndex) {
        // remove returns false when the section was collapsed, so the same call either collapses
        // or expands it.
        if (!mExpanded.remove(parentIndex)) {
            mExpanded.add(parentIndex);
        }
        buildRows();
        notifyDataSetChanged();
    }

    public void onSaveInstanceState(Bundle outState) {
        // Copied into an ArrayList because the Bundle stores integer lists only in that type.
        ArrayList<Integer> expanded = new ArrayList<>(mExpanded);
        outState.putIntegerArrayList(KEY_EXPANDED, expanded);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> expanded = savedInstanceState.getIntegerArrayList(KEY_EXPANDED);
        // A bundle without this key leaves the current expansion untouched.
        if (expanded != null) {
            mExpanded.clear();
            mExpanded.addAll(expanded);
            buildRows();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.course_toc_item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Object row = mRows.get(position);
        if (row instanceof CourseTocParent) {
            // A section row binds its own item and passes the section, so bind can tell it apart
            // from a child row, which gets null.
            holder.bind(((CourseTocParent) row).getItem(), (CourseTocParent) row);
        } else {
            holder.bind((CourseTocItem) row, null);
        }
    }

    /**
     * "first" or "last" when the item is the first or last row of the whole contents.
     */
    private String getIndex(CourseTocItem item) {
        // Built from every section and child, expanded or not, so the tag refers to the whole
        // contents rather than the visible rows. Items are compared by identity. With a single
        // item the "last" check wins; empty contents give an empty tag.
        List<CourseTocItem> all = new ArrayList<>();
        for (CourseTocParent parent : mParents) {
            all.add(parent.getItem());
            all.addAll(parent.getChildList());
        }
        if (!all.isEmpty() && all.get(all.size() - 1) == item) {
            return "last";
        } else if (!all.isEmpty() && all.get(0) == item) {
            return "first";
        }
        return "";
    }

    /**
     * Checks each section's own item before its children and returns the first id match, or null
     * when no item has that id.
     */
    private CourseTocItem findItem(String itemId) {
        for (CourseTocParent parent : mParents) {
            if (parent.getItem().getId().equals(itemId)) {
                return parent.getItem();
            }
            for (CourseTocItem child : parent.getChildList()) {
                if (child.getId().equals(itemId)) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean isDownloadable(CourseTocItem item) {
        // True only for item-wise downloadable courses, only for items flagged to show the icon,
        // and only when neither lock flag is set.
        return isItemWiseDownload && item.isShowDownloadIcon() && !item.isLocked() && !item.isLocked2();
    }

    /**
     * The next PDF download started by handleDownloadItemClick opens the PDF when it is done.
     */
    public void setOpenPdfAfterDownload() {
        // Arms a marker rather than an id, because the item is known only once the next click
        // passes the status checks.
        mOpenPdfAfterDownload = "*";
    }

    /**
     * A tap on an item's download control: start a download (videos first ask for a quality), or
     * offer to delete a finished one.
     */
    public void handleDownloadItemClick(CourseTocItem item) {
        // Only NONE starts a download and only DOWNLOADED offers deletion. Any other status
        // returns unchanged and leaves an armed marker in place.
        String status = item.getDownloadStatus();
        if (status.equalsIgnoreCase("DOWNLOADED")) {
            // A delete never opens a PDF, so any waiting marker is dropped.
            mOpenPdfAfterDownload = "";
            new AlertDialog.Builder(mContext).setMessage(mApp.getSpString(R.string.delete_item_download_alert, "delete_item_download_alert"))
                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> {
                        DownloadUtils.deleteItemOnFileSystem(mCourseId, item.getId(), mContext);
                        DownloadUtils.removeItemFromLiveClassDownloadJson(mPrefs, mCourseId, item.getId());
                        // Runs on the dialog's OK after the files and the saved record are
                        // removed, so the row shows the download icon again.
                        refreshUi(item.getId(), "NONE", 0);
                    }).show();
            return;
        }
        if (!status.equalsIgnoreCase("NONE")) {
            return;
        }
        if (mOpenPdfAfterDownload.equals("*")) {
            // The marker becomes this item's id so that refreshUi can recognise its finished
            // download.
            mOpenPdfAfterDownload = item.getId();
        }
        if (!Utility.isInternetConnected(mContext)) {
            // Every refusal below clears the waiting id, so a later, unrelated download does not
            // open a PDF.
            mOpenPdfAfterDownload = "";
            Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Utility.hasPermissions(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mOpenPdfAfterDownload = "";
            mListener.requestPermission();
            return;
        }
        // A true result refuses the item with an alert about the download limit.
        if (DownloadUtils.checkConcurrentDownloadLimit(mPrefs)) {
            mOpenPdfAfterDownload = "";
            Utility.alertdialog(mContext, mApp.getSpString(R.string.download_error, "download_error"), mApp.getSpString(R.string.download_limit_alert, "download_limit_alert"));
            return;
        }
        if (item.getType().equals("video")) {
            // Videos only open the quality sheet here; the download itself starts later with the
            // chosen quality.
            mListener.showDownloadQualityBottomSheet(item.getId(), item.getTitle(), item.getType(), "");
        } else {
            try {
                // Other items download at once with empty query data and quality. A course folder
                // that cannot be created comes back as IllegalStateException and is shown as a
                // storage error.
                initDownloader(item.getId(), item.getTitle(), item.getType(), "", "");
            } catch (IllegalStateException e) {
                mOpenPdfAfterDownload = "";
                Toast.makeText(mContext, mApp.getSpString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads one item's packed folder from the server into the course folder
     * "<base>/<userId>/<courseId>" and unpacks it there. Throws IllegalStateException when that
     * folder can't be made.
     */
    public void initDownloader(String itemId, String itemTitle, String itemType, String queryData, String quality) throws IllegalStateException {
        // Each download's archive is unpacked into one folder shared per user and course.
        final File courseDir = new File(DownloadUtils.getBasePath(mContext) + File.separator + mApp.getUserId_2() + File.separator + mCourseId);
        if (!courseDir.isDirectory() && !courseDir.mkdirs()) {
            throw new IllegalStateException("Can not create " + courseDir);
        }
        final Context appContext = mContext.getApplicationContext();
        // Derived from course and item, so a repeated download of the same item reuses its
        // notification. The mask keeps the id between 0 and 65535.
        final int notificationId = (mCourseId + "-" + itemId).hashCode() & 0xffff;
        // Needs the adapter's context to be an Activity. Its title labels the notification and is
        // passed back to reopen the contents.
        final String courseTitle = ((Activity) mContext).getTitle().toString();
        // DOWNLOADING is saved and shown before the thread starts, so the row switches to a 0%
        // progress bar at once.
        DownloadUtils.updateLiveClassDownloadJson(mPrefs, mCourseId, itemId, "DOWNLOADING", notificationId);
        refreshUi(itemId, "DOWNLOADING", 0);
        Intent openIntent = new Intent(appContext, CourseTocActivity2.class);
        openIntent.putExtra("COURSE_ID", mCourseId);
        openIntent.putExtra("TITLE", courseTitle);
        final GalridexNotificationManager notifications = GalridexNotificationManager.getInstance(appContext);
        notifications.buildNotification(openIntent, itemTitle, courseTitle, notificationId);

        Map<String, String> params = new HashMap<>();
        params.put("type", itemType);
        params.put("quality", quality);
        params.put("queryData", queryData);
        params.put("authToken", mApp.getSessionId());
        params.put("userId", mApp.getUserId_2());
        params.put("orgId", mApp.getOrgId());
        // Every parameter, the session token included, goes in the query string with its value
        // URL-encoded.
        final String url = ApiClient.getApiRoot() + "courses/" + mCourseId + "/items/" + itemId + "/download?" + encode(params);
        // Network and file work runs off the main thread, and from here on it reaches the adapter
        // only through broadcasts, never by direct calls.
        new Thread(() -> {
            File zip = new File(courseDir, itemId + ".zip");
            boolean done = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any response other than 200 leaves done false, which takes the cleanup path
                // below.
                if (connection.getResponseCode() == 200) {
                    long total = connection.getContentLengthLong();
                    long read = 0;
                    int lastPercent = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(zip)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            read += n;
                            // A missing length (total not above zero) keeps percent at 0, so no
                            // progress is published. With total 200000 bytes, two 8192-byte reads
                            // give 16384 * 100 / 200000 = 8 percent. The long multiplication
                            // avoids int overflow on large files.
                            int percent = total > 0 ? (int) (read * 100 / total) : 0;
                            // Publishing only when the whole percent rises limits a download to
                            // about 100 updates.
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                publish(appContext, itemId, "DOWNLOADING", percent);
                                notifications.updateNotificationProgress(courseTitle, itemTitle + " " + percent + "%", 100, percent, notificationId);
                            }
                        }
                    }
                    // Unpacked only after the try-with-resources has closed the file; done is set
                    // only if unpacking also finishes.
                    unpack(zip, courseDir);
                    done = true;
                }
                connection.disconnect();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            // The archive is removed in both outcomes; only its unpacked contents are kept.
            zip.delete();
            // Taken from the application context captured before the thread started, not from the
            // adapter's context.
            SessionUtility prefs = SessionUtility.getInstance(appContext);
            if (done) {
                DownloadUtils.updateLiveClassDownloadJson(prefs, mCourseId, itemId, "DOWNLOADED", notificationId);
                notifications.updateNotificationOnSuccess(courseTitle, notificationId);
                publish(appContext, itemId, "DOWNLOADED", 100);
            } else {
                // On failure, any partly unpacked files and the saved DOWNLOADING record are
                // removed and NONE is published, so the item can be downloaded again.
                DownloadUtils.deleteItemOnFileSystem(mCourseId, itemId, appContext);
                DownloadUtils.removeItemFromLiveClassDownloadJson(prefs, mCourseId, itemId);
                notifications.updateNotificationOnError(courseTitle, notificationId);
                publish(appContext, itemId, "NONE", 0);
            }
        }).start();
    }

    /**
     * Joins key=value pairs with '&'. Values are URL-encoded as UTF-8 and keys are added as they
     * are. The HashMap's iteration order decides the parameter order.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * Passes each entry to DownloadUtils.unzipEntry with dir and its canonical path. The ZipFile
     * is closed even when an entry fails.
     */
    private static void unpack(File zipFile, File dir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                DownloadUtils.unzipEntry(zip, entries.nextElement(), dir, dir.getCanonicalPath());
            }
        }
    }

    private void publish(Context context, String itemId, String status, int progress) {
        // Each broadcast carries the course id as well as the item id, so a receiver can tell
        // courses apart.
        Intent intent = new Intent("PUBLISH_DOWNLOAD_PROGRESS");
        intent.putExtra("COURSE_ID", mCourseId);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("STATUS", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows an item's new download state; a PDF waiting to be opened opens once it is downloaded.
     */
    public void refreshUi(String itemId, String status, int progress) {
        // Ids that are not in these contents are ignored.
        CourseTocItem item = findItem(itemId);
        if (item == null) {
            return;
        }
        item.setDownloadStatus(status);
        // The status goes on the item and the percent into mProgress, so the state is kept even
        // when no row shows it.
        mProgress.put(itemId, progress);
        int position = mRows.indexOf(item);
        // A section's own item sits in mRows as its CourseTocParent. When indexOf finds nothing,
        // the loop looks for the section row that wraps the item.
        if (position < 0) {
            for (int i = 0; i < mRows.size(); i++) {
                if (mRows.get(i) instanceof CourseTocParent && ((CourseTocParent) mRows.get(i)).getItem() == item) {
                    position = i;
                }
            }
        }
        // An item under a collapsed section has no row, so nothing is redrawn, but its stored
        // state appears on its next bind.
        if (position >= 0) {
            notifyItemChanged(position);
        }
        // Any status other than DOWNLOADING ends the wait, including NONE after a failure. The
        // item opens only if it is DOWNLOADED and the listener reports it as a PDF.
        if (itemId.equals(mOpenPdfAfterDownload) && !status.equalsIgnoreCase("DOWNLOADING")) {
            mOpenPdfAfterDownload = "";
            if (status.equalsIgnoreCase("DOWNLOADED") && mListener.isItemPdf(itemId)) {
                mListener.openPdf(item, getIndex(item));
            }
        }
    }

    /**
     * An inner class, so bind can use the adapter's fields, listener and click handling.
     */
    class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subTitle;
        final TextView liveStatus;
        final ImageView state;
        final ImageView download;
        final ProgressBar downloadProgress;
        final TextView downloadPercent;

        RowHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.toc_item_icon);
            title = view.findViewById(R.id.toc_item_title);
            subTitle = view.findViewById(R.id.toc_item_subtitle);
            liveStatus = view.findViewById(R.id.toc_item_live_status);
            // The label is the same for every row, so it is set once per view holder.
            liveStatus.setText(mApp.getSpString(R.string.live_now, "live_now"));
            state = view.findViewById(R.id.toc_item_state);
            download = view.findViewById(R.id.toc_item_download);
            downloadProgress = view.findViewById(R.id.toc_item_download_progress);
            downloadPercent = view.findViewById(R.id.toc_item_download_percent);
        }

        void bind(CourseTocItem item, CourseTocParent parent) {
            // Only a section row with children counts as a section. A section row without children
            // behaves like an item: it opens on tap and shows download controls.
            boolean isSection = parent != null && parent.getChildList().size() > 0;
            // Child rows get 32 against 8 for section rows, so children appear indented.
            int padding = Utility.pixelsToDip(mContext, parent == null ? 32 : 8);
            itemView.setPadding(padding, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
            // A resource id of 0 falls back to the article icon.
            icon.setImageResource(item.getResourceId() == 0 ? R.drawable.ic_article : item.getResourceId());
            title.setText(item.getTitle());
            subTitle.setText(item.getSubTitle());
            subTitle.setVisibility(item.getSubTitle() == null || item.getSubTitle().isEmpty() ? View.GONE : View.VISIBLE);
            liveStatus.setVisibility("live".equals(item.getTestStatus()) ? View.VISIBLE : View.GONE);

            boolean notInSample = mSampleIds != null && !mSampleIds.contains(item.getId());
            // The state icon follows a fixed order: labels show none; then any lock, or absence
            // from the sample list, shows a lock; then a completed item other than a certificate
            // shows a tick.
            if (item.getType().equalsIgnoreCase("label")) {
                state.setVisibility(View.GONE);
            } else if (item.isLocked() || item.isLocked2() || notInSample) {
                state.setImageResource(R.drawable.ic_toc_locked);
                state.setVisibility(View.VISIBLE);
            } else if (item.isCompleted() && !item.getType().equals("certificate")) {
                state.setImageResource(R.drawable.ic_toc_completed);
                state.setVisibility(View.VISIBLE);
            } else {
                state.setVisibility(View.GONE);
            }

            // All three download views are hidden first because holders are reused and may have
            // shown them for a previous row.
            download.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadPercent.setVisibility(View.GONE);
            if (!isSection && isDownloadable(item)) {
                String status = item.getDownloadStatus();
                // DOWNLOADING, QUEUED and PROCESSING all show the bar and percent, using the
                // stored progress or 0 when none was recorded.
                if (status.equalsIgnoreCase("DOWNLOADING") || status.equalsIgnoreCase("QUEUED") || status.equalsIgnoreCase("PROCESSING")) {
                    Integer progress = mProgress.get(item.getId());
                    downloadProgress.setProgress(progress == null ? 0 : progress);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadPercent.setText((progress == null ? 0 : progress) + "%");
                    downloadPercent.setVisibility(View.VISIBLE);
                } else {
                    // Any other status shows the download icon, or the downloaded icon for
                    // DOWNLOADED.
                    download.setImageResource(status.equalsIgnoreCase("DOWNLOADED") ? R.drawable.ic_toc_downloaded : R.drawable.ic_toc_download);
                    download.setVisibility(View.VISIBLE);
                }
            }
            // Set on every bind, even when the icon is hidden, so a reused view always acts on its
            // current item.
            download.setOnClickListener(v -> handleDownloadItemClick(item));
            itemView.setOnClickListener(v -> {
                if (isSection) {
                    // The section's index is looked up at tap time, and toggling rebuilds all rows
                    // and redraws the list.
                    toggleParent(mParents.indexOf(parent));
                } else {
                    mListener.onItemClick(item, getIndex(item));
                }
            });
        }
    }
}
