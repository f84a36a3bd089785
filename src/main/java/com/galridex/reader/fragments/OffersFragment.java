/*
 * Builds the refer-and-earn screen from session data: the user's referral code, a terms list
 * rendered as HTML in a WebView, and a share button. The terms come from the org's
 * "referEarnSettings" and "walletSettings" JSON via SessionUtility, and texts come from
 * ApplicationLevel.getSpString with a resource id and a key. The invite text is assembled at tap
 * time from the code shown on screen, the referee reward counts and a download link, then sent
 * with ACTION_SEND. A JSONException in either the share text or the HTML is printed and ends that
 * part early.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {

    private TextView mReferalCodeTextView;
    private ApplicationLevel mApp;
    private WebView mWebView;
    private TextView mPageTitle;
    private Button mShareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.refer_n_earn_fragment, container, false);
        mReferalCodeTextView = (TextView) v.findViewById(R.id.refral_code);
        mWebView = (WebView) v.findViewById(R.id.webview);
        // The HTML built later is loaded as UTF-8 as well, so localized text in it is decoded the
        // same way.
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mPageTitle = (TextView) v.findViewById(R.id.page_title);
        mShareButton = (Button) v.findViewById(R.id.more_options_button);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApp = ApplicationLevel.getInstance();

        if (getActivity() != null) {
            getActivity().setTitle(mApp.getSpString(R.string.referearn, "referearn"));
        }

        mPageTitle.setText(mApp.getSpString(R.string.rne_page_heading, "rne_page_heading"));
        mShareButton.setText(mApp.getSpString(R.string.invite_friends, "invite_friends"));
        final SessionUtility suObj = SessionUtility.getInstance(getActivity());

        // The share handler reads the code back from this TextView, so the message uses whatever
        // is displayed.
        mReferalCodeTextView.setText(suObj.getUserInfoByStringKey("referCode"));
        final String mCredits = suObj.getOrgCreditsAlias();

        mShareButton.setOnClickListener(v -> {
            StringBuilder mString = new StringBuilder();
            // The heading is formatted with the referral code and the app name.
            mString.append(mApp.getSpString(R.string.referral_message_heading,
                    "referral_message_heading", mReferalCodeTextView.getText(), getString(R.string.app_name)));

            JSONObject obj;
            try {
                obj = suObj.getOrgResponseJson().getJSONObject("referEarnSettings");

                // Zero means no referee reward for that event. An empty "referee" string leaves it
                // at 0, but non-numeric text throws NumberFormatException, which the JSONException
                // handler below does not catch.
                int refereeCount = 0;
                int refereeCountFT = 0;

                if (obj.has("newSignup")) {
                    String signupReferee = obj.getJSONObject("newSignup").getString("referee");
                    if (!signupReferee.isEmpty()) {
                        refereeCount = Integer.parseInt(signupReferee);
                    }
                }

                if (obj.has("firstTransaction")) {
                    String ftReferee = obj.getJSONObject("firstTransaction").getString("referee");
                    if (!ftReferee.isEmpty()) {
                        refereeCountFT = Integer.parseInt(ftReferee);
                    }
                }

                // Example: signup referee 50 and first-transaction referee 100 give the combined
                // message; 50 and 0 give the signup message; 0 and 0 add nothing beyond the
                // heading.
                if (refereeCount > 0 && refereeCountFT > 0) {
                    mString.append(" ");
                    mString.append(mApp.getSpString(R.string.referral_message,
                            "referral_message", refereeCount, mCredits, refereeCountFT, mCredits));

                } else if (refereeCount > 0) {
                    mString.append(" ");
                    mString.append(mApp.getSpString(R.string.referral_message_signup,
                            "referral_message_signup", refereeCount, mCredits));
                } else if (refereeCountFT > 0) {
                    mString.append(" ");
                    mString.append(mApp.getSpString(R.string.referral_message_first_transaction,
                            "referral_message_first_transaction", refereeCountFT, mCredits));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Fall back to the store listing when no referral deep link is set
            String link = suObj.getUserInfoByStringKey("referCodeDeepLink");
            if (link.length() <= 0) {
                link = "https://play.google.com/store/apps/details?id="+ getResources().getString(R.string.packageName);
            }

            mString.append(" ").append(mApp.getSpString(R.string.app_download_link,
                            "app_download_link", link));

            // The plain-text send intent is started directly, letting the system resolve which app
            // handles it.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mString.toString());
            getActivity().startActivity(shareIntent);
        });

        try {
            JSONObject referEarnSettings = suObj.getOrgResponseJson().getJSONObject("referEarnSettings");

            // Every page starts with two items: the referral limit and the unique-device note.
            // getInt("maxReferralCount") throws if the key is absent, and then the WebView is
            // never loaded.
            StringBuilder htmlString = new StringBuilder("<html><body>" +
                    "<p><b>" + mApp.getSpString(R.string.term_n_condition, "term_n_condition") + "</b></p>" +
                    "<ul >" +
                    "<li style=\"margin-top: 15px;\">" +
                    mApp.getSpString(R.string.refer_a_friend_message,
                            "refer_a_friend_message", referEarnSettings.getInt("maxReferralCount")) +
                    "</li>" +
                    "<li style=\"margin-top: 15px;\">" + mApp.getSpString(R.string.unique_device_label,
                    "unique_device_label") + "</li>");

            if (referEarnSettings.has("newSignup")) {
                JSONObject jsonObject = referEarnSettings.getJSONObject("newSignup");

                // One item holds both messages, and it is opened only when at least one reward is
                // positive.
                if (jsonObject.optInt("referrer", 0) > 0 || jsonObject.optInt("referee", 0) > 0) {
                    htmlString.append("<li style=\"margin-top: 15px;\">");
                    htmlString.append(mApp.getSpString(R.string.new_signup_msg, "new_signup_msg"));

                    if (jsonObject.optInt("referrer", 0) > 0) {
                        htmlString.append(mApp.getSpString(R.string.referrer_msg,
                                "referrer_msg", jsonObject.getInt("referrer"), mCredits));
                    }
                    if (jsonObject.optInt("referee", 0) > 0) {
                        htmlString.append(mApp.getSpString(R.string.referee_msg,
                                "referee_msg", jsonObject.getInt("referee"), mCredits));
                        htmlString.append("</li>");
                    }
                }
            }

            if (referEarnSettings.has("firstTransaction")) {
                JSONObject jsonObject = referEarnSettings.getJSONObject("firstTransaction");

                // The referrer and referee appends below sit outside this check, but each needs
                // its own value above 0, which already implies the opening tag was written.
                if (jsonObject.optInt("referrer", 0) > 0 || jsonObject.optInt("referee", 0) > 0) {
                    htmlString.append("<li style=\"margin-top: 15px;\">");
                    htmlString.append(mApp.getSpString(R.string.rne_first_transaction_label, "rne_first_transaction_label"));
                }

                if (jsonObject.optInt("referrer", 0) > 0) {
                    htmlString.append(mApp.getSpString(R.string.referrer_msg,
                            "referrer_msg", jsonObject.getInt("referrer"), mCredits));
                }
                if (jsonObject.optInt("referee", 0) > 0) {
                    htmlString.append(mApp.getSpString(R.string.referee_msg,
                            "referee_msg", jsonObject.getInt("referee"), mCredits));
                    htmlString.append("</li>");
                }
            }

            String currency = suObj.getCurrencyCode();
            // With no currency code in the session, "INR" is used for both the rate lookup and the
            // symbol.
            if (currency.isEmpty()) currency = "INR";

            // Stays 1 when "creditValue" is absent or has no entry for the currency, through
            // optDouble's default.
            double charges = 1;
            // getJSONObject("walletSettings") throws if that object is missing, which skips
            // loading the page.
            if (suObj.getOrgResponseJson().getJSONObject("walletSettings").has("creditValue")) {
                charges = suObj.getOrgResponseJson().getJSONObject("walletSettings").getJSONObject("creditValue").optDouble(currency, 1);
            }

            // Example: alias "Coins", currency INR and creditValue {"INR": 2.5} give "1 Coins = "
            // plus the rupee symbol and "2.5"; the default prints as "1.0".
            htmlString.append("<li style=\"margin-top: 15px;\">" + "<b>1 " + suObj.getOrgCreditsAlias() + " = " + Utility.getCurrencySymbol(currency) + charges + "</b>");

            // The HTML is loaded with a fixed base URL, so any relative reference in it resolves
            // against that address, and no history URL is given.
            mWebView.loadDataWithBaseURL("https://servers1.example/readerapi/",htmlString.toString(),"text/html","UTF-8", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
