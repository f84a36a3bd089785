/*
 * Shows the wallet screen as two tabs and builds each tab's list fragment on request. Both tabs
 * share one credit label. The factory tells each fragment, through IS_EXPIRING, whether to list
 * only expiring credits. The home button closes the screen.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyWalletTransactionsFragment;
import com.galridex.reader.utility.SessionUtility;

/**
 * The wallet: all ledger entries, and the credits still unused, by expiry date.
 */
public class WalletTransactionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(app.getSpString(R.string.wallet, "wallet"));
        // Read once here and captured by the factory, so every tab's fragment gets the same label.
        String creditLabel = SessionUtility.getInstance(this).getOrgCreditsAlias();
        AccountPageActivity.showTabs(this, position -> {
            Bundle args = new Bundle();
            // Only tab position 1 asks for expiring credits; any other position gets the full
            // ledger.
            args.putBoolean("IS_EXPIRING", position == 1);
            args.putString("ORG_CREDIT_LABEL", creditLabel);
            MyWalletTransactionsFragment fragment = new MyWalletTransactionsFragment();
            fragment.setArguments(args);
            return fragment;
        }, app.getSpString(R.string.all, "all"), app.getSpString(R.string.profile_expiring_credits, "profile_expiring_credits"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and acts like Back; other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
