/*
 * Shows an editable user profile with an enlarged avatar and builds the rest of the form from the
 * organization's "userProfileFields" config. onCreateView turns each config entry into a text
 * field, spinner, radio group or file picker tagged with its key, pre-fills values from the stored
 * user JSON, and starts the zoom-in animation. Image picks return through onActivityResult, which
 * decodes a downsampled bitmap and hands it to one of two background upload tasks. The save button
 * leads to saveProfileData, which finds each field view again by its tag, checks required entries
 * and posts the collected JSON. The tasks share one progress dialog, and mTempKey, tempImageView
 * and mUserFileData carry file-field state between the picker, the upload and the save.
 */
package com.galridex.reader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileZoomFragment extends Fragment {
    /**
     * mFrameLayoutOut is the small avatar frame whose bounds are where the zoom starts and ends;
     * mFrameLayoutIn is the large frame that zoomIn and zoomOut move and scale.
     */
    private FrameLayout mFrameLayoutOut, mFrameLayoutIn;
    /**
     * mInnerContainer receives every generated field view, and saveProfileData searches it by tag;
     * mLinearLayout is hidden while zoomed in and shown again when zoomOut ends.
     */
    private LinearLayout mInnerContainer, mLinearLayout;
    private ImageView mCameraIcon;
    /**
     * Both views load the same circle-cropped avatar, and a picked profile picture replaces both
     * at once.
     */
    private ImageView zoomOutImage, zoomInImage;
    private RequestManager mGlideRequests;
    private SessionUtility session;
    private ApplicationLevel mApp;
    /**
     * fName and phone are captured by the save click; mPhoneHint holds the displayName of the
     * config entry keyed "phone" and becomes the phone hint when no phone is stored.
     */
    private String fName = "", phone = "", mPhoneHint = "";
    /**
     * mFlag and mFirstNameFlag become true as soon as the config has any entry, so custom-field
     * validation and the name field depend on a non-empty config. updatePhoneFlag starts true and
     * is cleared when the phone is locked, which keeps the phone out of the saved data.
     */
    private boolean mFlag = false, mPhoneFlag = false, mFirstNameFlag = false, updatePhoneFlag = true;
    /**
     * Set by zoomIn as small-frame height over large-frame height, and reused by zoomOut so the
     * shrink ends at the same size; it is 0 until zoomIn has run.
     */
    private float startScale;
    private int mShortAnimationDuration;
    /**
     * The animation set that is currently running, or null; each zoom cancels it before starting
     * its own.
     */
    private Animator mCurrentAnimator;
    /**
     * One dialog shared by all three background tasks; each creates it lazily in onPreExecute if
     * it is null.
     */
    public ProgressDialog progressDialog;
    /**
     * Set to true when a zoom-out ends or is cancelled.
     */
    public boolean zoom_out_flag = false;
    /**
     * Request codes for the image picker; SELECT_FILE is also passed as the permission request
     * code.
     */
    private static final int SELECT_PICTURE = 0;
    private static final int SELECT_FILE = 1;
    /**
     * Set by selectFile(String, ImageView) just before the picker opens, and read back in
     * onActivityResult and uploadPhoto to know which file field the result belongs to.
     */
    private String mTempKey;
    private ImageView tempImageView;
    /**
     * Maps a file field's key to its server-side file name. It is seeded from the stored user JSON
     * and updated after each upload, and saveProfileData sends these values rather than the label
     * text.
     */
    private HashMap<String, String> mUserFileData = new HashMap<>();
    private CountryCodePicker ccp;
    private EditText mPhone;
    /**
     * Comes from the "isEditable" flag of the phone config entry, which defaults to true.
     */
    private boolean isPhoneEditable = false;
    private Spinner mStatesSpinner;
    /**
     * When true, the phone input is limited to 10 characters and the save click rejects any other
     * length.
     */
    private boolean isTenDigitValidation=false;

    /**
     * Builds the whole form on each creation and queues the zoom-in. Any JSON error stops the
     * field loop, but views added before it stay on screen and the phone setup after the catch
     * still runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_zoom_fragment, container, false);

        mFrameLayoutOut = rootView.findViewById(R.id.frame_zoom_out);
        mFrameLayoutIn = rootView.findViewById(R.id.frame_zoom_in);
        mLinearLayout = rootView.findViewById(R.id.container_1);

        mCameraIcon = rootView.findViewById(R.id.icon_image_view);
        zoomOutImage = rootView.findViewById(R.id.zoom_out_image);
        zoomInImage = rootView.findViewById(R.id.zoom_in_image);
        ccp = rootView.findViewById(R.id.ccp);

        LinearLayout mPhoneContainer = rootView.findViewById(R.id.phone_number_container);
        LinearLayout mStatesListContainer=rootView.findViewById(R.id.states_list_container);
        mStatesSpinner= rootView.findViewById(R.id.state_spinner);

        mApp = ApplicationLevel.getInstance();
        // This single duration is used by both zoomIn and zoomOut.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        // The ten-digit phone rule turns on only when the packageName string resource contains
        // this substring.
        if (getResources().getString(R.string.packageName).contains("vidyalankar")) {
            isTenDigitValidation = true;
        }
        session = SessionUtility.getInstance(getActivity());
        mGlideRequests = Glide.with(getActivity());
        // The stored profilePicVersion goes into the "v" parameter, so after uploadProfilePic
        // bumps the version the URL differs and Glide does not reuse the cached thumbnail.
        String imgUrl = ApiClient.getApiRoot() + "profile/" + mApp.getUserId_2() + "/thumb?&v=" + session.getUserInfoByStringKey("profilePicVersion");
        // If the load fails, both avatar views fall back to the bundled avatar drawable.
        mGlideRequests
                .asBitmap()
                .load(imgUrl)
                .apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar)
                .into(zoomOutImage);

        mGlideRequests
                .asBitmap()
                .load(imgUrl)
                .apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar)
                .into(zoomInImage);

        // SELECT_PICTURE makes onActivityResult update both avatars and upload a new profile
        // picture, rather than a file field.
        mCameraIcon.setOnClickListener(v -> {
            selectFile(SELECT_PICTURE);
        });

        mInnerContainer = rootView.findViewById(R.id.inner_container);
        EditText mFirstName = rootView.findViewById(R.id.first_name);
        EditText mEmail = rootView.findViewById(R.id.edit_profile_email);
        Button mUpdateButton = rootView.findViewById(R.id.save_button);
        mPhone = rootView.findViewById(R.id.edit_profile_phone);
        EditText mDummyView = rootView.findViewById(R.id.dummy_view);

        // Each hint comes from getSpString, which takes a resource id plus a key string.
        mFirstName.setHint(mApp.getSpString(R.string.name,"name"));
        mEmail.setHint(mApp.getSpString(R.string.email,"email"));
        mPhone.setHint(mApp.getSpString(R.string.phone,"phone"));
        mUpdateButton.setHint(mApp.getSpString(R.string.save,"save"));

        try {
            JSONObject orgResponseJson = session.getOrgResponseJson();
            // The stored user JSON supplies the current values used to pre-fill and lock the
            // generated fields.
            String userData = session.getUser();
            JSONObject userJson = new JSONObject(userData);

            String orgCurrencyCode = session.getCurrencyCode();
            // Only an org currency of INR shows the state spinner. The stored gstState is
            // preselected through getStateIndex, which gives 0 (the first entry) when it finds no
            // match.
            if (orgCurrencyCode.equals("INR")) {
                mStatesListContainer.setVisibility(View.VISIBLE);
                if (userJson.has("gstState")) {
                    mStatesSpinner.setSelection(getStateIndex(userJson.getString("gstState")));
                }
            }else {
                mStatesListContainer.setVisibility(View.GONE);
            }
            // Without "userProfileFields", none of the flags are set, so the name field keeps its
            // layout visibility and the phone container is hidden later.
            if (orgResponseJson.has("userProfileFields")) {
                LayoutInflater inflater1 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray customFields = orgResponseJson.getJSONArray("userProfileFields");
                // Text fields and spinners all share one params object: the width comes from an
                // integer resource and the height from 40, both passed through
                // Utility.pixelsToDip. The margins below are raw pixels.
                int dynamicEditTextWidth = Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                int dynamicEditTextHeight = Utility.pixelsToDip(getActivity(), 40);
                LinearLayout.LayoutParams dynamicEditTextLayoutParams = new LinearLayout.LayoutParams(dynamicEditTextWidth, dynamicEditTextHeight);
                dynamicEditTextLayoutParams.setMargins(0, 10, 0, 15);
                // Every entry, including the phone entry, sets mFlag and mFirstNameFlag and shows
                // the name field.
                for (byte i = 0; i < customFields.length(); i++) {
                    mFlag = true;
                    mFirstNameFlag = true;
                    mFirstName.setVisibility(View.VISIBLE);
                    JSONObject field = customFields.getJSONObject(i);

                    String key = field.getString("key");
                    // A missing "isEditable" counts as editable.
                    boolean isEditable = field.optBoolean("isEditable", true);
                    // The phone entry gets no generated view. Its key is matched ignoring case,
                    // and it only records the flag, the hint and whether it can be edited; the
                    // fixed phone view is set up after the loop.
                    if (key.equalsIgnoreCase("phone")) {
                        mPhoneFlag = true;
                        mPhoneHint = field.getString("displayName");
                        isPhoneEditable = isEditable;
                    } else {
                        // A "list" entry becomes a spinner tagged with the key, which is how
                        // saveProfileData finds it again.
                        if (field.has("type") && field.getString("type").equalsIgnoreCase("list")) {
                            LinearLayout.LayoutParams dynamicTextViewLayoutParams = dynamicEditTextLayoutParams;
                            LinearLayout dynamicSpinner = (LinearLayout) inflater1.inflate(R.layout.dynamic_spinner, null);
                            dynamicSpinner.setLayoutParams(dynamicTextViewLayoutParams);
                            Spinner mListSpinner = dynamicSpinner.findViewById(R.id.list_spinner);
                            mListSpinner.setTag(key);

                            // Utility.getSpinnerData builds the items from displayName and
                            // listValues. saveProfileData treats a selection equal to displayName
                            // as unset when the field is required.
                            List<String> spinnerData = Utility.getSpinnerData(field.getString("displayName"), field.getJSONArray("listValues"));
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerData);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            mListSpinner.setAdapter(adapter);
                            // The stored selection and the isEditable lock are applied only when
                            // the user already has a value, so a field with no value stays
                            // selectable even when it is not editable.
                            if (userJson.has(key)) {
                                mListSpinner.setSelection(Utility.geIndexOfItemInList(userJson.getString(key), spinnerData));
                                mListSpinner.setEnabled(isEditable);
                            }
                            mInnerContainer.addView(dynamicSpinner);
                        } else if (field.has("type") && field.getString("type").equalsIgnoreCase("radio")) {
                            LinearLayout dynamicRadioButtonContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_radio_button_container, null);
                            // This value comes from the same width resource as the other fields
                            // and is used as the container's width, with height left to wrap the
                            // content.
                            final int height = Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                            LinearLayout.LayoutParams dynamicEditTextLayoutParams2 = new LinearLayout.LayoutParams(height, ViewGroup.LayoutParams.WRAP_CONTENT);
                            dynamicEditTextLayoutParams2.setMargins(5, 0, 0, 15);
                            dynamicRadioButtonContainer.setLayoutParams(dynamicEditTextLayoutParams2);

                            TextView radioButtonLabel = dynamicRadioButtonContainer.findViewById(R.id.radio_button_label);
                            radioButtonLabel.setText(field.getString("displayName"));
                            RadioGroup mRadioGroup = dynamicRadioButtonContainer.findViewById(R.id.radio_group);
                            mRadioGroup.setTag(key);
                            boolean hasKey = userJson.has(key);

                            JSONArray listValues = field.getJSONArray("listValues");
                            for (byte j = 0; j < listValues.length(); j++) {
                                RadioButton dynamicRadioButton = new RadioButton(getActivity());
                                dynamicRadioButton.setId(View.generateViewId());
                                dynamicRadioButton.setText(listValues.getString(j));
                                // A button starts checked when its text matches the stored value
                                // ignoring case; more than one can match only if listValues has
                                // duplicates.
                                if (hasKey) {
                                    if (listValues.getString(j).equalsIgnoreCase(userJson.getString(key))) {
                                        dynamicRadioButton.setChecked(true);
                                    }
                                }
                                mRadioGroup.addView(dynamicRadioButton);
                            }
                            // Disabling a ViewGroup does not disable its children, so each button
                            // is disabled as well. As with spinners, this happens only when a
                            // stored value exists.
                            if (hasKey) {
                                mRadioGroup.setEnabled(isEditable);
                                for (int j = 0; j < mRadioGroup.getChildCount(); j++) {
                                    mRadioGroup.getChildAt(j).setEnabled(isEditable);
                                }
                            }
                            mInnerContainer.addView(dynamicRadioButtonContainer);
                        } else if (field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                            boolean hasKey = userJson.has(key);
                            LinearLayout dynamicFileUploadContainer = (LinearLayout) inflater1.inflate(R.layout.dynamic_file_upload_container, null);
                            int dynamicEditTextWidth1 = Utility.pixelsToDip(getActivity(), getResources().getInteger(R.integer.login_screen_editbox_width));
                            LinearLayout.LayoutParams dynamicEditTextLayoutParams1 = new LinearLayout.LayoutParams(dynamicEditTextWidth1, ViewGroup.LayoutParams.WRAP_CONTENT);
                            dynamicEditTextLayoutParams1.setMargins(0, 25, 0, 20);
                            dynamicFileUploadContainer.setLayoutParams(dynamicEditTextLayoutParams1);
                            ImageView mFile = dynamicFileUploadContainer.findViewById(R.id.img_file);
                            EditText mUploadButtonLabel = dynamicFileUploadContainer.findViewById(R.id.upload_button_label);
                            Button mUploadButton = dynamicFileUploadContainer.findViewById(R.id.dynamic_upload_button);

                            mUploadButtonLabel.setHint(field.getString("displayName"));
                            mUploadButtonLabel.setTag(key);
                            if (hasKey) {
                                String userFile = userJson.getString(key);
                                // Seeding the map means a file uploaded in an earlier session is
                                // sent again on save without a new upload.
                                mUserFileData.put(key, userFile);
                                String temp = ApiClient.getApiRoot() + "profile/images/";
                                // If the stored name already has a "?v=" query, the auth
                                // parameters are joined with "&"; otherwise they start the query.
                                // For example "a.png?v=2" gives
                                // ".../profile/images/a.png?v=2&authToken=..." and "a.png" gives
                                // ".../a.png?authToken=...".
                                if (userFile.contains("?v=")) {
                                    temp += (userFile + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                                } else {
                                    temp += (userFile + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                                }
                                // The existing file is loaded at its original size with a
                                // cross-fade into the preview.
                                mGlideRequests
                                        .load(temp)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .override(Target.SIZE_ORIGINAL)
                                        .into(mFile);
                                mFile.setVisibility(View.VISIBLE);
                                // A non-editable field with a stored file gets a disabled upload
                                // button drawn at 0.4 alpha. Without a stored file the button
                                // stays enabled.
                                mUploadButton.setEnabled(isEditable);
                                if (isEditable) mUploadButton.setAlpha(1);
                                else mUploadButton.setAlpha((float) 0.4);
                            } else {
                                mFile.setVisibility(View.GONE);
                            }

                            // The lambda captures this field's key and preview, so the shared
                            // picker result goes back to the right field.
                            mUploadButton.setOnClickListener(v ->
                                    selectFile(key, mFile)
                            );
                            mInnerContainer.addView(dynamicFileUploadContainer);
                        } else {
                            // Any other type, or no type at all, becomes an EditText tagged with
                            // the key and hinted with displayName.
                            EditText dynamicEditText = (EditText) inflater1.inflate(R.layout.dynamic_edit_text, null);
                            dynamicEditText.setLayoutParams(dynamicEditTextLayoutParams);
                            dynamicEditText.setTag(key);
                            dynamicEditText.setHint(field.getString("displayName"));
                            // An entry reaches this branch with or without a "type". Without one,
                            // it is treated as a plain text field.
                            if (field.optString("type", "").equalsIgnoreCase("number")) {
                                dynamicEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else {
                                dynamicEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            // A date field is not focusable, so a tap opens the picker instead of
                            // the keyboard. The picker starts at today's date.
                            if (field.optString("type", "").equalsIgnoreCase("date")) {
                                dynamicEditText.setFocusable(false);
                                dynamicEditText.setOnClickListener(v -> {
                                    Calendar mCalendar = Calendar.getInstance();
                                    int year = mCalendar.get(Calendar.YEAR);
                                    int month = mCalendar.get(Calendar.MONTH);
                                    int day = mCalendar.get(Calendar.DAY_OF_MONTH);

                                    DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (view, year1, monthOfYear, dayOfMonth) -> {
                                        // DatePickerDialog gives a zero-based month, so 1 is
                                        // added, and month and day are padded to two digits; year
                                        // Y with month index 2 and day 5 becomes "Y-03-05".
                                        monthOfYear += 1;
                                        String monthOfYearWithZero = monthOfYear < 10 ? ("0" + monthOfYear) : ("" + monthOfYear);
                                        String dayOfMonthWithZero = dayOfMonth < 10 ? ("0" + dayOfMonth) : ("" + dayOfMonth);
                                        dynamicEditText.setText(year1 + "-" + monthOfYearWithZero + "-" + dayOfMonthWithZero);
                                    }, year, month, day);
                                    datePickerDialog.show();
                                });
                            }

                            // Only a non-empty stored value is copied into the field.
                            if (userJson.has(key)) {
                                if (!userJson.getString(key).isEmpty()) {
                                    dynamicEditText.setText(userJson.getString(key));
                                }
                            }
                            // A field is locked only when it has text, so an empty non-editable
                            // field can still be filled in.
                            if (!dynamicEditText.getText().toString().isEmpty()) {
                                dynamicEditText.setEnabled(isEditable);
                            }
                            mInnerContainer.addView(dynamicEditText);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // The phone row is set up only when the config has a "phone" entry; otherwise its
        // container is hidden.
        if (mPhoneFlag) {
            // Registering mPhone lets the picker work with that view, and the default country
            // comes from Utility.getDefaultCountryNameCode.
            ccp.registerPhoneNumberTextView(mPhone);
            ccp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(getActivity()));

            String phoneValue = session.getUserInfoByStringKey("phone");
            if (!phoneValue.isEmpty()) {
                String countryCode = ccp.getSelectedCountryCodeWithPlus();
                // The stored phone carries the country code. If it starts with the selected code,
                // every occurrence of that code is removed from the displayed text: "+915551234"
                // with "+91" shows "5551234".
                if (phoneValue.startsWith(countryCode)) {
                    mPhone.setText(phoneValue.replace(countryCode, ""));
                } else {
                    mPhone.setText(phoneValue);
                }
            } else {
                mPhone.setHint(mPhoneHint);
            }
            mPhoneContainer.setVisibility(View.VISIBLE);
            // Applied after the stored value is set, so it limits only what the user types next.
            if (isTenDigitValidation) setEditTextMaxLength();

            // The phone is locked when the session says it is verified, or when a number is shown
            // and the config marks it non-editable. updatePhoneFlag copies the result so the save
            // leaves out a locked phone.
            boolean flag = true;
            if (session.getBooleanFromUserJson("phoneVerified")) {
                flag = false;
            } else if(!mPhone.getText().toString().isEmpty() && !isPhoneEditable){
                flag = false;
            }
            mPhone.setEnabled(flag);
            ccp.setClickable(flag);
            updatePhoneFlag = flag;
        } else {
            mPhoneContainer.setVisibility(View.GONE);
        }

        // The first name is filled only when the config made the field visible; the email is
        // always filled.
        if (mFirstNameFlag) {
            mFirstName.setText(session.getUserInfoByStringKey("fname"));
        }
        mEmail.setText(session.getUseremailWithoutAlias());

        // The save click captures the name. When the phone may be updated, a non-ten-digit number
        // under the ten-digit rule shows a toast, and an empty number shows an alert; neither
        // saves. Otherwise the phone goes out as the selected code plus the digits with spaces
        // removed, for example "+91" and "55 51" give "+915551". A locked or absent phone saves
        // with "".
        mUpdateButton.setOnClickListener(v -> {
            if (mFirstNameFlag) fName = mFirstName.getText().toString();
            if (mPhoneFlag && updatePhoneFlag) {
                phone = mPhone.getText().toString();
                if (isTenDigitValidation && phone.length() != 10) {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.valid_10_digit_phone_number_alert,"valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!phone.isEmpty()) {
                    saveProfileData(ccp.getSelectedCountryCodeWithPlus() + phone.replaceAll(" ", ""));
                } else {
                    Utility.alertdialog(getActivity(), mApp.getSpString(R.string.error,"error"), mApp.getSpString(R.string.valid_phone_number_alert,"valid_phone_number_alert"));
                }
            } else {
                saveProfileData("");
            }
            // Moving focus to the hidden dummy view pulls it off the form fields before the
            // keyboard is hidden.
            mDummyView.requestFocus();
            hideSoftKeyboard(getActivity(),v);
        });

        // zoomIn is posted to run about 10 ms later, after onCreateView has returned the view,
        // because it reads view bounds and positions.
        new Handler().postDelayed(() -> zoomIn(mFrameLayoutOut), 10);
        return rootView;
    }

    /**
     * Records which file field started the pick, then opens the picker with the SELECT_FILE
     * request code.
     */
    private void selectFile(String tempKey, ImageView tempImageView) {
        mTempKey = tempKey;
        this.tempImageView = tempImageView;
        selectFile(SELECT_FILE);
    }

    /**
     * On Android M and later, missing permissions are requested through the activity with
     * SELECT_FILE as the code and the picker does not open, so the user has to tap again once
     * permission is granted. Otherwise an ACTION_PICK chooser for images is started, and the
     * result comes back to this fragment's onActivityResult with the given request code.
     */
    private void selectFile(int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSIONS = {
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE,
            };
            if (!Utility.hasPermissions(getActivity(), PERMISSIONS)) {
                ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, SELECT_FILE);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image,"select_image")), type);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image,"select_image")), type);
        }
    }

    /**
     * Searches the state_list array resource ignoring case. A state that is not found selects
     * index 0.
     */
    private int getStateIndex(String state) {
        String[] states = getResources().getStringArray(R.array.state_list);

        for (byte i = 0; i < states.length; i++) {
            if (states[i].equalsIgnoreCase(state)) return i;
        }
        return 0;
    }


    /**
     * This replaces any filters already on mPhone with a single 10-character limit.
     */
    public void setEditTextMaxLength() {
        int maxLength = 10;
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        mPhone.setFilters(fArray);
    }

    /**
     * Moves the large frame from the small frame's position and scale to its own. With a
     * small-frame height of 100 px and a large-frame height of 400 px, startScale is 0.25, so the
     * large frame starts at a quarter size over the small one and grows to full size. The small
     * frame is hidden by alpha 0 until zoomOut restores it.
     */
    public void zoomIn(final View thumbView) {

        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        mFrameLayoutOut.getGlobalVisibleRect(startBounds);
        mFrameLayoutIn.getGlobalVisibleRect(finalBounds);
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        startScale = (float) startBounds.height() / finalBounds.height();
        thumbView.setAlpha(0f);
        mLinearLayout.setVisibility(View.INVISIBLE);
        mFrameLayoutIn.setVisibility(View.VISIBLE);

        // With the pivot at the top-left corner, scaling leaves that corner where the X and Y
        // animations put it, so the scaled frame lines up with the small frame.
        mFrameLayoutIn.setPivotX(0f);
        mFrameLayoutIn.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(mFrameLayoutIn, View.X,
                mFrameLayoutOut.getLeft(), mFrameLayoutIn.getLeft()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.Y,
                        mFrameLayoutOut.getTop(), mFrameLayoutIn.getTop()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_Y, startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        // A finished zoom-in shows the camera icon. A cancelled one only clears the reference, so
        // the icon stays hidden.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLinearLayout.setVisibility(View.INVISIBLE);
                mCameraIcon.setVisibility(View.VISIBLE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        // Stored after start so the next zoom can cancel this one.
        mCurrentAnimator = set;
    }

    /**
     * Reverses zoomIn by animating the large frame back to the small frame's left, top and
     * startScale. It relies on zoomIn having set startScale; if it has not, the frame shrinks to
     * scale 0.
     */
    public void zoomOut() {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        // The camera icon is hidden for the whole zoom-out and is not shown again here.
        mCameraIcon.setVisibility(View.INVISIBLE);

        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(mFrameLayoutIn, View.X,
                        mFrameLayoutOut.getLeft()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.Y,
                        mFrameLayoutOut.getTop()))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_X, startScale))
                .with(ObjectAnimator.ofFloat(mFrameLayoutIn, View.SCALE_Y, startScale));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
                ProfileFragment pFragment = new ProfileFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, pFragment);
                transaction.commit();

                ProfileActivity.flag = false;
                requireActivity().setTitle(mApp.getSpString(R.string.myprofile,"myprofile"));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mFrameLayoutIn.setVisibility(View.INVISIBLE);
                mLinearLayout.setVisibility(View.VISIBLE);
                mFrameLayoutOut.setAlpha(1f);
                zoom_out_flag = true;
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * Handles only RESULT_OK results. A profile picture is previewed in both avatars at once. The
     * file path comes from the MediaStore DATA column, and the image is decoded downsampled for a
     * 120x120 target and then uploaded. Each OK result that ends without a bitmap shows the
     * unsupported-file toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                if ((requestCode == SELECT_PICTURE)) {
                    mGlideRequests
                            .asBitmap()
                            .load(data.getData())
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.avatar)
                            .into(zoomOutImage);

                    mGlideRequests
                            .asBitmap()
                            .load(data.getData())
                            .apply(RequestOptions.circleCropTransform())
                            .error(R.drawable.avatar)
                            .into(zoomInImage);
                }

                Uri selectedImageUri = data.getData();
                // Some providers do not offer the DATA column. getColumnIndexOrThrow then throws,
                // the exception is caught, imagePath stays null, and the user sees both the
                // generic error toast and the unsupported-file toast.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                String mfileName = "";
                Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    String imagePath = null;
                    try {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            imagePath = cursor.getString(column_index);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }

                    if (imagePath != null && imagePath.length() > 0) {
                        // The file name is the text after the last slash: "/a/b/pic.jpg" gives
                        // "pic.jpg". A path with no slash gives -1 + 1 = 0, which keeps the whole
                        // path.
                        int lastIndex = imagePath.lastIndexOf("/") + 1;
                        mfileName = imagePath.substring(lastIndex);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode only fills in the width and height, which
                        // Utility.calculateInSampleSize needs before the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, options);

                        int inSampleSize = Utility.calculateInSampleSize(options, 120, 120);
                        // Only file-field images have their sample size capped at 8; the profile
                        // picture uses the computed value as is.
                        if (requestCode == SELECT_FILE && inSampleSize > 8) {
                            inSampleSize = 8;
                        }
                        options.inSampleSize = inSampleSize;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);
                    } else {
                        Toast.makeText(getActivity(),
                                mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                    }
                }

                // The resolver's MIME type for the picked URI becomes the upload's content type.
                String type = getActivity().getContentResolver().getType(data.getData());
                // The profile picture is compressed with 80 and file fields with 100. A file-field
                // upload also needs a non-empty file name and the key saved by selectFile.
                if (requestCode == SELECT_PICTURE && bitmap != null) {
                    uploadProfilePic(type, Utility.compressBitmap(bitmap, 80));
                } else if (requestCode == SELECT_FILE && bitmap != null && !mfileName.isEmpty()) {
                    if (mTempKey != null && mTempKey.length() > 0) {
                        uploadPhoto(mTempKey, mfileName, type, Utility.compressBitmap(bitmap, 100));
                    }
                }
            }
            if (bitmap == null) {
                Toast.makeText(getActivity(), mApp.getSpString(R.string.unsupported_file_alert,"unsupported_file_alert"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the upload off the main thread. The multipart POST goes to the field's uploadField
     * endpoint, and only a 200 response whose JSON has "fileName" counts as success; any exception
     * returns "false". On success the server name goes into mUserFileData, the local name into the
     * tagged label, and the uploaded image into the saved preview.
     */
    public void uploadPhoto(final String key, final String fileName, final String fileContentType, final byte[] fileData) {
        new AsyncTask<Void, Void, String>() {
            String responseString;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is created only if no other task has left one; the message is set
                // only when it is created.
                if (null == progressDialog) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.updating,"updating"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                String status = "false";

                try {
                    Map<String, String> map = new HashMap<>();
                    ServiceResponse serviceResponse = ApiClient.doPostRequestWithMultiPart("/users/" + key + "/uploadField", map, fileData, fileName, fileContentType);

                    if (serviceResponse.getStatusCode() == 200) {
                        JSONObject jObj = new JSONObject(serviceResponse.getResponse());
                        responseString = jObj.getString("fileName");
                        status = "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
                return status;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // This task dismisses the dialog and also sets it to null, so the next task
                // creates a fresh one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(getActivity(),
                            mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    mUserFileData.put(key, responseString);
                    // The tag lookup finds the file field's label EditText. Giving it text means
                    // saveProfileData counts the field as filled.
                    EditText temp = (EditText) mInnerContainer.findViewWithTag(key);
                    temp.setText(fileName);

                    if (tempImageView != null) {
                        // The preview URL is built the same way as in onCreateView, joining with
                        // "&" or "?" depending on whether the name already has "?v=".
                        String url = ApiClient.getApiRoot() + "profile/images/";
                        if (responseString.contains("?v=")) {
                            url += (responseString + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                        } else {
                            url += (responseString + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
                        }
                        mGlideRequests
                                .load(url)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .override(Target.SIZE_ORIGINAL)
                                .into(tempImageView);
                        tempImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Same dialog and background flow as uploadPhoto, with the POST done by executeMultipartPost.
     * On success the session's profile picture version is bumped, so the next avatar URL carries
     * the new version.
     */
    public void uploadProfilePic(final String fileContentType, final byte[] fileData) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (null == progressDialog) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.updating,"updating"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                return executeMultipartPost(fileContentType, fileData);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (!result.equalsIgnoreCase("true")) {
                    Toast.makeText(getActivity(),
                            mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    session.updateProfilePicVersion();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Called on the background thread. It names the upload "profile_" plus the current epoch
     * milliseconds with ".png" whatever the MIME type is. A 200 response sets
     * HomeScreenActivity.mRefreshProfilePic; any other status or an exception gives "false".
     */
    public String executeMultipartPost(String fileContentType, byte[] fileData) {
        String status = "false";
        try {
            Map<String, String> map = new HashMap<>();
            ServiceResponse serviceResponse = ApiClient.doPostRequestWithMultiPart("/users/" + mApp.getUserId_2() + "/uploadpic", map, fileData, String.format("profile_%d.png", new Date().getTime()), fileContentType);
            if (serviceResponse.getStatusCode() == 200) {
                HomeScreenActivity.mRefreshProfilePic = true;
                status = "true";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Builds the profile JSON from the on-screen views. When the config has entries, it checks
     * required fields and stops with an alert if any are empty. A JSONException is logged, and
     * whatever was built so far is still posted.
     */
    private void saveProfileData(String phone) {
        JSONObject data = new JSONObject();
        JSONArray customFields;
        try {
            // The state spinner is read whether its container is visible or not. Only the
            // placeholder "*Select State" keeps gstState out of the data.
            if(!mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State")){
                data.put("gstState",mStatesSpinner.getSelectedItem().toString());
            }

            if (mFirstNameFlag) {
                data.put("fname", fName);
            }

            if (mPhoneFlag && updatePhoneFlag) {
                data.put("phone", phone);
            }

            if (mFlag) {
                String missingFields = "";
                JSONObject orgResponseJson = session.getOrgResponseJson();
                customFields = orgResponseJson.getJSONArray("userProfileFields");
                // Config entries keyed "fname" or "phone" are skipped here because they are added
                // above from the fixed views.
                for (byte i = 0; i < customFields.length(); i++) {
                    JSONObject field = customFields.getJSONObject(i);
                    boolean isRequired = field.optBoolean("isRequired", false);
                    String key = field.getString("key");
                    if (key.equalsIgnoreCase("fname") || key.equalsIgnoreCase("phone")) {
                        continue;
                    }
                    View v = mInnerContainer.findViewWithTag(field.getString("key"));
                    // The file check comes first because a file field's tagged view is also an
                    // EditText. Without it, the label's local file name would be sent instead of
                    // the server name kept in mUserFileData.
                    if (v instanceof EditText && field.has("type") && field.getString("type").equalsIgnoreCase("file")) {
                        EditText e = (EditText) v;
                        if (e.getText().length() > 0 || mUserFileData.containsKey(key)) {
                            data.put(key, mUserFileData.get(key));
                        } else {
                            if (isRequired) {
                                missingFields += ", " + field.getString("displayName");
                            }
                        }
                    } else if (v instanceof EditText) {
                        EditText e = (EditText) v;
                        if (e.getText().length() > 0) {
                            data.put(key, e.getText());
                        } else {
                            if (isRequired) {
                                missingFields += ", " + field.getString("displayName");
                            }
                        }
                    } else if (v instanceof Spinner) {
                        Spinner s = (Spinner) v;
                        // A required spinner still showing its displayName counts as missing. A
                        // spinner that is not required sends its selected item as is, even when
                        // that item is the displayName.
                        if (isRequired && s.getSelectedItem().toString().equalsIgnoreCase(field.getString("displayName"))) {
                            missingFields += ", " + field.getString("displayName");
                        } else {
                            data.put(key, s.getSelectedItem().toString());
                        }
                    } else if (v instanceof RadioGroup) {
                        RadioGroup r = (RadioGroup) v;
                        // With nothing checked, getCheckedRadioButtonId returns -1. The lookup
                        // then returns null and the field is treated as empty.
                        RadioButton temp = r.findViewById(r.getCheckedRadioButtonId());
                        if (temp != null) {
                            data.put(key, temp.getText().toString());
                        } else {
                            if (isRequired) {
                                missingFields += ", " + field.getString("displayName");
                            }
                        }
                    }
                }

                // Missing names build up as ", A, B". substring(1) drops the leading comma, and "
                // A, B" is passed to the localized message.
                if (missingFields.length() != 0) {
                    String alertMessage = mApp.getSpString(R.string.please_enter_post_parameter,"please_enter_post_parameter", missingFields.substring(1));
                    Utility.alertdialog(getActivity(),
                            mApp.getSpString(R.string.error,"error"), alertMessage);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveProfileInBackground(data.toString());
    }

    /**
     * Posts userData to the user's profile endpoint. Only a 200 status counts as success, which
     * shows a toast and saves userData to prefs through the session.
     */
    private void saveProfileInBackground(final String userData) {
        new AsyncTask<Void, Void, String>() {
            ServiceResponse serviceResponse;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (null == progressDialog) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Like the upload tasks, the message is set only when this task creates the
                    // dialog.
                    progressDialog.setMessage(mApp.getSpString(R.string.saving,"saving"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            protected String doInBackground(Void... arg0) {
                // The default response carries Utility.NULL_STATUS_CODE, so an IOException or
                // IllegalStateException leads to "false".
                serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> params = new HashMap<>();
                params.put("userData", userData);
                try {
                    serviceResponse = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                String status;
                if (serviceResponse.getStatusCode() == 200)
                    status = "true";
                else {
                    status = "false";
                }
                return status;
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog is dismissed but not set to null, so the next task reuses this
                // instance and its message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result.equals("true")) {
                    Toast.makeText(getActivity(),
                            mApp.getSpString(R.string.profile_updated_msg,"profile_updated_msg"), Toast.LENGTH_LONG).show();
                    try {
                        session.saveUserDataInPrefs(userData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong").toString(), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);
    }
    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
}
