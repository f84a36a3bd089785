/*
 * Shows the user's subscriptions in three tabs. It hands AccountPageActivity.showTabs a factory
 * that builds a MySubscriptionsFragment for each tab, along with the three tab labels. The up
 * arrow acts as back.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MySubscriptionsFragment;

/**
 * The user's subscriptions: active, inactive and all.
 */
public class MySubscriptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(app.getSpString(R.string.subscriptions, "subscriptions"));
        // The factory indexes this array by tab position, so it must keep three entries in the
        // same order as the labels passed below. ITEM_TYPE is taken from getString, while the
        // labels go through getSpString.
        final String[] types = {getString(R.string.active), getString(R.string.inactive), getString(R.string.all)};
        AccountPageActivity.showTabs(this, position -> {
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", types[position]);
            MySubscriptionsFragment fragment = new MySubscriptionsFragment();
            fragment.setArguments(args);
            return fragment;
        }, app.getSpString(R.string.active, "active"), app.getSpString(R.string.inactive, "inactive"), app.getSpString(R.string.all, "all"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
