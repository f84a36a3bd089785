/*
 * Lists the bookmarks of the PDF named by the COURSE_ID and ITEM_ID arguments, loading them on a
 * background task into mBookmarks, which the inline adapter reads. LoadBookmarks runs once when
 * the view is created, and again on resume whenever the static reloadBookmarksFlag is set. Each
 * row shows its page, notes and age, and a tap starts the PDF player with all of this dialog's
 * arguments plus the page to open.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookmarked pages of one PDF, with their notes. Its arguments are the PDF player's extras; a
 * tap opens the PDF again at that page. A player opened from here sets reloadBookmarksFlag when it
 * changes a bookmark, and the list loads again on return.
 */
public class MyPdfBookmarks extends DialogFragment {

    /**
     * Static, so the player can set it without a reference to this dialog; onResume clears it
     * before starting the reload.
     */
    public static boolean reloadBookmarksFlag = false;

    /**
     * Replaced only after a successful load, so a failed reload keeps the rows already shown.
     */
    private final ArrayList<BookmarkEntity> mBookmarks = new ArrayList<>();
    private RecyclerView.Adapter<BookmarkViewHolder> mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoDataText;
    private ApplicationLevel mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_pdf_bookmarks, container, false);
        mApp = ApplicationLevel.getInstance();
        ((TextView) view.findViewById(R.id.pdf_bookmarks_title)).setText(mApp.getSpString(R.string.my_pdf_bookmarks, "my_pdf_bookmarks"));
        mProgressBar = view.findViewById(R.id.pdf_bookmarks_progress_bar);
        mNoDataText = view.findViewById(R.id.pdf_bookmarks_no_data);
        RecyclerView list = view.findViewById(R.id.pdf_bookmarks_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RecyclerView.Adapter<BookmarkViewHolder>() {
            @Override
            public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new BookmarkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_bookmark_item, parent, false));
            }

            @Override
            public void onBindViewHolder(BookmarkViewHolder holder, int position) {
                holder.bind(mBookmarks.get(position));
            }

            @Override
            public int getItemCount() {
                return mBookmarks.size();
            }
        };
        list.setAdapter(mAdapter);
        new LoadBookmarks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadBookmarksFlag) {
            reloadBookmarksFlag = false;
            new LoadBookmarks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void openPage(int page) {
        Intent intent = new Intent(getActivity(), CoursePdfPlayerActivity.class);
        // Forwarding every argument gives the player the same extras it was opened with;
        // FROM_BOOKMARKS and GO_TO_PAGE are added on top.
        intent.putExtras(getArguments());
        intent.putExtra("FROM_BOOKMARKS", true);
        intent.putExtra("GO_TO_PAGE", page);
        startActivity(intent);
    }

    private class BookmarkViewHolder extends RecyclerView.ViewHolder {
        private final TextView page, notes, date;

        BookmarkViewHolder(View view) {
            super(view);
            page = view.findViewById(R.id.pdf_bookmark_page);
            notes = view.findViewById(R.id.pdf_bookmark_notes);
            date = view.findViewById(R.id.pdf_bookmark_date);
        }

        void bind(BookmarkEntity bookmark) {
            page.setText(mApp.getSpString(R.string.pdf_bookmark_page, "pdf_bookmark_page", bookmark.getPageNumber()));
            notes.setText(bookmark.getNotes());
            // Notes cannot be null here because the loader reads them with getString, so an empty
            // string is what hides the line.
            notes.setVisibility(bookmark.getNotes().isEmpty() ? View.GONE : View.VISIBLE);
            date.setText(bookmark.getCreatedDate());
            // The click listener is set on every bind, so a recycled row opens its current
            // bookmark's page.
            itemView.setOnClickListener(v -> openPage(bookmark.getPageNumber()));
        }
    }

    private class LoadBookmarks extends AsyncTask<Void, Void, String> {

        /**
         * Each task fills its own list, so two loads running at once do not mix their results.
         */
        private final ArrayList<BookmarkEntity> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mNoDataText.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A fragment that is no longer attached reports a plain failure.
            if (getActivity() == null) {
                return "false";
            }
            if (!Utility.isInternetConnected(getActivity())) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("courseId", getArguments().getString("COURSE_ID"));
            params.put("pdfId", getArguments().getString("ITEM_ID"));
            try {
                ServiceResponse response = ApiClient.doGetRequest("bookmark/pdf/page/getAllByPdfId", params);
                if (response.getStatusCode() == 200) {
                    // This endpoint returns a bare JSON array, not an object with a data key. A
                    // missing _id, notes, pdfPage or createdDate key throws and fails the whole
                    // load.
                    JSONArray array = new JSONArray(response.getResponse());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        BookmarkEntity bookmark = new BookmarkEntity();
                        bookmark.setId(object.getString("_id"));
                        bookmark.setNotes(object.getString("notes"));
                        bookmark.setPageNumber(object.getInt("pdfPage"));
                        bookmark.setCreatedDate(Utility.getTimeDifferenceFromDate(object.getJSONObject("createdDate").getString("$date"), sdf));
                        loaded.add(bookmark);
                    }
                    // Sorted by page, ascending; the sort is stable, so bookmarks on the same page
                    // keep the server's order.
                    loaded.sort((a, b) -> Integer.compare(a.getPageNumber(), b.getPageNumber()));
                    return "true";
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // A non-200 status and any network or parse error all end here.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // The result is dropped once the dialog is detached, since its views and activity may
            // be gone.
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                mBookmarks.clear();
                mBookmarks.addAll(loaded);
                mAdapter.notifyDataSetChanged();
                // The no-data message appears only when a successful load returns no bookmark.
                if (mBookmarks.isEmpty()) {
                    mNoDataText.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoDataText.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("no_internet")) {
                Toast.makeText(getActivity(), mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
