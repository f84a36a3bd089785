/*
 * Runs as an AsyncTask that asks the API whether a course's certificate is available, then acts on
 * the UI thread. doInBackground stores the server's message and certificate flag in fields and
 * returns "true" or "false". onPostExecute reads those fields after that and either starts an
 * in-app certificate download, shows the server message, or shows a generic error.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCertificateStatusTask extends AsyncTask<Void, Void, String> {
    private Context mContext;
    private final String mCourseId;
    private final ApplicationLevel mApp;
    /**
     * Set in doInBackground and read in onPostExecute, which runs after it.
     */
    String msg;
    boolean flag = false;
    public GetCertificateStatusTask(Context context , String courseId) {
        mContext = context;
        mCourseId = courseId;
        mApp = ApplicationLevel.getInstance();
    }


    protected String doInBackground(Void... params) {
        // Starts from a response with Utility.NULL_STATUS_CODE, so a failed request falls through
        // to "false".
        ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        HashMap parametersMap = new HashMap<>();
        try {
            serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseId + "/certificate/details", parametersMap, true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int statusCode = serviceResponse.getStatusCode();
        if (statusCode == 200) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(serviceResponse.getResponse());
                // "true" is returned only when the JSON field "response" equals "true"; a missing
                // certificateDetails counts as false.
                if (jsonObj.getString("response").equals("true")) {
                    msg = jsonObj.optString("message","");
                    flag = jsonObj.optBoolean("certificateDetails",false);
                         return "true";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        }
        return "false";
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Three outcomes: download when the flag is set, the server's message when it is not, and
        // a generic error when the request failed.
        if (response.equals("true")) {
            if (flag == true) {
                Toast.makeText(mContext,"Downloading certificate",Toast.LENGTH_SHORT).show();
            // The session id, user id and org id are passed as query parameters, so the download
            // needs no separate login.
            String url = ApiClient.getApiRoot() + "courses/" + mCourseId + "/certificate?mobile=mobile&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId();
            Utility.downloadInApp(mContext, url);
        }

        else{
            // Shows the message from the details response, or an empty toast when the server sent
            // none.
            Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong2,"somethingwentwrong2"), Toast.LENGTH_SHORT).show();
        }

    }
}
