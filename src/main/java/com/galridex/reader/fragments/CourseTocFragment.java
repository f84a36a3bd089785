/*
 * Shows a course's table of contents from CourseTocDataManager as an expandable list and opens
 * each tapped item in the screen that suits its type. onActivityCreated reads the fragment
 * arguments, flattens the parent and child tree into mTocItemsLinearList for next and previous
 * lookups, and sets the first unlock state. It then builds the adapter and registers two broadcast
 * receivers, which onDestroy removes again. The host CourseTocActivity2 calls back through the
 * CourseListener methods to mark items complete, step between items, show progress and start
 * downloads. These calls change the same CourseTocItem objects the adapter shows, so new lock and
 * completion flags appear after a list refresh. Videos, live classes, PDFs and assessments are
 * resolved on AsyncTasks against the server or the local course data before a player starts, and a
 * PDF that must be fetched goes through DownloadManager and opens when its completion broadcast
 * arrives.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.activity.YtLiveActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.adapters.CourseTocItemAdapter;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.spextractor.ExtractorException;
import com.galridex.reader.spextractor.GalridexStreamExtractor;
import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;
import com.galridex.reader.spextractor2.SpFile;
import com.galridex.reader.spextractor2.GalridexExtractor;
import com.galridex.reader.spextractor2.VideoMeta;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.GetCertificateStatusTask;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Acts as three listeners at once: the adapter reports taps through onItemClick, the host activity
 * drives navigation, completion, progress and download requests through the CourseListener
 * methods, and the quality bottom sheet returns the chosen quality through startDownload. All
 * three sets of callbacks work on the same objects held in mTocItemsOriginal, which the adapter
 * also displays.
 */
public class CourseTocFragment extends Fragment implements CourseTocItemAdapter.OnItemClickListener, CourseTocActivity2.CourseListener, DownloadQualityBottomSheet.DownloadQualityListener {

    /**
     * Holds either a storage-access tree URI string, recognised by initDecryptManager through its
     * content prefix, or a plain directory path. It is replaced from the COURSE_PATH argument in
     * onActivityCreated, and if it is still empty when initDecryptManager runs, a default path
     * under the downloaded-books base directory is filled in.
     */
    private String mCoursePath = "";
    private Context mContext;
    /**
     * Set by casting the attached context, so the fragment only works inside CourseTocActivity2;
     * any other host makes onAttach throw ClassCastException.
     */
    private CourseTocActivity2 mActivity;
    private CourseTocItemAdapter mAdapter;
    private String mCourseID, mCourseType;
    /**
     * Comes from IS_ITEM_DOWNLOADABLE. Together with Utility.isIndivisualItemDownload it decides
     * whether the adapter offers per-item downloads, and onItemClick uses it alone to decide
     * whether a PDF goes through the adapter's download flow before it opens.
     */
    private boolean isItemDownloadable;
    private RecyclerView mCourseTocRecyclerView;
    private CardView mProgressBar;
    private TextView mProgressDialogText;
    private ProgressBar mProgressBar2;
    /**
     * Captured in onCreateView and read in onActivityCreated, which runs later; the fragment must
     * be created with an arguments bundle, since every argument read there dereferences it.
     */
    private Bundle args;
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;

    /**
     * Flat copy of the tree in display order: each parent entry followed by its children, label
     * entries included. getNextItemId, getPrevItemId, isFirstItem, isLastItem and getItemById work
     * on this order, while lock and completion updates walk the tree; both hold the same
     * CourseTocItem objects. Example: parent A with children A1 and A2, then parent B, gives [A,
     * A1, A2, B].
     */
    private final List<CourseTocItem> mTocItemsLinearList = new ArrayList<CourseTocItem>();
    /**
     * Shared with CourseTocDataManager for this course. When it is null the rest of
     * onActivityCreated is skipped, which is why completeCurrentItemAndRefreshToc and
     * openCourseItem check it and return early.
     */
    private List<CourseTocParent> mTocItemsOriginal;
    /**
     * Filled only for sample courses from the SAMPLE_SECTIONS JSON array; onItemClick refuses to
     * open any item whose id is not listed, and the sample adapter receives the same list.
     */
    private final ArrayList<String> mSampleSectionIds = new ArrayList<>();
    public boolean isSample = false;

    private CheckForAttemptedTestTask mTestLoader;
    /**
     * isDownloaded marks a whole course stored on the device and selects local file paths for
     * PDFs, audio and uploaded videos. allowDiscussions starts true, but onActivityCreated
     * overwrites it with the ALLOW_DISCUSSION argument, which defaults to false.
     */
    private boolean isDownloaded, allowDiscussions = true;

    /**
     * These two remember which PDF and navigation hint started a DownloadManager download, because
     * the completion broadcast carries only the download id; the receiver opens currentItem with
     * currentIndex once the file is in place.
     */
    private String currentIndex;
    private CourseTocItem currentItem;

    /**
     * Id returned by DownloadManager.enqueue for the latest PDF download, or -1 before any
     * download. The completion receiver ignores broadcasts while it is -1 and for any other id; a
     * second download replaces it, so only the most recent one opens the PDF player.
     */
    private long downloadReferenceId = -1;
    /**
     * Starts true and is overwritten by each course video lookup from the allowWatermark field,
     * which defaults to true. The live YouTube launches pass whatever value the last video lookup
     * left here.
     */
    private boolean showWatermark = true;
    /**
     * pass and filePath are written by openPdf's background step and by the download receiver,
     * then read by startCoursePdfPlayerActivity; they hold the values for the most recently
     * prepared PDF only.
     */
    private String pass = "", filePath = "";
    /**
     * These two, like pass, start from their defaults for each PDF and are set only when a
     * response or the stored JSON carries the key.
     */
    private boolean allowDownload = false;
    private boolean allowWaterMark = false;
    /**
     * Taken from BOOKMARK_SUPPORT and forwarded to the PDF player, the attempt report screen, the
     * instruction screen and LoadAssessmentTask.
     */
    private boolean bookmarkSupport = false;

    /**
     * Kept so a second certificate tap can cancel the previous check before starting a new one;
     * mTestLoader and mLoadAssessmentInstructionTask follow the same pattern.
     */
    private GetCertificateStatusTask mGetCertificateStatusTask;
    /**
     * Created lazily by initDecryptManager. For downloaded courses onActivityCreated creates it up
     * front, and each other path that needs it checks for null first.
     */
    private CourseDecryptManager mDecryptManager;
    /**
     * Page to open in the PDF player, read from GO_TO_PAGE. Values of zero or less are not passed
     * on, and it is assigned only in onActivityCreated, so every PDF opened from this fragment
     * receives the same page.
     */
    private int mGoToPage = 0;
    private LoadAssessmentInstructionTask mLoadAssessmentInstructionTask;

