/*
 * Displays the details of one purchase passed in the launching intent. The purchased items go into
 * a vertical list through PurchaseTransactionAdapter, while the order id, transaction id,
 * reformatted date, amount and any promo code fill fixed text views. A contact button opens an
 * email composer addressed to the organization's support address, with the order id in the
 * subject. Everything is set up once in onCreate, and the activity keeps no fields.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseTransactionAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseTransactionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel application = ApplicationLevel.getInstance();
        // FLAG_SECURE is applied before the layout is inflated, so when the app-wide setting
        // blocks screenshots the window is never shown without it.
        if (application.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_purchase_transaction);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        Button contactUsButton = findViewById(R.id.contact_us_button);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(application.getSpString(R.string.order_summary,"order_summary"));
        }
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());
        // The caller must put a PurchaseHistoryEntity under the "Items" key, because every value
        // shown below is read from it.
        PurchaseHistoryEntity purchaseHistoryEntity = (PurchaseHistoryEntity) getIntent().getSerializableExtra("Items");
        ArrayList<PurchaseItemEntity> purchaseItemEntities = purchaseHistoryEntity.getPurchasedItemsList();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        PurchaseTransactionAdapter purchaseTransactionAdapter = new PurchaseTransactionAdapter(this, purchaseItemEntities);
        recyclerView.setAdapter(purchaseTransactionAdapter);

        TextView orderIdView = findViewById(R.id.order_id_view);
        TextView transactionIdView = findViewById(R.id.transaction_id_view);
        TextView dateView = findViewById(R.id.date_view);
        TextView amountView = findViewById(R.id.amount_view);
        TextView promoCodeView = findViewById(R.id.promo_code_view);
        TextView promoDiscountView = findViewById(R.id.promo_discount_view);

        orderIdView.setText(purchaseHistoryEntity.getOrderId());
        transactionIdView.setText(purchaseHistoryEntity.getTransactionId());
        // The stored date is parsed as UTC, with milliseconds and a literal trailing Z. It is then
        // rendered as day-month-year with a 12-hour clock and AM/PM in the device's default zone,
        // so the same instant shows as local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(purchaseHistoryEntity.getDate());
            SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            myFormat.setTimeZone(TimeZone.getDefault());
            dateView.setText(myFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        amountView.setText(purchaseHistoryEntity.getAmount());

        // A missing or zero discount hides both promo rows rather than showing empty values. Any
        // other value shows the promo code and the discount as text.
        if (purchaseHistoryEntity.getPromoDiscount() == null || purchaseHistoryEntity.getPromoDiscount() == 0) {
            findViewById(R.id.linear_layout5).setVisibility(View.GONE);
            findViewById(R.id.linear_layout6).setVisibility(View.GONE);
        } else {
            promoCodeView.setText(purchaseHistoryEntity.getPromoCode());
            promoDiscountView.setText(purchaseHistoryEntity.getPromoDiscount().toString());
        }

        String subject = "Enquiry for Order Id: " + purchaseHistoryEntity.getOrderId();

        String supportEmail = SessionUtility.getInstance(PurchaseTransactionActivity.this).getOrganizationInfoByString("supportEmailBCC");
        // An empty organization value falls back to a fixed support address, so the contact button
        // always has a recipient.
        if(supportEmail.length() <= 0) {
            supportEmail = "care@mail.example";
        }

        // The lambda needs an effectively final variable, and supportEmail may be reassigned
        // above, so it is copied first.
        String finalSupportEmail = supportEmail;
        contactUsButton.setOnClickListener(v -> Utility.createEmailIntent(PurchaseTransactionActivity.this, finalSupportEmail, subject, "", "Complete action using"));
    }
}
