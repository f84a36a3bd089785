/*
 * Builds the account screen from the signed-in user's session data. It fills localized labels and
 * shows the user's name, phone, email and picture, then wires each row to open its own activity;
 * the picture instead swaps in a zoom fragment. Org flags read from the session decide whether the
 * language picker, the change-password row and the wallet row appear. When the wallet is on, the
 * inner AsyncTask fetches one wallet transaction on a pool thread and writes its balance into the
 * wallet label on the UI thread. onResume re-reads the profile text and, when the static
 * mRefreshWallet flag is set, clears it and runs that task again.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.SpLocaleHelper;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    public static final String TAG = "ProfileActivity";
    /**
     * Static so other code can request a balance reload without holding this fragment; onResume
     * reads it, clears it and reloads only if the wallet is also enabled.
     */
    public static boolean mRefreshWallet = false;
    public ProgressDialog progressDialog;
    private TextView mProfileName;
    private TextView mProfileEmail;
    private TextView mProfilePhone;
    private TextView mWalletBalanceTextView;
    private SessionUtility session;
    /**
     * Kept so a new wallet load can cancel the one already running before it starts.
     */
    private LoadTransactionsTask mLoadTransactionsTask;
    /**
     * Written by LoadTransactionsTask on a background thread and read in its onPostExecute on the
     * UI thread; it stays 0 until a balance has been parsed.
     */
    private long mCredits = 0;
    private ApplicationLevel mApp;
    /**
     * These display names serve as spinner entries and as switch case labels that map to locale
     * codes, so both switches below must change together with them.
     */
    public static final String English = "English";
    public static final String French = "français";
    public static final String German = "Deutsche";
    public static final String Hindi = "हिंदी";
    public static final String Kannada = "ಕನ್ನಡ";
    public static final String Polish = "Polskie";
    public static final String Portuguese = "português";
    public static final String Spanish = "Español";
    /**
     * Display name of the language in effect, compared with each spinner pick so that choosing the
     * current language again does nothing.
     */
    private String mCurrentLang;
    boolean canUserChangeLanguage = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        mApp = ApplicationLevel.getInstance();

        ImageView profilePic = rootView.findViewById(R.id.my_profile_pic);
        mProfileName = rootView.findViewById(R.id.my_profile_name);
        mProfileEmail = rootView.findViewById(R.id.my_profile_email);
        mProfilePhone = rootView.findViewById(R.id.my_profile_phone);
        mWalletBalanceTextView = rootView.findViewById(R.id.my_wallet_balance);
        LinearLayout walletView = rootView.findViewById(R.id.my_wallet_view);
        LinearLayout subscriptionView = rootView.findViewById(R.id.subscription_view);
        LinearLayout profileChangePassword = rootView.findViewById(R.id.profile_change_password_view);
        LinearLayout couponRedeem = rootView.findViewById(R.id.redeem_coupon_view);
        LinearLayout purchaseHistory = rootView.findViewById(R.id.purchase_history_view);
        LinearLayout wishList = rootView.findViewById(R.id.wishlist_container);
        LinearLayout languageContainer = rootView.findViewById(R.id.language_view);
        Spinner languageSpinner = rootView.findViewById(R.id.language_spinner);
        session = SessionUtility.getInstance(ProfileFragment.this.getActivity());

        // Both flags must hold. multilanguageSupport counts as true when the org has no value and
        // canChooseLang counts as false, so an org that sets neither hides the picker.
        canUserChangeLanguage = session.getBooleanFromOrgByTag("multilanguageSupport", true) && session.getBooleanFromOrgByTag("canChooseLang", false);

        TextView walletLabel = rootView.findViewById(R.id.my_wallet_label);
        TextView subscriptionsLabel = rootView.findViewById(R.id.my_subscription_label);
        TextView wishlistLabel = rootView.findViewById(R.id.wishlist_textview);
        TextView changePasswordLableTV = rootView.findViewById(R.id.profile_change_password);
        TextView redeemCopoanView = rootView.findViewById(R.id.redeem_coupon_textview);
        TextView viewOrdersTV = rootView.findViewById(R.id.view_orders);
        TextView privacyPolicyTV = rootView.findViewById(R.id.privacy_policy_label);
        TextView termsOfUse = rootView.findViewById(R.id.terms_of_use_label);
        TextView versionTV = rootView.findViewById(R.id.version_label);
        walletLabel.setText( mApp.getSpString(R.string.wallet, "wallet") );
        subscriptionsLabel.setText(mApp.getSpString(R.string.subscriptions, "subscriptions"));
        wishlistLabel.setText(mApp.getSpString(R.string.wishlist, "wishlist"));
        changePasswordLableTV.setText(mApp.getSpString(R.string.changepassword, "changepassword"));
        redeemCopoanView.setText(mApp.getSpString(R.string.redeem_access_code, "redeem_access_code"));
        viewOrdersTV.setText(mApp.getSpString(R.string.purchasehistory, "purchasehistory"));
        privacyPolicyTV.setText(mApp.getSpString(R.string.privacypolicy, "privacypolicy"));
        termsOfUse.setText(mApp.getSpString(R.string.termsofuse, "termsofuse"));

        String tempDomainNname = session.getOrgDomainName();

        if(!tempDomainNname.startsWith("http")){
             tempDomainNname = "https://" + session.getOrgDomainName();
        }


        final String termsOfUseURL = tempDomainNname + "/termsofuse" + "?mobile";
        final String privacyPolicy = tempDomainNname + "/privacypolicy" + "?mobile";
        // A Custom Tab is used when Utility returns one; otherwise the URL and a title go as
        // extras to the in-app WebviewActivity. The null-activity check drops a click that arrives
        // after the fragment has detached.
        termsOfUse.setOnClickListener(v -> {
            {
                if(getActivity() != null){

                    CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(getActivity());

                    if(customTabsIntent != null) {
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(termsOfUseURL));
                    }else{
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("TITLE", getString(R.string.termsofuse));
                        intent.putExtra("URL", termsOfUseURL);
                        startActivity(intent);
                    }
                }
            }
        });
        // Same Custom Tab or WebviewActivity fallback as the terms-of-use link, pointed at the
        // privacy policy URL.
        privacyPolicyTV.setOnClickListener(v -> {
            if (getActivity() != null) {
                CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(getActivity());
                if (customTabsIntent != null) {
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(privacyPolicy));
                } else {
                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                    intent.putExtra("TITLE", getString(R.string.privacypolicy));
                    intent.putExtra("URL", privacyPolicy);
                    startActivity(intent);
                }
            }
        });

        if (canUserChangeLanguage) {
            // Index 0 is a placeholder, so real languages start at 1. The setSelection indices in
            // the switch below rely on this exact order: English 1, French 2, German 3, Hindi 4,
            // Kannada 5, Polish 6, Portuguese 7, Spanish 8.
            final List<String> languages = new ArrayList<>();
            languages.add("Change language");
            languages.add(ProfileFragment.English);
            languages.add(ProfileFragment.French);
            languages.add(ProfileFragment.German);
            languages.add(ProfileFragment.Hindi);
            languages.add(ProfileFragment.Kannada);
            languages.add(ProfileFragment.Polish);
            languages.add(ProfileFragment.Portuguese);
            languages.add(ProfileFragment.Spanish);

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, languages);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            languageSpinner.setAdapter(dataAdapter);

            String lang = SpLocaleHelper.getLanguage(getActivity());

            // Maps the saved locale code to its display name and spinner index. Any code not
            // listed, "en" included, falls to English at index 1; for example "pt" selects
            // Portuguese at index 7.
            switch (lang) {
                case "hi":
                    mCurrentLang = ProfileFragment.Hindi;
                    languageSpinner.setSelection(4);
                    break;
                case "kn":
                    mCurrentLang = ProfileFragment.Kannada;
                    languageSpinner.setSelection(5);
                    break;
                case "fr":
                    mCurrentLang = ProfileFragment.French;
                    languageSpinner.setSelection(2);
                    break;
                case "pt":
                    mCurrentLang = ProfileFragment.Portuguese;
                    languageSpinner.setSelection(7);
                    break;
                case "es":
                    mCurrentLang = ProfileFragment.Spanish;
                    languageSpinner.setSelection(8);
                    break;
                case "de":
                    mCurrentLang = ProfileFragment.German;
                    languageSpinner.setSelection(3);
                    break;
                case "pl":
                    mCurrentLang = ProfileFragment.Polish;
                    languageSpinner.setSelection(6);
                    break;
                default:
                    mCurrentLang = ProfileFragment.English;
                    languageSpinner.setSelection(1);
                    break;
            }

            languageContainer.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.language_seprator).setVisibility(View.VISIBLE);

            // If this listener is called for the entry that is already selected, the comparison
            // with mCurrentLang makes the call a no-op, so only a real change stores a new
            // language.
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is the "Change language" placeholder
                    if(position > 0) {
                        String language = languages.get(position);
                        if (!language.equalsIgnoreCase(mCurrentLang)) {
                            mCurrentLang = language;

                            String langVal;
                            // Reverse of the earlier switch: picking "Español" yields "es", and
                            // English, the only entry with no case, yields "en".
                            switch (mCurrentLang) {
                                case ProfileFragment.Hindi:
                                    langVal = "hi";
                                    break;
                                case ProfileFragment.Kannada:
                                    langVal = "kn";
                                    break;
                                case ProfileFragment.French:
                                    langVal = "fr";
                                    break;
                                case ProfileFragment.Portuguese:
                                    langVal = "pt";
                                    break;
                                case ProfileFragment.Spanish:
                                    langVal = "es";
                                    break;
                                case ProfileFragment.German:
                                    langVal = "de";
                                    break;
                                case ProfileFragment.Polish:
                                    langVal = "pl";
                                    break;
                                default:
                                    langVal = "en";
                                    break;
                            }

                            // The new code is written to the session and to the locale helper
                            // before the process is ended below.
                            session.setUserDefaultLang(langVal);
                            SpLocaleHelper.setLocale(getActivity(), langVal);

                            // The Handler is created on the UI thread that delivers spinner
                            // events; one second later System.exit(0) ends the whole process.
                            Handler handler = new Handler();
                            Runnable runnable = () -> System.exit(0);
                            handler.postDelayed(runnable, 1000);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }else{
            // With the picker disabled, the stored default language is reset to an empty string
            // and the language row and its separator are hidden.
            session.setUserDefaultLang("");
            languageContainer.setVisibility(View.GONE);
            rootView.findViewById(R.id.language_seprator).setVisibility(View.GONE);
        }

        if (getActivity() != null) {
            // The version label is filled with the app version read from the activity, so it is
            // set only while the fragment is attached.
            versionTV.setText(mApp.getSpString(R.string.version_label, "version_label", Utility.getAppVersion(getActivity())));
        }

        // Password change is hidden in the Galridex app build and for orgs using SSO.
        if (getResources().getBoolean(R.bool.is_galridex_app) || session.getBooleanFromOrgByTag("ssoEnabled", false)) {
            profileChangePassword.setVisibility(View.GONE);
            rootView.findViewById(R.id.chagne_password_seperator).setVisibility(View.GONE);
        }

        // An empty field hides its view instead of showing blank text. onResume later sets text
        // but never visibility, so a view hidden here stays hidden.
        if (session.getUserInfoByStringKey("fname").length() > 0) {
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
        } else {
            mProfileName.setVisibility(View.GONE);
        }

        if (session.getUserInfoByStringKey("phone").length() > 0) {
            mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        } else {
            mProfilePhone.setVisibility(View.GONE);
        }

        if (session.getUseremailWithoutAlias().length() > 0) {
            mProfileEmail.setText(session.getUseremailWithoutAlias());
        } else {
            mProfileEmail.setVisibility(View.GONE);
        }

        // profilePicVersion is sent as the v query parameter, so a new version gives a new URL and
        // Glide loads the picture afresh instead of reusing an entry cached under the old URL. If
        // the load fails, the avatar drawable is shown instead.
        String imageUrl = ApiClient.getApiRoot() + "profile/" + mApp.getUserId_2() + "/thumb?&v=" +
                session.getUserInfoByStringKey("profilePicVersion");
        if (getActivity() != null) {
            Glide.with(getActivity())
                    .load(imageUrl)
                    .apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.avatar)
                    .into(profilePic);
        }


        couponRedeem.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), RedeemCouponActivity.class);
            startActivity(intent);
        });
        walletView.setOnClickListener(v -> {
            Intent walletActivity = new Intent(getActivity(), WalletTransactionsActivity.class);
            getActivity().startActivity(walletActivity);
        });

        subscriptionView.setOnClickListener(view -> {
            Intent subscriptionActivity = new Intent(getActivity(), MySubscriptionsActivity.class);
            getActivity().startActivity(subscriptionActivity);
        });

        profileChangePassword.setOnClickListener(v -> {
            Intent changePassword = new Intent(getActivity(), ChangePasswordActivity.class);
            getActivity().startActivity(changePassword);
        });
        purchaseHistory.setOnClickListener(v -> {
            Intent changePassword = new Intent(getActivity(), PurchaseHistoryActivity.class);
            getActivity().startActivity(changePassword);
        });
        wishList.setOnClickListener(v -> {
            Intent wishListIntent = new Intent(getActivity(), MyWishListActivity.class);
            getActivity().startActivity(wishListIntent);
        });

        // The zoom fragment replaces content_frame through the parent fragment manager without
        // adding to the back stack, and the activity title is changed to the edit-profile text.
        profilePic.setOnClickListener(v -> {
            Fragment profileZoom = new ProfileZoomFragment();
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, profileZoom);
            transaction.commit();
            getActivity().setTitle(mApp.getSpString( R.string.edit_profile, "edit_profile" ));
        });

        // The wallet row appears only when the session reports a wallet. Any earlier task is
        // cancelled first, and the new one runs on the thread pool executor rather than the
        // default serial one, so it does not wait behind other AsyncTasks.
        if (session.isWallet()) {
            if (mLoadTransactionsTask != null) {
                mLoadTransactionsTask.cancel(true);
            }
            mLoadTransactionsTask = new LoadTransactionsTask();
            mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            walletView.setVisibility(View.GONE);
            rootView.findViewById(R.id.wallet_seperator).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Profile text is re-read on every resume, so values changed while another screen was in
        // front show here.
        mProfileName.setText(session.getUserInfoByStringKey("fname"));
        mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        mProfileEmail.setText(session.getUseremailWithoutAlias());
        // The flag is cleared before the reload, so one request to refresh leads to a single load.
        if (mRefreshWallet && session.isWallet()) {
            mRefreshWallet = false;
            if (mLoadTransactionsTask != null) {
                mLoadTransactionsTask.cancel(true);
            }
            mLoadTransactionsTask = new LoadTransactionsTask();
            mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A non-static inner class, so it can write mCredits and reach the fragment's views, session
     * and getActivity directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadTransactionsTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Starts from a response with NULL_STATUS_CODE, so when the request throws, the status
            // check below fails and the task returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params = new HashMap<String, String>();
            // limit 1 and skip 0 ask for a single transaction, and the balance stored on that
            // transaction is used as the wallet balance.
            params.put("limit", "1");
            params.put("skip", "0");
            try {
                response = ApiClient.doGetRequest("users/wallet/transactions/get", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject resp = new JSONObject(response.getResponse());
                    JSONArray data = resp.getJSONArray("data");
                    // No transaction yet means a balance of 0. A transaction without a
                    // "balance" field yields 0 too.
                    mCredits = data.length() == 0 ? 0 : data.getJSONObject(0).optLong("balance", 0);
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The result is "true" only when a balance was read. After a failed request or an
            // unparsable reply, onPostExecute leaves the balance label as it was.
            return "false";
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Skips the UI update once the fragment has detached, because the views and string
            // lookup belong to a screen that is gone.
            if (getActivity() == null) {
                return;
            }
            // mCredits and the org's credits alias are passed as format arguments, so a balance of
            // 250 is formatted into the my_credits_label text, and the label is made visible.
            if (response.equals("true")) {
                mWalletBalanceTextView.setText(mApp.getSpString(R.string.my_credits_label,
                        "my_credits_label", mCredits, session.getOrgCreditsAlias()));
                mWalletBalanceTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