    /**
     * Timestamp from SystemClock.elapsedRealtime of the last accepted tap, used by onItemClick to
     * drop repeated taps within one second.
     */
    private long mLastClickTime = 0;
    /**
     * True only for non-sample courses that pass IS_CONTROLLED_FLOW. It makes locking strict:
     * items stay locked until completed, except the single next item, and taps on locked items
     * show the locked message instead of the prerequisite message.
     */
    private boolean isControlledFlow;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts, intents and receiver registration; background callbacks that use it on
        // the main thread first check isAdded or getActivity.
        mContext = context;
        mActivity = (CourseTocActivity2) mContext;
    }

    /**
     * Lets the adapter save its own state into the fragment's bundle so onActivityCreated can
     * restore it after rebuilding the adapter. The null check covers a save before the adapter
     * exists, including after onActivityCreated returned early for missing TOC data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            mAdapter.onSaveInstanceState(outState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps references to the list, the card-style progress container with its label, and the
        // separate spinner. The card is used around PDF work and by showProgressContainer; the
        // spinner is used around video, live class and assessment lookups.
        View inflatedView = inflater.inflate(R.layout.course_toc_fragment2, container, false);
        mCourseTocRecyclerView = (RecyclerView) inflatedView.findViewById(R.id.course_item_list);
        mProgressBar = (CardView) inflatedView.findViewById(R.id.progress_bar_container);
        mProgressBar2 = (ProgressBar) inflatedView.findViewById(R.id.progress_bar2);
        mProgressDialogText = (TextView) inflatedView.findViewById(R.id.progress_label);
        RelativeLayout parent_container = (RelativeLayout) inflatedView.findViewById(R.id.parent_container);
        // The card starts hidden and the list visible; the tasks below toggle the indicators.
        mProgressBar.setVisibility(View.GONE);
        mCourseTocRecyclerView.setVisibility(View.VISIBLE);
        mCourseTocRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        args = getArguments();

        // The background is chosen by a string resource compared with the text true, so resources
        // alone switch between the drawable background and the plain colour.
        if (mContext.getString(R.string.is_my_course_bg_image).equals("true")) {
            parent_container.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));

        } else {
            parent_container.setBackgroundColor(getResources().getColor(R.color.bg_my_course));
        }
        return inflatedView;
    }

    /**
     * Runs setup in a fixed order: read arguments, load the TOC tree, find the first new item,
     * flatten the tree, set the initial locks, build the adapter, expand and scroll, restore saved
     * state, register receivers, and finally open OPEN_ITEM. Opening the item comes last because
     * onItemClick relies on the adapter, the flat list and the lock flags being in place.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApp = ApplicationLevel.getInstance();
        // COURSE_ID also keys CourseTocDataManager and filters the download progress broadcasts;
        // COURSE_TYPE decides offline assessment support and the downloaded-books base path.
        mCourseID = args.getString("COURSE_ID");
        mCourseType = args.getString("COURSE_TYPE");
        isItemDownloadable = args.getBoolean("IS_ITEM_DOWNLOADABLE");

        isSample = args.getBoolean("IS_SAMPLE", false);
        allowDiscussions = args.getBoolean("ALLOW_DISCUSSION", false);
        bookmarkSupport = args.getBoolean("BOOKMARK_SUPPORT", false);
        String openItem = args.getString("OPEN_ITEM");
        // Without this key mGoToPage keeps its default of 0, which startCoursePdfPlayerActivity
        // treats as no page.
        if (args.containsKey("GO_TO_PAGE")) {
            mGoToPage = args.getInt("GO_TO_PAGE");
        }

        // A sample course ignores IS_CONTROLLED_FLOW and IS_DOWNLOADED, so previews are treated as
        // online and never use controlled-flow locking.
        if (isSample) {
            isControlledFlow = false;
            isDownloaded = false;
            try {
                // SAMPLE_SECTIONS is a JSON array of item ids. If it fails to parse, the error is
                // only logged and mSampleSectionIds stays empty, so every tap in the preview shows
                // the no-preview message.
                JSONArray sections = new JSONArray(args.getString("SAMPLE_SECTIONS"));
                if (sections.length() > 0) {
                    for (int i = 0; i < sections.length(); i++) {
                        mSampleSectionIds.add(sections.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            isControlledFlow = args.getBoolean("IS_CONTROLLED_FLOW", false);
            isDownloaded = args.getBoolean("IS_DOWNLOADED", false);
        }

        // For a downloaded course the decrypt manager is created now from the path just read, so
        // the local PDF and video lookups find it ready.
        mCoursePath = args.getString("COURSE_PATH");
        if (isDownloaded) {
            initDecryptManager();
        }

        CourseTocDataManager manager = CourseTocDataManager.getInstance(mCourseID);
        mTocItemsOriginal = manager.getTocItems();
        // Missing TOC data ends setup here with a toast: no adapter, activity listener or
        // receivers are set up.
        if (mTocItemsOriginal == null) {
            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
            return;
        }

        // Finds the first new item to bring into view. The scan stops at the first parent that has
        // children once a new parent has been seen or one of its children is new; a new parent
        // without children is recorded but the scan goes on. Example: P0 new without children,
        // then P1 with children none of which is new, gives indexNewChildParent 0 and
        // indexNewChild -1, so only a scroll follows.
        int indexNewChildParent = -1, indexNewChild = -1;
        boolean isAnyChildNew = false;
        for (int i = 0; i < mTocItemsOriginal.size(); i++) {
            CourseTocParent parent = mTocItemsOriginal.get(i);
            if (parent.getItem().isNewItem()) {
                indexNewChildParent = i;
            }
            List<CourseTocItem> childList;
            if (parent.getChildList().size() > 0) {
                childList = parent.getChildList();
                for (int j = 0; j < childList.size(); j++) {
                    if (childList.get(j).isNewItem()) {
                        isAnyChildNew = true;
                        indexNewChildParent = i;
                        indexNewChild = j;
                        break;
                    }
                }
                if (indexNewChildParent >= 0 || isAnyChildNew)
                    break;
            }
        }

        // Builds the flat list and remembers the first parent that has children; that parent is
        // expanded by default and is the only expansion getAdapterPosition counts when scrolling.
        CourseTocParent childToBeExpanded = null;
        for (CourseTocParent parent : mTocItemsOriginal) {

            mTocItemsLinearList.add(parent.getItem());
            if (parent.getChildList().size() > 0) {
                if (childToBeExpanded == null) {
                    childToBeExpanded = parent;
                }
                mTocItemsLinearList.addAll(parent.getChildList());
            }
        }

        mPrefs = SessionUtility.getInstance(mContext);
        // Registers this fragment with the host activity so its CourseListener calls, such as
        // completing an item or stepping to the next one, reach this TOC.
        mActivity.setListener(this);
        if (isSample) {
            // Sample courses get the adapter variant that takes the allowed section ids, and
            // setLockStateOfFirstItem is skipped for them.
            mAdapter = new CourseTocItemAdapter(mContext, mCourseID,  mTocItemsOriginal, this, mSampleSectionIds);
        } else {

            // Runs before the adapter is built, so the adapter starts from the adjusted lock
            // flags.
            setLockStateOfFirstItem();

            // Per-item download controls are enabled only when the course allows item downloads
            // and Utility.isIndivisualItemDownload accepts the course type.
            if (isItemDownloadable && Utility.isIndivisualItemDownload(mCourseType)) {
                mAdapter = new CourseTocItemAdapter(mContext, mCourseID, mTocItemsOriginal, this, true);
            } else {
                mAdapter = new CourseTocItemAdapter(mContext, mCourseID, mTocItemsOriginal, this, false);
            }
        }
        mCourseTocRecyclerView.setAdapter(mAdapter);

        if (childToBeExpanded != null) {
            // Expands the first parent with children by object; the new item's parent below is
            // expanded by index and may be a second, different parent.
            mAdapter.expandParent(childToBeExpanded);
        }

        // When a new child was found its parent is expanded and scrolled to; a new parent without
        // a new child is only scrolled to. Example: the default-expanded parent at index 0 has 3
        // children and the new item's parent is at index 2, so the scroll target is row 2 + 3 = 5.
        if (indexNewChild != -1 && indexNewChildParent != -1) {
            mAdapter.expandParent(indexNewChildParent);
            mCourseTocRecyclerView.scrollToPosition(getAdapterPosition(indexNewChildParent, childToBeExpanded));
        } else if (indexNewChildParent != -1) {
            mCourseTocRecyclerView.scrollToPosition(getAdapterPosition(indexNewChildParent, childToBeExpanded));
        }

        // Applied after the default expansion and scroll, so a saved state from recreation can
        // replace those defaults.
        if (savedInstanceState != null) {
            mAdapter.onRestoreInstanceState(savedInstanceState);
        }
        // Receives PUBLISH_DOWNLOAD_PROGRESS broadcasts sent within the app and forwards them to
        // the adapter; unRegisterRecivers removes it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadReceiver, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));

        // Registers the DownloadManager completion receiver that the PDF download path in openPdf
        // depends on.
        registerReceiver();

        // OPEN_ITEM opens an item as soon as the TOC is built. The hint is last when it is the
        // final flat entry and first when it is the first, with last checked first so a one-entry
        // list reports last; other items get an empty hint.
        if (openItem != null && openItem.length() > 0) {
            String index = "";
            CourseTocItem nextItem = getItemById(openItem);
            if (nextItem != null) {
                if (isLastItem(openItem)) {
                    index = "last";
                } else if (isFirstItem(openItem)) {
                    index = "first";
                }
                onItemClick(nextItem, index);
            }
        }
    }

    /**
     * Unlocks the first openable item. The first pass unlocks the first top-level entry that is
     * not a label, or, under a label, that label's first non-label child; labels without such a
     * child are skipped. In a controlled flow a second pass also unlocks the first item not yet
     * completed. It only clears locks and never sets them. Example: [label L with A completed and
     * B, then C] unlocks A, and in a controlled flow B as well.
     */
    private void setLockStateOfFirstItem() {
        boolean found = false;
        for (CourseTocParent parent : mTocItemsOriginal) {
            CourseTocItem item = parent.getItem();
            if (!item.getType().equalsIgnoreCase("label")) {
                item.setLocked2(false);
                found = true;
            } else {
                if (parent.getChildList().size() > 0) {
                    for (CourseTocItem child : parent.getChildList()) {
                        if (!child.getType().equalsIgnoreCase("label")) {
                            child.setLocked2(false);
                            found = true;
                            break;
                        }
                    }
                }
            }

            if (found) {
                break;
            }
        }

        // The second pass treats a completed top-level item like a label and looks into its
        // children; a parent whose children are all completed or labels leaves found false, and
        // the scan moves to the next parent.
        if (isControlledFlow) {
            found = false;
            for (CourseTocParent parent : mTocItemsOriginal) {
                CourseTocItem item = parent.getItem();
                if (item.getType().equalsIgnoreCase("label") || item.isCompleted()) {
                    if (parent.getChildList().size() > 0) {
                        for (CourseTocItem child : parent.getChildList()) {
                            if (!child.getType().equalsIgnoreCase("label") && !child.isCompleted()) {
                                child.setLocked2(false);
                                found = true;
                                break;
                            }
                        }
                    }
                } else {
                    item.setLocked2(false);
                    found = true;
                }

                if (found) {
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the fragment goes away; the completion receiver is
        // registered on the host context and would otherwise stay registered there.
        unRegisterRecivers();
        super.onDestroy();
    }

    /**
     * Shown for locked items in a controlled flow; showPrerequisiteItemMessage covers the same
     * locked flag outside it.
     */
    private void showLockedItemMessage() {
        Toast.makeText(mContext, mApp.getSpString(R.string.locked_item_msg, "locked_item_msg"), Toast.LENGTH_LONG).show();
    }

    private void showPrerequisiteItemMessage() {
        Toast.makeText(mContext, mApp.getSpString(R.string.prerequisite_item_msg, "prerequisite_item_msg"), Toast.LENGTH_LONG).show();
    }

    /**
     * Shown in sample mode for items outside the preview sections and for live class, recording,
     * live test and discussion types.
     */
    private void showNoPreviewMessage() {
        Toast.makeText(mContext, mApp.getSpString(R.string.no_preview_msg, "no_preview_msg"), Toast.LENGTH_LONG).show();
    }

    /**
     * Converts a parent index in mTocItemsOriginal to an adapter row by adding the child rows of
     * the one parent expanded in onActivityCreated, when that parent comes first. Example:
     * expanded parent at index 1 with 4 children and target index 3 gives row 7; a target at index
     * 0 stays 0. Other expanded parents, such as ones restored from saved state, are not counted.
     */
    private int getAdapterPosition(int parentIndex, CourseTocParent expandedParent) {
        int position = parentIndex;
        if (expandedParent != null && mTocItemsOriginal.indexOf(expandedParent) < parentIndex) {
            position += expandedParent.getChildList().size();
        }
        return position;
    }

    /**
     * Steps back to the nearest non-label entry in the flattened list, as getNextItemId skips labels
     * going forward. Returns an empty string for the first entry, an unknown id, or when only labels
     * come before it. Example: for [A, label L, B], the item before B is A.
     */
    private String getPrevItemId(String itemId) {
        String prevItemId = "";
        int index = -1;
        if (mTocItemsLinearList.size() >= 1) {
            if (mTocItemsLinearList.get(0).getId().equals(itemId)) {
                return prevItemId;
            } else {
                // The scan stops above index 0 because index 0 was handled just above.
                for (int i = mTocItemsLinearList.size() - 1; i > 0; i--) {
                    // Scanning from the end means that, if an id occurs twice, the later
                    // occurrence is used, whereas getNextItemId stops at the first one.
                    if (mTocItemsLinearList.get(i).getId().equals(itemId)) {
                        index = i;
                        break;
                    }
                }
            }

            // Walks back from the entry before the match; the loop condition ends the walk as soon
            // as prevItemId has been set.
            for (int i = index - 1; i >= 0 && prevItemId.isEmpty(); i--) {
                if (!mTocItemsLinearList.get(i).getType().equals("label")) {
                    prevItemId = mTocItemsLinearList.get(i).getId();
                }
            }
        }
        return prevItemId;
    }

    /**
     * Linear search returning the first flat entry with the id, labels included, or null when none
     * matches; onActivityCreated uses it to resolve OPEN_ITEM.
     */
    private CourseTocItem getItemById(String itemId) {
        CourseTocItem item = null;
        for (CourseTocItem courseTocItem : mTocItemsLinearList) {
            if (courseTocItem.getId().equals(itemId)) {
                item = courseTocItem;
                break;
            }
        }
        return item;
    }

    /**
     * Returns the id of the first non-label entry after the first occurrence of itemId, or an
     * empty string when itemId is unknown or only labels follow it. Example: for [A, label L, B]
     * the item after A is B, and B has none.
     */
    private String getNextItemId(String itemId) {
        String nextItemId = "";
        if (mTocItemsLinearList.size() < 1) {
            return nextItemId;
        }

        boolean flag = false;
        for (CourseTocItem courseTocItem : mTocItemsLinearList) {
            if (flag) {
                if (!courseTocItem.getType().equals("label")) {
                    nextItemId = courseTocItem.getId();
                    break;
                }
            } else {
                if (courseTocItem.getId().equals(itemId)) {
                    flag = true;
                }
            }
        }
        return nextItemId;
    }

    /**
     * Compares only the final flat entry, which can be a child or a label; an empty list gives
     * false.
     */
    private boolean isLastItem(String itemId) {
        int lastIndex = mTocItemsLinearList.size() - 1;
        if (lastIndex >= 0) {
            CourseTocItem item = mTocItemsLinearList.get(lastIndex);
            return item.getId().equals(itemId);
        }
        return false;
    }

    /**
     * Compares only the first flat entry, which is the first parent's own entry; an empty list
     * gives false.
     */
    private boolean isFirstItem(String itemId) {
        if (mTocItemsLinearList.size() > 0) {
            CourseTocItem item = mTocItemsLinearList.get(0);
            return item.getId().equals(itemId);
        }
        return false;
    }

    /**
     * Called by the host activity when an item is finished. It marks the item completed,
     * recomputes lock flags while walking the tree in display order, unlocks the next item from
     * getNextItemId and redraws the list. In a controlled flow each uncompleted item visited is
     * locked and the walk stops right after the next item, leaving later items as they were.
     * Otherwise items stay unlocked up to and including the first uncompleted prerequisite; after
     * it only completed items and the next item are unlocked.
     */
    @Override
    public void completeCurrentItemAndRefreshToc(String currentItemId) {
        if (mTocItemsOriginal == null) {
            return;
        }

        String nextItemId = getNextItemId(currentItemId);
        boolean isAnyItemUnlocked = false;
        boolean nextSet = false;
        for (CourseTocParent parent : mTocItemsOriginal) {
            CourseTocItem item = parent.getItem();
            if (item.getId().equals(currentItemId)) {
                item.setCompleted(true);
            }

            // Example in a controlled flow with [A completed, B current, C, D]: A and B end
            // unlocked, C is locked and then unlocked as the next item, the walk stops, and D
            // keeps its previous flag.
            if (isControlledFlow) {
                item.setLocked2(item.isCompleted() ? false : true);
            } else {
                // isAnyItemUnlocked turns true at the first uncompleted prerequisite. Example
                // outside a controlled flow with [A, P prerequisite not completed, B, C
                // completed]: A and P are unlocked, B is locked, and C stays unlocked because it
                // is completed; if B is the next item it is unlocked afterwards.
                if (isAnyItemUnlocked) {
                    item.setLocked2(item.isCompleted() ? false : true);
                } else {
                    if (item.isPrerequisite() && !item.isCompleted()) {
                        item.setLocked2(false);
                        isAnyItemUnlocked = true;
                    } else {
                        item.setLocked2(false);
                    }
                }
            }

            if (item.getId().equals(nextItemId)) {
                item.setLocked2(false);
                // A matching top-level next item in a controlled flow ends the whole walk here,
                // before its own children are visited.
                if (isControlledFlow) {
                    break;
                }
            }

            if (parent.getChildList().size() > 0) {

                List<CourseTocItem> list = parent.getChildList();
                for (CourseTocItem child : list) {
                    if (child.getId().equals(currentItemId)) {
                        child.setCompleted(true);
                    }

                    if (isControlledFlow) {
                        child.setLocked2(child.isCompleted() ? false : true);
                    } else {

                        if (isAnyItemUnlocked) {
                            child.setLocked2(child.isCompleted() ? false : true);
                        } else {
                            if (child.isPrerequisite() && !child.isCompleted()) {
                                child.setLocked2(false);
                                isAnyItemUnlocked = true;
                            } else {
                                child.setLocked2(false);
                            }
                        }
                    }

                    // A matching child sets nextSet so the outer loop stops after this child list
                    // too; the break alone ends only the inner loop.
                    if (child.getId().equals(nextItemId)) {
                        child.setLocked2(false);
                        if (isControlledFlow) {
                            nextSet = true;
                            break;
                        }
                    }
                }
            }

            if (nextSet) {
                break;
            }
        }

        // The flags were changed on the objects the adapter shows, so a full refresh is enough to
        // display the new locks and completion marks.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Steps to the next or previous openable item for the host activity and opens it through
     * onItemClick with a first or last hint. Any value of whichItemToOpen other than next is
     * treated as previous.
     */
    @Override
    public void openCourseItem(String currentItemId, String whichItemToOpen, boolean isCompleted) {
        if (mTocItemsOriginal == null) {
            return;
        }

        CourseTocItem nextItem = null;
        String id = "";
        String index = "";
        // For next, the hint is last when the found id is the final flat entry; the tree search
        // below finds the same object getItemById would.
        if (whichItemToOpen.equals("next")) {
            id = getNextItemId(currentItemId);
            if (isLastItem(id)) {
                index = "last";
            }
            mainLoop:
            for (CourseTocParent parent : mTocItemsOriginal) {
                CourseTocItem item = parent.getItem();
                if (item.getId().equals(id)) {
                    nextItem = item;
                    break;
                }

                if (parent.getChildList().size() > 0) {
                    List<CourseTocItem> list = parent.getChildList();
                    for (CourseTocItem child : list) {
                        if (child.getId().equals(id)) {
                            nextItem = child;
                            break mainLoop;
                        }
                    }
                }
            }
        } else {
            // Stepping back from the first flat entry does nothing; otherwise the hint is first
            // when the previous item is the first flat entry.
            if (isFirstItem(currentItemId)) {
                return;
            }

            id = getPrevItemId(currentItemId);
            if (isFirstItem(id)) {
                index = "first";
            }

            mainLoop:
            for (CourseTocParent parent : mTocItemsOriginal) {
                CourseTocItem item = parent.getItem();
                if (item.getId().equals(id)) {
                    nextItem = item;
                    break;
                }

                if (parent.getChildList().size() > 0) {
                    List<CourseTocItem> list = parent.getChildList();
                    for (CourseTocItem child : list) {
                        if (child.getId().equals(id)) {
                            nextItem = child;
                            break mainLoop;
                        }
                    }
                }
            }
        }

        if (nextItem != null) {
            // The call goes through the same checks as a tap, including the one-second debounce,
            // so a navigation request within a second of the last accepted tap is dropped.
            onItemClick(nextItem, index);
        }
    }

    /**
     * Central dispatcher for a TOC tap or a programmatic open. The checks run in order: debounce,
     * labels, sample preview rules, lock flags, content scheduling, then the item type chooses the
     * launcher. The index string is the first or last hint and is passed to the launched screen as
     * INDEX.
     */
    @Override
    public void onItemClick(CourseTocItem item, String index) {
        // Taps closer than 1000 ms to the last accepted one are ignored. Example: an accepted tap
        // at 5000 ms drops a tap at 5600 ms but accepts one at 6100 ms. The timestamp is taken
        // before the label and lock checks, so even a tap on a label or locked row starts a new
        // one-second window.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        String type = item.getType();
        if (type.equalsIgnoreCase("label")) {
            return;
        }

        if (isSample) {
            // In preview only items whose id is in the sample sections open, and live classes,
            // recordings, live tests and discussion items are refused even when listed.
            if (!mSampleSectionIds.contains(item.getId()) || type.equals("liveclass") || type.equals("liveclassrecording") || type.equals("livetest") || type.equals("startdiscussion") || type.equals("replydiscussion")) {
                showNoPreviewMessage();
                return;
            }
        }

        // Both branches test the same locked2 flag; only the message differs between a controlled
        // flow and prerequisite locking.
        if (isControlledFlow && item.isLocked2()) {
            showLockedItemMessage();
            return;
        } else if (item.isLocked2()) {
            showPrerequisiteItemMessage();
            return;
        }

        // Content scheduling uses the separate isLocked flag, and the host activity shows the
        // scheduling message for an item that is not open yet.
        if (mActivity.isContentScheduling()) {
            if (item.isLocked()) {
                mActivity.showContentSchedulingToast(item);
                return;
            }
        }

        // A downloadable PDF in a full course opens only once it is on the device: a tap while
        // DOWNLOADING is ignored, a downloaded item or course opens at once, and otherwise the
        // adapter starts the download after being told to open the PDF afterwards. Samples and
        // non-downloadable courses go straight to openPdf, which fetches or downloads the file
        // itself.
        if (type.equals("pdf")) {
            if (!isSample && isItemDownloadable) {
                if (item.getDownloadStatus().equalsIgnoreCase("DOWNLOADING")) {
                    return;
                }
                if (isDownloaded || item.getDownloadStatus().equalsIgnoreCase("DOWNLOADED")) {
                    openPdf(item, index);
                } else {
                    mAdapter.setOpenPdfAfterDownload();
                    mAdapter.handleDownloadItemClick(item);
                }
            } else {
                openPdf(item, index);
            }
        } else if (type.equals("certificate")) {
            getCertificateStatus();
        } else if (type.equals("liveclass")) {
            startLiveVideo(item.getId(), item.getTitle(), false);
        } else if (type.equals("liveclassrecording")) {
            startLiveVideo(item.getId(), item.getTitle(), true);
        } else if (type.equals("video") || type.equals("audio")) {
            startCourseVideo(item);
        } else if (type.equals("assessment") || type.equals("livetest")) {
            if (isSample) {
                if (Utility.isInternetConnected(mContext)) {
                    new LoadQuizPreviewData(item, index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (Utility.isInternetConnected(mContext)) {
                    checkForAttemptedTest(item, index);
                } else {
                    if (isDownloaded || mCourseType.equalsIgnoreCase("sdcard")) {
                        loadAssessmentInstruction(item, index);
                    } else {
                        Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (type.equals("scorm")) {
            // SCORM needs a connection. The preview URL carries the organisation id and a mobile
            // flag, while the full-course URL asks for apiVersion 2.
            if (!Utility.isInternetConnected(mContext)) {
                Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(mContext, ScormActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            if (isSample) {
                intent.putExtra("URL", ApiClient.getApiRoot() + "preview/courses/" + mCourseID +
                        "/scorms/" + item.getId() + "/render/index.html?orgId=" + mApp.getOrgId() + "&mobile=mobile");
            } else {
                intent.putExtra("URL", ApiClient.getApiRoot() + "courses/" + mCourseID + "/scorms/" + item.getId()
                        + "/render/index.html?apiVersion=2");
            }
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            startActivity(intent);

        } else if (type.equalsIgnoreCase("article") || type.equalsIgnoreCase("link") || type.equalsIgnoreCase("activity") || type.equalsIgnoreCase("form")) {
            Intent intent = new Intent(mContext, WebviewActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            if (isDownloaded) {
                intent.putExtra("URL", "");
            } else {
                intent.putExtra("URL", ApiClient.getApiRoot() + "/courses/" + mCourseID +
                        "/articles/" + item.getId() + "/get?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId());
            }
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            if (type.equalsIgnoreCase("activity")) {
                intent.putExtra("ACTIVITY_DATA", item.getActivityDataJson());
            }
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            // A link item counts as completed as soon as it is opened: the flags and the list are
            // updated before the web screen starts.
            if (type.equalsIgnoreCase("link")) {
                completeCurrentItemAndRefreshToc(item.getId());
            }
            startActivity(intent);
        } else if (type.equals("assignment")) {

            if (!Utility.isInternetConnected(mContext)) {
                Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(mContext, CourseAssignmentActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            startActivity(intent);

        } else if (type.equals("file")) {
            if (!Utility.isInternetConnected(mContext)) {
                Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(mContext, CourseFileDownloaderActivity.class);
            intent.putExtra("ITEM_TITLE", item.getTitle());
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            intent.putExtra("INDEX", index);
            startActivity(intent);

        } else {
            // Any type not matched above shows the unsupported-item toast.
            Toast.makeText(mContext, mApp.getSpString(R.string.item_not_supported_msg, "item_not_supported_msg"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the card-style container with a message; openPdf and the download receiver use the
     * same container, so either can hide the other's progress.
     */
    @Override
    public void showProgressContainer(String text) {
        mProgressDialogText.setText(text);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressContainer() {
        mProgressBar.setVisibility(View.GONE);
    }


    /**
     * Looks up an item by id, ignoring case, among parents and their children and reports whether
     * its type is pdf; an unknown id gives false.
     */
    @Override
    public boolean isItemPdf(String itemId) {
        boolean isPdf = false;
        innerloop:
        for (CourseTocParent parent : mTocItemsOriginal) {
            CourseTocItem item = parent.getItem();
            if (item.getId().equalsIgnoreCase(itemId)) {
                isPdf = item.getType().equalsIgnoreCase("pdf");
                break;
            }

            if (parent.getChildList().size() > 0) {
                List<CourseTocItem> list = parent.getChildList();
                for (CourseTocItem child : list) {
                    if (child.getId().equalsIgnoreCase(itemId)) {
                        isPdf = child.getType().equalsIgnoreCase("pdf");
                        break innerloop;
                    }
                }
            }
        }

        return isPdf;
    }

    @Override
    public boolean isItemWiseDiscussionEnabled() {
        return allowDiscussions;
    }

    /**
     * Builds the quality picker for an item download. The saved default quality is preselected
     * only when one exists, the fragment is set as listener so the choice returns in
     * startDownload, and nothing is shown when the fragment has no fragment manager.
     */
    @Override
    public void showDownloadQualityBottomSheet(String itemId, String itemTitle, String itemType, String queryData) {
        DownloadQualityBottomSheet bottomSheet = new DownloadQualityBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString("ITEM_ID", itemId);
        bundle.putString("ITEM_TITLE", itemTitle);
        bundle.putString("ITEM_TYPE", itemType);
        bundle.putString("QUERY_DATA", queryData);
        if (!mPrefs.getDefaultDownloadQuality().isEmpty()) {
            bundle.putString("QUALITY", mPrefs.getDefaultDownloadQuality());
        }
        bottomSheet.setArguments(bundle);
        bottomSheet.setListener(this);
        if (getFragmentManager() != null) {
            bottomSheet.show(getFragmentManager(), "DownloadQualityBottomSheet");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // find the retained fragment on activity restarts
        DownloadQualityBottomSheet downloadQualityBottomSheet = (DownloadQualityBottomSheet) getFragmentManager().findFragmentByTag("DownloadQualityBottomSheet");
        if (downloadQualityBottomSheet != null) {
            // The listener is given through a setter rather than the arguments bundle, so a sheet
            // restored by the fragment manager gets its listener back only here.
            downloadQualityBottomSheet.setListener(this);
        }
    }

    /**
     * Explains the need for storage and phone-state permissions and, on consent, requests both
     * with request code 1 through the host activity, so the result is delivered to the activity.
     * openPdf calls it when storage permission is missing, and the PDF download is not restarted
     * from here.
     */
    @Override
    public void requestPermission() {
        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        AlertDialog openDialog = new AlertDialog.Builder(mActivity).setMessage(mApp.getSpString(R.string.permission_alert, "permission_alert")).setCancelable(false)
                .setPositiveButton(mApp.getSpString(R.string.grant_permission, "grant_permission"), (dialog, which) -> {
                    dialog.dismiss();
                    ActivityCompat.requestPermissions(mActivity, permissions, 1);
                }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Looks up a live class or a live class recording and opens the matching player. The
     * background step stores what it learns in the task's fields and returns a status: true,
     * false, no_internet or the auth mismatch text; onPostExecute reads the fields on the main
     * thread. Online it calls the recordings or live classes endpoint; offline it can only play a
     * recording listed in the stored live class download JSON.
     */
    private void startLiveVideo(String itemId, String itemTitle, boolean isLiveClassRecording) {
        final String videoId = itemId;
        final String videoTitle = itemTitle;
        final boolean isRecording = isLiveClassRecording;
        new AsyncTask<Void, Void, String>() {

            // Filled by doInBackground and read by onPostExecute and the two launch helpers.
            // showRecording selects the recording page URL and showRecordingInNativePlayer the
            // native recording player. liveClassId is sent as RECORDING_ID: it holds the recording
            // id when the native player is chosen, and the live class id when a recording is
            // opened by its own id.
            boolean showRecording = false;
            boolean showRecordingInNativePlayer = false;
            long timeToLive = 0;
            String streamUrl, postLiveMessage, preLiveMessage, itemTitle, startDate, chatToken, zoomMeetingId, zoomPassword, zoomKey, zoomSecret, liveClassId, recordingId;
            boolean isLive = false, isStreamEnded = false, isZoomLive = false, isZoomNative = false, isYoutubeLive = false, isYoutubePlayer = false;

            @Override
            protected String doInBackground(Void... params) {
                String errorMessage = "";
                if (Utility.isInternetConnected(mContext)) {
                    Map<String, String> params2 = new HashMap<>();
                    params2.put("chatToken", "true");
                    try {
                        ServiceResponse serviceResponse;
                        // Recordings use the unversioned recordings endpoint and live classes the
                        // v1 endpoint; both ask for a chat token and pass true as the third
                        // request argument.
                        if (isRecording) {
                            serviceResponse = ApiClient.doGetRequest("courses/" + mCourseID + "/liveclassrecordings/" + videoId + "/get", params2, true);
                        } else {
                            serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/liveclasses/" + videoId + "/get", params2, true);
                        }
                        // The auth mismatch text becomes the status so onPostExecute can send the
                        // user to login.
                        if (serviceResponse.getResponse().equals("Auth token do not match")) {
                            return "Auth token do not match";
                        } else {
                            if (serviceResponse.getStatusCode() == 200) {
                                JSONObject json = new JSONObject(serviceResponse.getResponse());
                                JSONObject resource = json.getJSONObject("galridex:resource");
                                itemTitle = resource.optString("galridex:title", "");
                                chatToken = json.optString("chatToken", "");

                                if (isRecording) {
                                    recordingId = videoId;
                                    liveClassId = resource.optString("galridex:liveclassId", "");
                                    showRecording = true;
                                    isStreamEnded = true;
                                    preLiveMessage = "";
                                    postLiveMessage = "";
                                    // A recording opened directly is shown from a page URL on the
                                    // organisation's domain, built from the live class id in the
                                    // response and the recording id, with session, user and
                                    // organisation ids in the query.
                                    String progressBaseUrl = "https://" + mPrefs.getOrgDomainName() + "/readerapi/";
                                    streamUrl = progressBaseUrl + "courses/" + mCourseID + "/liveclasses/" + liveClassId + "/recordings/" + recordingId
                                            + "/index.html?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                                } else {
                                    isStreamEnded = resource.optBoolean("galridex:streamEnded", false);
                                    recordingId = resource.optString("galridex:recordingId", "");
                                    // Timing and messages for the live screen: secondsTillLive
                                    // defaults to 0, startTime is formatted as dd MMMM yyyy HH:mm,
                                    // and both messages default to empty.
                                    timeToLive = json.optLong("secondsTillLive", 0);
                                    preLiveMessage = resource.optString("galridex:preClassMessage", "");
                                    postLiveMessage = resource.optString("galridex:postClassMessage", "");
                                    startDate = Utility.getDateFromTimeInMillies(resource.optLong("galridex:startTime", 0), "dd MMMM yyyy HH:mm");
                                    isLive = resource.optBoolean("galridex:isLive", false);

                                    // The native recording player is chosen only when the stream
                                    // has ended, showRecording is not switched off, a recording id
                                    // exists and recordingVersion is exactly 1; liveClassId then
                                    // carries the recording id.
                                    if (isStreamEnded && resource.optBoolean("galridex:showRecording", true) && !recordingId.isEmpty()
                                            && resource.has("galridex:recordingVersion") && resource.getInt("galridex:recordingVersion") == 1) {
                                        showRecordingInNativePlayer = true;
                                        liveClassId = resource.optString("galridex:recordingId", "");
                                    }

                                    // The class type selects the source: youtubelive uses its link
                                    // and may prefer the YouTube app, zoom uses a join URL with
                                    // meeting id and password, spayeezoom takes the SDK key and
                                    // secret from the top-level response instead of a join URL,
                                    // and any other type uses the top-level url.
                                    if (resource.optString("galridex:type", "").equalsIgnoreCase("youtubelive")) {
                                        isYoutubeLive = true;
                                        if (resource.optString("galridex:player", "").equalsIgnoreCase("youtube")) {
                                            isYoutubePlayer = true;
                                        } else {
                                            isYoutubePlayer = false;
                                        }
                                        streamUrl = resource.optString("galridex:link", "");
                                    } else if (resource.optString("galridex:type", "").equalsIgnoreCase("zoom")) {
                                        isZoomLive = true;
                                        streamUrl = resource.optString("galridex:zoomJoinUrl", "");
                                        zoomMeetingId = resource.optString("galridex:zoomMeetingId", "");
                                        zoomPassword = resource.optString("galridex:zoomPassword", "");
                                    } else if (resource.optString("galridex:type", "").equalsIgnoreCase("spayeezoom")) {
                                        isZoomNative = true;
                                        zoomKey = json.optString("sdkkey");
                                        zoomSecret = json.optString("sdksecret");
                                        zoomMeetingId = resource.optString("galridex:zoomMeetingId");
                                        zoomPassword = resource.optString("galridex:zoomPassword");
                                    } else {
                                        streamUrl = json.optString("url", "");
                                        // For other types an ended class with a recording switches
                                        // to the recording page, built like the recording case but
                                        // with this item's id as the live class id.
                                        if (isStreamEnded && resource.optBoolean("galridex:showRecording", true) && !recordingId.isEmpty()) {
                                            showRecording = true;
                                            String progressBaseUrl = "https://" + mPrefs.getOrgDomainName() + "/readerapi/";
                                            streamUrl = progressBaseUrl + "courses/" + mCourseID + "/liveclasses/" + videoId + "/recordings/" + recordingId
                                                    + "/index.html?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                                        }
                                    }
                                }
                                errorMessage = "true";
                            } else {
                                errorMessage = "false";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "false";
                    }
                } else {
                    // Offline, a class opens only if the stored live class JSON has an entry keyed
                    // by course id and item id that contains recording_id. Example: course c1 and
                    // item v9 are looked up under c1-v9. Anything else, including an empty store
                    // or a parse error, reports no_internet.
                    String json = mPrefs.getLiveClassDownloadJson();
                    if (json.isEmpty()) {
                        errorMessage = "no_internet";
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            if (jsonObject.has(mCourseID + "-" + videoId)) {
                                jsonObject = jsonObject.getJSONObject(mCourseID + "-" + videoId);
                                if (jsonObject.has("recording_id")) {
                                    streamUrl = "";
                                    isStreamEnded = true;
                                    showRecordingInNativePlayer = true;
                                    liveClassId = jsonObject.getString("recording_id");
                                    errorMessage = "true";
                                } else {
                                    errorMessage = "no_internet";
                                }
                            } else {
                                errorMessage = "no_internet";
                            }
                        } catch (JSONException e) {
                            errorMessage = "no_internet";
                            e.printStackTrace();
                        }
                    }
                }

                return errorMessage;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Nothing is shown once the fragment is detached or has no activity.
                if (isAdded() && getActivity() != null) {
                    // An auth mismatch sends the user to the login screen and closes the host
                    // activity.
                    if (result.equals("Auth token do not match")) {
                        cancel(true);
                        Utility.startLoginActivity(mContext);
                        getActivity().finish();
                    } else if (result.equals("false")) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("true")) {
                        // YouTube live classes set to the YouTube player try the YouTube app first
                        // and fall back to in-app extraction when the app is not installed; other
                        // YouTube live classes go straight to extraction.
                        if (isYoutubeLive) {
                            if (isYoutubePlayer) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(streamUrl));
                                    intent.setPackage("com.google.android.youtube");
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    watchYoutubeVideo(preLiveMessage, streamUrl, videoId, chatToken, itemTitle, timeToLive, startDate);
                                }
                            } else {
                                watchYoutubeVideo(preLiveMessage, streamUrl, videoId, chatToken, itemTitle, timeToLive, startDate);
                            }
                        } else {
                            // A native-player recording takes precedence over the class type; both
                            // Zoom kinds go to the Zoom screen, and everything else, including
                            // recording pages, opens in LiveClassActivity.
                            if (showRecordingInNativePlayer) {
                                startLiveClassActivity();
                            } else {
                                if (isZoomLive || isZoomNative) {
                                    startZoomMeeting();
                                } else {
                                    startLiveClassActivity();
                                }
                            }
                        }
                    }
                }
            }

            // Passes both the join URL and the SDK key and secret; whichever fields the class type
            // did not set are sent as null. ITEM_TITLE is the TOC title, not the one from the
            // response.
            void startZoomMeeting() {
                Intent intent = new Intent(mContext, ZoomLiveClassActivity.class);
                intent.putExtra("URL", streamUrl);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_TITLE", videoTitle);
                intent.putExtra("TIME_TO_LIVE", timeToLive);
                intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ZOOM_MEETING_ID", zoomMeetingId);
                intent.putExtra("ZOOM_PASSWORD", zoomPassword);
                intent.putExtra("IS_ZOOM_NATIVE", isZoomNative);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("KEY", zoomKey);
                intent.putExtra("SECRET", zoomSecret);
                intent.putExtra("ITEM_ID", videoId);
                startActivity(intent);
            }

            // Sends the stream URL with both recording flags and RECORDING_ID; for an offline
            // recording the URL is empty and only the native flag and recording id are set.
            void startLiveClassActivity() {
                Intent intent = new Intent(mContext, LiveClassActivity.class);
                intent.putExtra("URL", streamUrl);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_TITLE", videoTitle);
                intent.putExtra("TIME_TO_LIVE", timeToLive);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                intent.putExtra("SHOW_RECORDING", showRecording);
                intent.putExtra("SHOW_RECORDING2", showRecordingInNativePlayer);
                intent.putExtra("RECORDING_ID", liveClassId);
                intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ITEM_ID", videoId);
                startActivity(intent);
            }
        }.execute(null, null, null);
    }

    /**
     * Fallback for YouTube live classes: converts the URL to a video id with
     * Utility.youtubeUrlToVideoId and opens YtLiveActivity with live chat on, completion off and
     * the watermark flag left by the last video lookup.
     */
    void startYouTubePlayerActivity(String url, String videoId, String chatToken, String itemTitle) {
        String id = Utility.youtubeUrlToVideoId(url);
        Intent intent = new Intent(mContext, YtLiveActivity.class);
        intent.putExtra("COURSE_ID", mCourseID);
        intent.putExtra("COURSE_TYPE", mCourseType);
        intent.putExtra("ITEM_ID", videoId);
        intent.putExtra("ITEM_TITLE", itemTitle);
        intent.putExtra("VIDEO_ID", id);
        intent.putExtra("IS_VIMEO", false);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ITEM_DESCRIPTION", "");
        intent.putExtra("ALLOW_WATER_MARK", showWatermark);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
        intent.putExtra("CHAT_TOKEN", chatToken);
        intent.putExtra("IS_LIVE_CHAT", true);
        intent.putExtra("IS_LIVE", true);
        startActivity(intent);
    }

    /**
     * Tries to play a YouTube live stream in the app's own player. The extractor reports either a
     * failure, which falls back to YtLiveActivity, or lists of adaptive streams; video streams are
     * indexed by height and the lowest listed quality opens in VideoPlayerActivity with all
     * qualities passed as VIDEO_FILES. No streams, or none at a listed height, also falls back.
     */
    private void watchYoutubeVideo(String preLiveMessage, final String url, final String videoId, String chatToken, String itemTitle, long timeToLive, String startDate) {
        mProgressBar2.setVisibility(View.VISIBLE);

        new GalridexStreamExtractor(new GalridexStreamExtractor.ExtractorListner() {
            @Override
            public void onExtractionGoesWrong(ExtractorException e) {
                e.printStackTrace();
                mProgressBar2.setVisibility(View.GONE);
                if (getActivity() != null) {
                    startYouTubePlayerActivity(url, videoId, chatToken, itemTitle);
                }
            }

            @Override
            public void onExtractionDone(List<SPMedia> adativeAudioStreams, List<SPMedia> adativeVideoStreams, List<SPSubtitles> subtitles, SPMeta spMeta) {
                mProgressBar2.setVisibility(View.GONE);
                // Launching is skipped unless the context and host activity are still present; the
                // spinner is hidden either way.
                if (mContext != null && getActivity() != null) {
                    if (adativeVideoStreams.isEmpty()) {
                        startYouTubePlayerActivity(url, videoId, chatToken, itemTitle);
                    } else {
                        Uri uri = null;
                        JSONObject _video_files = new JSONObject();
                        String key = "1080p";
                        try {
                            // Only heights 144, 240, 360, 480, 720 and 1080 are kept, keyed by
                            // quality label, and a later stream of the same height replaces an
                            // earlier one. Example: streams at 360, 720 and 1440 give 360p and
                            // 720p, and 360p plays with key 360p.
                            for (SPMedia spMedia : adativeVideoStreams) {
                                if (spMedia.getHeight() == 144) {
                                    _video_files.put("144p", spMedia.getUrl());
                                } else if (spMedia.getHeight() == 240) {
                                    _video_files.put("240p", spMedia.getUrl());
                                } else if (spMedia.getHeight() == 360) {
                                    _video_files.put("360p", spMedia.getUrl());
                                } else if (spMedia.getHeight() == 480) {
                                    _video_files.put("480p", spMedia.getUrl());
                                } else if (spMedia.getHeight() == 720) {
                                    _video_files.put("720p", spMedia.getUrl());
                                } else if (spMedia.getHeight() == 1080) {
                                    _video_files.put("1080p", spMedia.getUrl());
                                }
                            }
                            // lowest available quality is played first
                            if (_video_files.has("144p")) {
                                key = "144p";
                                uri = Uri.parse(_video_files.getString("144p"));
                            } else if (_video_files.has("240p")) {
                                key = "240p";
                                uri = Uri.parse(_video_files.getString("240p"));
                            } else if (_video_files.has("360p")) {
                                key = "360p";
                                uri = Uri.parse(_video_files.getString("360p"));
                            } else if (_video_files.has("480p")) {
                                key = "480p";
                                uri = Uri.parse(_video_files.getString("480p"));
                            } else if (_video_files.has("720p")) {
                                key = "720p";
                                uri = Uri.parse(_video_files.getString("720p"));
                            } else if (_video_files.has("1080p")) {
                                key = "1080p";
                                uri = Uri.parse(_video_files.getString("1080p"));
                            } else {
                                // With no listed quality the key is cleared and uri stays null,
                                // which sends playback to the fallback below.
                                key = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The intent marks the stream as live with chat, starting at position 0
                        // and not completed, and carries the timing and pre-live message fetched
                        // earlier.
                        if (uri != null) {
                            Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                            intent.setData(uri);
                            intent.putExtra("IS_ITEM_DOWNLOADED", false);
                            intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                            intent.putExtra("IS_DOWNLOADED", isDownloaded);
                            intent.putExtra("IS_COMPLETED", false);
                            intent.putExtra("ITEM_TITLE", itemTitle);
                            intent.putExtra("COURSE_ID", mCourseID);
                            intent.putExtra("COURSE_TYPE", mCourseType);
                            intent.putExtra("SEEK_TO", 0);
                            intent.putExtra("IS_SAMPLE", isSample);
                            intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                            intent.putExtra("ITEM_DESCRIPTION", "");
                            intent.putExtra("ALLOW_WATER_MARK", showWatermark);
                            intent.putExtra("VIDEO_FILES", _video_files.toString());
                            intent.putExtra("KEY", key);
                            intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                            intent.putExtra("CHAT_TOKEN", chatToken);
                            intent.putExtra("IS_LIVE_CHAT", true);
                            intent.putExtra("IS_LIVE", true);
                            intent.putExtra("TIME_TO_LIVE", timeToLive);
                            intent.putExtra("START_DATE", startDate);
                            intent.putExtra("ITEM_ID", videoId).setAction("com.google.android.exoplayer.demo.action.VIEW");
                            startActivity(intent);
                        } else {
                            startYouTubePlayerActivity(url, videoId, chatToken, itemTitle);
                        }
                    }
                }
            }
        }).useDefaultLogin().Extract(Utility.youtubeUrlToVideoId(url));
    }

    /**
     * Resolves a video or audio item into a playable source and opens the right player.
     * doInBackground returns a status word or the item's video type, and onPostExecute dispatches
     * on it: error words show toasts, not_availabe shows the availability window, and each type
     * has its own launch path. Only uploaded videos stored locally, through a downloaded course or
     * a DOWNLOADED item, take the local branch; everything else asks the server.
     */
    private void startCourseVideo(CourseTocItem item) {
        // Copied before the task starts so the background step works on fixed values.
        final String mVideoId = item.getId();
        final String downloadStatus = item.getDownloadStatus();
        final String videoType = item.getVideoType();
        new AsyncTask<Void, Void, String>() {
            // Set by doInBackground and read by onPostExecute and the launch helpers. vimeoHlsFlag
            // chooses the native player over the web player for vimeo items, isLink marks direct
            // links for the player, and captions is only filled for uploaded videos.
            String videoUrl = "";
            String videoDescription = "";
            String sproutVideoJson = "";
            String startDate, endDate;
            boolean vimeoHlsFlag = false, isLink = false;
            JSONArray captions = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar2.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String errorMessage = "";
                // The local branch is taken only when the course or item is downloaded and the
                // item's video type is upload. Example: in a downloaded course a vimeo item still
                // goes online, while an upload item plays its local index file.
                if ((!isDownloaded && (downloadStatus.equalsIgnoreCase("DOWNLOADED")) == false) || videoType == null || videoType.equals("upload") == false) {
                    if (Utility.isInternetConnected(mContext)) {
                        // Starts with an empty body and Utility.NULL_STATUS_CODE so a request that
                        // throws still leaves a response for the checks below.
                        ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        Map<String, String> params2 = new HashMap<String, String>();
                        try {
                            // Previews use the preview endpoint with the two-argument request;
                            // full courses add apiVersion=2 and pass true as the third argument.
                            if (isSample) {
                                serviceResponse = ApiClient.doGetRequest("preview/courses/" + mCourseID + "/videos/" + mVideoId + "/get", params2);
                            } else {
                                params2.put("apiVersion", "2");
                                serviceResponse = ApiClient.doGetRequest("courses/" + mCourseID + "/videos/" + mVideoId + "/get", params2, true);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            errorMessage = "false";
                        } catch (IOException e) {
                            e.printStackTrace();
                            errorMessage = "false";
                        }

                        if (serviceResponse.getResponse().equals("Auth token do not match")) {
                            errorMessage = "Auth token do not match";
                        } else {
                            if (serviceResponse.getStatusCode() == 200) {
                                try {
                                    JSONObject json = new JSONObject(serviceResponse.getResponse());
                                    JSONObject resource = json.getJSONObject("galridex:resource");

                                    // Time-based items the server marks unavailable return early
                                    // with the window formatted as dd/MM/yyyy hh:mm aaa, which
                                    // onPostExecute shows in an alert.
                                    if (resource.has("galridex:availability")) {
                                        String type = resource.getString("galridex:availability");
                                        if (type.equalsIgnoreCase("timebased")) {

                                            if (!resource.optBoolean("galridex:isAvailable", true)) {
                                                startDate = Utility.getDate(resource.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                                endDate = Utility.getDate(resource.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                                errorMessage = "not_availabe";
                                                return errorMessage;
                                            }
                                        }
                                    }

                                    // The watermark flag is stored on the fragment before the
                                    // processing checks, so it also affects later live YouTube
                                    // launches.
                                    showWatermark = resource.optBoolean("galridex:allowWatermark", true);
                                    // A video still processing, or whose processing did not
                                    // complete, stops here with its own message; completed
                                    // defaults to true when absent.
                                    if (resource.optBoolean("galridex:underProcess", false)) {
                                        errorMessage = "underProcess";
                                        return errorMessage;
                                    }

                                    if (resource.optBoolean("galridex:completed", true) == false) {
                                        errorMessage = "not_completed";
                                        return errorMessage;
                                    }

                                    videoDescription = resource.optString("galridex:description", "");
                                    // From here the status is the item's type, which onPostExecute
                                    // matches against upload, embedCode, sproutvideo, audio, vimeo
                                    // and link; for the youtube type it becomes the link itself.
                                    errorMessage = resource.getString("galridex:type");

                                    if (errorMessage.equalsIgnoreCase("upload") && resource.has("captions"))
                                        captions = resource.getJSONArray("captions");

                                    // An uploaded video with an online link plays from that link,
                                    // which onPostExecute handles only when it is a YouTube URL;
                                    // without the link, the HLS index URL is built later.
                                    if (errorMessage.equalsIgnoreCase("upload") && resource.has("galridex:uploadVideoOnlineLink")) {
                                        videoUrl = resource.getString("galridex:uploadVideoOnlineLink");
                                    } else if (errorMessage.equalsIgnoreCase("embedCode")) {
                                        videoUrl = resource.getString("galridex:link");
                                    } else if (errorMessage.equalsIgnoreCase("sproutvideo")) {

                                        // Sproutvideo items with videoFiles get a quality-to-URL
                                        // JSON through getVimeoTocken and play natively; otherwise
                                        // their link goes to YouTubePlayerActivity with type
                                        // sproutvideo.
                                        if (resource.has("galridex:videoFiles")) {
                                            CourseDecryptManager mCourseDecryptManager = new CourseDecryptManager();
                                            sproutVideoJson = mCourseDecryptManager.getVimeoTocken(resource.getString("galridex:videoFiles"));
                                        } else {
                                            videoUrl = resource.getString("galridex:sproutvideoLink");
                                        }
                                    } else if (errorMessage.equals("audio")) {
                                    } else if (errorMessage.equals("vimeo")) {
                                        // Vimeo items prefer hlsUrl, run through getVimeoTocken
                                        // and played natively; a plain vimeoLink is cut to its
                                        // last path segment for the web player. Example: a link
                                        // ending in a/b/123/ loses the trailing slash and becomes
                                        // 123.
                                        if (resource.has("galridex:hlsUrl")) {
                                            CourseDecryptManager mCourseDecryptManager = new CourseDecryptManager();
                                            videoUrl = mCourseDecryptManager.getVimeoTocken(resource.getString("galridex:hlsUrl"));
                                            vimeoHlsFlag = true;
                                        } else if (resource.has("galridex:vimeoLink")) {
                                            videoUrl = resource.getString("galridex:vimeoLink");
                                            if (videoUrl.charAt(videoUrl.length() - 1) == '/')
                                                videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                                            videoUrl = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
                                            vimeoHlsFlag = false;
                                        }
                                    } else if (errorMessage.equals("youtube")) {
                                        json = new JSONObject(serviceResponse.getResponse());
                                        resource = json.getJSONObject("galridex:resource");
                                        errorMessage = resource.getString("galridex:youtubeLink");
                                    } else if (errorMessage.equals("link")) {
                                        json = new JSONObject(serviceResponse.getResponse());
                                        resource = json.getJSONObject("galridex:resource");
                                        videoUrl = resource.getString("galridex:link");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                errorMessage = "false";
                            }
                        }
                    } else {
                        errorMessage = "no_internet";
                    }
                } else {
                    // Local branch for uploaded videos. With a connection the metadata is
                    // refreshed from the server, saved as <video id>.json in the user's course
                    // folder and checked for availability; without one the stored metadata from
                    // the decrypt manager is checked. Errors in either check are ignored and the
                    // local index file plays.
                    if (videoType != null && videoType.equals("upload")) {
                        if (Utility.isInternetConnected(mContext)) {
                            try {
                                Map<String, String> params2 = new HashMap<String, String>();
                                params2.put("apiVersion", "2");
                                ServiceResponse serviceResponse = ApiClient.doGetRequest("courses/" + mCourseID + "/videos/" + mVideoId + "/get", params2, true);
                                if (serviceResponse.getStatusCode() == 200) {
                                    JSONObject json = new JSONObject(serviceResponse.getResponse());
                                    JSONObject resource = json.getJSONObject("galridex:resource");
                                    // Example path: base B, user u1, course c1 and video v9 give
                                    // B/u1/c1/v9.json, replacing any earlier copy.
                                    FileUtils.writeStringToFile(new File(DownloadUtils.getBasePath(mContext) + "/" + mApp.getUserId_2() + "/" + mCourseID, mVideoId + ".json"), resource.toString());
                                    if (resource.has("galridex:availability")) {
                                        String type = resource.getString("galridex:availability");
                                        if (type.equalsIgnoreCase("timebased")) {

                                            if (!resource.optBoolean("galridex:isAvailable", true)) {
                                                startDate = Utility.getDate(resource.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                                endDate = Utility.getDate(resource.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                                errorMessage = "not_availabe";
                                                return errorMessage;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        } else {
                            if (mDecryptManager == null) {
                                initDecryptManager();
                            }
                            try {
                                JSONObject resource = new JSONObject(mDecryptManager.getVideoMetaJsonById(mVideoId));
                                if (resource.has("galridex:availability")) {
                                    String type = resource.getString("galridex:availability");
                                    if (type.equalsIgnoreCase("timebased")) {

                                        if (!resource.optBoolean("galridex:isAvailable", true)) {
                                            startDate = Utility.getDate(resource.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                            endDate = Utility.getDate(resource.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                            errorMessage = "not_availabe";
                                            return errorMessage;
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                        // Reached unless the availability check returned early, so the local index
                        // file plays even when the metadata could not be read.
                        errorMessage = "upload";
                    }
                }
                return errorMessage;
            }

            @Override
            protected void onPostExecute(String result) {

                // Results are dropped once the fragment is detached, and the spinner is hidden
                // only while it is still attached.
                if (isAdded() && getActivity() != null) {
                    mProgressBar2.setVisibility(View.GONE);
                    if (result.equals("Auth token do not match")) {
                        cancel(true);
                        Utility.startLoginActivity(mContext);
                        getActivity().finish();
                    } else if (result.equals("false")) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("no_internet")) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    } else if (result.equals("underProcess")) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG).show();
                    } else if (result.equals("not_completed")) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG).show();
                    } else if (result.equals("not_availabe")) {
                        // Also hides the card-style container, then shows the availability window
                        // with the dates set in the background step.
                        mProgressBar.setVisibility(View.GONE);
                        String message = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                        AlertDialog openDialog = new AlertDialog.Builder(mActivity).setMessage(message).setCancelable(true)
                                .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss()).show();
                    } else if (result.equals("audio")) {
                        // Audio from a downloaded course or item plays the local audio index, and
                        // IS_ITEM_DOWNLOADED is true only for an item downloaded on its own.
                        // Online audio uses the HLS index URL, with session, user and organisation
                        // ids except in previews.
                        if (isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
                            if (mDecryptManager == null) {
                                initDecryptManager();
                            }
                            startVideoPlayer(mDecryptManager.getAudioIndexFilePath(mVideoId), "", downloadStatus.equalsIgnoreCase("DOWNLOADED") ? true : false, true);
                        } else {
                            if (videoUrl.isEmpty()) {
                                Uri videoUri;
                                if (isSample)
                                    videoUri = Uri.parse(ApiClient.getApiRoot() + "v1/preview/courses/" + mCourseID + "/videos/" + mVideoId + "/index.m3u8");
                                else
                                    videoUri = Uri.parse(ApiClient.getApiRoot() + "v1/courses/" + mCourseID + "/videos/" + mVideoId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                                startVideoPlayer(videoUri, "", false, true);
                            }
                        }
                    } else if (result.equals("sproutvideo")) {
                        // Plays 360p when the JSON has it, otherwise the first key it lists, and
                        // passes the whole JSON as VIDEO_FILES.
                        if (!sproutVideoJson.isEmpty()) {
                            try {
                                JSONObject jsonObject = new JSONObject(sproutVideoJson);
                                if (jsonObject.has("360p")) {
                                    startVideoPlayer(Uri.parse(jsonObject.getString("360p")), "360p", false, sproutVideoJson);
                                } else {
                                    String key = jsonObject.keys().next();
                                    startVideoPlayer(Uri.parse(jsonObject.getString(key)), key, false, sproutVideoJson);
                                }
                            } catch (JSONException e) {
                            }
                        } else if (!videoUrl.isEmpty()) {
                            startYouTubePlayerActivity(videoUrl, result);
                        }
                    } else if (result.equals("embedCode")) {
                        startYouTubePlayerActivity(videoUrl, result);
                    } else if (result.equals("vimeo")) {
                        if (vimeoHlsFlag) {
                            startVideoPlayer(Uri.parse(videoUrl), "", false, false);
                        } else {
                            startYouTubePlayerActivity(videoUrl, result);
                        }
                    } else if (result.equals("link")) {
                        // Direct links set isLink before launching so the player intent carries
                        // IS_LINK true.
                        isLink = true;
                        startVideoPlayer(Uri.parse(videoUrl), "", false, false);
                    } else if (result.equals("upload")) {
                        // Uploaded videos stored locally play the decrypt manager's video index
                        // path. Online, an upload with a YouTube link goes through stream
                        // extraction, and one without a link uses the HLS index URL, without the
                        // auth query in previews.
                        if (isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
                            if (mDecryptManager == null) {
                                initDecryptManager();
                            }
                            startVideoPlayer(mDecryptManager.getVideoIndexFilePath(mVideoId), "", downloadStatus.equalsIgnoreCase("DOWNLOADED") ? true : false, false);
                        } else {
                            if (!videoUrl.isEmpty()) {
                                if ((videoUrl.contains("youtube") || videoUrl.contains("youtu"))) {
                                    playYoutubeVideo(videoUrl);
                                }
                            } else {
                                Uri videoUri;
                                if (isSample)
                                    videoUri = Uri.parse(ApiClient.getApiRoot() + "v1/preview/courses/" + mCourseID + "/videos/" + mVideoId + "/index.m3u8");
                                else
                                    videoUri = Uri.parse(ApiClient.getApiRoot() + "v1/courses/" + mCourseID + "/videos/" + mVideoId + "/index.m3u8?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");

                                startVideoPlayer(videoUri, "", false, false);
                            }
                        }
                    } else if (result.contains("youtube") || result.contains("youtu")) {
                        playYoutubeVideo(result);
                    }
                }
            }

            // Launch helper for single-source playback; a null URI shows the generic error toast
            // instead of starting the player.
            void startVideoPlayer(Uri uri, String key, boolean isItemDownloaded, boolean isAudio) {
                if (uri == null) {
                    Toast.makeText(mActivity, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = getVideoIntent(uri, isItemDownloaded);
                intent.putExtra("IS_AUDIO", isAudio);
                intent.putExtra("IS_LINK", isLink);
                if (captions != null) {
                    intent.putExtra("CAPTIONS", captions.toString());
                }
                intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                startActivity(intent);
            }

            // Launch helper for multi-quality playback: VIDEO_FILES carries the quality-to-URL
            // JSON and KEY the quality that starts.
            void startVideoPlayer(Uri uri, String key, boolean isItemDownloaded, String videoFiles) {
                Intent intent = getVideoIntent(uri, isItemDownloaded);
                intent.putExtra("VIDEO_FILES", videoFiles);
                intent.putExtra("KEY", key);
                intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                startActivity(intent);
            }

            // Common VideoPlayerActivity2 intent built from the tapped item, with its seek
            // position, duration and forced-completion flag, plus the description and watermark
            // flag from the lookup.
            Intent getVideoIntent(Uri uri, boolean isItemDownloaded) {
                Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                intent.setData(uri);
                intent.putExtra("FORCE_VIDEO_COMPLETION", item.isForceVideoCompletion());
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("SEEK_TO", item.getVideoSeekPosition());
                intent.putExtra("ITEM_TITLE", item.getTitle());
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                intent.putExtra("ALLOW_WATER_MARK", showWatermark);
                intent.putExtra("ITEM_ID", mVideoId);
                intent.putExtra("VIDEO_DURATION", item.getVideoDuration());
                intent.putExtra("IS_ITEM_DOWNLOADED", isItemDownloaded);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                return intent;
            }

            // Web player launch for embedCode, vimeo, sproutvideo and fallback YouTube sources;
            // VIDEO_ID carries whatever id or link the caller passes, and ITEM_TYPE names the
            // source.
            void startYouTubePlayerActivity(String url, String videoSource) {
                Intent intent = new Intent(mContext, YouTubePlayerActivity.class);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_ID", mVideoId);
                intent.putExtra("VIDEO_ID", url);
                intent.putExtra("ITEM_TYPE", videoSource);
                intent.putExtra("ITEM_TITLE", item.getTitle());
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED", item.isCompleted());
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                intent.putExtra("ALLOW_WATER_MARK", showWatermark);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                startActivity(intent);
            }

            // First of two YouTube extraction attempts. Video streams with a URL are mapped by
            // itag, 18 to 360p and 22 to 720p, and 360p is preferred; a failure, an empty list or
            // no mapped itag moves on to playYoutubeVideo2.
            void playYoutubeVideo(String url) {
                mProgressBar2.setVisibility(View.VISIBLE);

                new GalridexStreamExtractor(new GalridexStreamExtractor.ExtractorListner() {
                    @Override
                    public void onExtractionGoesWrong(ExtractorException e) {
                        e.printStackTrace();
                        // On failure the spinner is left visible; playYoutubeVideo2 shows it again
                        // and hides it when its own extraction completes.
                        if (mContext != null && getActivity() != null) {
                            playYoutubeVideo2(url);
                        }
                    }

                    @Override
                    public void onExtractionDone(List<SPMedia> adativeAudioStreams, List<SPMedia> adativeVideoStreams, List<SPSubtitles> subtitles, SPMeta spMeta) {
                        mProgressBar2.setVisibility(View.GONE);
                        if (mContext != null && getActivity() != null) {
                            if (adativeVideoStreams.isEmpty()) {
                                playYoutubeVideo2(url);
                            } else {
                                try {
                                    JSONObject _video_files = new JSONObject();
                                    for (SPMedia spMedia : adativeVideoStreams) {
                                        if (spMedia.getUrl() != null) {
                                            if (spMedia.getItag() == 18) {
                                                _video_files.put("360p", spMedia.getUrl());
                                            } else if (spMedia.getItag() == 22) {
                                                _video_files.put("720p", spMedia.getUrl());
                                            }
                                        }
                                    }
                                    if (_video_files.length() > 0) {
                                        if (_video_files.has("360p")) {
                                            Uri uri = Uri.parse(_video_files.getString("360p"));
                                            startVideoPlayer(uri, "360p", false, _video_files.toString());
                                        } else if (_video_files.has("720p")) {
                                            Uri uri = Uri.parse(_video_files.getString("720p"));
                                            startVideoPlayer(uri, "720p", false, _video_files.toString());
                                        }
                                    } else {
                                        playYoutubeVideo2(url);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    playYoutubeVideo2(url);
                                }
                            }
                        }
                    }
                }).useDefaultLogin().Extract(Utility.youtubeUrlToVideoId(url));

            }

            // Second extraction attempt, whose streams arrive in a SparseArray keyed by itag, with
            // the same 18 and 22 mapping. If the streams are null or neither itag has an entry,
            // the video id goes to YouTubePlayerActivity with source youtube.
            void playYoutubeVideo2(String url) {
                mProgressBar2.setVisibility(View.VISIBLE);
                new GalridexExtractor(mContext) {
                    @Override
                    public void onExtractionComplete(SparseArray<SpFile> videoStreams, VideoMeta videoMeta) {
                        mProgressBar2.setVisibility(View.GONE);
                        boolean playInBrowser = true;
                        if (videoStreams != null) {
                            try {
                                JSONObject _video_files = new JSONObject();
                                if (videoStreams.get(18) != null) {
                                    _video_files.put("360p", videoStreams.get(18).getUrl());
                                }
                                if (videoStreams.get(22) != null) {
                                    _video_files.put("720p", videoStreams.get(22).getUrl());
                                }
                                if (_video_files.length() > 0) {
                                    if (_video_files.has("360p")) {
                                        Uri uri = Uri.parse(_video_files.getString("360p"));
                                        startVideoPlayer(uri, "360p", false, _video_files.toString());
                                        playInBrowser = false;
                                    } else if (_video_files.has("720p")) {
                                        Uri uri = Uri.parse(_video_files.getString("720p"));
                                        startVideoPlayer(uri, "720p", false, _video_files.toString());
                                        playInBrowser = false;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                        if (playInBrowser) {
                            String videoId = Utility.youtubeUrlToVideoId(url);
                            startYouTubePlayerActivity(videoId, "youtube");
                        }
                    }
                }.extract(url, true, true);
            }

        }.execute(null, null, null);
    }

    /**
     * Opens the attempt report for an assessment. It needs a connection and an attached fragment;
     * IS_LIVE_TEST is derived from the assessment type, so the type must not be null.
     */
    private void startCourseAssessmentAnalyticsActivity(String assesmentID, String title, String index, boolean isCompleted, String assessmentType) {
        if (Utility.isInternetConnected(mContext)) {
            if (isAdded() && getActivity() != null) {
                Intent intent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
                intent.putExtra("ASSESSMENT_id", assesmentID);
                intent.putExtra("ASSESSMENT_TITLE", title);
                intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("INDEX", index);
                intent.putExtra("IS_COMPLETED", isCompleted);
                intent.putExtra("ASSESSMENT_TYPE", assessmentType);
                intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
                intent.putExtra("IS_LIVE_TEST", assessmentType.equals("livetest"));
                startActivity(intent);
            }
        } else {
            Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the manager for this course from mCoursePath. For a storage-access tree URI it looks
     * for a child named exactly as the course id, failing that the first child whose name contains
     * the id, and passes the match, which may be null, to the document-based factory. For a file
     * path an empty value is replaced by <downloaded books base>/<user id>/<course id>. Example:
     * base B, user u1 and course c7 give B/u1/c7.
     */
    private void initDecryptManager() {
        if (mCoursePath.startsWith("content")) {
            Uri contentUri = Uri.parse(mCoursePath);
            DocumentFile document = DocumentFile.fromTreeUri(mContext, contentUri);
            DocumentFile document2 = document.findFile(mCourseID);
            if (document2 == null) {
                DocumentFile[] files = document.listFiles();
                if (files != null) {
                    for (DocumentFile file : files) {
                        // Example: with no child named c7, a child named c7-copy is used for
                        // course c7.
                        if (file.getName().contains(mCourseID)) {
                            document2 = document.findFile(file.getName());
                            break;
                        }
                    }
                }
            }

            mDecryptManager = CourseDecryptManager.getInstance(mContext, mCourseID, document2);
        } else {
            if (mCoursePath.isEmpty()) {
                mCoursePath = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
            }
            mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
        }
    }

    /**
     * Cancels any earlier attempt check before starting a new one on the thread pool, so a
     * cancelled earlier check does not reach onPostExecute.
     */
    private void checkForAttemptedTest(CourseTocItem item, String index) {
        if (mTestLoader != null) {
            mTestLoader.cancel(true);
        }
        mTestLoader = new CheckForAttemptedTestTask(item, index);
        mTestLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same cancel-then-start pattern for the instruction loader used offline.
     */
    private void loadAssessmentInstruction(CourseTocItem item, String index) {
        if (mLoadAssessmentInstructionTask != null) {
            mLoadAssessmentInstructionTask.cancel(true);
        }
        mLoadAssessmentInstructionTask = new LoadAssessmentInstructionTask(item, index);
        mLoadAssessmentInstructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets the item's row to NONE with 0 progress before telling the user that storage is low.
     */
    @Override
    public void showLowMemoryAlert(String itemId) {
        mAdapter.refreshUi(itemId, "NONE", 0);
        Utility.alertdialog(mContext, mApp.getSpString(R.string.low_memory_title, "low_memory_title"), mApp.getSpString(R.string.low_memory_alert, "low_memory_alert"));
    }

    @Override
    public void resetUI(String itemId) {
        mAdapter.refreshUi(itemId, "NONE", 0);
    }

    /**
     * Called by the quality bottom sheet. The chosen quality becomes the saved default only when
     * the user asked for that; the adapter then starts the download, and an IllegalStateException
     * from it shows the storage error.
     */
    @Override
    public void startDownload(String itemId, String itemTitle, String itemType, String quality, boolean setDefault) {
        if (setDefault) {
            mPrefs.setDefaultDownloadQuality(quality);
        }
        try {
            mAdapter.initDownloader(itemId, itemTitle, itemType, "", quality);
        } catch (IllegalStateException e) {
            Toast.makeText(mContext, mApp.getSpString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decides, for a tapped assessment, whether to start the test, offer the report or block
     * further attempts. The background step may read the assessment meta for title, instructions
     * and allowed attempts, then asks the server how many attempts were made; onPostExecute turns
     * the counts into a direct start or a dialog.
     */
    private class CheckForAttemptedTestTask extends AsyncTask<Void, Void, Boolean> {

        CourseTocItem item;
        String itemIndex;
        int attemptedCount = 0;
        /**
         * Stays -1 when no allowed-attempts value was read, because the meta call was skipped or
         * failed, or the field was absent or not a number.
         */
        int totalAttempts = -1;
        String instructions;
        String title;
        boolean showDefaultInstructions = false;

        private CheckForAttemptedTestTask(CourseTocItem item, String index) {
            this.item = item;
            this.itemIndex = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params2 = new HashMap<String, String>();

            // Meta is fetched only for normal courses or a controlled flow; otherwise title and
            // instructions stay null and showDefaultInstructions false, which makes loadTest open
            // the instruction screen.
            if (Utility.isNormalCourse(mCourseType) || isControlledFlow) {
                try {
                    serviceResponse = ApiClient.doGetRequest("assessments/" + item.getId() + "/meta", params2, true);
                    JSONObject json = new JSONObject(serviceResponse.getResponse());
                    JSONArray jsonArray = json.getJSONArray("data");
                    json = jsonArray.getJSONObject(0);
                    JSONObject resource = json.getJSONObject("galridex:resource");
                    title = resource.getString("galridex:title");
                    instructions = resource.optString("galridex:instruction", "");
                    showDefaultInstructions = resource.optBoolean("galridex:showInstructions", true);
                    String totalAttemptStr = resource.optString("galridex:allowedAttempts", "");
                    if (!totalAttemptStr.isEmpty())
                        totalAttempts = Integer.parseInt(totalAttemptStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The attempt count is requested whether or not the meta call ran.
            String url = "courses/" + mCourseID + "/assessments/" + item.getId() + "/isAttempted";

            try {
                serviceResponse = ApiClient.doGetRequest(url, params2, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A 200 response takes the count from the attempts field; a 500 response is also
            // treated as success with no attempts, and any other status makes the check fail.
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject json = new JSONObject(serviceResponse.getResponse());
                    if (json.has("attempts"))
                        attemptedCount = json.getInt("attempts");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                status = true;
            } else if (serviceResponse.getStatusCode() == 500) {
                status = true;
                attemptedCount = 0;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                mProgressBar2.setVisibility(View.GONE);
                // For live tests a failed check shows an error, and any earlier attempt opens the
                // report instead of the test.
                if (item.getType().equals("livetest")) {
                    if (!result) {
                        Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    } else if (attemptedCount > 0) {
                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                    } else {
                        loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                    }
                } else {
                    // For other assessments a failed check is not reported separately;
                    // attemptedCount stays 0 and the test starts. With no known limit, an earlier
                    // attempt offers start or report.
                    if (totalAttempts == -1) {
                        if (attemptedCount == 0) {
                            loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                        } else {
                            showAlert("", mApp.getSpString(R.string.starttest, "starttest"), mApp.getSpString(R.string.view_report, "view_report"),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                    });
                        }
                    } else {
                        // With a limit the remaining count decides. Example: 3 allowed and 1 used
                        // leaves 2, so the dialog offers start or report with that count; 2
                        // allowed and 2 used leaves 0, so only the report can open. A limit of 0
                        // with earlier attempts offers start or report.
                        if (attemptedCount == 0) {
                            loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                        } else if (totalAttempts > 0) {
                            String btn_cancel = mApp.getSpString(R.string.cancel, "cancel");
                            String btn_start = mApp.getSpString(R.string.starttest, "starttest");
                            String btn_view = mApp.getSpString(R.string.view_report, "view_report");
                            int remainingAttempts = totalAttempts - attemptedCount;

                            if (totalAttempts == remainingAttempts) {
                                String message = mApp.getSpString(R.string.remaining_attempts_alert, "remaining_attempts_alert", remainingAttempts);
                                showAlert(message, btn_cancel, btn_start,
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                        });
                            } else if (remainingAttempts > 0) {
                                String message = mApp.getSpString(R.string.remaining_attempts_alert, "remaining_attempts_alert", remainingAttempts);
                                showAlert(message, btn_start, btn_view,
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                            loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                        });
                            } else {
                                showAlert(mApp.getSpString(R.string.test_max_attempt_limit, "test_max_attempt_limit"),
                                        btn_cancel, btn_view,
                                        (dialog, which) -> {
                                            dialog.dismiss();
                                        }, (dialog, which) -> {
                                            dialog.dismiss();
                                            startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                        });
                            }
                        } else if (attemptedCount > 0) {
                            showAlert("", mApp.getSpString(R.string.starttest, "starttest"), mApp.getSpString(R.string.view_report, "view_report"),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                    }, (dialog, which) -> {
                                        dialog.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                    });
                        } else {
                            loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                        }
                    }
                }
            }
        }

        /**
         * btn1 becomes the negative and btn2 the positive button; the title comes from the meta
         * call and is null when it was not read.
         */
        void showAlert(String message, String btn1, String btn2, DialogInterface.OnClickListener onClickListener1, DialogInterface.OnClickListener onClickListener2) {
            if (mActivity != null && !mActivity.isFinishing()) {
                new AlertDialog.Builder(mActivity).setTitle(title)
                        .setMessage(message).setCancelable(true)
                        .setNegativeButton(btn1, onClickListener1)
                        .setPositiveButton(btn2, onClickListener2).show();
            }
        }
    }

    /**
     * Used for offline taps in downloaded or sdcard courses: reads the assessment meta for
     * instructions, returns true only when the whole response parsed, then starts the test through
     * loadTest.
     */
    private class LoadAssessmentInstructionTask extends AsyncTask<Void, Void, String> {

        CourseTocItem item;
        String itemIndex;
        String instructions = "";
        boolean showDefaultInstructions = false;
        String title;

        private LoadAssessmentInstructionTask(CourseTocItem item, String index) {
            this.item = item;
            this.itemIndex = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = "false";
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params2 = new HashMap<String, String>();

            try {
                serviceResponse = ApiClient.doGetRequest("assessments/" + item.getId() + "/meta", params2, true);
                JSONObject json = new JSONObject(serviceResponse.getResponse());
                JSONArray jsonArray = json.getJSONArray("data");
                json = jsonArray.getJSONObject(0);
                JSONObject resource = json.getJSONObject("galridex:resource");
                title = resource.getString("galridex:title");
                instructions = resource.optString("galridex:instruction", "");
                showDefaultInstructions = resource.optBoolean("galridex:showInstructions", true);
                errorMessage = "true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isAdded() && getActivity() != null) {
                mProgressBar2.setVisibility(View.GONE);
                if (result.equals("true")) {
                    loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                } else {
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Preview path for assessments: reads meta from the preview endpoint with false as the third
     * request argument and asks the user to start after showing the question count, which defaults
     * to 0.
     */
    private class LoadQuizPreviewData extends AsyncTask<Void, Void, String> {

        CourseTocItem item;
        String itemIndex;
        String instructions;
        String title;
        boolean showDefaultInstructions = false;
        int totalQuestions = 0;

        private LoadQuizPreviewData(CourseTocItem item, String index) {
            this.item = item;
            this.itemIndex = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String errorMessage = "false";
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params2 = new HashMap<String, String>();

            try {
                serviceResponse = ApiClient.doGetRequest("preview/courses/" + mCourseID + "/assessmentspreview/" + item.getId(), params2, false);
                JSONObject json = new JSONObject(serviceResponse.getResponse());
                JSONArray jsonArray = json.getJSONObject("assessmentMeta").getJSONArray("data");
                json = jsonArray.getJSONObject(0);
                JSONObject resource = json.getJSONObject("galridex:resource");
                title = resource.getString("galridex:title");
                instructions = resource.optString("galridex:instruction", "");
                showDefaultInstructions = resource.optBoolean("galridex:showInstructions", true);
                totalQuestions = resource.optInt("galridex:totalQuestions", 0);
                errorMessage = "true";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                mProgressBar2.setVisibility(View.GONE);
                if (result.equalsIgnoreCase("true")) {
                    new AlertDialog.Builder(mActivity).setTitle(item.getTitle())
                            .setMessage(mApp.getSpString(R.string.total_questions, "questions", totalQuestions)).setCancelable(true)
                            .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> {
                                dialog.dismiss();
                            }).setPositiveButton(mApp.getSpString(R.string.starttest, "starttest"), (dialog, which) -> {
                        dialog.dismiss();
                        loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                    }).show();
                } else {
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Starts an assessment either through the instruction screen or directly. When default
     * instructions are off and the custom instructions have no visible text, LoadAssessmentTask
     * starts the test at once. Example: instructions of <p> </p> give empty body text and skip the
     * screen; null instructions always go to the screen.
     */
    private void loadTest(String title, String id, String index, boolean isCompleted, String instructions, boolean showDefaultInstructions) {

        if (!showDefaultInstructions && instructions != null) {
            String text2 = Jsoup.parse(instructions).select("body").text();
            if (instructions.isEmpty() || text2.isEmpty()) {
                new LoadAssessmentTask(mContext, title, id, mCourseID, mCourseType, false, bookmarkSupport,
                        isDownloaded, isControlledFlow, index, isSample, isCompleted).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }
        // The context is the host activity cast to Activity; a finishing activity gets an error
        // toast instead of a new screen.
        if (!((Activity) mContext).isFinishing()) {
            Intent intent = new Intent(mContext, AssessmentInstructionActivity.class);
            intent.putExtra("TITLE", title);
            intent.putExtra("ITEM_ID", id);
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("SOLUTION_MODE", false);
            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            intent.putExtra("IS_COMPLETED", isCompleted);
            intent.putExtra("INDEX", index);
            intent.putExtra("ASSESSMENT_INSTRUCTION", instructions);
            intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstructions);
            intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
            intent.putExtra("IS_SAMPLE", isSample);
            startActivity(intent);
        } else {
            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prepares a PDF and opens it, fetching or downloading it first when needed. The background
     * step returns download, not_availabe, true, re-download, no_internet, false or the auth
     * mismatch text and fills url, extenstion, pass, filePath and the download and watermark
     * flags, which onPostExecute acts on. Online items check the server and a local copy under the
     * downloaded-books base path; downloaded courses or items read the stored JSON through the
     * decrypt manager.
     */
    @Override
    public void openPdf(final CourseTocItem item, final String index) {
        new AsyncTask<Void, Void, String>() {

            // url stays null unless a response sets it; extenstion switches to _open_book.pdf for
            // downloadable PDFs and is also the suffix of the DownloadManager file.
            String url = null;
            String startDate, endDate, extenstion = ".pdf";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The card stays visible through a DownloadManager download and is hidden by the
                // completion receiver; every other outcome hides it in onPostExecute.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String errorType = "";
                boolean isOnline = false;
                allowDownload = false;
                allowWaterMark = false;
                pass = "";

                // Online branch, for PDFs that are neither in a downloaded course nor downloaded
                // as an item.
                if (!isDownloaded && (item.getDownloadStatus().equalsIgnoreCase("DOWNLOADED")) == false) {
                    if (Utility.isInternetConnected(mContext)) {
                        ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        Map<String, String> params2 = new HashMap<String, String>();
                        try {
                            String apiUrl = "v1/";
                            if (isSample) {
                                apiUrl += "preview/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get";
                            } else {
                                apiUrl += "courses/" + mCourseID + "/pdfs/" + item.getId() + "/get";
                                params2.put("apiVersion", "2");
                            }
                            serviceResponse = ApiClient.doGetRequest(apiUrl, params2, isSample ? false : true);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // onPostExecute has no branch for this value, so an auth mismatch here
                        // ends in the generic error toast.
                        if (serviceResponse.getResponse().equals("Auth token do not match")) {
                            errorType = "Auth token do not match";
                        } else {
                            if (serviceResponse.getStatusCode() == 200) {
                                try {
                                    JSONObject json = new JSONObject(serviceResponse.getResponse());

                                    // Availability fields sit at the top level of this response,
                                    // whereas the video response keeps them inside the resource
                                    // object.
                                    if (json.has("availability")) {
                                        String type = json.getString("availability");
                                        if (type.equalsIgnoreCase("timebased")) {

                                            if (!json.optBoolean("isAvailable", true)) {
                                                startDate = Utility.getDate(json.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                                endDate = Utility.getDate(json.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                                errorType = "not_availabe";
                                                return errorType;
                                            }
                                        }
                                    }
                                    // A missing url throws, is only logged and leaves url null;
                                    // the steps below can still return download, which
                                    // onPostExecute then treats as an error because the URL is
                                    // null.
                                    url = json.getString("url");
                                    if (!isSample) {
                                        if (json.has("allowDownload")) {
                                            allowDownload = json.getBoolean("allowDownload");
                                        }
                                    }

                                    if (json.has("allowWatermark")) {
                                        allowWaterMark = json.getBoolean("allowWatermark");
                                    }

                                    // The value under p is passed through getVimeoTocken before
                                    // being stored in pass, creating the decrypt manager on
                                    // demand.
                                    if (json.has("p")) {
                                        if (mDecryptManager == null) {
                                            initDecryptManager();
                                        }
                                        pass = mDecryptManager.getVimeoTocken(json.getString("p"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // With a known base path an existing local copy opens instead of
                                // downloading. Example: base B, user u1 and item p1 check
                                // B/u1/p1.pdf and, for downloadable PDFs, B/u1/p1_open_book.pdf;
                                // if neither exists the PDF is downloaded.
                                if (mPrefs.getDownloadedBooksBasePath(mCourseType).length() > 0) {
                                    File file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + item.getId() + extenstion);
                                    if (!file.exists()) {
                                        if (allowDownload) {
                                            extenstion = "_open_book.pdf";
                                            file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + item.getId() + extenstion);
                                            if (!file.exists()) {
                                                errorType = "download";
                                                // Downloadable PDFs replace url with the one from
                                                // the download endpoint; others download from the
                                                // url in the get response.
                                                url = getBookUrl();
                                            } else {
                                                filePath = file.getAbsolutePath();
                                                errorType = "true";
                                            }
                                        } else {
                                            errorType = "download";
                                        }
                                    } else {
                                        filePath = file.getAbsolutePath();
                                        errorType = "true";
                                    }
                                } else {
                                    // Without a base path the PDF is downloaded; for downloadable
                                    // PDFs an empty URL from the download endpoint reports false.
                                    if (allowDownload) {
                                        url = getBookUrl();
                                        if (url.isEmpty()) {
                                            errorType = "false";
                                        } else {
                                            errorType = "download";
                                        }
                                    } else {
                                        errorType = "download";
                                    }
                                }
                            } else {
                                errorType = "false";
                            }
                        }
                    } else {
                        errorType = "no_internet";
                    }
                } else {
                    // Local branch. With a connection the server is asked only for the
                    // availability window, and isOnline then skips the local time check below;
                    // request errors are ignored.
                    File file = null;
                    if (Utility.isInternetConnected(mContext)) {
                        try {
                            Map<String, String> params2 = new HashMap<String, String>();
                            params2.put("apiVersion", "2");
                            ServiceResponse serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get", params2, true);
                            if (serviceResponse.getStatusCode() == 200) {
                                // availability was fetched from the server, so the offline check is skipped
                                isOnline = true;
                                JSONObject json = new JSONObject(serviceResponse.getResponse());

                                if (json.has("availability")) {
                                    String type = json.getString("availability");
                                    if (type.equalsIgnoreCase("timebased")) {

                                        if (!json.optBoolean("isAvailable", true)) {
                                            startDate = Utility.getDate(json.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                            endDate = Utility.getDate(json.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                            errorType = "not_availabe";
                                            return errorType;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }

                    if (mDecryptManager == null) {
                        initDecryptManager();
                    }
                    try {
                        JSONObject json = new JSONObject(mDecryptManager.getJsonById(item.getId()));

                        // Offline, the stored window is checked against the device clock with both
                        // ends excluded. Example: start 100 and end 200 open the PDF at 150 but
                        // not at 100 or 200.
                        if (!isOnline && json.has("availability")) {
                            String type = json.getString("availability");
                            if (type.equalsIgnoreCase("timebased")) {
                                long currentTime = System.currentTimeMillis();
                                if (currentTime <= json.getLong("startTime") || currentTime >= json.getLong("endTime")) {
                                    startDate = Utility.getDate(json.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                    endDate = Utility.getDate(json.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                    errorType = "not_availabe";
                                    return errorType;
                                }
                            }
                        }

                        // The stored p value is used as it is, and without it the password inside
                        // the stored resource object; if neither exists the exception reports
                        // false.
                        if (json.has("p")) {
                            pass = json.getString("p");
                        } else {
                            pass = json.getJSONObject("galridex:resource").getString("galridex:password");
                        }

                        if (json.has("allowDownload")) {
                            allowDownload = json.getBoolean("allowDownload");
                        }

                        if (json.has("allowWatermark")) {
                            allowWaterMark = json.getBoolean("allowWatermark");
                        }

                        // Content URIs are not checked for existence; a file path that no longer
                        // exists asks for a fresh download.
                        filePath = mDecryptManager.getPdfFilePathById(item.getId());
                        file = new File(filePath);
                        if (!filePath.startsWith("content") && !file.exists()) {
                            errorType = "re-download";
                        } else {
                            errorType = "true";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorType = "false";
                    }
                }
                return errorType;
            }

            @Override
            protected void onPostExecute(String result) {
                if (isAdded() && getActivity() != null) {
                    // Saves the item and hint for the completion receiver, then enqueues the
                    // download only if storage write permission is held; otherwise the permission
                    // dialog is shown and nothing is enqueued.
                    if (result.equals("download") && url != null && !url.isEmpty()) {
                        currentItem = item;
                        currentIndex = index;
                        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (Utility.hasPermissions(mContext, permissions)) {
                            try {
                                downloadFile(url, item.getTitle(), item.getId(), extenstion);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, mApp.getSpString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            requestPermission();
                        }
                    } else if (result.equals("not_availabe")) {
                        mProgressBar.setVisibility(View.GONE);
                        String message = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                        AlertDialog openDialog = new AlertDialog.Builder(mActivity).setMessage(message).setCancelable(true)
                                .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss()).show();
                    } else if (result.equals("true")) {
                        mProgressBar.setVisibility(View.GONE);
                        startCoursePdfPlayerActivity(item, index);
                    } else if (result.equals("offline")) {
                        mProgressBar.setVisibility(View.GONE);
                    } else if (result.equals("re-download")) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Downloaded file is missing. We are downloading it again.", Toast.LENGTH_SHORT).show();
                        item.setDownloadStatus("NONE");
                        mAdapter.handleDownloadItemClick(item);
                    } else if (result.equals("no_internet")) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Asks the download endpoint for a direct URL with the two-argument request; any
            // request, status or parse failure returns an empty string.
            private String getBookUrl() {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<String, String>();
                String url = "courses/" + mCourseID + "/pdfs/" + item.getId() + "/download";
                try {
                    serviceResponse = ApiClient.doGetRequest(url, params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject json = new JSONObject(serviceResponse.getResponse());
                        return json.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return "";
            }
        }.execute(null, null, null);
    }

    /**
     * Enqueues the PDF with DownloadManager over Wi-Fi or mobile data, with a visible
     * notification, into the app's external files directory under .Download/<user
     * id>/<id><extension>. Example: item p1 with _open_book.pdf for user u1 is saved as
     * .Download/u1/p1_open_book.pdf. setDestinationInExternalFilesDir throws IllegalStateException
     * when that directory cannot be used, which openPdf shows as a storage error; a null or empty
     * URL enqueues nothing.
     */
    private void downloadFile(String fileURL, String title, String id, String exten) throws IllegalStateException {
        if (fileURL != null && !fileURL.isEmpty()) {
            Uri uri = Uri.parse(fileURL);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("").setTitle(title);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setMimeType("application/pdf");
            request.setDestinationInExternalFilesDir(mContext, ".Download/" + mApp.getUserId_2(), id + exten);

            // The manager is assigned before the reference id, so the receiver, which ignores
            // broadcasts while the id is -1, finds it set.
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadReferenceId = mDownloadManager.enqueue(request);
        }
    }

    private BroadcastReceiver mDownloadCompleteReciever;
    private DownloadManager mDownloadManager;

    /**
     * Listens for DownloadManager completions, which arrive for every download on the device, and
     * acts only on the one whose id matches downloadReferenceId. It queries that download's status
     * and local file, stores the path in filePath and, on success, opens the PDF for currentItem.
     */
    public void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadReferenceId == -1) {
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadReferenceId);
                if (downloadReferenceId == downloadId) {
                    Cursor c = mDownloadManager.query(query);
                    // A download missing from DownloadManager's records is removed and ignored.
                    c.moveToFirst();
                    if (c.getCount() == 0) {
                        c.close();
                        mDownloadManager.remove(downloadReferenceId);
                        return;
                    }
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    String filePath = null;
                    // The local URI is preferred; the older local filename column is read only
                    // before Android N, and a missing path ends handling without a message.
                    String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (localUri != null) {
                        filePath = Uri.parse(localUri).getPath();
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    // The local variable shadows the field, so the fragment's filePath is set
                    // explicitly for startCoursePdfPlayerActivity.
                    CourseTocFragment.this.filePath = filePath;
                    if (filePath == null) {
                        c.close();
                        return;
                    }

                    switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            mProgressBar.setVisibility(View.GONE);
                            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // On the first success for this course type the base path is derived
                            // from the file's location: the file name is cut off, and for a
                            // logged-in user the user folder too. Example: .../.Download/u1/p1.pdf
                            // becomes .../.Download/u1 and then .../.Download. It is saved only
                            // when the base path for an empty type is also unset.
                            if (mPrefs.getDownloadedBooksBasePath(mCourseType).isEmpty()) {
                                String basePath = filePath.substring(0, filePath.lastIndexOf('/'));
                                if (mPrefs.isLoggedIn()) {
                                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));
                                }
                                if (mPrefs.getDownloadedBooksBasePath("").isEmpty()) {
                                    mPrefs.setDownloadedBooksBasePath(basePath, mCourseType);
                                }
                            }
                            mProgressBar.setVisibility(View.GONE);
                            startCoursePdfPlayerActivity(currentItem, currentIndex);
                            break;
                    }
                    c.close();
                }
            }
        };
        // Registered on the host context and removed in unRegisterRecivers from onDestroy.
        mContext.registerReceiver(mDownloadCompleteReciever, intentFilter);
    }

    public void unRegisterRecivers() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadReceiver);
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as when onActivityCreated returned early, so the error is caught and logged.
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the PDF player with the values openPdf or the completion receiver left in
     * allowDownload, allowWaterMark, pass and filePath, so it must run after one of them has
     * prepared this item.
     */
    private void startCoursePdfPlayerActivity(CourseTocItem item, String index) {
        Intent intent = new Intent(mContext, CoursePdfPlayerActivity.class);
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("ITEM_ID", item.getId());
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
        intent.putExtra("ALLOW_WATER_MARK", allowWaterMark);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        intent.putExtra("PASS", pass);
        intent.putExtra("PATH", filePath);
        intent.putExtra("COURSE_ID", mCourseID);
        intent.putExtra("COURSE_TYPE", mCourseType);
        intent.putExtra("INDEX", index);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
        intent.putExtra("IS_COMPLETED", item.isCompleted());
        intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
        if (mGoToPage > 0) {
            intent.putExtra("GO_TO_PAGE", mGoToPage);
        }
        startActivity(intent);
    }

    /**
     * Runs the certificate status check on the thread pool after cancelling any earlier one.
     */
    private void getCertificateStatus() {
        if (mGetCertificateStatusTask != null) {
            mGetCertificateStatusTask.cancel(true);
        }
        mGetCertificateStatusTask = new GetCertificateStatusTask(mContext, mCourseID);
        mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handle download progress reports from background download
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the adapter exists are ignored.
            if (mAdapter == null) {
                return;
            }
            String courseId = intent.getStringExtra("COURSE_ID");
            String itemId = intent.getStringExtra("ITEM_ID");
            // Only progress for this course is applied; a broadcast without COURSE_ID or for
            // another course is ignored.
            if (!mCourseID.equals(courseId)) {
                return;
            }
            // Progress defaults to 0 when absent and is passed with the status string so the
            // adapter can redraw that item's row.
            int progress = intent.getIntExtra("PROGRESS", 0);

            String status = intent.getStringExtra("STATUS");
            mAdapter.refreshUi(itemId, status, progress);
        }
    };
}
