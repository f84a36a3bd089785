/*
 * Reports a user to the server in the background, then shows a long toast with the outcome.
 * doInBackground POSTs an empty form to the user's reportuser path and returns "true", "false" or
 * "no_internet"; onPostExecute chooses the toast text from that string. The user id must be the
 * first execute argument, since calling execute with none makes strings[0] throw.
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

public class ReportUserTask extends AsyncTask<String, Void, String> {

    private final Context mContext;


    public ReportUserTask(Context context) {

        mContext = context;

    }

    @Override
    protected String doInBackground(String... strings) {
        if (!Utility.isInternetConnected(mContext)){
          return  "no_internet";
        } else {
            // Starts at NULL_STATUS_CODE, so an IOException during the POST falls through to
            // "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // User id "42" gives "users/42/reportuser/".
            String url = (new StringBuilder()).append("users/").append((String) strings[0]).append("/reportuser/").toString();
            // The request has no body fields; the user id is carried only in the URL path.
            HashMap hashMap = new HashMap();
            try
            {
                response = ApiClient.doPostRequest(url, hashMap);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if(response.getStatusCode() == 200)
            {

               return "true";
            }
            else
            {
                return "false";
            }
        }

    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        // doInBackground returns only these three strings, so the last branch handles "false",
        // meaning any non-200 status or a failed request.
        if (s.equalsIgnoreCase("true")){
            Toast.makeText(mContext,applicationLevel.getSpString(R.string.report_user_msg,"report_user_msg"),Toast.LENGTH_LONG).show();
        } else if (s.equalsIgnoreCase("no_internet")){
            Toast.makeText(mContext,applicationLevel.getSpString(R.string.no_internet_connection2,"no_internet_connection2"),Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(mContext,
                    applicationLevel.getSpString(R.string.somethingwentwrong,"somethingwentwrong"),Toast.LENGTH_LONG).show();
        }
    }
}
