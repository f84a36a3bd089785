/*
 * Shows one course's report: a progress ring, time spent, pre- and post-course level markers, and
 * a completion card with a certificate download button. onCreateView reads the fragment arguments
 * and decides whether the certificate views are shown, either from an organisation setting or from
 * the issued and certificate flags. In the certificate case it may start GetCertificateStatusTask,
 * whose onPostExecute later shows or hides the same card and button. The button's listener builds
 * a certificate URL from the API root and the session credentials and hands it to
 * Utility.downloadInApp.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseReportFragment extends Fragment {

    private String mCourseID = "";
    private String mTimeSpent;
    private LinearLayout mCourseCompleteCard;
    private Button mDownloadCertificateButton;
    private TextView courseSuccessTextView;
    int preCoursePercentage, postCoursePercentage;
    /**
     * The default is kept only when no arguments are passed; with arguments, a missing key
     * replaces it with null.
     */
    private String courseCredits = "0.5";
    private ApplicationLevel mApp;
    /**
     * Held so that a newer status request can cancel an older one.
     */
    private GetCertificateStatusTask mGetCertificateStatusTask;
    /**
     * Progress from 0 to 100; 100 enables the download branch that is used when isCertificate is
     * false.
     */
    int completePercentage = 0;
    private boolean isCertificate = false;
    private boolean isCertificateIssued = false;


    public CourseReportFragment() {
        super();
    }

    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.course_report_fragment, container, false);

        final TextView timeSpent = (TextView) v.findViewById(R.id.time_spent_view);
        courseSuccessTextView = (TextView) v.findViewById(R.id.course_success_message);
        CircleProgressView pieView = (CircleProgressView) v.findViewById(R.id.circleView);
        LinearLayout bloomTree = (LinearLayout) v.findViewById(R.id.bloom_triangle_card);
        mCourseCompleteCard = (LinearLayout) v.findViewById(R.id.course_complete_card);
        mDownloadCertificateButton = (Button) v.findViewById(R.id.download_certificate_button);
        mApp = ApplicationLevel.getInstance();

        Bundle data = getArguments();
        if (data != null) {
            mCourseID = data.getString("COURSE_ID");
            mTimeSpent = data.getString("TOTAL_TIME_SPENT");
            courseCredits = data.getString("COURSE_CREDITS");
            completePercentage = data.getInt("COURSE_PROGRESS");
            preCoursePercentage = data.getInt("PRE_COURSE_PERCENTAGE");
            postCoursePercentage = data.getInt("POST_COURSE_PERCENTAGE");
            isCertificate = data.getBoolean("IS_CERTIFICATE");
            isCertificateIssued = data.getBoolean("IS_CERTIFICATE_ISSUED");

        }

        // check for course completion certificate config from org
        if (SessionUtility.getInstance(getActivity()).getBooleanFromOrgByTag("course-completion-certificate")) {
            mDownloadCertificateButton.setVisibility(View.VISIBLE);
            if (completePercentage < 100) {
                mCourseCompleteCard.setVisibility(View.GONE);
            } else {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                courseSuccessTextView.setText(mApp.getSpString(R.string.course_completion_remark2, "course_completion_remark2", courseCredits));
            }
        } else {
            if(isCertificateIssued) {
                mDownloadCertificateButton.setVisibility(View.VISIBLE);
                mCourseCompleteCard.setVisibility(View.VISIBLE);
            } else if(isCertificate) {
                // When offline, neither view is changed here, so they keep their layout
                // visibility.
                if (Utility.isInternetConnected(getActivity())) {
                    getCertificateStatus();
                }
            } else {
                mDownloadCertificateButton.setVisibility(View.GONE);
                mCourseCompleteCard.setVisibility(View.GONE);
            }
        }

        pieView.setValueAnimated(completePercentage);
        pieView.setText(completePercentage + "%");
        pieView.setTextSize(45);

        timeSpent.setText(mTimeSpent);


        // The level card is hidden only when both scores are zero; a zero score on one side leaves
        // that side without a marker.
        if (preCoursePercentage == 0 && postCoursePercentage == 0)
            bloomTree.setVisibility(View.GONE);

        // One pre-course marker is shown: 50 or more selects level 2, 1 to 49 selects level 1.
        if (preCoursePercentage > 0) {
            if (preCoursePercentage >= 50)
                v.findViewById(R.id.pre_level_2).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.pre_level_1).setVisibility(View.VISIBLE);
        }

        // Post-course bands are 20 points wide; for example 65 falls in the 60 to 79 band and
        // shows level 4.
        if (postCoursePercentage > 0) {
            if (postCoursePercentage >= 80)
                v.findViewById(R.id.post_level_5).setVisibility(View.VISIBLE);
            else if (postCoursePercentage >= 60)
                v.findViewById(R.id.post_level_4).setVisibility(View.VISIBLE);
            else if (postCoursePercentage >= 40)
                v.findViewById(R.id.post_level_3).setVisibility(View.VISIBLE);
            else if (postCoursePercentage >= 20)
                v.findViewById(R.id.post_level_2).setVisibility(View.VISIBLE);
            else
                v.findViewById(R.id.post_level_1).setVisibility(View.VISIBLE);
        }


        // Certificate courses use the details endpoint with a mobile flag; otherwise download
        // works only at exactly 100 percent, and a click at 99 does nothing.
        mDownloadCertificateButton.setOnClickListener(view -> {

            if(isCertificate) {
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                // The session token, user id and org id travel as query parameters on the URL
                // passed to the downloader.
                String certificateUrl = ApiClient.getApiRoot() + "courses/" + mCourseID + "/certificate?mobile=mobile&authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId();
                Utility.downloadInApp(getActivity(), certificateUrl);

            } else if (completePercentage == 100) {
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                String certificateUrl = ApiClient.getApiRoot() + "courses/" + mCourseID + "/certificate/download?authToken=" + appLevel.getSessionId() + "&userId=" + appLevel.getUserId_2() + "&orgId=" + appLevel.getOrgId();
                Utility.downloadInApp(getActivity(), certificateUrl);
            }
        });

        return v;
    }

    private void getCertificateStatus() {
        // Any running status task is cancelled before a new one starts, so only the latest result
        // updates the views.
        if (mGetCertificateStatusTask != null) {
            mGetCertificateStatusTask.cancel(true);
        }

        mGetCertificateStatusTask = new GetCertificateStatusTask();
        // The thread pool executor lets this task run in parallel instead of waiting behind other
        // tasks on the default serial executor.
        mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private class GetCertificateStatusTask extends AsyncTask<Void, Void, String> {

        /**
         * Both fields are set only when the server answers "true", and are read afterwards in
         * onPostExecute.
         */
        String msg;
        boolean flag = false;
        @Override
        protected String doInBackground(Void... params) {

            // The placeholder response makes a failed request fall through to "false", since its
            // status code is not 200.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> reqParams = new HashMap<>();
            try {
                serviceResponse = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/certificate/details", reqParams, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(serviceResponse.getResponse());
                    // A missing "response" key throws JSONException, which is caught and also
                    // yields "false".
                    if (responseObject.getString("response").equals("true")) {
                        msg = responseObject.optString("message","");
                        flag = responseObject.optBoolean("certificateDetails", false);
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The card is shown only for a positive answer with a non-empty message; otherwise
            // both views are hidden.
            if (result.equals("true") && !msg.isEmpty()) {
                mCourseCompleteCard.setVisibility(View.VISIBLE);
                mDownloadCertificateButton.setVisibility(View.VISIBLE);
                // flag true enables the button at full opacity; flag false shows the server
                // message and dims the disabled button to 0.7.
                if(flag)
                {
                    mDownloadCertificateButton.setEnabled(true);
                    mDownloadCertificateButton.setAlpha((float)1);
                } else {
                    courseSuccessTextView.setText(msg);
                    mDownloadCertificateButton.setEnabled(false);
                    mDownloadCertificateButton.setAlpha((float)0.7);
                }
            } else {
                mDownloadCertificateButton.setVisibility(View.GONE);
                mCourseCompleteCard.setVisibility(View.GONE);
            }
        }
    }

}
