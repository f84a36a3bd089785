/*
 * Runs a two-step checkout screen: a details page that collects name, email, phone, GST state and
 * profile fields defined by the organization, then a payment page that shows the cart total, promo
 * discount, credits and payable amount. The amount comes either from a single subscription item
 * passed in the ITEM extra or from the shared shopping cart. It lives in fields that the UI
 * callbacks and several AsyncTasks read and rewrite: GetApplicableCredits loads promo codes and
 * credits, applyCoupon redeems a code and fetches credits again, and uploadPhoto stores files for
 * file-type fields. The next button validates the input, saves the profile locally and flips to
 * the payment page. The payment button runs SavePreTransactionDetailOnServer, which posts the
 * changed profile and then a pre-transaction record. Only after both succeed does it open the
 * gateway activity chosen by startPaymentActivity, or the post-payment screen when nothing is
 * owed.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.PromoCodesEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AnalyticsUtil;
import com.galridex.reader.utility.GSTINValidator;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All checkout state sits in instance fields that are shared by the main-thread listeners and by
 * the background tasks declared below. The background tasks write amounts and credits in
 * doInBackground, and the views are only touched in onPostExecute.
 */
public class BillingDetailsActivity extends AppCompatActivity {
    private TextInputLayout mInputLayoutBillingEmail;
    private TextInputLayout mInputLayoutName;
    private EditText mFirstNameEditText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    /**
     * Manual promo code box. applyCoupon empties it after every attempt, whether the code was
     * accepted or refused.
     */
    private EditText mApplyPromoCode;
    private EditText mGstinNumber;

    private EditText mGstinName;

    private EditText mGstinAddress;
    private TextView mTotalAmountText;
    private TextView mOfferAmountText;
    private TextView mPayableAmountText;
    private TextView mPromoCodeMessageText;
    private TextView mCreditsLabelText;
    private TextView mCreditsValueText;
    private TextView mCreditsRemarkText;
    private CheckBox mCreditsCheckBox;
    private LinearLayout mCreditsContainer;
    private LinearLayout mTotalAmountLayout;
    private LinearLayout mOfferAmountLayout;
    private LinearLayout mInnerContainer;
    private LinearLayout mPromocodeLayout;
    private Spinner mStatesSpinner;
    private CheckBox mGSTINCheckbox;
    private RecyclerView mPromoCodeRecyclerView;
    /**
     * One progress dialog is shared by uploadPhoto, applyCoupon and
     * SavePreTransactionDetailOnServer. Each task creates it only when the field is null, so the
     * message set by whichever task created it stays. It is nulled on dismiss so that the next
     * task builds a new dialog with its own message.
     */
    private ProgressDialog progressDialog;
    private ProgressBar mProgressBar;
    /**
     * Holds two pages: the billing details form, then the payment summary with the pay button.
     * prevButtonFlag records which page is showing.
     */
    private ViewFlipper viewFlipper;
    /**
     * Image view of the file field whose picker is open. It is kept here because the picked image
     * only comes back later, in onActivityResult, and uploadPhoto previews the stored file in this
     * view.
     */
    private ImageView tempImageView;
    /**
     * A new order id is created on every tap of the payment button, so a retry after a failed
     * pre-transaction posts a different ORDERID.
     */
    private String mOrderId;
    /**
     * Gateway name from preferences. It selects the phone requirement, the name rule, recurring
     * support and the payment activity started in startPaymentActivity.
     */
    private String paymentGateway;
    /**
     * Starts empty and is replaced in onCreate by the stored symbol, or by the currency_symbol
     * resource when the stored one is empty. It is put in front of every amount shown.
     */
    private String mCurrencySymbol = "";
    private String mCurrencyCode;
    private String mCountryCode;
    /**
     * Set only by the next button when the currency is INR. SavePreTransactionDetailOnServer sends
     * it as placeOfSupply when it is not null.
     */
    private String mGstState;
    private String mOrgCreditLabel;
    /**
     * Key of the profile field whose file is being picked. It is set by selectFile and read by
     * onActivityResult to decide where uploadPhoto sends the file.
     */
    private String mTempKey;
    /**
     * Full phone number with the country prefix, e.g. "+44" followed by the typed digits. It is
     * sent as userPhone and passed to the payment and post-payment screens.
     */
    private String mUserPhone = "";
    /**
     * Placeholder for the phone box. It is taken from the displayName of the phone profile field,
     * with the localized "mobile" text as the fallback.
     */
    private String mPhoneHint = "";
    /**
     * Server id of the redeemed promo code. It is set only by a successful redeem call and sent
     * with the transaction as promocodeId.
     */
    private String mPromoCodeId = "";
    /**
     * Code last applied, either typed in or picked from the list. It is cleared after a refused
     * code and after every pre-transaction attempt, so a stale code is not sent again.
     */
    private String mPromoCode = "";
    private String mCreditsRemark;
    private BookEntity mCourse;
    /**
     * False for subscription checkout. Otherwise it comes from the organization's promoCodeSupport
     * flag, and it also gates the promo fields in the transaction.
     */
    private boolean isPromoCodeSupported = true;
    /**
     * When true, the phone box is limited to 10 characters and the next button demands exactly 10
     * digits, or 13 characters when the number starts with "+91".
     */
    private boolean isTenDigitValidation;
    /**
     * mTotalWoPromoAmount is the price before promo and credits. mAmount is what the user will pay
     * after the promo and any applied credits. mOfferDiscount is the promo discount returned by
     * the server.
     */
    private Double mOfferDiscount = 0.0, mAmount = 0.0, mTotalWoPromoAmount = 0.0;
    /**
     * Set while building the form when at least one checkout field other than phone exists. It
     * makes the next button walk the custom fields to validate and collect them.
     */
    private boolean mCustomFieldFlag = false;
    /**
     * Cleared when the phone is verified or locked. While it is false the next button does not
     * write the phone into the profile data.
     */
    private boolean updatePhoneFlag = true;
    /**
     * Collects only the keys edited on this screen, such as fname, phone, gstState and the custom
     * fields. SavePreTransactionDetailOnServer posts it as userData to the profile endpoint.
     */
    private final JSONObject UpdatedItemsUserData = new JSONObject();
    private CountryCodePicker ccp;
    View dummy_view;
    /**
     * Shared cart instance used by the non-subscription flow. It stays null when the screen is
     * opened with an ITEM extra.
     */
    private ShoppingCartFragment mCart;
    /**
     * Credit count reported by the server. It is shown in the credits label and sent as
     * creditsUsed.
     */
    private long mCreditsApplicable;
    /**
     * Money value of the applicable credits. It is subtracted from mAmount when credits are
     * applied and added back when the checkbox is unticked.
     */
    private double mCreditsValue;
    private boolean isCreditsUsed;
    /**
     * Applicable promo codes backing the list adapter. GetApplicableCredits fills it, and the
     * adapter reads it directly.
     */
    private final ArrayList<PromoCodesEntity> mPromoCodesList = new ArrayList<>();
    /**
     * Maps a file field key to the file name stored on the server. It is filled from existing
     * profile data or after an upload, and the next button copies these names into the profile.
     */
    private final HashMap<String, String> mUserFileData = new HashMap<>();
    private ApplicationLevel mApp;
    /**
     * Running credits task. getApplicableCredits cancels it before starting a new one.
     */
    private GetApplicableCredits mGetApplicableCredits;
    private RequestManager mGlideRequests;
    /**
     * Money formatter with pattern "#.00", which always prints two decimals: 1499.5 becomes
     * "1499.50" and 20 becomes "20.00".
     */
    DecimalFormat numberFormat;

    private SessionUtility mPrefs;
    /**
     * Full user profile JSON parsed from preferences. The next button adds the edited values to it
     * and saves it back with saveUserInPrefs.
     */
    private JSONObject userData;

    /**
     * Makes sure the added-payment-info event is logged at most once, even when the user goes back
     * and presses next again.
     */
    private boolean isPaymentInfoLogged =false;
    /**
     * Support address from the supportEmailBCC setting, with a fixed fallback. It fills the course
     * purchase remark and the recurring-gateway error message.
     */
    private String helpEmailId;

    /**
     * True when an ITEM extra was passed, meaning a single subscription item instead of the cart.
     */
    private boolean isRecurring;
    /**
     * Taken from the isRequired flag of the phone profile field. It decides whether an empty phone
     * blocks the next button.
     */
    private boolean isPhoneRequired;
    /**
     * Turned on by the gateway list check or by a phone profile field in checkout. It controls
     * whether the phone row is shown, validated and sent.
     */
    private boolean showPhoneContainer;

    /**
     * True while the payment page is shown. onBackPressed uses it to flip back to the details page
     * instead of leaving the screen.
     */
    private boolean prevButtonFlag = false;
    /**
     * Request code of the image picker started in selectFile.
     */
    private static final int SELECT_PICTURE = 0;

    /**
     * One analytics bundle per item (id, name, category, price, currency, quantity 1). It is used
     * for the begin-checkout and add-payment-info events and passed to the payment activity as
     * ITEMS.
     */
    private final ArrayList<Bundle> mItems2 = new ArrayList<>();

