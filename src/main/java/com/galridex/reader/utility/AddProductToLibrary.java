/*
 * Posts a product to the backend's library endpoint off the main thread, then reports the outcome
 * on it. doInBackground checks the connection, logs in again through ApiClient.doLoginTask when
 * the caller flagged the session as unauthenticated, posts productId and the item JSON, and
 * reduces the reply to a result string. onPostExecute switches on that string to show a toast or
 * open the login screen. mMessage carries the 406 body from the background step to the main-thread
 * step.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Adds a free product to the signed-in user's library through library/{apiEndpoint}
 * (addCourse, addPackage, addBook, addVideo, addAssessment). Without a session id in memory the
 * stored credentials sign in again first.
 */
public class AddProductToLibrary extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final boolean mUnauthenticated;
    private final BookEntity mBook;
    private final String mApiEndpoint;
    /**
     * Written only on a 406 and read only in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private String mMessage = "";

    public AddProductToLibrary(Context context, boolean unauthenticated, BookEntity book, String apiEndpoint) {
        mContext = context;
        mUnauthenticated = unauthenticated;
        mBook = book;
        mApiEndpoint = apiEndpoint;
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!Utility.isInternetConnected(mContext)) {
            return "no_internet";
        }
        // If the login or the post throws, this empty response is what the checks below see.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> params = new HashMap<>();
        params.put("productId", mBook.getBookId());
        params.put("item", mBook.getBookJsonObject());
        try {
            // A login that fails without throwing still lets the post go ahead with whatever
            // session is in memory.
            if (mUnauthenticated) {
                ApiClient.doLoginTask();
            }
            response = ApiClient.doPostRequest("library/" + mApiEndpoint, params);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Checked before the status, so this body text leads to the login screen whatever status
        // came with it.
        if (response.getResponse().equals("Auth token do not match")) {
            return "auth";
        } else if (response.getStatusCode() == 200) {
            return "true";
        } else if (response.getStatusCode() == 406) {
            // The 406 body becomes the toast text as it is.
            mMessage = response.getResponse();
            return "406";
        }
        return "false";
    }

    @Override
    protected void onPostExecute(String result) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        switch (result) {
            case "true":
                Toast.makeText(mContext, app.getSpString(R.string.item_added_to_library, "item_added_to_library", mBook.getTitle()), Toast.LENGTH_LONG).show();
                break;
            case "auth":
                Utility.startLoginActivity(mContext);
                break;
            case "406":
                Toast.makeText(mContext, mMessage, Toast.LENGTH_LONG).show();
                break;
            case "no_internet":
                Toast.makeText(mContext, app.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(mContext, app.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                break;
        }
    }
}
