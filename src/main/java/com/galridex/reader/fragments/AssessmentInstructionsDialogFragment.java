/*
 * Shows assessment instructions in a full-screen dialog before the player begins. onCreateView
 * reads the instruction HTML and a timer flag from the arguments, and uses default rules when the
 * HTML is empty. It puts a swipe hint with a local gif in front of the text and loads the result
 * into a WebView. The back key finishes the host activity. The button dismisses the dialog and,
 * for timed assessments, starts the player activity's static countdown timer. onStart stretches
 * the dialog window to fill the screen.
 */
package com.galridex.reader.fragments;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.activity.AssessmentPlayerActivity2;

public class AssessmentInstructionsDialogFragment extends DialogFragment {

    private String instructionHtml = "";
    private boolean isTimer = false;

    public AssessmentInstructionsDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.assessment_instructions_dialog_fragment, container, false);

        getDialog().requestWindowFeature(1);
        // Touches outside the dialog do not dismiss it. Only the back key is consumed; every other
        // key gets default handling.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                getActivity().finish();
                return true;
            } else {
                return false;
            }
        });

        WebView mWebView = (WebView) rootView.findViewById(R.id.assessment_instruction_web_view);
        Button instructionButton = (Button) rootView.findViewById(R.id.assessment_instruction_diaog_button);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("ASSESSMENT_INSTRUCTION")) {
                instructionHtml = bundle.getString("ASSESSMENT_INSTRUCTION");
            }
        }
        isTimer = bundle.getBoolean("is_timer");
        // A null instruction string skips the default text; only an empty string is replaced by
        // it.
        if (instructionHtml != null && instructionHtml.isEmpty()) {
            instructionHtml = "<div><b>1.</b>Do not use calculators, log tables, dictionaries, or any printed or online reference material while taking this test. <br/><b>2.</b>You may use rough paper for this test.<br/><b>3.</b> To maximize the usefulness of this test it is strongly advised that you complete it in one sitting.<br/><b>4.</b>Click the Start button once you are ready! </div>";
        }

       // The swipe hint is always added in front, including before the default rules.
       instructionHtml = "<div><center><img src=\"file:///android_asset/swipe.gif\"></br><b>Swipe Left for Next question.</b></center></div>" + instructionHtml;

        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the page load plain http resources next to secure ones, on versions that
            // support the setting.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebSettings.setLoadsImagesAutomatically(true);
        mWebView.setLongClickable(false);
        String mime = "text/html";
        String encoding = "UTF-8";
        // With the API root as base URL, relative links and images in the instruction HTML resolve
        // against it.
        mWebView.loadDataWithBaseURL(ApiClient.getApiRoot(), instructionHtml, mime, encoding, null);
        instructionButton.setOnClickListener(view -> {
            getDialog().dismiss();
            if (isTimer) {
                // The shared timer starts only after the dialog closes and only for timed
                // assessments, so timing begins when the button is pressed.
                AssessmentPlayerActivity2.countDownTimer.start();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The size is applied in onStart, after super.onStart, once the dialog window exists;
            // MATCH_PARENT in both directions makes it full screen.
            dialog.getWindow().setLayout(width, height);
        }
    }
}