    /**
     * Today's date, captured each time a date field is tapped, used as the starting selection of
     * the date picker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Builds the whole details page. It computes the amount from the subscription item or the
     * cart, logs begin-checkout, creates the dynamic profile fields, fills the phone row, and
     * wires the credits, coupon, next and payment listeners. For the cart flow it also starts the
     * credits and promo code lookup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE stops screenshots and screen recording of this window when the organization
        // disables screenshots. It is set before setContentView.
        if (mApp.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(com.galridex.learn.reader.R.layout.activity_billing_details2);
        Toolbar toolbar = (Toolbar) findViewById(com.galridex.learn.reader.R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.checkout_confirm_detail,"checkout_confirm_detail"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The presence of the ITEM extra alone switches the screen to subscription mode and
        // supplies the BookEntity that replaces the cart.
        if (getIntent().hasExtra("ITEM")) {
            isRecurring = true;
            mCourse = (BookEntity) getIntent().getSerializableExtra("ITEM");
        }
        mPrefs = SessionUtility.getInstance(this);

        mGlideRequests = Glide.with(this);

        mCurrencySymbol = mPrefs.getCurrencySymbol();
        // An empty stored symbol falls back to the app's currency_symbol resource, so amounts are
        // never shown without a prefix.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(com.galridex.learn.reader.R.string.currency_symbol);
        }

        mOrgCreditLabel = mPrefs.getOrgCreditsAlias();
        mCurrencyCode = mPrefs.getCurrencyCode();

        // Course platforms keep the gateway in a dedicated preference; other organizations read it
        // from the paymentGateway key of the organization info.
        if (mPrefs.isCoursePlatform()) paymentGateway = mPrefs.getPaymentGateway();
        else paymentGateway = mPrefs.getOrganizationInfoByString("paymentGateway");

        if (isRecurring) {
            // Subscription checkout never offers promo codes. This hides the promo layout below,
            // and applyCoupon is not reached because the code list is loaded only in the cart
            // flow.
            isPromoCodeSupported = false;
        } else {
            // Promo code support or not, set from organization response
            isPromoCodeSupported = mPrefs.getBooleanFromOrgByTag("promoCodeSupport");
        }

        // Views used later by callbacks or background tasks are kept in fields; views used only
        // here are locals captured by the listeners below.
        LinearLayout phoneContainer = findViewById(R.id.phone_number_container);
        ccp = findViewById(R.id.ccp);
        dummy_view = findViewById(R.id.dummy_view);
        mEmailEditText = findViewById(R.id.billing_email);
        mFirstNameEditText = findViewById(R.id.first_name);
        mApplyPromoCode = findViewById(R.id.discount_coupon_editText);
        Button mApplyCouponButton = findViewById(R.id.apply_discount_coupon_button);
        mTotalAmountText = findViewById(R.id.total_amount_text);
        mOfferAmountText = findViewById(R.id.offer_amount_text);
        mPayableAmountText = findViewById(R.id.total_payable_amount_text);

        mPromoCodeMessageText = findViewById(R.id.promo_code_message);
        TextView mInstructionLabel = findViewById(R.id.instruction_label);
        mTotalAmountLayout = findViewById(R.id.total_amount_layout);
        mOfferAmountLayout = findViewById(R.id.offer_amount_layout);
        mPromocodeLayout = findViewById(R.id.promocode_layout);
        mPhoneEditText = findViewById(R.id.phone_number);
        LinearLayout gstinLayout = findViewById(R.id.gstin_layout);

        mInnerContainer = findViewById(R.id.inner_container);

        mCreditsContainer = findViewById(R.id.credits_container);
        mCreditsValueText = findViewById(R.id.credits_amount);
        mCreditsLabelText = findViewById(R.id.credits_label);
        mCreditsCheckBox = findViewById(R.id.credits_checkbox);
        mGstinName = findViewById(R.id.gstin_name);
        mGstinNumber = findViewById(R.id.gstin_number);
        mGstinAddress = findViewById(R.id.gstin_address);
        mCreditsRemarkText = findViewById(R.id.credits_remarks);
        LinearLayout statesContainer = findViewById(R.id.states_list_container);
        mStatesSpinner = findViewById(R.id.state_spinner);
        Button mPaymentButton = findViewById(R.id.payment_button);
        mGSTINCheckbox = findViewById(R.id.gstin_checkbox);
        mPromoCodeRecyclerView = findViewById(R.id.promo_codes_recycler_view);
        mProgressBar = findViewById(R.id.billing_progress);
        viewFlipper = findViewById(R.id.view_flipper);
        Button nextButton = findViewById(R.id.next_button);

        mInputLayoutBillingEmail = findViewById(R.id.input_layout_billing_email);
        mInputLayoutName = findViewById(R.id.input_layout_first_name);

        TextView promo_code = findViewById(R.id.offer_discount_label);
        TextView payable_amount = findViewById(R.id.payable_amount);
        TextView total_amount = findViewById(R.id.total_amount_label);

        payable_amount.setText(mApp.getSpString(R.string.payableamount,"payableamount"));
        total_amount.setText(mApp.getSpString(R.string.cartamount,"cartamount"));

        mPaymentButton.setText(mApp.getSpString(R.string.checkout_proceed_payment,"checkout_proceed_payment"));
        nextButton.setText(mApp.getSpString(R.string.next,"next"));
        mApplyPromoCode.setHint(mApp.getSpString(R.string.checkout_have_code,"checkout_have_code"));
        mFirstNameEditText.setHint(mApp.getSpString(R.string.name,"name"));
        mEmailEditText.setHint(mApp.getSpString(R.string.email,"email"));
        mApplyCouponButton.setText(mApp.getSpString(R.string.apply,"apply"));
        mGstinName.setHint(mApp.getSpString(R.string.gstin_name,"gstin_name"));
        mGstinNumber.setHint(mApp.getSpString(R.string.gstin_number,"gstin_number"));
        mGstinAddress.setHint(mApp.getSpString(R.string.gstin_address,"gstin_address"));
        promo_code.setText(mApp.getSpString(R.string.offerdiscount,"offerdiscount"));

        // Both watchers run validateEmail or validateFirstName after every edit, so an error shown
        // on these fields clears as soon as the text becomes non-empty.
        mFirstNameEditText.addTextChangedListener(new MyTextWatcher(mFirstNameEditText));
        mEmailEditText.addTextChangedListener(new MyTextWatcher(mEmailEditText));

        //  GstinValidation Support
        if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")) {
            gstinLayout.setVisibility(View.VISIBLE);
            // The three GST inputs appear only while the box is ticked. The next button validates
            // them, and SavePreTransactionDetailOnServer sends them, only in that state.
            mGSTINCheckbox.setOnClickListener(view -> {
                if (((CheckBox) view).isChecked()) {
                    mGstinName.setVisibility(View.VISIBLE);
                    mGstinNumber.setVisibility(View.VISIBLE);
                    mGstinAddress.setVisibility(View.VISIBLE);
                } else {
                    mGstinName.setVisibility(View.GONE);
                    mGstinNumber.setVisibility(View.GONE);
                    mGstinAddress.setVisibility(View.GONE);
                }
            });
        } else {
            gstinLayout.setVisibility(View.GONE);
        }

        // Prices are written with US separators whatever the device locale, so they are parsed
        // the same way: "1,299.50" becomes 1299.5.
        NumberFormat format = NumberFormat.getInstance(Locale.US);

        // Cleared when the subscription price cannot be parsed or the cart is empty. In either
        // case the screen shows an error and finishes.
        boolean isEventCanBeLogged = true;
        if (isRecurring) {
            // Set Amount formats
            try {
                // A free trial charges nothing for the first period, so only the setup fee counts.
                // For example, price "499.00" with setup fee "100.00" gives 599.0 without a trial
                // and 100.0 with one.
                if (!mCourse.isFreeTrial()) mAmount = format.parse(mCourse.getPrice()).doubleValue();
                if (mCourse.getSetupFee() != null) {
                    mAmount = mAmount + format.parse(mCourse.getSetupFee()).doubleValue();
                }

                // The pre-discount total is fixed here; promo redemption and the credits lookup
                // always send this value, not the running mAmount.
                mTotalWoPromoAmount = mAmount;

                Bundle event2 = new Bundle();
                event2.putString(FirebaseAnalytics.Param.ITEM_ID, mCourse.getBookId());
                event2.putString(FirebaseAnalytics.Param.ITEM_NAME, mCourse.getTitle());
                event2.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mCourse.getCategory());
                event2.putDouble(FirebaseAnalytics.Param.PRICE, mAmount);
                event2.putString(FirebaseAnalytics.Param.CURRENCY, mCurrencyCode);
                event2.putInt(FirebaseAnalytics.Param.QUANTITY, 1);

                mItems2.add(event2);

            } catch (ParseException e) {
                // A bad price string aborts the subscription checkout instead of going on with a
                // wrong amount.
                isEventCanBeLogged = false;
                e.printStackTrace();
            }
        } else {
            mCart = ShoppingCartFragment.getInstance();
            if (mCart.getCartItems()
                    .size() > 0) {
                // Set Amount
                for (ShoppingCartOrderEntity entity : mCart.getCartItems()) {
                    try {
                        // Subtotals are summed one by one: "1,299.50" and "200.00" give 1499.5. A
                        // subtotal that fails to parse is skipped, with no amount and no analytics
                        // bundle, and the checkout continues with the rest.
                        mAmount = mAmount + format.parse(entity.getSubTotal())
                                .doubleValue();
                        Bundle event2 = new Bundle();
                        event2.putString(FirebaseAnalytics.Param.ITEM_ID, entity.getItemId());
                        event2.putString(FirebaseAnalytics.Param.ITEM_NAME, entity.getItemName());
                        event2.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, entity.getCategory());
                        event2.putDouble(FirebaseAnalytics.Param.PRICE, format.parse(entity.getSubTotal()).doubleValue());
                        event2.putString(FirebaseAnalytics.Param.CURRENCY, mCurrencyCode);
                        event2.putInt(FirebaseAnalytics.Param.QUANTITY, 1);

                        mItems2.add(event2);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                mTotalWoPromoAmount = mAmount;
            } else {
                // An empty cart leaves nothing to pay for, so the screen closes after the error
                // toast below.
                isEventCanBeLogged = false;
            }
        }

        // finish() only asks for the activity to close, so the rest of onCreate still runs to the
        // end before the screen goes away.
        if(!isEventCanBeLogged){
            Toast.makeText(this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG)
                    .show();
            finish();
        }
        // The begin-checkout event carries the amount before any promo or credits, plus one bundle
        // per item.
        Bundle event = new Bundle();
        event.putString(FirebaseAnalytics.Param.CURRENCY, mCurrencyCode);
        event.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, mItems2);
        event.putDouble(FirebaseAnalytics.Param.VALUE, mAmount);
        AnalyticsUtil.logFirebaseEvent(this, event, FirebaseAnalytics.Event.BEGIN_CHECKOUT);

        // Set Promocode layout visibility to hide or show
        if (isPromoCodeSupported) {
            // Promo entry is shown only when supported. The list of applicable codes inside this
            // layout is filled later by GetApplicableCredits.
            mPromocodeLayout.setVisibility(View.VISIBLE);
        } else {
            mPromocodeLayout.setVisibility(View.GONE);
        }

        // Set Offer amount layout
        mOfferAmountLayout.setVisibility(View.GONE);

        // Set Total amount layout
        mTotalAmountLayout.setVisibility(View.GONE);

        // Get help email id
        helpEmailId = mPrefs.getOrganizationInfoByString("supportEmailBCC");
        // When the organization has no support address set, a built-in fallback is used for the
        // help text and the recurring-gateway error.
        if (helpEmailId.isEmpty()) helpEmailId = "care@company.example";

        // Show help text message
        if (mPrefs.isCoursePlatform()) {
            // Course platforms get a remark that includes the support address; other platforms
            // show a fixed purchase remark.
            mInstructionLabel.setText(mApp.getSpString(R.string.succesful_purchase_remark_courses,
                    "succesful_purchase_remark_courses", helpEmailId));
        } else {
            mInstructionLabel.setText(mApp.getSpString(R.string.succesful_purchase_remark,"succesful_purchase_remark"));
        }

        numberFormat = new DecimalFormat("#.00");
        // Shows the initial payable amount. It is redrawn by setPayableAmountText after credits or
        // a promo change mAmount.
        setPayableAmountText();
        // Moves focus to the dummy view so that no input box starts out focused.
        dummy_view.requestFocus();

        // Set user email and make non editable
        mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
        // The email comes from the stored account without its alias and cannot be edited, but the
        // next button still checks it with isValidEmail.
        mEmailEditText.setFocusable(false);

        // The 10-digit phone rule is switched on for one specific app build, detected by a
        // substring of its packageName string resource.
        if (getResources().getString(com.galridex.learn.reader.R.string.packageName)
                .contains("vidyalankar")) {
            isTenDigitValidation = true;
        }

        // Pre-fills the name from the stored profile. The next button writes the edited name back
        // to both profile objects.
        mFirstNameEditText.setText(mPrefs.getUserInfoByStringKey("fname"));

        TextView checkout_message = (TextView) findViewById(com.galridex.learn.reader.R.id.checkout_message);
        String msgOnCheckout = mPrefs.getOrganizationInfoByString("msgOnCheckout");
        // An organization checkout message replaces the layout's default text only when it is
        // non-empty.
        if (!msgOnCheckout.isEmpty()) checkout_message.setText(msgOnCheckout);

        // This is a substring test on the joined list, so any gateway string found inside
        // "payumoney,payubiz,traknpay,sslcommerz" makes the phone row appear.
        if ("payumoney,payubiz,traknpay,sslcommerz".contains(paymentGateway)) {
            showPhoneContainer = true;
        }

        // Setup for User Custom fields from user data
        try {
            // The stored user JSON is used to pre-fill the fields. A JSONException anywhere in
            // this block skips the remaining field setup and the INR state selection.
            userData = new JSONObject(mPrefs.getUser());

            JSONObject responseJSONObject = mPrefs.getOrgResponseJson();
            // This gateway needs a billing address, so address, city, post code and a country list
            // are added as checkout fields to the organization's profile field list.
            boolean isSslCommerz = paymentGateway.equalsIgnoreCase("SslCommerz");
            if (isSslCommerz) {

                JSONObject addressField = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Address\",\"key\":\"address\",\"type\":\"text\"}");

                JSONObject cityField = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"City\",\"key\":\"city\",\"type\":\"text\"}");

                JSONObject postCodeField = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Post Code\",\"key\":\"zipCode\",\"type\":\"text\"}");

                JSONObject countryField = new JSONObject("{\"isEditable\":true,\"isPartOfAnalytics\":false,\"isPartOfSignup\":false,\"isPartOfCheckout\":true,\"displayName\":\"Country\",\"key\":\"country\",\"type\":\"list\"}");

                if (responseJSONObject.has("userProfileFields")) {

                    JSONArray field1 = responseJSONObject.getJSONArray("userProfileFields");
                    boolean countryCodeExists=false;
                    // If any existing field already has the key "country", none of the four
                    // address fields are added, which keeps them from appearing twice.
                    for(int i=0;i<field1.length();i++){
                        JSONObject tempJson = field1.getJSONObject(i);
                        if(tempJson.get("key").equals("country")){
                            countryCodeExists=true;
                            break;
                        }
                    }
                    if(!countryCodeExists){
                        field1.put(addressField);
                        field1.put(cityField);
                        field1.put(postCodeField);
                        field1.put(countryField);
                    }


                } else {
                    // Without any profile fields, the four address fields become the whole list
                    // and are stored under userProfileFields.
                    JSONArray field1 = new JSONArray();
                    field1.put(addressField);
                    field1.put(cityField);
                    field1.put(postCodeField);
                    field1.put(countryField);
                    responseJSONObject.put("userProfileFields", field1);
                }
            }

            if (responseJSONObject.has("userProfileFields")) {
                LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                JSONArray userProfileArray = responseJSONObject.getJSONArray("userProfileFields");
                // Dynamic inputs share a width taken from the login_screen_editbox_width integer
                // and a height of 40, both passed through pixelsToDip, with a top margin of 25.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.pixelsToDip(BillingDetailsActivity.this,
                        getResources().getInteger(com.galridex.learn.reader.R.integer.login_screen_editbox_width)),
                        Utility.pixelsToDip(BillingDetailsActivity.this, 40));
                params.setMargins(0, 25, 0, 0);


                // Only fields marked isPartOfCheckout get a view. The others stay in the profile
                // and are ignored by this screen.
                for (byte index = 0; index < userProfileArray.length(); index++) {
                    JSONObject field = userProfileArray.getJSONObject(index);
                    boolean isPartOfCheckout = field.optBoolean("isPartOfCheckout", false);
                    if(isPartOfCheckout) {
                        String key = field.getString("key");
                        boolean isEditable = field.optBoolean("isEditable", true);
                        // The phone field does not get a dynamic view. It configures the fixed
                        // phone row instead: required flag, hint and visibility.
                        if (key.equalsIgnoreCase("phone")) {
                            isPhoneRequired = field.optBoolean("isRequired", false);
                            mPhoneHint = field.optString("displayName", mApp.getSpString(R.string.mobile,"mobile"));

                            showPhoneContainer = true;
                            // A read-only phone locks the box and the country picker only when the
                            // box already holds text at this point. updatePhoneFlag then keeps the
                            // number out of the profile update.
                            if (!isEditable) {
                                if (!mPhoneEditText.getText()
                                        .toString()
                                        .isEmpty()) {
                                    mPhoneEditText.setEnabled(false);
                                    ccp.setClickable(false);
                                    updatePhoneFlag = false;
                                }
                            }

                        } else {
                            // Any non-phone checkout field makes the next button validate and
                            // collect custom fields from the container.
                            mCustomFieldFlag = true;
                            // Spinner
                            if (field.has("type") && field.getString("type")
                                    .equalsIgnoreCase("list")) {
                                // List-type fields become a spinner. The key stored as the view
                                // tag is how the next button finds it again with findViewWithTag.
                                LinearLayout newSpinnerLayout = (LinearLayout) layoutInflater.inflate(R.layout.dynamic_spinner, null);
                                newSpinnerLayout.setLayoutParams(params);
                                Spinner spinner = (Spinner) newSpinnerLayout.findViewById(R.id.list_spinner);
                                spinner.setTag(key);

                                if (field.has("listValues")) {
                                    // The display name is passed along with the list values. The
                                    // next button treats a selection equal to displayName as no
                                    // choice for required fields.
                                    List<String> list = Utility.getSpinnerData(field.getString("displayName"), field.getJSONArray("listValues"));
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner.setAdapter(adapter);
                                    // A stored value preselects its index in the list and locks
                                    // the spinner when the field is not editable. Without a stored
                                    // value the spinner stays editable.
                                    if (userData.has(key)) {
                                        spinner.setSelection(Utility.geIndexOfItemInList(userData.getString(key), list));
                                        spinner.setEnabled(isEditable);
                                    }
                                } else {
                                    // A list field without listValues uses the bundled countries
                                    // array, which covers the country field added for the address
                                    // gateway.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(com.galridex.learn.reader.R.array.countries));
                                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner.setAdapter(adapter);
                                    if (userData.has(key)) {
                                        spinner.setSelection(Utility.geIndexOfItemInList(userData.getString(key),
                                                getResources().getStringArray(com.galridex.learn.reader.R.array.countries)));
                                        spinner.setEnabled(isEditable);
                                    }
                                }
                                mInnerContainer.addView(newSpinnerLayout);
                            }
                            // Radio button
                            else if (field.has("type") && field.getString("type")
                                    .equalsIgnoreCase("radio")) {
                                // Radio fields get a labelled RadioGroup with one generated-id
                                // button per list value, tagged with the field key.
                                LinearLayout mRadioGroupContainer = (LinearLayout) layoutInflater.inflate(com.galridex.learn.reader.R.layout.dynamic_radio_button_container, null);
                                LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(Utility.pixelsToDip(BillingDetailsActivity.this,
                                        getResources().getInteger(com.galridex.learn.reader.R.integer.login_screen_editbox_width)),
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                radioParams.setMargins(0, 25, 0, 20);
                                mRadioGroupContainer.setLayoutParams(radioParams);

                                TextView radioGroupLabel = (TextView) mRadioGroupContainer.findViewById(R.id.radio_button_label);
                                radioGroupLabel.setText(field.getString("displayName"));

                                RadioGroup mRadioGroup = (RadioGroup) mRadioGroupContainer.findViewById(R.id.radio_group);
                                mRadioGroup.setTag(key);

                                boolean isFill = userData.has(key);

                                JSONArray list = field.getJSONArray("listValues");
                                for (byte i = 0; i < list.length(); i++) {
                                    RadioButton radioButton = new RadioButton(this);
                                    radioButton.setId(View.generateViewId());
                                    radioButton.setText(list.getString(i));
                                    // The stored value is matched case-insensitively, so a stored
                                    // "yes" checks the button labelled "Yes".
                                    if (isFill && list.getString(i)
                                            .equalsIgnoreCase(userData.getString(key)))
                                        radioButton.setChecked(true);
                                    mRadioGroup.addView(radioButton);
                                }
                                // A group is locked only when a value is already stored; an empty
                                // group always stays selectable.
                                if (isFill) {
                                    mRadioGroup.setEnabled(isEditable);
                                    for (int j = 0; j < mRadioGroup.getChildCount(); j++) {
                                        mRadioGroup.getChildAt(j).setEnabled(isEditable);
                                    }
                                }
                                mInnerContainer.addView(mRadioGroupContainer);
                            } else if (field.has("type") && field.getString("type")
                                    .equalsIgnoreCase("file")) {

                                boolean isFill = userData.has(key);
                                // if data already exists and field is not editable so, hide the field
                                if (isFill && !isEditable) {
                                    // A file already on record that the user may not change gets
                                    // no view. The next button then finds no view for this key and
                                    // neither validates nor rewrites it.
                                    continue;
                                }

                                LinearLayout fileUploadContainer = (LinearLayout) layoutInflater.inflate(com.galridex.learn.reader.R.layout.dynamic_file_upload_container, null);
                                LinearLayout.LayoutParams fileUploadParams = new LinearLayout.LayoutParams(Utility.pixelsToDip(BillingDetailsActivity.this,
                                        getResources().getInteger(com.galridex.learn.reader.R.integer.login_screen_editbox_width)),
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                fileUploadParams.setMargins(0, 25, 0, 20);
                                fileUploadContainer.setLayoutParams(fileUploadParams);
                                ImageView fileImageView = (ImageView) fileUploadContainer.findViewById(R.id.img_file);

                                EditText editText = (EditText) fileUploadContainer.findViewById(R.id.upload_button_label);
                                Button uploadButton = (Button) fileUploadContainer.findViewById(R.id.dynamic_upload_button);

                                editText.setHint(field.getString("displayName"));
                                // The label box is tagged with the key, so the submit loop sees it
                                // as an EditText and then checks the field type to handle it as a
                                // file.
                                editText.setTag(key);

                                if (isFill) {
                                    String imgUrl = userData.getString(key);
                                    // Recording the stored file name lets a required file field
                                    // pass validation without a new upload.
                                    mUserFileData.put(key, imgUrl);

                                    // Append auth parameters to the stored file name
                                    imgUrl = imgUrl.contains("?v=")
                                            ? imgUrl + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2()
                                            + "&orgId=" + mApp.getOrgId() + "&mobile=mobile"
                                            : imgUrl + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2()
                                            + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";

                                    // The preview URL adds session parameters to the stored name
                                    // and then goes under profile/images/. For example,
                                    // "a.png?v=3" gets "&authToken=…", while "a.png" gets
                                    // "?authToken=…".
                                    imgUrl = ApiClient.getApiRoot() + "profile/images/" + imgUrl;
                                    mGlideRequests.load(imgUrl)
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .override(Target.SIZE_ORIGINAL)
                                            .into(fileImageView);
                                    fileImageView.setVisibility(View.VISIBLE);
                                } else {
                                    fileImageView.setVisibility(View.GONE);
                                }

                                // The key and preview view are captured per field, so each upload
                                // button reports its own field to selectFile.
                                uploadButton.setOnClickListener(v -> selectFile(key, fileImageView));

                                mInnerContainer.addView(fileUploadContainer);
                            } else {
                                // All other types, including number and date, become a plain
                                // EditText tagged with the key.
                                EditText newEditTextLayout = (EditText) layoutInflater.inflate(R.layout.dynamic_edit_text, null);
                                newEditTextLayout.setLayoutParams(params);
                                newEditTextLayout.setTag(key);
                                if (field.optString("type", "")
                                        .equalsIgnoreCase("number")) {
                                    // Only the type "number" gets a numeric keyboard; every other
                                    // type uses text input.
                                    newEditTextLayout.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else {
                                    newEditTextLayout.setInputType(InputType.TYPE_CLASS_TEXT);
                                }

                                // A non-empty stored value is shown as text; otherwise the display
                                // name serves as the hint.
                                if (userData.has(key) && !userData.getString(key)
                                        .isEmpty()) {
                                    newEditTextLayout.setText(userData.getString(key));
                                } else {
                                    newEditTextLayout.setHint(field.getString("displayName"));
                                }

                                // Date Picker
                                if (field.optString("type", "")
                                        .equalsIgnoreCase("date")) {
                                    // Date fields cannot be typed into; a tap opens a picker that
                                    // starts at today's date.
                                    newEditTextLayout.setFocusable(false);
                                    newEditTextLayout.setOnClickListener(view -> {
                                        final Calendar c = Calendar.getInstance();
                                        mYear = c.get(Calendar.YEAR);
                                        mMonth = c.get(Calendar.MONTH);
                                        mDay = c.get(Calendar.DAY_OF_MONTH);
                                        DatePickerDialog datePickerDialog = new DatePickerDialog(BillingDetailsActivity.this,
                                                (varView, year, monthOfYear, dayOfMonth) -> {
                                                    // The picker's month is zero-based, so one is added
                                                    // and single digits are zero-padded. The third month
                                                    // and seventh day are written as the year followed
                                                    // by "-03-07".
                                                    int month = monthOfYear + 1;
                                                    newEditTextLayout.setText(year + "-" + (month < 10 ? "0" + month : "" + month) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth));
                                                }, mYear, mMonth, mDay);
                                        datePickerDialog.show();

                                    });
                                }

                                // Only a pre-filled box is locked when the field is not editable,
                                // so a missing value can still be entered.
                                if (!newEditTextLayout.getText()
                                        .toString()
                                        .isEmpty()) newEditTextLayout.setEnabled(isEditable);
                                mInnerContainer.addView(newEditTextLayout);
                            }
                        }
                    }
                }

            }

            // For INR the GST state picker is shown, and a stored gstState selects its row through
            // getStateIndex.
            if (mCurrencyCode.equals("INR")) {
                statesContainer.setVisibility(View.VISIBLE);
                if (userData.has("gstState")) {
                    mStatesSpinner.setSelection(getStateIndex(userData.getString("gstState")));
                }
            } else {
                statesContainer.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (showPhoneContainer) {
            ccp.registerPhoneNumberTextView(mPhoneEditText);
            // Registering the phone box lets the country picker track the number. The default
            // country comes from Utility.getDefaultCountryNameCode.
            ccp.setDefaultCountryUsingNameCodeAndApply(Utility.getDefaultCountryNameCode(this));

            String phone = mPrefs.getUserInfoByStringKey("phone");
            String countryCode = ccp.getSelectedCountryCodeWithPlus();
            if (!phone.isEmpty()) {
                // Remove country code if exist in data
                if (phone.startsWith(countryCode)) {
                    mPhoneEditText.setText(phone.replace(countryCode, ""));
                } else {
                    mPhoneEditText.setText(phone);
                }
            } else {
                mPhoneEditText.setHint(mPhoneHint);
            }

            if (isTenDigitValidation) {
                // For the 10-digit rule the box accepts at most 10 characters.
                setEditTextMaxLength();
            }
            // A verified phone cannot be changed here, and it is left out of the profile update.
            if (mPrefs.getBooleanFromUserJson("phoneVerified")) {
                mPhoneEditText.setEnabled(false);
                ccp.setClickable(false);
                updatePhoneFlag = false;
            }
            phoneContainer.setVisibility(View.VISIBLE);
        } else {
            phoneContainer.setVisibility(View.GONE);
        }

        if (mPrefs.isCountryCodeRequired()) {
            // The country code is sent with the credits lookup, with the transaction and to the
            // ccavenue activity, but only when the organization requires it.
            mCountryCode = mPrefs.getCountryCode();
        }

        // Subscription display: the per-period price goes in the total row, and a positive setup
        // fee reuses the offer row under a setup-fee label. Credits are not applied.
        if (isRecurring) {
            isCreditsUsed = false;
            total_amount.setText(mApp.getSpString(R.string.each_subscription,"each_subscription"));
            try {
                mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(format.parse(mCourse.getPrice())
                        .doubleValue()));

                // A missing setup fee counts as 0, which keeps the offer row hidden.
                double setupFeeValue = mCourse.getSetupFee() == null ? 0 : format.parse(mCourse.getSetupFee())
                        .doubleValue();
                if (setupFeeValue > 0) {
                    promo_code.setText(mApp.getSpString(R.string.set_up_fee_label,"set_up_fee_label"));
                    mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(setupFeeValue));
                    mOfferAmountLayout.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // For a free trial the credits row is reused to show the trial days, with its checkbox
            // hidden.
            if (mCourse.isFreeTrial()) {
                mCreditsLabelText.setText(mApp.getSpString(R.string.trial_days,"trial_days"));
                mCreditsValueText.setText(String.valueOf(mCourse.getTrialDays()));
                mCreditsCheckBox.setVisibility(View.GONE);
                mCreditsContainer.setVisibility(View.VISIBLE);
            }
            mTotalAmountLayout.setVisibility(View.VISIBLE);
        } else {
            // The cart flow fetches applicable promo codes and credits in the background. Credits
            // are deducted in that task's onPostExecute.
            getApplicableCredits();
        }

        // Ticking or unticking moves the credit value in or out of mAmount. With 500 payable and
        // 100 in credits, ticking gives 400 and unticking goes back to 500. Programmatic
        // setChecked calls do not fire this listener, so those callers deduct credits themselves.
        mCreditsCheckBox.setOnClickListener(v -> {
            if (((CheckBox) v).isChecked()) {
                mAmount = mAmount - mCreditsValue;
                isCreditsUsed = true;
            } else {
                mAmount = mAmount + mCreditsValue;
                isCreditsUsed = false;
            }
            setPayableAmountText();
        });

        mApplyCouponButton.setOnClickListener(v -> {
            mPromoCode = mApplyPromoCode.getText()
                    .toString();
            // All spaces are removed before redeeming, so "SAVE 10" is sent as "SAVE10"; a box
            // holding only spaces counts as empty.
            mPromoCode = mPromoCode.replaceAll(" ", "");
            if (mPromoCode.length() > 0) {
                if (Utility.isInternetConnected(BillingDetailsActivity.this)) {
                    View view1 = getCurrentFocus();
                    if (view1 != null) {
                        // The keyboard is hidden before redeeming so that the progress dialog and
                        // the result text are not covered.
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view1.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    }
                    applyCoupon();
                } else {
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.nointernet,"nointernet"), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.enter_coupon_code,"enter_coupon_code"), Toast.LENGTH_LONG)
                        .show();
            }
        });

        // Validates in a fixed order: gateway, recurring support, name, email, phone, custom
        // fields, GST state, then GST details. The first failure stops it. On success it flips to
        // the payment page.
        nextButton.setOnClickListener(view -> {

            // With no gateway configured, checkout cannot continue, so an error dialog is shown
            // instead.
            if (paymentGateway == null || paymentGateway.isEmpty()) {
                Utility.alertdialog(BillingDetailsActivity.this, mApp.getSpString(R.string.error,"error"),
                        mApp.getSpString(R.string.pgmissing,"pgmissing"));
                return;
            }

            if (isRecurring) {
                // Subscriptions are only allowed with the razorpay or stripe gateways. Any other
                // gateway shows an error that includes the support address.
                if (!paymentGateway.equalsIgnoreCase("razorpay") && !paymentGateway.equalsIgnoreCase("stripe")) {
                    Utility.alertdialog(BillingDetailsActivity.this, mApp.getSpString(R.string.error,"error"),
                            mApp.getSpString(R.string.recurring_pg_missing,"recurring_pg_missing", helpEmailId));
                    return;
                }
            }
            // Name check
            if (mFirstNameEditText.getText()
                    .toString()
                    .isEmpty()) {
                // An empty name only moves focus to the box; the name watcher shows its error
                // while the user types.
                requestFocus(mFirstNameEditText);
                return;
            }else if(paymentGateway.equalsIgnoreCase("fedapay") && !mFirstNameEditText.getText().toString().trim().contains(" ")){
                mInputLayoutName.setError(mApp.getSpString(R.string.feda_pay_name_alert,"feda_pay_name_alert"));
                requestFocus(mFirstNameEditText);
                return;
            }

            // This is the full format check. The email watcher only tests for emptiness.
            if (!Utility.isValidEmail(mEmailEditText.getText()
                    .toString())) {
                mInputLayoutBillingEmail.setError(mApp.getSpString(R.string.valid_email_id_alert,"valid_email_id_alert"));
                requestFocus(mEmailEditText);
                return;
            }

            if (showPhoneContainer) {
                String phone = mPhoneEditText.getText()
                        .toString();
                if (isTenDigitValidation) {
                    // With the 10-digit rule, a "+91" number must be 13 characters long (prefix
                    // plus 10 digits) and any other number exactly 10.
                    if ((phone.startsWith("+91") && phone.length() != 13) || (!phone.startsWith("+91") && phone.length() != 10)) {
                        Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_10_digit_phone_number_alert,"valid_10_digit_phone_number_alert"), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                }

                if (isPhoneRequired) {
                    if (phone.isEmpty()) {
                        Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_phone_number_alert,"valid_phone_number_alert"), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else {
                        // The stored phone is the selected prefix plus the typed digits. An
                        // optional phone leaves mUserPhone empty, so it is not written to the
                        // profile below.
                        mUserPhone = ccp.getSelectedCountryCodeWithPlus() + phone;
                    }
                } else {
                    mUserPhone = "";
                }
            }

            try {
                // The phone goes into both profile objects only when it is shown, editable and
                // non-empty.
                if (showPhoneContainer && updatePhoneFlag) {
                    if (!mUserPhone.isEmpty()) {
                        userData.put("phone", mUserPhone);
                        UpdatedItemsUserData.put("phone", mUserPhone);
                    }
                }
                userData.put("fname", mFirstNameEditText.getText()
                        .toString());
                UpdatedItemsUserData.put("fname", mFirstNameEditText.getText()
                        .toString());
                String errorMessage = "";
                if (mCustomFieldFlag) {
                    // The field list is read again from preferences, and each field's view is
                    // found by its key tag inside the dynamic container.
                    JSONObject jsonObject = mPrefs.getOrgResponseJson();
                    JSONArray userProfileFields = jsonObject.getJSONArray("userProfileFields");

                    for (byte index = 0; index < userProfileFields.length(); index++) {
                        JSONObject field = userProfileFields.getJSONObject(index);
                        String key = field.getString("key");
                        boolean isPartOfCheckout = field.optBoolean("isPartOfCheckout", false);
                        boolean isRequired = field.optBoolean("isRequired", false);
                        if (isPartOfCheckout && !key.equalsIgnoreCase("phone")) {
                            View view1 = mInnerContainer.findViewWithTag(key);
                            if (view1 instanceof EditText) {
                                // A file field passes when the label has text or a stored file
                                // exists. Its value comes from mUserFileData, not from the
                                // displayed file name.
                                if (field.has("type") && field.getString("type")
                                        .equalsIgnoreCase("file")) {
                                    if (((EditText) view1).getText().length() <= 0 && !mUserFileData.containsKey(key)) {
                                        if (isRequired)
                                            errorMessage = errorMessage + ", " + field.getString("displayName");
                                    } else {
                                        userData.put(key, mUserFileData.get(key));
                                        UpdatedItemsUserData.put(key, mUserFileData.get(key));
                                    }
                                } else {
                                    EditText editText = (EditText) view1;
                                    if (editText.getText().length() > 0) {
                                        // Only non-empty boxes are written, so clearing an
                                        // optional field does not erase its stored value.
                                        userData.put(key, editText.getText());
                                        UpdatedItemsUserData.put(key, editText.getText());
                                    } else {
                                        if (isRequired)
                                            errorMessage = errorMessage + ", " + field.getString("displayName");
                                    }
                                }
                            } else if (view1 instanceof Spinner) {
                                Spinner spinner = (Spinner) view1;
                                // A required spinner still on its display-name row is reported.
                                // Any other selection, including the display-name row of an
                                // optional field, is stored.
                                if (isRequired && spinner.getSelectedItem()
                                        .toString()
                                        .equalsIgnoreCase(field.getString("displayName"))) {
                                    errorMessage = errorMessage + ", " + field.getString("displayName");

                                } else {
                                    userData.put(key, spinner.getSelectedItem()
                                            .toString());
                                    UpdatedItemsUserData.put(key, spinner.getSelectedItem()
                                            .toString());
                                }
                            } else if (view1 instanceof RadioGroup) {
                                RadioGroup radioGroup = (RadioGroup) view1;
                                // The checked button is found by the group's checked id. With
                                // nothing checked, the lookup returns no view and a required group
                                // is reported.
                                View radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                                if (radioButton != null) {
                                    userData.put(key, ((RadioButton) radioButton).getText()
                                            .toString());
                                    UpdatedItemsUserData.put(key, ((RadioButton) radioButton).getText()
                                            .toString());
                                } else {
                                    if (isRequired)
                                        errorMessage = errorMessage + ", " + field.getString("displayName");

                                }
                            }
                        }
                    }
                    // Missing names are gathered as ", City, Post Code". substring(1) removes the
                    // leading comma before the list goes into the please_enter_post_parameter
                    // message.
                    if (errorMessage.length() != 0) {
                        errorMessage = mApp.getSpString(R.string.please_enter_post_parameter,"please_enter_post_parameter", errorMessage.substring(1));
                        Utility.alertdialog(BillingDetailsActivity.this, mApp.getSpString(R.string.error,"error"), errorMessage);
                        return;
                    }
                }

                if (mCurrencyCode.equals("INR")) {
                    String state = mStatesSpinner.getSelectedItem()
                            .toString();
                    // The "*Select State" placeholder row counts as no state chosen.
                    if (state.equalsIgnoreCase("*Select State")) {
                        Utility.alertdialog(BillingDetailsActivity.this, mApp.getSpString(R.string.error,"error"),
                                mApp.getSpString(R.string.valid_state_alert,"valid_state_alert"));
                        return;
                    }
                    mGstState = state;
                    userData.put("gstState", state);
                    UpdatedItemsUserData.put("gstState", mGstState);
                }

                // The profile is saved locally before the GST checks below, so a GST failure still
                // leaves the edited values stored.
                mPrefs.saveUserInPrefs(userData.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // GST details are checked only when the organization supports them and the box is
            // ticked: number, company name and address must be non-empty, then GSTINValidator must
            // accept the number.
            if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport") && mGSTINCheckbox.isChecked()) {
                if (mGstinNumber.getText()
                        .toString()
                        .isEmpty()) {
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_gstin_alert,"valid_gstin_alert"), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                if (mGstinName.getText()
                        .toString()
                        .isEmpty()) {
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_company_name_alert,"valid_company_name_alert"), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (mGstinAddress.getText()
                        .toString()
                        .isEmpty()) {
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_company_address_alert,"valid_company_address_alert"), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if (!GSTINValidator.validGSTIN(mGstinNumber.getText()
                        .toString())) {
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.valid_gstin_alert,"valid_gstin_alert"), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

                // start animation

                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(mApp.getSpString(R.string.makepayment,"makepayment"));
                // Marking the payment page as shown lets back and the toolbar up button return to
                // the details page.
                prevButtonFlag = true;
                viewFlipper.setInAnimation(BillingDetailsActivity.this, R.anim.slide_in_right);
                viewFlipper.setOutAnimation(BillingDetailsActivity.this, R.anim.slide_out_left);
                viewFlipper.showNext();
            // The added-payment-info event is sent the first time the user reaches the payment
            // page; later round trips skip it.
            if(!isPaymentInfoLogged){
                isPaymentInfoLogged = true;
                logAddedPaymentInfoEvent();
            }
        });


        mPaymentButton.setOnClickListener(v -> {

            // A new order id for every attempt; it is sent as ORDERID and passed on to the payment
            // and post-payment screens.
            mOrderId = Utility.createOrderID();
            // When a required phone has not been stored yet, it is built from the picker prefix
            // and the current text so the transaction still carries it.
            if (isPhoneRequired && showPhoneContainer) {
                if (mUserPhone == null || mUserPhone.isEmpty()) {
                    mUserPhone = ccp.getSelectedCountryCodeWithPlus() + mPhoneEditText.getText();
                }
            }
            new SavePreTransactionDetailOnServer().execute();
        });

    }

    /**
     * Replaces any input filters on the phone box with a single length limit of 10 characters.
     */
    public void setEditTextMaxLength() {
        int maxLength = 10;
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        mPhoneEditText.setFilters(fArray);
    }

