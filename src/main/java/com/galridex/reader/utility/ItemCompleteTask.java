/*
 * Marks one course item as completed on the server, off the main thread, and sends along the given
 * time. onPreExecute shows progress, and doInBackground makes the POST and reduces the outcome to
 * one of three strings. onPostExecute then joins that string with the isCompleted and message
 * fields, which doInBackground set, to make exactly one listener call. The listener must be
 * non-null, and each task object can be executed only once.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemCompleteTask extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final ItemCompleteListener mListener;
    private final String mCourseId;
    private final String mItemId;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes these writes visible on the
     * main thread.
     */
    private boolean isCompleted = false;
    private String message;
    long time;

    public ItemCompleteTask(ItemCompleteListener listener, Context context,
                            String courseId, String itemId, long time) {
        mListener = listener;
        mContext = context;
        mCourseId = courseId;
        mItemId = itemId;
        this.time = time;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mListener.showProgress();
    }

    @Override
    protected String doInBackground(Void... voids) {
        if(!Utility.isInternetConnected(mContext)){
            return "no_internet";
        }
        // Starts at NULL_STATUS_CODE so that, if the POST throws, the status check below reads
        // that code and not a real reply.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        // Course "c1" with item "i9" gives "courses/c1/items/i9/completed".
        String url = (new StringBuilder())
                .append("courses/").append(mCourseId)
                .append("/items/").append(mItemId)
                .append("/completed")
                .toString();
        Map data = new HashMap();

        data.put("time",String.valueOf(time));

        try
        {
            response = ApiClient.doPostRequest(url,data);

        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response.getStatusCode() == 200){
            try
            {
                JSONObject jsonObject = new JSONObject(response.getResponse());
                // "true" only means the server's JSON parsed; isCompleted carries whether the item
                // was completed. For example, {"response":false,"message":"Locked"} stores
                // "Locked", and onPostExecute calls onError("Locked").
                if ((isCompleted = jsonObject.getBoolean("response"))){
                    return "true";
                }else{
                    message = jsonObject.getString("message");
                    return "true";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        } else {
            return "false";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.equalsIgnoreCase("true")){
            if (isCompleted){
                mListener.onCompleted(mCourseId, mItemId);
            }else{
                mListener.onError(message);
            }
        }else if (result.equalsIgnoreCase("no_internet")){
            mListener.noInternetConnection();
        } else {
            mListener.onError(
                    ApplicationLevel.getInstance().getSpString(R.string.somethingwentwrong,"somethingwentwrong")
            );
        }
    }

}