    /**
     * On the payment page, back slides to the details page. Otherwise it leaves the screen, first
     * starting the home screen with the default tab when no other activity would remain in the
     * stack.
     */
    @Override
    public void onBackPressed() {
        if (prevButtonFlag) {
            prevButtonFlag = false;
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(mApp.getSpString(R.string.checkout_confirm_detail,"checkout_confirm_detail"));
            viewFlipper.setInAnimation(BillingDetailsActivity.this, android.R.anim.slide_in_left);
            viewFlipper.setOutAnimation(BillingDetailsActivity.this, android.R.anim.slide_out_right);
            viewFlipper.showPrevious();
        } else {
            if (Utility.isLastActivityInStack(this)) {
                Intent intent = new Intent(BillingDetailsActivity.this, HomeScreenActivity.class);
                intent.putExtra("GO_TO_TAB", Utility.getDefaultLandingTab(BillingDetailsActivity.this));
                startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    /**
     * Stores the field key and preview view for onActivityResult. When permissions are missing,
     * this call only requests them and does not open the picker.
     */
    private void selectFile(String type, ImageView img) {
        mTempKey = type;
        tempImageView = img;
        // Runtime permissions exist from API 23 (M); older versions open the image picker straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE};
            if (!Utility.hasPermissions(BillingDetailsActivity.this, requiredPermissions)) {
                ActivityCompat.requestPermissions(BillingDetailsActivity.this, requiredPermissions, 1);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image,"select_image")), SELECT_PICTURE);
            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, mApp.getSpString(R.string.select_image,"select_image")), SELECT_PICTURE);
        }
    }

    /**
     * Turns a picked image into an upload: it resolves the file path through MediaStore, decodes a
     * downscaled bitmap, compresses it and hands it to uploadPhoto for the pending field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Bitmap bitmap = null;
            // A result without a data URI decodes nothing and ends in the unsupported-file toast.
            if (null != data.getData()) {
                Uri selectedImageUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                String picturePath = "";
                String fileName = "";
                if (cursor != null) {
                    try {
                        // getColumnIndexOrThrow throws when the DATA column is missing. The catch
                        // keeps the path empty, and the cursor is closed in every case.
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            picturePath = cursor.getString(columnIndex);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                    if (picturePath != null && picturePath.length() > 0) {
                        fileName = picturePath.substring(picturePath.lastIndexOf("/") + 1);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode reads only the image size, so sampling can be chosen
                        // before any pixels are loaded.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(picturePath, options);
                        int sampleSize = Utility.calculateInSampleSize(options, 120, 120);
                        // The sample size targets about 120 by 120 and is capped at 8. A computed
                        // 16 becomes 8, so each side is reduced at most eightfold.
                        options.inSampleSize = sampleSize > 8 ? 8 : sampleSize;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(picturePath, options);
                    }
                }
                // The MIME type of the picked URI is sent as the content type of the multipart
                // upload.
                String contentType = getContentResolver().getType(data.getData());
                // An upload needs a decoded bitmap, a file name taken from the path and a pending
                // field key.
                if (bitmap != null && !fileName.isEmpty() && mTempKey != null && mTempKey.length() > 0)
                    uploadPhoto(mTempKey, fileName, contentType, Utility.compressBitmap(bitmap, 100));
            }
            // When no bitmap could be decoded, for example because there was no path or the format
            // is unsupported, the user is told and nothing is uploaded.
            if (bitmap == null)
                Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.unsupported_file_alert,"unsupported_file_alert"), Toast.LENGTH_LONG)
                        .show();
        }
    }

    /**
     * Uploads a file for one profile field in the background. On success it records the returned
     * server file name for the key and shows a preview.
     */
    public void uploadPhoto(final String key, final String fname, final String contentType, final byte[] content) {
        new AsyncTask<Void, Void, String>() {
            String fileName;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.updating,"updating"));
                }
                if (!progressDialog.isShowing()) progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String res = "false";
                try {
                    Map<String, String> inputs = new HashMap<>();
                    // The field key is part of the upload path; the multipart body carries the
                    // bytes, file name and content type, with no other form inputs.
                    ServiceResponse serviceResponse = ApiClient.doPostRequestWithMultiPart(
                            "/users/" + key + "/uploadField", inputs,
                            content, fname, contentType);
                    // Only status 200 counts as success, and its body must contain fileName; any
                    // exception, including a missing key, reports "false".
                    if (serviceResponse.getStatusCode() == 200) {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        fileName = jsonObject.getString("fileName");
                        res = "true";
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    res = "false";
                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result.equalsIgnoreCase("true")) {
                    // Storing the server name under the key lets the next button copy it into the
                    // profile and count the field as filled.
                    mUserFileData.put(key, fileName);
                    View view1 = mInnerContainer.findViewWithTag(key);
                    EditText editText = (EditText) view1;
                    // The label shows the local file name, which also makes the required-field
                    // check see text.
                    editText.setText(fname);

                    // Without a preview view the upload is still recorded, but no image is loaded.
                    if (tempImageView == null) return;

                    // Append auth parameters to the uploaded file name
                    if (fileName.contains("?v=")) {
                        // The returned name gets the same session parameters as the stored-file
                        // preview in onCreate: "&" when it already has "?v=", otherwise "?".
                        fileName = fileName + "&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2()
                                + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    } else {
                        fileName = fileName + "?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2()
                                + "&orgId=" + mApp.getOrgId() + "&mobile=mobile";
                    }

                    String ref = ApiClient.getApiRoot() + "profile/images/" + fileName;
                    mGlideRequests.load(ref)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .override(Target.SIZE_ORIGINAL)
                            .into(tempImageView);
                    tempImageView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Shows mAmount with the symbol and two decimals. Zero or negative amounts, for example when
     * credits exceed the total, are shown as symbol plus "0".
     */
    private void setPayableAmountText() {
        if (mAmount > 0) {
            String payableAmount = mCurrencySymbol + numberFormat.format(mAmount);
            mPayableAmountText.setText(payableAmount);
        } else {
            String payableAmount = mCurrencySymbol + "0";
            mPayableAmountText.setText(payableAmount);
        }
    }

    /**
     * Finds the state row by case-insensitive name in the state_list resource. An unknown or empty
     * name returns 0.
     */
    private int getStateIndex(String gstState) {
        String[] stateList = getResources().getStringArray(R.array.state_list);
        for (byte i = 0; i < stateList.length; i++) {
            if (stateList[i].equalsIgnoreCase(gstState)) return i;
        }
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed when the screen pauses, but the field is not cleared, so the
        // next task reuses the same dialog.
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the toolbar up button reach
        // onOptionsItemSelected.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves exactly like back, including the flip from the payment
                // page.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the added-payment-info app event with a JSON array of the cart item ids and the
     * current payable mAmount.
     */
    public void logAddedPaymentInfoEvent() {

        String productId;
        JSONArray arr = new JSONArray();
        ArrayList<ShoppingCartOrderEntity> mCartItems = ShoppingCartFragment.getInstance()
                .getCartItems();

        for (ShoppingCartOrderEntity entity : mCartItems) {
            productId = entity.getItemId();
            arr.put(productId);
        }
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, arr.toString());
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, mCurrencyCode);

        //Send AddedPaymentInfo Event
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, mAmount, parameters);
    }

    /**
     * Cancels any credits lookup still running before starting a new one on the thread pool, so
     * two lookups do not add to the promo list at the same time.
     */
    private void getApplicableCredits() {
        if (mGetApplicableCredits != null) mGetApplicableCredits.cancel(true);
        mGetApplicableCredits = new GetApplicableCredits();
        mGetApplicableCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists mPromoCodesList; a tapped row redeems its code through applyCoupon.
     */
    private class PromoCodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(com.galridex.learn.reader.R.layout.promo_codes_list_item, parent, false);
            return new PromoCodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            PromoCodesEntity entity = mPromoCodesList.get(position);
            PromoCodeViewHolder viewHolder = (PromoCodeViewHolder) holder;
            viewHolder.bind(entity);
        }

        @Override
        public int getItemCount() {
            return mPromoCodesList.size();
        }
    }

    private class PromoCodeViewHolder extends RecyclerView.ViewHolder {
        TextView description, code;
        Button applyCodeButton;

        private PromoCodeViewHolder(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.promo_code_description);
            code = itemView.findViewById(R.id.promo_code);
            applyCodeButton = itemView.findViewById(R.id.apply_button);
        }

        /**
         * An empty description hides its text view. The view's visibility is set again on every
         * bind because recycled rows keep their last state.
         */
        public void bind(PromoCodesEntity entity) {
            if (entity.getDescription()
                    .isEmpty()) description.setVisibility(View.GONE);
            else {
                description.setVisibility(View.VISIBLE);
                description.setText(entity.getDescription());
            }
            code.setText(entity.getCode());
            applyCodeButton.setOnClickListener(view -> {
                // The tapped code replaces mPromoCode, which applyCoupon sends to the redeem
                // endpoint.
                mPromoCode = entity.getCode();
                applyCoupon();
            });
        }

    }

    /**
     * Builds the cart items JSON, expanding packages with their courses, or their books and
     * assessments. It then fetches applicable promo codes and credits for the pre-promo total, and
     * onPostExecute shows the list and applies the credits.
     */
    private class GetApplicableCredits extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The NULL_STATUS_CODE placeholder makes the final status check fail when no credits
            // request was made.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            String res = "false";
            Map<String, Object> param = new HashMap<>();
            JSONObject mJObj;
            JSONArray productIdJsonArray = new JSONArray();
            ArrayList<ShoppingCartOrderEntity> mCartItems;

            try {
                mCartItems = ShoppingCartFragment.getInstance()
                        .getCartItems();

                for (ShoppingCartOrderEntity entity : mCartItems) {
                    // An item without JSON stops the task with "false", before any promo or
                    // credits request.
                    if (entity.getItemJsonObject() == null || entity.getItemJsonObject()
                            .length() <= 0)
                        return res;

                    if (entity.getItemType()
                            .contains("package")) {
                        // With course support, a package expands into its courses; otherwise it
                        // expands into its books and then its assessments. Any failed step returns
                        // "false".
                        if (mPrefs.hasCourseSupport()) {
                            serviceResponse = ApiClient.doGetRequest(
                                    "/packages/" + entity.getItemId() + "/courses", param);
                            // A 200 response can still be a session error text, so the two known
                            // error bodies are excluded before parsing.
                            if (serviceResponse.getStatusCode() == 200 &&
                                    !serviceResponse.getResponse()
                                            .equals("Session time out") && !serviceResponse.getResponse()
                                    .toString()
                                    .equals("Auth token do not match")) {
                                JSONObject packageCourses = new JSONObject(serviceResponse.getResponse());
                                JSONArray jsonArray = packageCourses.getJSONArray("data");
                                mJObj = new JSONObject(entity.getItemJsonObject());
                                mJObj.put("courses", jsonArray);
                                productIdJsonArray.put(mJObj);
                            } else {
                                return res;
                            }
                        } else {
                            // get package books

                            serviceResponse = ApiClient.doGetRequest(
                                    "/packages/" + entity.getItemId() + "/books", param);
                            if (serviceResponse.getStatusCode() == 200 &&
                                    !serviceResponse.getResponse()
                                            .equals("Session time out") && !serviceResponse.getResponse()
                                    .toString()
                                    .equals("Auth token do not match")) {
                                JSONObject packageBooks = new JSONObject(serviceResponse.getResponse());
                                JSONArray books = packageBooks.getJSONArray("data");

                                mJObj = new JSONObject(entity.getItemJsonObject());
                                mJObj.put("books", books);

                                serviceResponse = ApiClient.doGetRequest(
                                        "/packages/" + entity.getItemId() + "/assessments", param);
                                if (serviceResponse.getStatusCode() == 200) {
                                    JSONObject packageAssessments = new JSONObject(serviceResponse.getResponse());
                                    JSONArray assessments = packageAssessments.getJSONArray("data");
                                    mJObj.put("assessments", assessments);
                                    productIdJsonArray.put(mJObj);
                                } else {
                                    return res;
                                }
                            } else {
                                return res;
                            }

                        }
                    } else {
                        // Non-package items are sent as their stored JSON.
                        productIdJsonArray.put(new JSONObject(entity.getItemJsonObject()));
                    }
                }
            } catch (Exception ex) {
                // An exception here keeps the items gathered so far, and the promo and credits
                // lookups below still run with that partial list.
                ex.printStackTrace();
            }

            // The lookups use the total before promo, the currency, the optional country code and
            // the items JSON.
            param.put("amount", mTotalWoPromoAmount.toString());
            param.put("currencyCode", mCurrencyCode);

            if (mCountryCode != null) {
                param.put("countryCode", mCountryCode);
            }

            param.put("items", productIdJsonArray.toString());

            try {

                serviceResponse = ApiClient.doGetRequest("promocodes/applicable/get", param);
                if (serviceResponse.getStatusCode() == 200) {
                    JSONArray jsonArray = new JSONArray(serviceResponse.getResponse());
                    // Each returned code adds a row with its id, code and optional description.
                    // Repeated runs keep adding to the same list.
                    for (byte index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        PromoCodesEntity promoCodesEntity = new PromoCodesEntity();
                        promoCodesEntity.setId(jsonObject.getString("_id"));
                        promoCodesEntity.setCode(jsonObject.getString("code"));
                        String description = jsonObject.optString("description", "");
                        promoCodesEntity.setDescription(description);
                        mPromoCodesList.add(promoCodesEntity);
                    }
                }

                // Credits are requested with the same parameters. Its response replaces the promo
                // response that the final check reads.
                serviceResponse = ApiClient.doGetRequest("transactions/credits/applicable/get", param);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jObj = new JSONObject(serviceResponse.getResponse());
                    mCreditsApplicable = jObj.getLong("creditsApplicable");
                    mCreditsValue = jObj.getDouble("creditsValue");
                    // monetaryValue defaults to "1" and only feeds the remark text.
                    mCreditsRemark = jObj.optString("monetaryValue", "1");
                    res = "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                    res = "false";
                }
            } else {
                res = "false";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            if (mPromoCodesList.size() > 0) {
                PromoCodesAdapter adapter = new PromoCodesAdapter();
                mPromoCodeRecyclerView.setLayoutManager(new LinearLayoutManager(BillingDetailsActivity.this, LinearLayoutManager.VERTICAL, false));
                mPromoCodeRecyclerView.setAdapter(adapter);
                mPromoCodeRecyclerView.setVisibility(View.VISIBLE);

                mPromoCodeMessageText.setText(mApp.getSpString(com.galridex.learn.reader.R.string.select_a_promo_code,"select_a_promo_code"));
                mPromoCodeMessageText.setVisibility(View.VISIBLE);
            } else {
                mPromoCodeRecyclerView.setVisibility(View.GONE);
                mPromoCodeMessageText.setText("");
                mPromoCodeMessageText.setVisibility(View.GONE);
            }

            if (result.equals("true")) {
                // Check credits are available for usage or not
                if (mCreditsValue > 0) {
                    // Credits start applied. mAmount is lowered here and the box is ticked without
                    // running its listener, so the amount is lowered once.
                    isCreditsUsed = true;
                    mAmount = mAmount - mCreditsValue;
                    mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
                    mCreditsCheckBox.setChecked(true);
                    mCreditsLabelText.setText(
                            mApp.getSpString(R.string.credits_applicable,"credits_applicable", mCreditsApplicable, mOrgCreditLabel));
                    mCreditsContainer.setVisibility(View.VISIBLE);
                    mCreditsRemarkText.setText(mApp.getSpString(R.string.credit_remark,"credit_remark", mOrgCreditLabel, mCurrencySymbol, mCreditsRemark));
                    mCreditsRemarkText.setVisibility(View.VISIBLE);
                    // The total row shows the pre-promo total so that the credit deduction is
                    // visible against it.
                    mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                    setPayableAmountText();
                    mTotalAmountLayout.setVisibility(View.VISIBLE);
                } else {
                    isCreditsUsed = false;
                    mCreditsContainer.setVisibility(View.GONE);
                    mCreditsRemarkText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs the validator that matches the id of the view it was attached to, after each text
     * change.
     */
    private class MyTextWatcher implements TextWatcher {

        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.billing_email:
                    validateEmail();
                    break;
                case R.id.first_name:
                    validateFirstName();
                    break;
                case R.id.phone_number:
                    validatePhone();
                    break;
            }
        }
    }

    /**
     * Redeems mPromoCode in the background. On success mAmount becomes the server's discounted
     * total and credits are fetched again for that total; on failure the previous amount is kept.
     */
    private void applyCoupon() {
        new AsyncTask<Void, Void, String>() {
            // Read in both doInBackground and onPostExecute to choose between the applied display
            // and the error toast.
            boolean isCoupanSuccessFull = false;
            String res = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.applying_coupon,"applying_coupon"));
                }
                if (!progressDialog.isShowing()) progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                Map<String, Object> param = new HashMap<>();
                JSONArray itemIds = new JSONArray();
                // Kept so that a failure before redemption succeeds puts back the amount,
                // including any credits already deducted.
                double previousAmount = mAmount;
                try {
                    // Cart items are expanded the same way as in GetApplicableCredits. mCart is
                    // set only in the cart flow, the only flow that offers codes.
                    for (ShoppingCartOrderEntity entity : mCart.getCartItems()) {
                        if (entity.getItemType()
                                .contains("package") && mPrefs.hasCourseSupport()) {
                            ServiceResponse serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/courses", param);
                            if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse()
                                    .equals("Session time out") && !serviceResponse.getResponse()
                                    .equals("Auth token do not match")) {
                                JSONObject jsonO = new JSONObject(entity.getItemJsonObject());
                                jsonO.put("courses", new JSONObject(serviceResponse.getResponse()).getJSONArray("data"));
                                itemIds.put(jsonO);
                            } else {
                                return "false";
                            }
                        } else if (entity.getItemType()
                                .contains("package")) {
                            ServiceResponse serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/books", param);
                            if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse()
                                    .equals("Session time out") && !serviceResponse.getResponse()
                                    .toString()
                                    .equals("Auth token do not match")) {
                                JSONObject books = new JSONObject(serviceResponse.getResponse());
                                JSONArray data = books.getJSONArray("data");
                                JSONObject jsonO = new JSONObject(entity.getItemJsonObject());
                                jsonO.put("books", data);

                                // Get Assessments

                                serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/assessments", param);
                                if (serviceResponse.getStatusCode() == 200) {
                                    books = new JSONObject(serviceResponse.getResponse());
                                    data = books.getJSONArray("data");
                                    jsonO.put("assessments", data);
                                    itemIds.put(jsonO);
                                } else {
                                    return "false";
                                }
                            } else {
                                return "false";
                            }
                        } else {
                            itemIds.put(new JSONObject(entity.getItemJsonObject()));
                        }
                    }

                    param.put("itemsData", itemIds.toString());

                    // The redeem call receives the pre-promo total, so applying a second code is
                    // computed from the original price.
                    param.put("amount", mTotalWoPromoAmount.toString());
                    param.put("currencyCode", mCurrencyCode);
                    ServiceResponse serviceResponse = ApiClient.doPostRequest("promocodes/" + mPromoCode + "/redeem", param);
                    // The body is parsed before the status check, so a non-JSON error body throws
                    // and ends in the catch with the generic message.
                    JSONObject obj = new JSONObject(serviceResponse.getResponse());
                    if (serviceResponse.getStatusCode() == 200) {
                        boolean isValid = obj.optBoolean("valid", false);
                        if (isValid) {
                            mPromoCodeId = obj.getString("_id");
                            // The server total replaces mAmount, which drops any credits deducted
                            // earlier; they are worked out again below.
                            mAmount = obj.getDouble("total");
                            mOfferDiscount = obj.getDouble("discount");
                            isCoupanSuccessFull = true;
                            res = mApp.getSpString(R.string.promoapplied,"promoapplied");

                            // Credits are requested again only for a positive total. A fully
                            // discounted order gets zero credits and remark "1".
                            if (mAmount > 0) {
                                // Get Credits Applicable

                                param.clear();

                                param.put("amount", mAmount.toString());
                                param.put("currencyCode", mCurrencyCode);

                                serviceResponse = ApiClient.doGetRequest("transactions/credits/applicable/get", param);
                                if (serviceResponse.getStatusCode() == 200) {
                                    JSONObject jObj = new JSONObject(serviceResponse.getResponse());
                                    mCreditsApplicable = jObj.optLong("creditsApplicable", 0L);
                                    mCreditsValue = jObj.optDouble("creditsValue", 0.0);
                                    mCreditsRemark = jObj.optString("monetaryValue", "1");
                                } else {
                                    mCreditsApplicable = 0;
                                    mCreditsValue = 0.0;
                                    mCreditsRemark = "1";
                                }
                            } else {
                                mCreditsApplicable = 0;
                                mCreditsValue = 0.0;
                                mCreditsRemark = "1";
                            }

                        } else {
                            isCoupanSuccessFull = false;
                            res = obj.optString("error",mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"));
                        }
                    } else {
                        isCoupanSuccessFull = false;
                        res = mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the failure happened after a successful redeem, the discount stays and
                    // only credits are reset. Earlier failures restore the previous amount and
                    // show the generic message.
                    if (isCoupanSuccessFull) {
                        mCreditsApplicable = 0;
                        mCreditsValue = 0.0;
                        mCreditsRemark = "1";
                    } else {
                        mAmount = previousAmount;
                        res = mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong");
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (isCoupanSuccessFull) {
                    // The total row keeps the pre-promo amount and the offer row shows the
                    // discount, so the drop to the payable amount is shown.
                    mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                    mOfferAmountText.setText(mCurrencySymbol + numberFormat.format(mOfferDiscount));
                    mPromoCodeMessageText.setText(result);
                    mPromoCodeMessageText.setTextColor(getResources().getColor(com.galridex.learn.reader.R.color.galridex_green));
                    // After a successful code the entry layout and the list are hidden, so only
                    // one code can be applied.
                    mPromocodeLayout.setVisibility(View.GONE);
                    mOfferAmountLayout.setVisibility(View.VISIBLE);
                    mTotalAmountLayout.setVisibility(View.VISIBLE);
                    mPromoCodeRecyclerView.setVisibility(View.GONE);
                    // Check credits are available for usage or not
                    if (mCreditsValue > 0) {
                        // The new credit value is deducted from the discounted total and the box
                        // is ticked programmatically, which does not fire its listener.
                        isCreditsUsed = true;
                        mAmount = mAmount - mCreditsValue;
                        mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
                        mCreditsCheckBox.setChecked(true);
                        mCreditsLabelText.setText(
                                mApp.getSpString(R.string.credits_applicable,"credits_applicable", mCreditsApplicable, mOrgCreditLabel));
                        mCreditsRemarkText.setText(mApp.getSpString(R.string.credit_remark,"credit_remark", mOrgCreditLabel, mCurrencySymbol, mCreditsRemark));
                        mCreditsRemarkText.setVisibility(View.VISIBLE);
                        mCreditsContainer.setVisibility(View.VISIBLE);
                        mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
                        mTotalAmountLayout.setVisibility(View.VISIBLE);
                    } else {
                        isCreditsUsed = false;
                        mCreditsContainer.setVisibility(View.GONE);
                        mCreditsRemarkText.setVisibility(View.GONE);
                    }
                    setPayableAmountText();
                } else {
                    // A refused code must not go into the order.
                    mPromoCode = "";
                    // The message is the server's error text when it sent one, otherwise the
                    // generic failure text; the list is shown again so another code can be picked.
                    Toast.makeText(BillingDetailsActivity.this, result, Toast.LENGTH_SHORT)
                            .show();
                    mPromoCodeRecyclerView.setVisibility(View.VISIBLE);
                }

                mApplyPromoCode.setText("");
                mApplyPromoCode.clearFocus();
                dummy_view.requestFocus();
                mPromoCodeMessageText.setVisibility(View.VISIBLE);
            }
        }.execute(null, null, null);
    }

    /**
     * Only checks that the email is not empty, clearing the error when it is filled; the full
     * format check is done by the next button.
     */
    private boolean validateEmail() {
        String email = mEmailEditText.getText()
                .toString()
                .trim();
        if (email.isEmpty()) {
            mInputLayoutBillingEmail.setError(mApp.getSpString(com.galridex.learn.reader.R.string.valid_email_id_alert,"valid_email_id_alert"));
            requestFocus(mEmailEditText);
            return false;
        } else {
            mInputLayoutBillingEmail.setError(null);
            mInputLayoutBillingEmail.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Shows the name error and focuses the box while the trimmed name is empty, and clears the
     * error once it has text.
     */
    private boolean validateFirstName() {
        if (mFirstNameEditText.getText()
                .toString()
                .trim()
                .isEmpty()) {
            mInputLayoutName.setError(mApp.getSpString(com.galridex.learn.reader.R.string.valid_name_alert,"valid_name_alert"));
            requestFocus(mFirstNameEditText);
            return false;
        } else {
            mInputLayoutName.setError(null);
            mInputLayoutName.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Reports an empty trimmed phone with a toast; it leaves no error state behind on the box.
     */
    private boolean validatePhone() {
        if (mPhoneEditText.getText()
                .toString()
                .trim()
                .isEmpty()) {
            Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(com.galridex.learn.reader.R.string.valid_phone_number_alert,"valid_phone_number_alert"), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * When the view actually takes focus, the soft keyboard is forced visible so the user can
     * correct the value.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Builds the items list and transaction record, posts the changed profile, then posts the
     * pre-transaction. onPostExecute starts the gateway or the success screen, or reports the
     * error.
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {
        /**
         * Item ids and their count feed the initiated-checkout event, the ITEM_IDS extra and the
         * product description.
         */
        JSONArray itemsIds = new JSONArray();
        int mNumberOfItems = 0;
        JSONArray mJsonArray = new JSONArray();
        /**
         * Starts at NULL_STATUS_CODE, so an exception before any request leaves a non-200 status.
         */
        ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        private String productInfo;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BillingDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.initiating_payment,"initiating_payment"));
            }
            if (!progressDialog.isShowing()) progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject transaction = new JSONObject();

            Map<String, Object> param = new HashMap<>();
            try {

                // Check recurring or not
                if (isRecurring) {
                    // A subscription item counts as one item. A package expands into its courses
                    // only, and a failed lookup returns "false".
                    mNumberOfItems += 1;
                    if (mCourse.getCourseType()
                            .contains("package")) {
                        serviceResponse = ApiClient.doGetRequest("/packages/" + mCourse.getBookId() + "/courses", param);
                        if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse()
                                .equals("Session time out") && !serviceResponse.getResponse()
                                .equals("Auth token do not match")) {
                            JSONObject courses = new JSONObject(serviceResponse.getResponse());
                            JSONArray data = courses.getJSONArray("data");
                            JSONObject jsonO = new JSONObject(mCourse.getBookJsonObject());
                            jsonO.put("courses", data);
                            mJsonArray.put(jsonO);
                            itemsIds.put(mCourse.getBookId());
                        } else {
                            return "false";
                        }
                    } else {
                        mJsonArray.put(new JSONObject(mCourse.getBookJsonObject()));
                        itemsIds.put(mCourse.getBookId());
                    }
                } else {
                    // Get all items from shopping cart
                    for (ShoppingCartOrderEntity entity : ShoppingCartFragment.getInstance()

                            .getCartItems()) {
                        // Unlike the credits task, cart items are counted here one by one. An item
                        // without JSON stops the whole attempt with "false".
                        if (entity.getItemJsonObject() != null && entity.getItemJsonObject()
                                .length() > 0) {
                            if (entity.getItemType()
                                    .contains("package")) {
                                if (mPrefs.hasCourseSupport()) {
                                    serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/courses", param);
                                    if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse()
                                            .equals("Session time out") && !serviceResponse.getResponse()
                                            .equals("Auth token do not match")) {
                                        JSONObject courses = new JSONObject(serviceResponse.getResponse());
                                        JSONArray data = courses.getJSONArray("data");
                                        JSONObject jsonO = new JSONObject(entity.getItemJsonObject());
                                        jsonO.put("courses", data);
                                        mJsonArray.put(jsonO);
                                        itemsIds.put(entity.getItemId());
                                        mNumberOfItems += 1;
                                    } else {
                                        return "false";
                                    }
                                } else {
                                    serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/books", param);
                                    if (serviceResponse.getStatusCode() == 200 && !serviceResponse.getResponse()
                                            .equals("Session time out") && !serviceResponse.getResponse()
                                            .toString()
                                            .equals("Auth token do not match")) {
                                        JSONObject books = new JSONObject(serviceResponse.getResponse());
                                        JSONArray data = books.getJSONArray("data");
                                        JSONObject jsonO = new JSONObject(entity.getItemJsonObject());
                                        jsonO.put("books", data);

                                        serviceResponse = ApiClient.doGetRequest("/packages/" + entity.getItemId() + "/assessments", param);
                                        if (serviceResponse.getStatusCode() == 200) {
                                            // Get Assessments
                                            books = new JSONObject(serviceResponse.getResponse());
                                            data = books.getJSONArray("data");
                                            jsonO.put("assessments", data);
                                            mJsonArray.put(jsonO);
                                            itemsIds.put(entity.getItemId());
                                            mNumberOfItems += 1;
                                        } else {
                                            return "false";
                                        }

                                    } else {
                                        return "false";
                                    }
                                }
                            } else {
                                mJsonArray.put(new JSONObject(entity.getItemJsonObject()));
                                itemsIds.put(entity.getItemId());
                                mNumberOfItems += 1;
                            }
                        } else {
                            return "false";
                        }
                    }
                }
                // The product text is built from the first item's title; an empty items array
                // throws and the catch returns "false".
                productInfo = getProductInfo(mJsonArray);

                transaction.put("userEmail", mEmailEditText.getText()
                        .toString());

                transaction.put("userPhone", mUserPhone);
                transaction.put("userName", mFirstNameEditText.getText()
                        .toString());
                transaction.put("ORDERID", mOrderId);
                // accumulate on a new key stores the array as is under "items".
                transaction.accumulate("items", mJsonArray);
                // Fixed initial values mark the record as an initiated payment with no gateway
                // transaction yet.
                transaction.put("PAYMENTMODE", "NA");
                transaction.put("TXNID", "NA");
                transaction.put("RESPCODE", "123456");
                transaction.put("RESPMSG", "Initiated Payment");
                transaction.put("CHANNELID", "WAP");
                // A zero or negative amount is sent as 0.00.
                if (mAmount > 0) {
                    transaction.put("TXNAMOUNT", mAmount);
                } else {
                    transaction.put("TXNAMOUNT", 0.00);
                }
                transaction.put("paymentGateway", paymentGateway);
                // The date pattern uses the device's default locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                transaction.put("TXNDATE", sdf.format(new Date()));
                transaction.put("orgId", mApp.getOrgId());
                transaction.put("userId", mApp.getUserId_2());
                transaction.put("isOrderProcessed", false);
                // The promo fields are sent only when a code is still held. totalWOPromo is the
                // pre-promo total, or "0.0" when that total is not positive.
                if (isPromoCodeSupported && mPromoCode.length() > 0) {
                    transaction.put("promocode", mPromoCode);
                    transaction.put("promocodeId", mPromoCodeId);
                    transaction.put("promoDiscount", mOfferDiscount.toString());
                    if (mTotalWoPromoAmount > 0) {
                        transaction.put("totalWOPromo", mTotalWoPromoAmount.toString());
                    } else {
                        transaction.put("totalWOPromo", "0.0");
                    }
                }

                // Credits are reported only when applied and worth something.
                if (isCreditsUsed && mCreditsValue > 0) {
                    transaction.put("creditsUsed", mCreditsApplicable);
                    transaction.put("creditsValue", mCreditsValue);
                }

                if (mCountryCode != null) transaction.put("countryCode", mCountryCode);
                if (mCurrencyCode != null) transaction.put("currencyCode", mCurrencyCode);

                // Set Affiliate Code
                String affiliateJson = mPrefs.getAffiliateJson();
                // A lifelong affiliate always sends its code. Other codes are valid for "days"
                // days, default 1: saved 30 hours ago with a 2-day validity gives 30 < 48, so the
                // code is sent; otherwise the stored affiliate data is reset.
                if (!affiliateJson.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(affiliateJson);
                    if (jsonObject.has("type") && jsonObject.getString("type")
                            .equalsIgnoreCase("lifelong")) {
                        transaction.put("affiliateCode", jsonObject.getString("affCode"));
                    } else {
                        int validity = jsonObject.optInt("days", 1);
                        long timeStamp = jsonObject.getLong("timeStamp");
                        long currentTime = System.currentTimeMillis();
                        long hoursElapsed = (currentTime - timeStamp) / 3600000;
                        if (hoursElapsed < validity * 24) {
                            transaction.put("affiliateCode", jsonObject.getString("affCode"));
                        } else {
                            mPrefs.resetAffiliateJson();
                        }
                    }
                }

                // The GST state is sent as placeOfSupply and also added to the profile update.
                if (mGstState != null) {
                    transaction.put("placeOfSupply", mGstState);
                    UpdatedItemsUserData.put("gstState", mGstState);
                }

                // GST details are sent as a nested JSON string, using the same conditions the next
                // button checked.
                if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport") && mGSTINCheckbox.isChecked()) {
                    JSONObject obj = new JSONObject();
                    obj.put("gstin", mGstinNumber.getText()
                            .toString());
                    obj.put("gstcompany", mGstinName.getText()
                            .toString());
                    obj.put("gstaddress", mGstinAddress.getText()
                            .toString());
                    transaction.put("userGSTDetails", obj.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while building the record stops the attempt before any server call.
                return "false";
            }

            // Update user details in server
            try {
                // The profile update must return 200 before the pre-transaction is posted; any
                // other result is reported as "false".
                param.put("userData", UpdatedItemsUserData.toString());
                serviceResponse = ApiClient.doPostRequest("/users/" + mApp.getUserId_2() + "/profile", param);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                param.clear();
                // allowSub marks the pre-transaction as a subscription.
                if (isRecurring) param.put("allowSub", "true");
                param.put("transaction", transaction.toString());
                try {
                    serviceResponse = ApiClient.doPostRequest("/pretransactions", param);
                    System.out.println(serviceResponse.getStatusCode() + " << response.getResponse() = " + serviceResponse.getResponse());
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                // 200 goes on to payment; 406 carries a server message for the toast; 409 becomes
                // "conflict"; anything else is a generic failure.
                if (serviceResponse.getStatusCode() == 200) return "true";
                else if (serviceResponse.getStatusCode() == 406) {
                    errorMessage = serviceResponse.getResponse();
                    return "406";
                } else if (serviceResponse.getStatusCode() == 409) {
                    return "conflict";
                } else {
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            logFbEvent();

            switch (result) {
                case "true":
                    // Start payment for a free trial or when the amount is greater than 0

                    if ((isRecurring && mCourse.isFreeTrial()) || mAmount > 0) {
                        // A positive amount, or a free-trial subscription that still needs the
                        // gateway to set up billing, goes to the gateway activity.
                        try {
                            startPaymentActivity(productInfo, mNumberOfItems, itemsIds, mJsonArray);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // With nothing to pay the order is already complete, so the post-payment
                        // screen opens with a success result and this screen finishes.
                        String email_id = mEmailEditText.getText()
                                .toString();
                        String fname = mFirstNameEditText.getText()
                                .toString();
                        String payment_success_msg = mApp.getSpString(R.string.payment_success_msg2,"payment_success_msg2", mCurrencySymbol);

                        Intent postPaymentIntent = new Intent(BillingDetailsActivity.this, PostPaymentActivity.class);
                        postPaymentIntent.putExtra("ORDER_ID", mOrderId);
                        postPaymentIntent.putExtra("RESPONSE", "success");
                        postPaymentIntent.putExtra("MESSAGE", payment_success_msg);
                        postPaymentIntent.putExtra("PROMO_CODE", mPromoCode); // Promocode if any
                        postPaymentIntent.putExtra("PROMO_CODE_ID", mPromoCodeId); // Promocode ID if any
                        postPaymentIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount); // promodiscount if any
                        if (mAmount > 0) {
                            postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount); // total amount paid
                            postPaymentIntent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
                        } else {
                            postPaymentIntent.putExtra("TOTAL_PAYABLE_AMOUNT", 0.0);// total amount paid
                            postPaymentIntent.putExtra("SUB_TOTAL", mCurrencySymbol + "0");
                        }
                        postPaymentIntent.putExtra("EMAIL_ID", email_id);
                        postPaymentIntent.putExtra("FIRST_NAME", fname);
                        postPaymentIntent.putExtra("PHONE_NUMBER", mUserPhone);
                        postPaymentIntent.putExtra("PAYMENT_GATEWAY", paymentGateway);
                        startActivity(postPaymentIntent);
                        finish();
                    }
                    break;
                case "conflict":
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG)
                            .show();
                    // A 409 conflict restarts the app after the toast.
                    Utility.doRestart(BillingDetailsActivity.this);
                    break;
                case "406":
                    // A 406 keeps the screen open and shows the server's message, so the user can
                    // correct the input and try again.
                    Toast.makeText(BillingDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(BillingDetailsActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG)
                            .show();
                    // Other failures close the checkout after the generic toast.
                    finish();
                    break;
            }
            mPromoCode = "";
        }

        /**
         * Sends the initiated-checkout app event with the item ids, item count, currency and
         * payable amount.
         */
        private void logFbEvent() {
            AppEventsLogger logger = AppEventsLogger.newLogger(BillingDetailsActivity.this);
            Bundle parameters = new Bundle();
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemsIds.toString());
            parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
            parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, mNumberOfItems);
            parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, mCurrencyCode);

            //Send InitiatedCheckout Event
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, mAmount, parameters);
        }
    }

    /**
     * Builds a short order description. The first item's title is stripped to letters, digits and
     * spaces and cut to 90 characters, and the number of further items is appended: titles "Intro
     * to C++!", "X" and "Y" give "Intro to C + 2". A title left empty gives a fixed default text.
     */
    private String getProductInfo(JSONArray mJsonArray) throws JSONException {
        StringBuilder productInfo = new StringBuilder();

        String temp = mJsonArray.getJSONObject(0).getString("title");
        temp = temp.replaceAll("[^A-Za-z0-9 ]", "");
        temp = temp.length() > 90 ? temp.substring(0, 90) : temp;
        productInfo.append(temp);

        if (productInfo.toString().trim().isEmpty())
            productInfo.append("Online Course Payment");
        else if (mJsonArray.length() > 1)
            productInfo.append(" + " + (mJsonArray.length()-1));

        return productInfo.toString() ;
    }

    /**
     * Picks the payment activity by gateway name, attaches the order, buyer, amount, promo and
     * item extras, logs add-payment-info and starts it. An unsupported name only shows an error
     * dialog.
     */
    private void startPaymentActivity(String productInfo, int numberOfItems, JSONArray itemIds, JSONArray jsonArray) throws JSONException {

        String email_id = mEmailEditText.getText()
                .toString();
        String fname = mFirstNameEditText.getText()
                .toString();

        Intent paymentActivity = null;
        if (paymentGateway != null && paymentGateway.length() > 0) {
            if (paymentGateway.equals("payumoney") || paymentGateway.equalsIgnoreCase("payubiz")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, PayuActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, PayuZaActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, RazorPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, PaytmActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, InstamojoPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, PayPalActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, TrackAndPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, PayStackActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("stripe")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, StripeActivity.class);
            }else if (paymentGateway.equalsIgnoreCase("esewa")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, EsevaActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("fedapay")) {
                paymentActivity = new Intent(BillingDetailsActivity.this, FedaPayActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("SslCommerz")){
                paymentActivity = new Intent(BillingDetailsActivity.this, SslCommerzActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                // Only the ccavenue activity receives the country code, and only when one is set.
                paymentActivity = new Intent(BillingDetailsActivity.this, CcAvenueActivity.class);
                if(mCountryCode!=null){
                    paymentActivity.putExtra("COUNTRY_CODE", mCountryCode);
                }
            } else {
                Utility.alertdialog(BillingDetailsActivity.this, mApp.getSpString(R.string.error,"error"),
                        mApp.getSpString(R.string.payment_gateway_support_alert,"payment_gateway_support_alert"));
            }
        }

        // The shared extras are attached only when a gateway activity was chosen.
        if (paymentActivity != null) {
            paymentActivity.putExtra("ORDER_ID", mOrderId);
            paymentActivity.putExtra("EMAIL_ID", email_id);
            paymentActivity.putExtra("NAME", fname);
            paymentActivity.putExtra("PHONE_NUMBER", mUserPhone);
            paymentActivity.putExtra("PROMO_CODE", mPromoCode); // Promocode if any
            paymentActivity.putExtra("PROMO_CODE_ID", mPromoCodeId); // Promocode ID if any
            paymentActivity.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount); // total amount paid
            paymentActivity.putExtra("PROMO_DISCOUNT", mOfferDiscount); // promodiscount if any
            paymentActivity.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
            paymentActivity.putExtra("CURRENCY_SYMBOL", numberOfItems);
            paymentActivity.putExtra("ITEM_IDS", itemIds.toString());
            // The item analytics bundles are passed along, so the payment screen can log its own
            // events.
            paymentActivity.putExtra("ITEMS", mItems2);
            paymentActivity.putExtra("PRODUCT_INFO", productInfo);

            // pass true if payment is for recurring
            if (isRecurring) {
                // The subscription flag is only added for subscriptions; for cart orders the extra
                // is absent.
                paymentActivity.putExtra("ALLOW_SUB", true);
            }

            // The add-payment-info event uses the stored currency code and includes the promo
            // code, which is empty when none was applied.
            Bundle event = new Bundle();

            event.putString(FirebaseAnalytics.Param.CURRENCY, mPrefs.getCurrencyCode());
            event.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, mItems2);
            event.putDouble(FirebaseAnalytics.Param.VALUE, mAmount);

            event.putString(FirebaseAnalytics.Param.COUPON, mPromoCode);
            AnalyticsUtil.logFirebaseEvent(BillingDetailsActivity.this, event, FirebaseAnalytics.Event.ADD_PAYMENT_INFO);

            startActivity(paymentActivity);
        }
    }
}
